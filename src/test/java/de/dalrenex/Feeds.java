/*
 * Builds the XML feed bodies for the tests by string concatenation. yards() wraps yard() elements,
 * tmc() wraps message() elements, and webcams() wraps section() elements that hold webcam()
 * elements. Values are inserted without escaping, so callers must pass text without XML markup
 * characters.
 */
package de.dalrenex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Builds the feeds' XML for the tests. */
public final class Feeds {

    /**
     * Holds static builders only and is never instantiated.
     */
    private Feeds() {
    }

    /** A date so many days from now, in the yards' format. */
    public static String day(int days) {
        // Negative days give a date in the past; the text carries no zone and is formatted in the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
                .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
    }

    public static String yards(String... yards) {
        return "<root><yards>" + String.join("", yards) + "</yards></root>";
    }

    /** A yard from begin to end days from now, at the given point (and a second one 0.01 east). */
    public static String yard(int id, String road, String direction, int begin, int end, boolean featured, double lat, double lng,
                       String extra) {
        // The geometry is GeoJSON with longitude before latitude, so lat 54.1 and lng 10.0 start
        // the line at [10.0,54.1]. extra is appended inside the yard element, as DetailsTest does
        // with its blog element.
        return "<yard><id>" + id + "</id><date_begin>" + day(begin) + "</date_begin><date_finish>" + day(end)
                + "</date_finish><road>" + road + "</road><direction_text>" + direction + "</direction_text>"
                + "<description>Beschreibung " + id + "</description><is_featured>" + (featured ? 1 : 0) + "</is_featured>"
                + "<geometry>{\"type\":\"LineString\",\"coordinates\":[[" + lng + "," + lat + "],[" + (lng + 0.01) + "," + lat
                + "]]}</geometry>" + extra + "</yard>";
    }

    public static String tmc(String... messages) {
        return "<tmc>" + String.join("", messages) + "</tmc>";
    }

    public static String message(int id, String road, String segment, String date, double lat, double lng) {
        // Each message gets revision 1, a fixed expiry far in the future, lane 1, fixed events and
        // the text "Text " followed by its id.
        return "<message id=\"" + id + "\" rev=\"1\" date=\"" + date + "\" expires=\"2099-01-01 00:00:00+0100\">"
                + "<road name=\"" + road + "\" segment=\"" + segment + "\" lane=\"1\"/><text>Text " + id + "</text>"
                + "<events>Stau, Unfall</events><geometry>{\"type\":\"LineString\",\"coordinates\":[[" + lng + "," + lat + "],["
                + (lng + 0.01) + "," + lat + "]]}</geometry></message>";
    }

    public static String webcams(String... sections) {
        return "<configuration>" + String.join("", sections) + "</configuration>";
    }

    public static String section(String name, String... webcams) {
        return "<section><name>" + name + "</name>" + String.join("", webcams) + "</section>";
    }

    public static String webcam(String id, String plugin, double lat, double lng) {
        // Label and description are built from the id, so webcam("f1", ...) reads "Kamera f1" and
        // "Blick f1"; the Point's coordinates also put longitude first.
        return "<webcam><id>" + id + "</id><plugin>" + plugin + "</plugin><label>Kamera " + id + "</label><description>Blick "
                + id + "</description><geometry>{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}</geometry></webcam>";
    }
}
