/*
 * Downloads construction-site XML and turns it into Baustelle objects with their diary entries,
 * reading with Android's XmlPullParser in recursive-descent style. findBaustellen fetches the site
 * list and parses it only when isContentChanged reports new content; otherwise it returns the list
 * kept in a static field shared by all instances. findBaustellenTagebuchEintraege reads one site's
 * diary from the URL stored on that site. Each reader method starts on an element's start tag and
 * loops until the next END_TAG, dispatching on child names and passing unknown children to skip.
 * Every branch must therefore leave the parser on its child's end tag.
 */
package de.dalrenex.xml;

import android.util.Log;
import android.util.Xml;

import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.baustellen.data.BaustellenImpl;
import de.dalrenex.baustellen.data.BaustellenTagebuchBild;
import de.dalrenex.baustellen.data.BaustellenTagebuchBildImpl;
import de.dalrenex.baustellen.data.BaustellenTagebuchEintrag;
import de.dalrenex.baustellen.data.BaustellenTagebuchEintragImpl;
import de.dalrenex.baustellen.data.Streckenverlauf;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstraktion der l&ouml;sung fuer das Auslesen der Baustellendaten
 *
 */
public class BaustellenXMLParser
extends XMLParserTools {
	
	/**
	 * With a null namespace, parser.require checks only the event type and element name, in any
	 * namespace.
	 */
	private static final String NS = null;
	
	/**
	 * Last parsed site list, shared by all instances; it stays null until a parse in
	 * findBaustellen has completed.
	 */
	private static List<Baustelle> baustellen = null;
	
	private InputStream getInputStream()
	throws IOException {
		URL url = new URL("https://api.service.example/export/yards");
		return downloadUrl(url);
	}
	
	/**
	 * Auslesen der Baustellendaten
	 * @return Liste aller Baustellen
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public List<Baustelle> findBaustellen()
	throws XmlPullParserException, IOException {
		// The stream is opened before isContentChanged is asked and is closed by
		// try-with-resources whether or not it is parsed.
		try (InputStream in = getInputStream()) {
			// When this is false the cached list is returned as it is, which is null if no earlier
			// call finished a parse.
			if (isContentChanged()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding leaves the parser to detect it from the stream; nextTag then
				// moves to the root start tag that the reader requires.
				parser.setInput(in, null);
				parser.nextTag();
				baustellen = readBaustellenConfiguration(parser);
			}
			return baustellen;
		} catch (Exception e) {
			// Any failure, including a NumberFormatException from a revision number, calls
			// vergissETag before the same exception is passed on.
			vergissETag();
			throw e;
		}
	}
	
	/**
	 * Auslesen des Baustellentagebuchs zu einer Baustelle
	 * @return Liste aller Baustellentagebucheinträge zu einer Baustelle
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public List<BaustellenTagebuchEintrag> findBaustellenTagebuchEintraege(Baustelle baustelle)
	throws XmlPullParserException, IOException {
		// Unlike findBaustellen, this always parses, keeps no cached result and does not call
		// vergissETag on failure.
		try (InputStream in = downloadUrl(baustelle.getBaustellenTagebuchURL())) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readBaustellenEintraegeConfiguration(parser);
		}
	}

	private List<Baustelle> readBaustellenConfiguration(XmlPullParser parser)
	throws XmlPullParserException, IOException {
		List<Baustelle> baustellen = new ArrayList<>();

		// Throws XmlPullParserException unless the current element is root; every yards section
		// below it is appended in document order.
		parser.require(XmlPullParser.START_TAG, NS, "root");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("yards")) {
				baustellen.addAll(readBaustellenSection(parser));
			} else {
				skip(parser);
			}
		}
		return baustellen;
	}

	/**
	 * Each entry child becomes one diary entry; an entry without child elements adds null to the
	 * list.
	 */
	private Collection<BaustellenTagebuchEintrag> readBaustellenBlog(XmlPullParser parser)
	throws XmlPullParserException, IOException {
		List<BaustellenTagebuchEintrag> result = new ArrayList<>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("entry")) {
				result.add(createBaustellenTagebuchEintrag(parser));
			} else {
				skip(parser);
			}
		}

		return result;
	}

	private List<BaustellenTagebuchEintrag> readBaustellenEintraegeConfiguration(XmlPullParser parser)
	throws XmlPullParserException, IOException {
		List<BaustellenTagebuchEintrag> entries = new ArrayList<BaustellenTagebuchEintrag>();

		parser.require(XmlPullParser.START_TAG, NS, "root");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("blog")) {
				entries.addAll(readBaustellenBlog(parser));
			} else {
				skip(parser);
			}
		}

		return entries;
	}

	private Collection<Baustelle> readBaustellenSection(XmlPullParser parser)
	throws XmlPullParserException, IOException {
		List<Baustelle> result = new ArrayList<>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("yard")) {
				Baustelle b = createBaustelle(parser);
				// Sites without route geometry are dropped, so each returned site has at least one
				// Streckenverlauf.
				if (b.getStreckenverlauf() != null && !b.getStreckenverlauf().isEmpty()) {
					result.add(b);
				}
			} else {
				skip(parser);
			}
		}

		return result;
	}

	private Baustelle createBaustelle(XmlPullParser parser) 
	throws XmlPullParserException, IOException, NumberFormatException {
		// A new formatter per call keeps parses from sharing SimpleDateFormat's mutable state; the
		// fixed locale keeps parsing independent of the device default.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
		Baustelle result = new BaustellenImpl();
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if ("id".equalsIgnoreCase(name)) {
				// The id gets a prefix, so element text 17 becomes Baustelle_17.
				result.setId("Baustelle_" + readText(parser));
			} else if ("version_rev".equalsIgnoreCase(name)) {
				String rev = readText(parser);
				// Non-numeric text is not caught here: Integer.parseInt throws
				// NumberFormatException, which ends the whole parse.
				if (!rev.isEmpty()) result.setRevision(Integer.parseInt(rev));
			} else if ("version_date".equalsIgnoreCase(name)) {
				String versionDate = readText(parser);
				if (!versionDate.isEmpty()) {
					try {
						// An unparsable date is printed and the field stays unset; reading the
						// site goes on.
						result.setRevisionsDatum(dateFormat.parse(versionDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else if ("date_begin".equalsIgnoreCase(name)) {
				String beginDate = readText(parser);
				if (!beginDate.isEmpty()) {
					try {
						result.setBeginn(dateFormat.parse(beginDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else if ("date_finish".equalsIgnoreCase(name)) {
				String endDate = readText(parser);
				if (!endDate.isEmpty()) {
					try {
						result.setEnde(dateFormat.parse(endDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else if ("road".equalsIgnoreCase(name)) {
				String strasse = readText(parser);
				if (!strasse.isEmpty()) {
					result.setStrasse(strasse);
				}
			} else if ("position_from".equalsIgnoreCase(name)) {
				String startKnoten = readText(parser);
				if (!startKnoten.isEmpty()) {
					result.setStartNetzKnoten(startKnoten);
				}
			} else if ("position_to".equalsIgnoreCase(name)) {
				String endKnoten = readText(parser);
				if (!endKnoten.isEmpty()) {
					result.setEndNetzKnoten(endKnoten);
				}
			} else if ("direction_text".equalsIgnoreCase(name)) {
				String richtung = readText(parser);
				if (!richtung.isEmpty()) {
					result.setRichtung(richtung);
				}
			} else if ("description".equalsIgnoreCase(name)) {
				String beschreibung = readText(parser);
				if (!beschreibung.isEmpty()) {
					result.setBeschreibung(beschreibung);
				}
			} else if ("restriction".equalsIgnoreCase(name)) {
				// The level is read from the num attribute before readText leaves the start tag,
				// because attributes are only available while the parser is on it.
				for (int i=0; i< parser.getAttributeCount(); i++) {
					if ("num".equalsIgnoreCase(parser.getAttributeName(i))) {
						String einschraenkungLevelString = parser.getAttributeValue(i);
						try {
							for (Baustelle.Einschraenkung e : Baustelle.Einschraenkung.values()) {
								// The number is matched against enum ordinals, so num 0 picks the
								// first constant and num 2 the third. A number out of range leaves
								// the level unset; a non-numeric value throws
								// NumberFormatException, a subclass of IllegalArgumentException,
								// and is logged below.
								if (e.ordinal() == Integer.parseInt(einschraenkungLevelString)) {
									result.setEinschraenkungLevel(e);
								}
							}
						} catch (IllegalArgumentException ex) {
							// Nicht lesbarer Level: die Baustelle bleibt ohne Einschraenkungslevel
							Log.w(BaustellenXMLParser.class.getName(), "Unbekannte Art der Einschränkung an Baustelle " + result, ex);
						}
						// Only the first num attribute is used.
						break;
					}
				}
				String einschraenkung = readText(parser);
				if (!einschraenkung.isEmpty()) {
					result.setEinschraenkung(einschraenkung);
				}
			} else if ("is_moving".equalsIgnoreCase(name)) {
				String isWanderbaustelle = readText(parser);
				if (!isWanderbaustelle.isEmpty()) {
					// Exactly 1 means true, any other non-empty text sets false, and empty text
					// leaves the flag untouched.
					result.setWanderbaustelle("1".equals(isWanderbaustelle));
				}
			} else if ("is_long_term".equalsIgnoreCase(name)) {
				String isLangzeitbaustelle = readText(parser);
				if (!isLangzeitbaustelle.isEmpty()) {
					result.setLangzeitbaustelle("1".equals(isLangzeitbaustelle));
				}
			} else if ("is_featured".equalsIgnoreCase(name)) {
				String vorBauBeginnHinweisen = readText(parser);
				if (!vorBauBeginnHinweisen.isEmpty()) {
					result.setVorBauBeginnHinweisen("1".equals(vorBauBeginnHinweisen));
				}
			} else if ("geometry_line".equalsIgnoreCase(name) || "geometry".equalsIgnoreCase(name)) {
				String geoJson = readText(parser);
				if (!geoJson.isEmpty()) {
					List<Streckenverlauf> verlaufsListe = parseGeoJson(geoJson);
					result.setStreckenverlauf(verlaufsListe);
				}
			} else if ("blog".equalsIgnoreCase(name)) {
				// The src attribute must be read here, before the entry reader below leaves the
				// start tag; a malformed URL is printed and the diary URL stays unset.
				for (int i=0; i< parser.getAttributeCount(); i++) {
					if ("src".equalsIgnoreCase(parser.getAttributeName(i))) {
						String urlString = parser.getAttributeValue(i);
						try {
							result.setBaustellenTagebuchURL(new URL(urlString));
						} catch (MalformedURLException ex) {
							ex.printStackTrace();
						}
					}
				}
				// The blog element's own children are read as one entry, the same way
				// readBaustellenBlog reads each entry element.
				result.setLetzterTagebuchEintrag(createBaustellenTagebuchEintrag(parser));
			} else {
				skip(parser);
			}
		}
		
		return result;
	}

	private BaustellenTagebuchEintrag createBaustellenTagebuchEintrag(XmlPullParser parser)
	throws XmlPullParserException, IOException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
		BaustellenTagebuchEintrag result = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			// The entry is created at the first child element, so an element with no children
			// yields null.
			if (result == null) {
				result = new BaustellenTagebuchEintragImpl();
			}
			if (name.equalsIgnoreCase("date")) {
				String date = readText(parser);
				if (!date.isEmpty()) {
					try {
						result.setErstellungszeitpunkt(dateFormat.parse(date));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else if ("title".equalsIgnoreCase(name)) {
				// Title and text are set even when empty, unlike the site fields.
				String title = readText(parser);
				result.setTitel(title);
			} else if ("text".equalsIgnoreCase(name)) {
				String text = readText(parser);
				result.setText(text);
			} else if ("images".equalsIgnoreCase(name)) {
				result.setBilderListe(createBilderListe(parser));
			} else {
				skip(parser);
			}
		}

		return result;
	}

	private ArrayList<BaustellenTagebuchBild> createBilderListe(XmlPullParser parser) 
	throws XmlPullParserException, IOException {
		ArrayList<BaustellenTagebuchBild> result = new ArrayList<BaustellenTagebuchBild>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if ("image".equalsIgnoreCase(name)) {
				BaustellenTagebuchBild bild = new BaustellenTagebuchBildImpl();
				// Each attribute is handled on its own, so one malformed URL is printed and
				// skipped without losing the other attributes.
				for (int i=0; i < parser.getAttributeCount(); i++) {
					try {
						if ("src".equalsIgnoreCase(parser.getAttributeName(i))) {
							String url = parser.getAttributeValue(i);
							bild.setImage(new URL(url));
						} else if ("thumbnail".equalsIgnoreCase(parser.getAttributeName(i))) {
							String url = parser.getAttributeValue(i);
							bild.setThumbnail(new URL(url));
						} else if ("description".equalsIgnoreCase(parser.getAttributeName(i))) {
							String description = parser.getAttributeValue(i);
							bild.setDescription(description);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				// Images without a usable src are left out of the list.
				if (bild.getImage() != null) {
					result.add(bild);
				}
				// Moves from the image start tag straight to its end tag, so image elements are
				// expected to be empty; nextTag throws on text that is not whitespace.
				parser.nextTag();
			} else {
				skip(parser);
			}
		}

		return result;
	}
}
