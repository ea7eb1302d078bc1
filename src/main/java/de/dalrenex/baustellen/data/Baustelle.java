package de.dalrenex.baustellen.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * A construction site as held by the app. It is Serializable so that lists of these can travel as
 * Intent extras, which is how the list fragment receives fresh data from the service.
 * Implementations must therefore keep every field serializable. As a ClusterItem it must also
 * supply a map position, title and snippet. Implementations may return null from
 * getEntfernungZumStandort when no location is known. The list's distance sorting relies on that
 * and puts such entries last. getBeginn is read without a null check by the icon selection and the
 * start-date sorting, so an instance shown there needs a start date.
 */
public interface Baustelle extends Serializable, ClusterItem {

	/**
	 * @return the id
	 */
	String getId();

	/**
	 * @param id
	 *            the id to set
	 */
	void setId(String id);

	/**
	 * Revisionsnummer der Sachdaten.
	 * 
	 * @return aktuelle Revision der übertragenen Sachdaten
	 */
	int getRevision();

	/**
	 * Revisionsnummer der Sachdaten.
	 */
	void setRevision(int revision);

	/**
	 * Revisionsdatum der Sachdaten.
	 * 
	 * @return the revisionsDatum
	 */
	Date getRevisionsDatum();

	/**
	 * @param revisionsDatum
	 *            the revisionsDatum to set
	 */
	void setRevisionsDatum(Date revisionsDatum);

	/**
	 * voraussichtlicher Beginn der Maßnahme.
	 * 
	 * @return the begin
	 */
	Date getBeginn();

	/**
	 * @param begin
	 *            the begin to set
	 */
	void setBeginn(Date begin);

	/**
	 * voraussichtliches Ende der Maßnahme.
	 * 
	 * @return the ende
	 */
	Date getEnde();

	/**
	 * @param ende
	 *            the ende to set
	 */
	void setEnde(Date ende);

	/**
	 * Name der Straße
	 * 
	 * @return the strasse
	 */
	String getStrasse();

	/**
	 * @param strasse
	 *            the strasse to set
	 */
	void setStrasse(String strasse);

	/**
	 * Startknoten
	 * 
	 * @return the startNetzKnoten
	 */
	String getStartNetzKnoten();

	/**
	 * @param startNetzKnoten
	 *            the startNetzKnoten to set
	 */
	void setStartNetzKnoten(String startNetzKnoten);

	/**
	 * Endknoten
	 * 
	 * @return the endNetzKnoten
	 */
	String getEndNetzKnoten();

	/**
	 * @param endNetzKnoten
	 *            the endNetzKnoten to set
	 */
	void setEndNetzKnoten(String endNetzKnoten);

	/**
	 * Linienstückrichtung
	 * 
	 * @return the richtung
	 */
	String getRichtung();

	/**
	 * @param richtung
	 *            the richtung to set
	 */
	void setRichtung(String richtung);

	/**
	 * freitextliche Beschreibung der maßnahme
	 * 
	 * @return the beschreibung
	 */
	String getBeschreibung();

	/**
	 * @param beschreibung
	 *            the beschreibung to set
	 */
	void setBeschreibung(String beschreibung);

	/**
	 * Wandermaßnahme (zweite Spur)
	 * 
	 * @return the wanderbaustelle
	 */
	boolean isWanderbaustelle();

	/**
	 * @param wanderbaustelle
	 *            the wanderbaustelle to set
	 */
	void setWanderbaustelle(boolean wanderbaustelle);

	/**
	 * Langzeitbaustelle
	 * 
	 * @return the langzeitbaustelle
	 */
	boolean isLangzeitbaustelle();

	/**
	 * @param langzeitbaustelle
	 *            the langzeitbaustelle to set
	 */
	void setLangzeitbaustelle(boolean langzeitbaustelle);

	/**
	 * Vorabdaten Baubeginn.
	 * 
	 * @return the vorBauBeginnHinweisen
	 */
	boolean isVorBauBeginnHinweisen();

	/**
	 * @param vorBauBeginnHinweisen
	 *            the vorBauBeginnHinweisen to set
	 */
	void setVorBauBeginnHinweisen(boolean vorBauBeginnHinweisen);

	/**
	 * Streckenverlauf der Baustelle
	 * 
	 * @return the verlaufsListe
	 */
	List<Streckenverlauf> getStreckenverlauf();

	/**
	 * @param verlaufsListe
	 *            the verlaufsListe to set
	 */
	void setStreckenverlauf(List<Streckenverlauf> verlaufsListe);

	/**
	 * Setzt den Baustellentagebucheintrag
	 * 
	 * @param tagebuchEintrag
	 */
	void setLetzterTagebuchEintrag(BaustellenTagebuchEintrag tagebuchEintrag);

	/**
	 * liefert den letzten Baustellentagebucheintrag
	 * 
	 * @return der Eintrag oder eine leere Instanz (bzw. {@code null}, wenn keine Information existiert.
	 */
	BaustellenTagebuchEintrag getLetzterTagebuchEintrag();

	/**
	 * Setze die URL für das "wahre" Baustellentagebuch
	 * 
	 * @param url
	 *            the url to set
	 */
	void setBaustellenTagebuchURL(URL url);

	/**
	 * liefert die URL für das "wahre" Baustellentagebuch
	 * 
	 * @return die URL
	 */
	URL getBaustellenTagebuchURL();
	
	/**
	 * liefert alle Tagebucheintrage, die zu dieser Baustelle gehören
	 * @return eine Liste
	 */
	List<BaustellenTagebuchEintrag> getBaustellenTagebuchEintraege();
	
	/**
	 * setzt die Liste mit neuen Baustellentagebucheinträgen.
	 * Vorberige Einträge werden überschrieben!
	 * @param neueEintraege
	 */
	void setBaustellenTagebuchEintraege(List<BaustellenTagebuchEintrag> neueEintraege);
	
	/**
	 * Beschreibung der Beeinträchtigung (i.d.R. enn es sich um eine Vollsperrung handelt)
	 * @return the einschraenkung
	 */
	String getEinschraenkung();

	/**
	 * @param einschraenkung the einschraenkung to set
	 */
	void setEinschraenkung(String einschraenkung);

	/**
	 * Entfernung dieser Baustelle zum Standort des Benutzers sofern bekannt, sonst {@code null}
	 * @return die Entfernung als Float
	 */
	Float getEntfernungZumStandort();

	/**
	 * setzt die Entfernung dieser Baustelle zum Standort des Benutzers
	 * @param entfernungZumStandort
	 */
	void setEntfernungZumStandort(Float entfernungZumStandort);
	
	/**
	 * The constants run from no restriction to full closure. Code that compares ordinals or stores
	 * the ordinal depends on this order, so new levels should be inserted where they fit by
	 * severity, not appended blindly. BaustellenImpl starts every instance at Keine, so an unset
	 * level reads as "no restriction", not null. The colour given in each comment is the one its
	 * level stands for.
	 */
	public enum Einschraenkung{
		/**
		 * Grün (ohne)
		 */
		Keine, 
		/**
		 * Orange  Einschränkung der Verkehrsraumes
		 */
		Leicht,
		/**
		 * Orange (ohne)
		 */
		Normal, 
		/**
		 * Rot 	Vollsperrung
		 */
		Schwer
	}

	/**
	 * liefert den Einschränkungswert als enum
	 * @return Einschränkungswert als enum
	 */
	Einschraenkung getEinschraenkungLevel();
	
	/**
	 * setzt den Einschränkungswert (Enumeration)
	 * @param einschraenkungLevel
	 */
	void setEinschraenkungLevel(Einschraenkung einschraenkungLevel);
	
	/**
	 * Setzt den nächstgelegenen Punkt der Baustelle.
	 * @param naechstGelegenerPunkt
	 */
	void setNaechstGelegenerPunkt(LatLng naechstGelegenerPunkt);
	
	/**
	 * Liefert den nächstgelegenen Punkt der Baustelle.
	 * @return der nächstgelegene Punkt
	 */
	LatLng getNaechstGelegenerPunkt();

}
