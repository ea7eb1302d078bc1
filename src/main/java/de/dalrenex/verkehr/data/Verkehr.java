/*
 * Defines the data held by one traffic report: id and revision, report and expiry times, road,
 * free text, event kinds, route geometry, and a distance and nearest point relative to a location.
 * Extending ClusterItem lets reports be shown as markers on a clustered map, and extending
 * Serializable requires implementations to keep their state serializable.
 */
package de.dalrenex.verkehr.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.dalrenex.baustellen.data.Streckenverlauf;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Basisklasse für eine Verkehrsmeldung.
 */
public interface Verkehr extends Serializable, ClusterItem {
	/**
	 * Kinds of event a report can carry; a report holds a list of them, so several can apply at
	 * once.
	 */
	public enum Event {
		Aufhebung, Baustelle, Einausfahrtsperrung, Glaette, Sperrung,
		Stau, Unfall, Vollsperrung, Warnung;
	}

	void setId(String id);
	String getId();
	void setRevisionsnummer(int revisionsnummer);
	int getRevisionsnummer();
	void setMeldungszeitpunkt(Date meldungszeitpunkt);
	Date getMeldungszeitpunkt();
	void setAuslaufzeitpunkt(Date auslaufzeitpunkt);
	Date getAuslaufzeitpunkt();
	void setStrasse(Strasse strasse);
	Strasse getStrasse();
	void setText(String text);
	String getText();
	void setEvents(List<Event> events);
	List<Event> getEvents();
	void setEntfernungZumStandort(Float dist);
	Float getEntfernungZumStandort();
	LatLng getNaechstGelegenerPunkt();
	void setNaechstGelegenerPunkt(LatLng naechsterPunkt);
	void setStreckenverlauf(List<Streckenverlauf> streckenverlaufe);
	List<Streckenverlauf> getStreckenverlauf();
	
}
