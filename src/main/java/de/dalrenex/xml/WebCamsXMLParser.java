package de.dalrenex.xml;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.KameraImpl;
import de.dalrenex.kameras.data.KameraSection;
import de.dalrenex.kameras.data.KameraType;
import de.dalrenex.kameras.data.WebcamImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Erstellen Kamerapositionen aus XML Datei.
 * Wenn die Datei seit dem letzten Download geändert wurde werden die Daten neu verarbeitet.
 * Ansonsten werden die Daten aus dem Speicher verwendet.
 */
public class WebCamsXMLParser extends XMLParserTools {

    private static final String NS = null;
    /**
     * Static cache shared by all instances, reused when the server answers 304.
     */
    private static List<Kamera> kameras = null;

    /**
     * Einen InputStream für die Resourcen erstellen.
     *
     * @return Der Stream.
     * @throws IOException Wenn beim Öffnen des Streams ein Fehler auftritt.
     */
    private InputStream getInputStream() throws IOException {
        // URL zur XML Datei
        URL url = new URL("https://api.roads.example/static/webcams.xml");
        return downloadUrl(url);
    }

    /**
     * Findet die in der XML Datei enthaltenen Kameras, wenn die Datei seit dem letzten Download verändert wurde.
     *
     * @return Liste mit den in der XML Datei enthaltenen Kameras.
     */
    public List<Kamera> findCameraItems() throws XmlPullParserException, IOException {
        // Opening the stream performs the request that sets the change flag, so this must happen
        // before isContentChanged() is read.
        try (InputStream stream = getInputStream()) {
            if(isContentChanged()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                // Positions the parser on the root start tag that require() checks.
                parser.nextTag();

                WebCamsXMLParser.kameras = readStaticConfiguration(parser);
            }

            // All callers receive the same static list.
            return kameras;
        } catch (Exception e) {
            vergissETag();
            throw e;
        }
    }

    /**
     * Liest die Konfiguration der statischen Inhalte (i.e. Webcams) aus dem XML.
     *
     * @param parser Parser für das XML.
     * @return Die Liste mit den gefundenen Kamerapositionen (Inhalte der XML Datei).
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Bei Fehlern beim Lesen.
     */
    private List<Kamera> readStaticConfiguration(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Kamera> entries = new ArrayList<>();

        // Hauptelement muss configuration sein
        parser.require(XmlPullParser.START_TAG, NS, "configuration");
        // Each child is fully consumed by readCameraSection or skip, so the first END_TAG seen
        // here is the configuration end tag.
        while (parser.next() != XmlPullParser.END_TAG ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("section")) {
                // readCameraSection consumes everything up to and including the section end tag.
                entries.addAll(readCameraSection(parser));
            } else {
                skip(parser);
            }
        }

        return entries;
    }

    /**
     * Liest eine Kamerasektion aus dem XML.
     *
     * @param parser Der Parser.
     * @return Die Kamerasektion.
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Bei Fehlern beim Lesen.
     */
    private Collection<Kamera> readCameraSection(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A section without a name child keeps an unnamed KameraSection. A name child replaces
        // it, and because the assignment happens after the loop, all cameras of the section go to
        // the last name read.
        List<Kamera> result = new ArrayList<>();
        KameraSection section = new KameraSection();

        while (parser.next() != XmlPullParser.END_TAG ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch( name ) {
                case "name":
                    section = new KameraSection();
                    section.setName(parser.nextText());
                    break;
                case "webcam":
                    Kamera webcam = createCamera(parser);
                    // Do nothing if no valid location is given
                    if ((webcam.getLocations() != null) && (!webcam.getLocations().isEmpty())) {
                        result.add(webcam);
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // Handle the reference of all created camera items to their section
        for(Kamera kamera : result) {
            kamera.setSection(section);
        }
        section.getCameras().addAll(result);

        return result;
    }

    /**
     * GeoJSON positions are [longitude, latitude], so index 1 becomes the latitude. For example
     * [10.13, 54.32] becomes LatLng(54.32, 10.13). Types other than LineString and Point give an
     * empty list. On a JSONException, the points already read are kept.
     */
    private List<LatLng> parseGeoJsonLatLng(String geoJSON){
        List<LatLng> neueKoordinatenListe = new ArrayList<>();

        JSONTokener jsonTokener = new JSONTokener(geoJSON);

        try {
            JSONObject jSONObject = (JSONObject) jsonTokener.nextValue();
            String typ = jSONObject.getString("type");

            JSONArray jSonKoordinaten = jSONObject.getJSONArray("coordinates");
            if ( "LineString".equalsIgnoreCase(typ) ) {
                for (int i = 0; i < jSonKoordinaten.length(); i++) {
                    JSONArray punkt = (JSONArray) jSonKoordinaten.get(i);
                    neueKoordinatenListe.add(new LatLng(punkt.getDouble(1), punkt.getDouble(0)));
                }
            } else if ( "Point".equals(typ)) {
                neueKoordinatenListe.add(new LatLng(jSonKoordinaten.getDouble(1), jSonKoordinaten.getDouble(0)));
            }
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return neueKoordinatenListe;
    }

    /**
     * Liest Informationen zu einer Kamera aus dem XML.
     *
     * @param parser Der Parser.
     * @return Die erstellte Kamera.
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Bei Fehlern beim Lesen.
     */
    private Kamera createCamera(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each field stays null if its child tag is missing, but the type: without a plugin it is
        // DALRENEX, as for any plugin other than bitctrl.
        String id = null;
        KameraType type = KameraType.DALRENEX;
        String plugin = null;
        String name = null;
        String description = null;
        List<LatLng> positionen = new ArrayList<>();

        // nextText and skip each consume the child's end tag, so the loop ends at the webcam end
        // tag.
        while (parser.next() != XmlPullParser.END_TAG ) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            if(tagName.equals("id")) {
                id = parser.nextText();
            }else if (tagName.equals("plugin")) {
                plugin = parser.nextText();
                // Only "bitctrl" (in any case) selects BITCTRL; any other plugin value selects
                // DALRENEX.
                if ("bitctrl".equalsIgnoreCase(plugin)) {
                    type = KameraType.BITCTRL;
                } else {
                    type = KameraType.DALRENEX;
                }
            } else if (tagName.equals("label")) {
                name = parser.nextText();
            } else if ("description".equalsIgnoreCase(tagName)) {
                description = parser.nextText();
            } else if (tagName.equals("geometry")) {
                String geoJSON = parser.nextText();
                // A later geometry tag replaces earlier positions.
                positionen = parseGeoJsonLatLng(geoJSON);
            } else {
                skip(parser);
            }
        }

        Kamera result = null;
        // The type decides the implementation class: KameraImpl for BITCTRL and WebcamImpl for
        // DALRENEX.
        switch(type) {
            case BITCTRL:
                result = new KameraImpl();
                result.setType(type);
                break;
            case DALRENEX:
                result = new WebcamImpl();
                result.setType(type);
                break;
        }
        result.setId(id);
        result.setName(name);
        result.setDescription(description);
        result.setLocations(positionen);

        return result;
    }

}
