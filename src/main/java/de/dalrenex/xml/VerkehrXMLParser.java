package de.dalrenex.xml;

import android.util.Log;
import android.util.Xml;

import de.dalrenex.baustellen.data.Streckenverlauf;
import de.dalrenex.verkehr.data.Strasse;
import de.dalrenex.verkehr.data.Verkehr;
import de.dalrenex.verkehr.data.VerkehrImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Erstellen Verkehrsmeldungen aus TMC Datei.
 * Wenn die Datei seit dem letzten Download geändert wurde werden die Daten neu verarbeitet.
 * Ansonsten werden die Daten aus dem Speicher verwendet.
 */
public class VerkehrXMLParser extends XMLParserTools{

    /**
     * Shared by all instances and returned unchanged when the server reports no change, so it
     * stays null until the first successful parse.
     */
    private static List<Verkehr> verkehr = null;
    /**
     * With a null namespace, require() checks only the tag name; namespace processing is switched
     * off anyway.
     */
    private static final String NS = null;

    /**
     * Einen InputStream für die Resourcen erstellen.
     *
     * @return Der Stream.
     * @throws IOException Wenn beim Öffnen des Streams ein Fehler auftritt.
     */
    private InputStream getInputStream() throws IOException {
        // URL zur XML Datei
        URL url = new URL("https://api.roads.example/export/tmc");
        return downloadUrl(url);
    }

    /**
     * Suchen der Verkehrsmeldungen in der TMC Datei, wenn diese verändert wurde.
     *
     * @return List mit den Elementen.
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Bei Fehlern beim Lesen.
     */
    public List<Verkehr> findVerkehr() throws XmlPullParserException, IOException {
        // Opening the stream sends the request and updates the change flag, so the stream must be
        // obtained before isContentChanged() is read.
        try (InputStream stream = getInputStream()) {
            // On a 304 answer the body is not parsed and the previously cached list is returned.
            if(isContentChanged()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                // Moves past the prolog to the root start tag, which is what require() in
                // readVerkehrConfiguration expects.
                parser.nextTag();
                VerkehrXMLParser.verkehr = readVerkehrConfiguration(parser);
                Log.i("VerkehrXMLParser", "Neue Verkehrsmeldungen. Anzahl: "+(verkehr == null ? "null" : verkehr.size()));
            }

            // Every caller receives the same static list instance.
            return VerkehrXMLParser.verkehr;
        } catch (Exception e) {
            vergissETag();
            throw e;
        }
    }

    /**
     * Liest die Konfiguration der Verkehrsmeldungen aus dem XML.
     *
     * @param parser Parser für das XML.
     * @return Die Liste mit den gefundenen Verkehrsmeldungen.
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Bei Fehlern beim Lesen.
     */
    private List<Verkehr> readVerkehrConfiguration(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reads until the end of the document, not until the tmc end tag. Only message elements
        // found at this level are read, and any other element is skipped together with its
        // children.
        List<Verkehr> entries = new ArrayList<Verkehr>();

        // Hauptelement muss tmc sein
        parser.require(XmlPullParser.START_TAG, NS, "tmc");
        // End tags and text between messages are passed over; the loop ends only at END_DOCUMENT.
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equalsIgnoreCase("message")) {
                    Verkehr entry = readMessage(parser);
                    // Do nothing if no Streckenverlauf information is given
                    if ((entry.getStreckenverlauf() != null) && (!entry.getStreckenverlauf().isEmpty())) {
                        entries.add(entry);
                    }
                } else {
                    skip(parser);
                }
            }
        }

        return entries;
    }

    /**
     * Parses the contents of an message.
     *
     * @param parser Der Parser.
     * @return Die Verkehrsmeldung.
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Bei Fehlern beim Lesen.
     */
    private Verkehr readMessage(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {
        // A new formatter is created per message because SimpleDateFormat keeps mutable parse
        // state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.GERMANY);
        // This local shadows the static cache field of the same name.
        Verkehr verkehr = new VerkehrImpl();
        String name;

        // Data given as attribute of the <message> tag
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            if ("id".equalsIgnoreCase(name)) {
                // The ID gets a prefix, for example id="42" becomes "Verkehrsmeldung_42".
                verkehr.setId("Verkehrsmeldung_" + value);
            } else if ("rev".equalsIgnoreCase(name)) {
                // A non-numeric rev throws NumberFormatException, which is not caught here and
                // ends the whole parse.
                verkehr.setRevisionsnummer(Integer.parseInt(value));
            } else if ("date".equalsIgnoreCase(name)) {
                try {
                    // An unparseable date leaves the field unset, and the message is still kept.
                    verkehr.setMeldungszeitpunkt(sdf.parse(value));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            } else if ("expires".equalsIgnoreCase(name)) {
                try {
                    verkehr.setAuslaufzeitpunkt(sdf.parse(value));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        }

        // Following tags within the <message> tag (i.e <road>)
        while ((parser.next() != XmlPullParser.END_DOCUMENT)) {
            name = parser.getName();
            if (("message".equalsIgnoreCase(name)) || (("message".equalsIgnoreCase(name)) && (parser.getEventType() == XmlPullParser.END_TAG))) {
                break;
            }
            // Only start tags are handled. End tags of children, including the road end tag left
            // behind by readRoad, are passed over here.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("road".equalsIgnoreCase(name)) {
                verkehr.setStrasse(readRoad(parser));
            } else if ("text".equalsIgnoreCase(name)) {
                // readText leaves the parser on the child's end tag, so the next loop step
                // continues after it.
                String text = readText(parser);
                verkehr.setText(text);
            } else if ("events".equalsIgnoreCase(name)) {
                String text = readText(parser);
                // May be null when the events text is empty.
                List<Verkehr.Event> events = parseEvents(text);
                verkehr.setEvents(events);
            } else if ("geometry".equalsIgnoreCase(name)) {
                String text = readText(parser);
                // An empty geometry gives an empty list, which readVerkehrConfiguration then
                // filters out.
                if(!text.isEmpty()){
                    List<Streckenverlauf> verlaufsListe   = parseGeoJson(text);
                    verkehr.setStreckenverlauf(verlaufsListe);
                } else {
                    verkehr.setStreckenverlauf(new ArrayList<Streckenverlauf>());
                }
            } else {
                 // Consumes the unknown element including its children, so nested tags are not
                 // taken for message fields.
                 skip(parser);
            }
        }

        return verkehr;
    }

    /**
     * Erstellt die Verkehrsereignisse aus einem String mit mehreren durch Kommata getrennten Ereignissen.
     *
     * @param eventsStr String mit den Ereignissen.
     * @return Die Liste mit den Verkehrsereignissen.
     */
    private List<Verkehr.Event> parseEvents(String eventsStr) {
        // Returns null, not an empty list, for empty input. Tokens that match no event are
        // dropped, for example " Stau, Unfall,xyz" gives [Stau, Unfall].
        List<Verkehr.Event> verkehrsEreignisse = null;

        if( !eventsStr.isEmpty() ){
            String eventsStrArr[]= eventsStr.split(",");

            if( (eventsStrArr != null) && ( eventsStrArr.length > 0 )) {
                verkehrsEreignisse = new ArrayList<>();
                for(String s : eventsStrArr){
                    if( s != null ) {
                        // Whitespace around tokens is ignored and matching is case-insensitive.
                        s = s.trim().toLowerCase(Locale.getDefault());
                        if ("aufhebung".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Aufhebung);
                        } else if ("baustelle".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Baustelle);
                        } else if ("einausfahrtsperrung".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Einausfahrtsperrung);
                        } else if ("glaette".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Glaette);
                        } else if ("sperrung".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Sperrung);
                        } else if ("stau".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Stau);
                        } else if ("unfall".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Unfall);
                        } else if ("vollsperrung".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Vollsperrung);
                        } else if ("warnung".equals(s)) {
                            verkehrsEreignisse.add(Verkehr.Event.Warnung);
                        }
                    }
                }
            }
        }

        return verkehrsEreignisse;
    }

    /**
     * Start parsing attributes of special parts of a message (i.e. <road>)
     * and return them. Must be called in the middle of parsing points.
     *
     * @param parser Der Parser.
     * @return Die gefundene Strasse.
     */
    private Strasse readRoad(XmlPullParser parser) throws NumberFormatException {
        // Reads only the attributes and does not advance the parser.
        Strasse strasse = new Strasse();

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            if ("name".equalsIgnoreCase(name)) {
                strasse.setName(value);
            } else if ("segment".equalsIgnoreCase(name)) {
                strasse.setSegment(value);
            } else if ("lane".equalsIgnoreCase(name)) {
                try {
                    // lane -1 maps to Negative and 1 to Positive. Any other integer, for example 0
                    // or 2, maps to Beide, and a non-numeric value gives null.
                    switch (Integer.parseInt(value)) {
                        case -1:
                            strasse.setRichtung(Strasse.Richtung.Negative);
                            break;
                        case 1:
                            strasse.setRichtung(Strasse.Richtung.Positive);
                            break;
                        default:
                            strasse.setRichtung(Strasse.Richtung.Beide);
                            break;
                    }
                } catch (NumberFormatException nfe) {
                    // Ungültige Richtung: keine Richtung setzen
                    strasse.setRichtung(null);
                }
            }
        }

        return strasse;
    }
}
