package de.dalrenex.xml;

import com.google.android.gms.maps.model.LatLng;

import de.dalrenex.baustellen.data.Streckenverlauf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tools for Parsing XML content.
 *
 */
class XMLParserTools {
    // String content of the last Etag header
    private String eTag;

    // Flag to mark if the content was changed since last check
    private boolean contentChanged = true;

    /**
     * Given a URL, sets up a connection and gets
     * an input stream.
     * @throws IOException Wenn ein Fehler beim Verbinden oder Lesen auftritt.
     */
    InputStream downloadUrl(URL url) throws IOException {
        // After this call, isContentChanged() reflects this response. The caller owns the returned
        // stream and must close it.
        HttpURLConnection conn = connect2URL(url, "GET");
        return conn.getInputStream();
    }

    /**
     * Skips from the current position to the end of the body of the current XML element.
     *
     * @param parser The XML parser.
     * @throws XmlPullParserException Bei Fehlern im XML.
     * @throws IOException Wenn ein Fehler beim Lesen des XML auftritt.
     */
    void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag. Depth begins at 1 and returns right after the matching end
        // tag, for example with <a><b/></a>: b start gives 2, b end gives 1, a end gives 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Liest den Text eines XML Tags.
     *
     * @param parser Parser für das XML.
     * @return Den Textinhalt.
     * @throws IOException Wenn ein Fehler beim Lesen des XML auftritt.
     * @throws XmlPullParserException Bei Fehlern im XML.
     */
    String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // For example "<text> abc </text>" gives "abc". If the first event is not text, as with an
        // empty element, "" is returned and the parser stays on that event, which is then the end
        // tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result.trim();
    }

    /**
     * Verarbeitet eine GeoJSON Repräsentation eines Streckenverlaufs.
     * Es wird angenommen, dass der Verlauf aus einem
     * LineString oder aus einem MultiLineString besteht.
     *
     * @param geoJSON Streckenverlauf im GeoJSON Format.
     * @return Die Streckenverläufe einer Sektion.
     */
    List<Streckenverlauf> parseGeoJson(String geoJSON){

        // A LineString gives one Streckenverlauf and a MultiLineString gives one per sub-line,
        // each only if it holds a point. Other types give an empty list. On a JSONException, the
        // lines already built are kept.
        List<Streckenverlauf> verlaufsListe = new ArrayList<>();

        JSONTokener jsonTokener = new JSONTokener(geoJSON);

        try {
            JSONObject jSONObject = (JSONObject) jsonTokener.nextValue();
            String typ = jSONObject.getString("type");

            JSONArray jSonKoordinaten = jSONObject.getJSONArray("coordinates");
            if ( "LineString".equalsIgnoreCase(typ) ) {
                List<LatLng> neueKoordinatenListe = new ArrayList<>();
                for (int i = 0; i < jSonKoordinaten.length(); i++) {
                    JSONArray punkt = (JSONArray) jSonKoordinaten.get(i);

                    // optDouble yields NaN for a missing or non-numeric coordinate, so such points
                    // are dropped instead of throwing.
                    if( ( !Double.isNaN(punkt.optDouble(1)) )&&( !Double.isNaN(punkt.optDouble(0)) ) ) {
                        neueKoordinatenListe.add(new LatLng(punkt.getDouble(1), punkt.getDouble(0)));
                    }
                }
                // Wenn LineString wird ein Objekt erzeugt
                Streckenverlauf verlauf = new Streckenverlauf();
                verlauf.setStreckenverlauf(neueKoordinatenListe);
                if (!neueKoordinatenListe.isEmpty()) {
                    verlaufsListe.add(verlauf);
                }

            } else if ( "MultiLineString".equalsIgnoreCase(typ) ) {
                for (int i = 0; i < jSonKoordinaten.length(); i++) {
                    JSONArray jsonTeilStrecke = jSonKoordinaten.getJSONArray(i);
                    List<LatLng> neueKoordinatenListe = new ArrayList<>();
                    for (int j = 0; j < jsonTeilStrecke.length(); j++) {
                        JSONArray punkt = (JSONArray) jsonTeilStrecke.get(j);

                        if( ( !Double.isNaN(punkt.optDouble(1)) )&&( !Double.isNaN(punkt.optDouble(0)) ) ) {
                            neueKoordinatenListe.add(new LatLng(punkt.getDouble(1), punkt.getDouble(0)));
                        }
                    }
                    // Wenn MultiLineString wird je Teilstrecke ein Objekt erzeugt
                    Streckenverlauf verlauf = new Streckenverlauf();
                    verlauf.setStreckenverlauf(neueKoordinatenListe);
                    if (!neueKoordinatenListe.isEmpty()) {
                        verlaufsListe.add(verlauf);
                    }
                }
            }
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return verlaufsListe;
    }

    /**
     * Stellt eine Verbindung mit der URL her und merkt sich den ETag der Antwort.
     *
     * @param url Die URL.
     * @param method GET, POST oder andere
     * @return Die Verbindung.
     * @throws IOException Wenn ein Fehler auftritt.
     */
    private HttpURLConnection connect2URL(URL url, String method) throws IOException {
        HttpURLConnection conn;
        conn = (HttpsURLConnection) url.openConnection();

        // Make sure no Gzip'd content is sent
        conn.setRequestProperty("Accept-Encoding", "");

        // Values are in milliseconds: 10 s for reading and 15 s for connecting.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        conn.setRequestMethod(method);

        // Add connection given header's eTag
        if (eTag != null) {
            // Conditional request: the server can answer 304 when the content still matches this
            // ETag.
            conn.setRequestProperty("If-None-Match", eTag);
        }

        conn.connect();

        // Any status other than 200 or 304 leaves contentChanged at its previous value.
        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            // If the response has no ETag header, eTag becomes null and the next request is
            // unconditional.
            eTag = conn.getHeaderField("ETag");

            // Mark that the content has changed
            this.contentChanged = true;
        }
        else if (conn.getResponseCode() == HttpsURLConnection.HTTP_NOT_MODIFIED) {
            // Mark that the content did not change
            this.contentChanged = false;
        }

        return conn;
    }

    /**
     * Forgets the ETag of a response whose content could not be read, so that the next request
     * reads it in full instead of being answered 304.
     */
    void vergissETag() {
        eTag = null;
    }

    /**
     * Gibt Info ob Inhalte verändert sind zurück.
     *
     * @return Wenn der Inhalt sich verändert hat wird ein true zurückgegeben.
     */
    boolean isContentChanged(){
        // The flag starts as true, so the first call always parses.
        return contentChanged;
    }

}
