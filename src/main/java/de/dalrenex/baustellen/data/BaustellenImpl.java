/*
 * Holds the data of one construction site in plain fields behind the Baustelle interface and adds
 * identity, a text form and the map-cluster hooks. Equality and hash code depend on the id alone,
 * so two instances with different dates or descriptions but the same id count as the same site.
 * The nearest point is kept as two doubles and rebuilt as a LatLng on every read. The cluster
 * position comes from the middle point of the first route segment. List fields start as empty
 * lists, and their setters swap in the given list rather than merging into it.
 */
package de.dalrenex.baustellen.data;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaustellenImpl implements Baustelle {

	private static final long serialVersionUID = -2736123715668675602L;
	private String id;
	private int revision;
	private Date revisionsDatum;
	private Date begin;
	private Date ende;
	private String strasse;
	private String startNetzKnoten;
	private String endNetzKnoten;
	private String richtung;
	private String beschreibung;
	private boolean wanderbaustelle;
	private boolean langzeitbaustelle;
	private boolean vorBauBeginnHinweisen;
	
	private String einschraenkung;
	/**
	 * Starts at Keine, so a site whose level is never set reads as having no restriction; the
	 * setter accepts null, which toString then leaves out.
	 */
	private Einschraenkung einschraenkungLevel = Einschraenkung.Keine;

	/**
	 * Starts empty so getPosition and callers see an empty list rather than null until a route is
	 * set.
	 */
	private List<Streckenverlauf> verlaufsListe = new ArrayList<>();
	
	private List<BaustellenTagebuchEintrag> baustellenTagebuchEintraege = new ArrayList<>();
	
	private URL tagebuchURL;
	
	/**
	 * Both coordinates stay 0.0 until setNaechstGelegenerPunkt runs, so an unset point reads back
	 * as LatLng(0.0, 0.0), not null.
	 */
	private double naechstGelegenerPunktLat;
	private double naechstGelegenerPunktLng;
	
	/**
	 * Entfernung zum Standort des Benutzers
	 */
	private Float entfernungZumStandort;
	
	/**
	 * Kept apart from baustellenTagebuchEintraege; neither setter updates the other, so the latest
	 * entry and the full list can differ.
	 */
	private BaustellenTagebuchEintrag letzterTagebucheintrag;


	@Override
	public final String getId() {
		return id;
	}

	@Override
	public final void setId(String id) {
		this.id = id;
	}

	@Override
	public final int getRevision() {
		return revision;
	}

	@Override
	public final void setRevision(int revision) {
		this.revision = revision;
	}

	@Override
	public final Date getRevisionsDatum() {
		return revisionsDatum;
	}

	@Override
	public final void setRevisionsDatum(Date revisionsDatum) {
		this.revisionsDatum = revisionsDatum;
	}

	@Override
	public final Date getBeginn() {
		return begin;
	}

	@Override
	public final void setBeginn(Date begin) {
		this.begin = begin;
	}

	@Override
	public final Date getEnde() {
		return ende;
	}

	@Override
	public final void setEnde(Date ende) {
		this.ende = ende;
	}

	@Override
	public final String getStrasse() {
		return strasse;
	}

	@Override
	public final void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	@Override
	public final String getStartNetzKnoten() {
		return startNetzKnoten;
	}

	@Override
	public final void setStartNetzKnoten(String startNetzKnoten) {
		this.startNetzKnoten = startNetzKnoten;
	}

	@Override
	public final String getEndNetzKnoten() {
		return endNetzKnoten;
	}

	@Override
	public final void setEndNetzKnoten(String endNetzKnoten) {
		this.endNetzKnoten = endNetzKnoten;
	}

	@Override
	public final String getRichtung() {
		return richtung;
	}

	@Override
	public final void setRichtung(String richtung) {
		this.richtung = richtung;
	}

	@Override
	public final String getBeschreibung() {
		return beschreibung;
	}

	@Override
	public final void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	@Override
	public final boolean isWanderbaustelle() {
		return wanderbaustelle;
	}

	@Override
	public final void setWanderbaustelle(boolean wanderbaustelle) {
		this.wanderbaustelle = wanderbaustelle;
	}

	@Override
	public final boolean isLangzeitbaustelle() {
		return langzeitbaustelle;
	}

	@Override
	public final void setLangzeitbaustelle(boolean langzeitbaustelle) {
		this.langzeitbaustelle = langzeitbaustelle;
	}

	@Override
	public final boolean isVorBauBeginnHinweisen() {
		return vorBauBeginnHinweisen;
	}

	@Override
	public final void setVorBauBeginnHinweisen(boolean vorBauBeginnHinweisen) {
		this.vorBauBeginnHinweisen = vorBauBeginnHinweisen;
	}

	/**
	 * The getter and setter share this object's lock, so a reader never sees the field halfway
	 * through a swap; the returned list is the stored one, so changes to it change this site's
	 * route.
	 */
	@Override
	public synchronized List<Streckenverlauf> getStreckenverlauf() {
		return verlaufsListe;
	}

	@Override
	public synchronized void setStreckenverlauf(List<Streckenverlauf> verlaufsListe) {
		this.verlaufsListe = verlaufsListe;
	}

	/**
	 * Hashes only the id, matching equals. A null id gives 31 * 1 + 0 = 31, so every id-less site
	 * lands in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An instanceof test rather than a class check, so a subclass instance with the same id is
		// equal to this one.
		if (!(obj instanceof BaustellenImpl))
			return false;
		BaustellenImpl other = (BaustellenImpl) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public void setLetzterTagebuchEintrag(final BaustellenTagebuchEintrag tagebuchEintrag) {
		this.letzterTagebucheintrag = tagebuchEintrag;
	}

	@Override
	public BaustellenTagebuchEintrag getLetzterTagebuchEintrag() {
		return letzterTagebucheintrag;
	}

	@Override
	public void setBaustellenTagebuchURL(final URL url) {
		this.tagebuchURL = url;
		
	}

	@Override
	public URL getBaustellenTagebuchURL() {
		return tagebuchURL;
	}

	@Override
	public List<BaustellenTagebuchEintrag> getBaustellenTagebuchEintraege() {
		return baustellenTagebuchEintraege;
	}

	/**
	 * Replaces the whole list, so entries added to the old list are no longer reachable from this
	 * site.
	 */
	@Override
	public void setBaustellenTagebuchEintraege(final List<BaustellenTagebuchEintrag> neueEintraege) {
		this.baustellenTagebuchEintraege = neueEintraege;
		
	}

	@Override
	public final String getEinschraenkung() {
		return einschraenkung;
	}

	@Override
	public final void setEinschraenkung(String einschraenkung) {
		this.einschraenkung = einschraenkung;
	}

	@Override
	public final Float getEntfernungZumStandort() {
		return entfernungZumStandort;
	}

	@Override
	public final void setEntfernungZumStandort(final Float entfernungZumStandort) {
		this.entfernungZumStandort = entfernungZumStandort;
	}

	@Override
	public final Einschraenkung getEinschraenkungLevel() {
		return einschraenkungLevel;
	}

	@Override
	public final void setEinschraenkungLevel(final Einschraenkung einschraenkungLevel) {
		this.einschraenkungLevel = einschraenkungLevel;
	}

	/**
	 * Null fields are left out. The id, the revision and the three flags are written every time,
	 * and the id appears as "null" when it is missing.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("BaustellenImpl [id=").append(id).append(", revision=").append(revision).append(", ");
		if (revisionsDatum != null) {
			builder.append("revisionsDatum=").append(revisionsDatum).append(", ");
		}
		if (begin != null) {
			builder.append("begin=").append(begin).append(", ");
		}
		if (ende != null) {
			builder.append("ende=").append(ende).append(", ");
		}
		if (strasse != null) {
			builder.append("strasse=").append(strasse).append(", ");
		}
		if (startNetzKnoten != null) {
			builder.append("startNetzKnoten=").append(startNetzKnoten).append(", ");
		}
		if (endNetzKnoten != null) {
			builder.append("endNetzKnoten=").append(endNetzKnoten).append(", ");
		}
		if (richtung != null) {
			builder.append("richtung=").append(richtung).append(", ");
		}
		if (beschreibung != null) {
			builder.append("beschreibung=").append(beschreibung).append(", ");
		}
		if (einschraenkung != null) {
			builder.append("einschraenkung=").append(einschraenkung).append(", ");
		}
		if (einschraenkungLevel != null) {
			builder.append("einschraenkungLevel=").append(einschraenkungLevel).append(", ");
		}
		builder.append("wanderbaustelle=").append(wanderbaustelle).append(", langzeitbaustelle=").append(langzeitbaustelle).append(", vorBauBeginnHinweisen=").append(vorBauBeginnHinweisen).append(", ");
		if (verlaufsListe != null) {
			builder.append("verlaufsListe=").append(verlaufsListe).append(", ");
		}
		if (letzterTagebucheintrag != null) {
			builder.append("letzterTagebucheintrag=").append(letzterTagebucheintrag).append(", ");
		}
		if (entfernungZumStandort != null) {
			builder.append("entfernungZumStandort=").append(entfernungZumStandort).append(", ");
		}
		if (baustellenTagebuchEintraege != null) {
			builder.append("baustellenTagebuchEintraege=").append(baustellenTagebuchEintraege).append(", ");
		}
		if (tagebuchURL != null) {
			builder.append("tagebuchURL=").append(tagebuchURL);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A new LatLng is built on every call, so callers cannot change the stored coordinates through
	 * the returned object.
	 */
	@Override
	public final LatLng getNaechstGelegenerPunkt() {
		return new LatLng(naechstGelegenerPunktLat, naechstGelegenerPunktLng);
	}

	/**
	 * Only latitude and longitude are copied; a null argument throws a NullPointerException when
	 * its fields are read.
	 */
	@Override
	public final void setNaechstGelegenerPunkt(final LatLng naechstGelegenerPunkt) {
		this.naechstGelegenerPunktLat=naechstGelegenerPunkt.latitude;
		this.naechstGelegenerPunktLng=naechstGelegenerPunkt.longitude;
	}

	/**
	 * Supplies the marker position for the maps clustering library. It returns null when there is
	 * no route list or the list is empty.
	 */
	@Override
	public LatLng getPosition() {
		final List<Streckenverlauf> strecken = getStreckenverlauf();
		LatLng result = null;
		if((strecken!= null)&&(!strecken.isEmpty())){
			final Streckenverlauf baustelleStrecke = strecken.get(0);
			final List<LatLng> strecke = baustelleStrecke.getStreckenverlauf();
			// Picks the point at index size/2 of the first segment. With 5 points this is index 2,
			// the exact middle; with 4 points it is also index 2, the upper of the two middle
			// points.
			result = strecke.get(strecke.size()/2);
		}
		return result;
	}

	/**
	 * String concatenation turns a missing street into the text "Baustelle null" instead of
	 * failing.
	 */
	@Override
	public String getTitle() {
		return "Baustelle "+strasse;
	}

	/**
	 * Returns the free-text description unchanged, which may be null.
	 */
	@Override
	public String getSnippet() {
		return beschreibung;
	}
	

}
