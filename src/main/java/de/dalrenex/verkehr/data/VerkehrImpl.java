/*
 * Holds one traffic report as a plain mutable bean and adapts it to the map clustering library.
 * The accessors store and return the given references, so lists and dates are shared with the
 * caller. Identity rests on id alone. The map position comes from the first route segment, not
 * from the nearest-point fields.
 */
package de.dalrenex.verkehr.data;

import com.google.android.gms.maps.model.LatLng;

import de.dalrenex.baustellen.data.Streckenverlauf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VerkehrImpl
implements Verkehr {
	/**
	 * Kept fixed so serialized reports stay readable as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = -6528871406559963304L;
	
	private String id;
	private int revisionsnummer;
	private Date meldungszeitpunkt;
	/**
	 * Defaults to the moment of creation; the full constructor overwrites it with its argument,
	 * even null.
	 */
	private Date auslaufzeitpunkt = new Date();
	private Strasse strasse;
	private String text;
	private List<Event> events;
	private List<Streckenverlauf> verlaufListe;
	private Float entfernungZumStandort;
	/**
	 * The nearest point is kept as two primitive doubles rather than a LatLng; both start at 0.0,
	 * so reading it before any set yields the point (0, 0).
	 */
	private double naechstGelegenerPunktLat;
	private double naechstGelegenerPunktLng;
	
	public VerkehrImpl() {
		super();
	}

	public VerkehrImpl(String id, int revisionsnummer, Date meldungszeitpunkt, Date auslaufzeitpunkt, Strasse strasse, String text, List<Event> events,
			List<Streckenverlauf> verlaufListe) {
		super();
		this.id = id;
		this.revisionsnummer = revisionsnummer;
		this.meldungszeitpunkt = meldungszeitpunkt;
		this.auslaufzeitpunkt = auslaufzeitpunkt;
		this.strasse = strasse;
		this.text = text;
		this.events = events;
		this.verlaufListe = verlaufListe;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setRevisionsnummer(int revisionsnummer) {
		this.revisionsnummer = revisionsnummer;
	}
	
	public int getRevisionsnummer() {
		return revisionsnummer;
	}
	
	public void setMeldungszeitpunkt(Date meldungszeitpunkt) {
		this.meldungszeitpunkt = meldungszeitpunkt;
	}
	
	public Date getMeldungszeitpunkt() {		
		return meldungszeitpunkt;
	}
	
	public void setAuslaufzeitpunkt(Date auslaufzeitpunkt) { 
		this.auslaufzeitpunkt = auslaufzeitpunkt;
	}
	
	public Date getAuslaufzeitpunkt() {
		return auslaufzeitpunkt;
	}
	
	public void setStrasse(Strasse strasse) {
		this.strasse = strasse;
	}
	
	public Strasse getStrasse() {
		return strasse;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public void setEvents(List<Event> events) {
		this.events = events;	
	}
	
	public List<Event> getEvents() {
		return events;
	}

	public void setStreckenverlauf(List<Streckenverlauf> verlaufListe) {
		this.verlaufListe = verlaufListe; 
	}
	
	/**
	 * Creates and keeps an empty list when the list is null, so callers, getPosition included,
	 * never get null; setting null again restores this case.
	 */
	public List<Streckenverlauf> getStreckenverlauf() {
		if (verlaufListe == null) {
			verlaufListe = new ArrayList<Streckenverlauf>();
		}
		return verlaufListe; 
	}
	
	public void setEntfernungZumStandort(Float entfernungZumStandort) {
		this.entfernungZumStandort = entfernungZumStandort;
	}
	
	public Float getEntfernungZumStandort() {
		return entfernungZumStandort;
	}
	
	/**
	 * Builds a new LatLng on each call, so changing the returned object leaves this report
	 * unchanged.
	 */
	public final LatLng getNaechstGelegenerPunkt() {
		return new LatLng(naechstGelegenerPunktLat, naechstGelegenerPunktLng);
	}

	/**
	 * A null argument throws NullPointerException before either coordinate is changed.
	 */
	public final void setNaechstGelegenerPunkt(LatLng naechstGelegenerPunkt) {
		this.naechstGelegenerPunktLat = naechstGelegenerPunkt.latitude;
		this.naechstGelegenerPunktLng = naechstGelegenerPunkt.longitude;
	}

	/**
	 * Uses only id, matching equals; a null id hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Reports are equal when their ids are equal or both null, whatever their revision, text or
	 * geometry; the instanceof test lets subclasses compare equal too.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof VerkehrImpl))
			return false;
		VerkehrImpl other = (VerkehrImpl) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "VerkehrImpl [id=" + id + ", revisionsnummer=" + revisionsnummer
				+ ", meldungszeitpunkt=" + meldungszeitpunkt
				+ ", auslaufzeitpunkt=" + auslaufzeitpunkt + ", strasse="
				+ strasse + ", text=" + text + ", events=" + events
				+ ", verlaufListe=" + verlaufListe + ", entfernungZumStandort="
				+ entfernungZumStandort + "]";
	}

	/**
	 * Places the marker on the middle point of the first segment: 5 points give index 5 / 2 = 2,
	 * and 4 points also give index 2, the later of the two middle points. Returns null when there
	 * are no segments.
	 */
	@Override
	public LatLng getPosition() {
		List<Streckenverlauf> verlauf = getStreckenverlauf();
		LatLng posi = null;
		if (verlauf != null && !verlauf.isEmpty()) {
			List<LatLng> ersterAbschnitt = verlauf.get(0).getStreckenverlauf();
			posi = ersterAbschnitt.get(ersterAbschnitt.size() / 2);
		}
		return posi;
	}

	@Override
	public String getTitle() {
		// Concatenation uses the road's toString; a null road yields the text null.
		return "Verkehrsmeldung " + getStrasse();
	}

	@Override
	public String getSnippet() {
		return getText();
	}
}
