/*
 * Checks the three feed parsers against files served by FeedServer, which each test starts on a
 * temporary folder and stops afterwards. A test writes a feed under the host and path the parser
 * fetches, then calls the parser. Writing the file again between calls changes what the next fetch
 * returns. The cases cover ETag-based reuse of results, lenient reading of malformed fields, and
 * dropping entries without usable geometry.
 */
package de.dalrenex.xml;

import static de.dalrenex.Feeds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.baustellen.data.BaustellenTagebuchEintrag;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.KameraType;
import de.dalrenex.kameras.data.Webcam;
import de.dalrenex.verkehr.data.Strasse;
import de.dalrenex.verkehr.data.Verkehr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import de.dalrenex.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets a new server on its own temporary folder, so feeds never carry over between
     * tests.
     */
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = new FeedServer(folder.getRoot()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes the content as UTF-8 and creates missing folders. The path's first segment is the
     * host, which the server matches against the request's Host header.
     */
    private void feed(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void unchangedFeedAnsweredNotModifiedKeepsTheListAndAChangedOneIsReadAgain() throws Exception {
        feed("api.service.example/export/yards", yards(yard(1, "A7", "Kiel", -1, 1, false, 54, 10, "")));
        BaustellenXMLParser parser = new BaustellenXMLParser();
        List<Baustelle> first = parser.findBaustellen();
        // Unchanged content keeps its ETag, so the second fetch is answered 304 and the parser
        // returns the very same list object.
        assertSame(first, parser.findBaustellen());

        feed("api.service.example/export/yards", yards(yard(2, "A1", "Kiel", -1, 1, false, 54, 10, "")));
        // New content gives a new ETag and a new list.
        List<Baustelle> changed = parser.findBaustellen();
        assertNotSame(first, changed);
        assertEquals("Baustelle_2", changed.get(0).getId());

        // A feed that could not be read is read again, not answered 304.
        feed("api.service.example/export/yards", "<root><yards></root>");
        assertThrows(XmlPullParserException.class, parser::findBaustellen);
        assertThrows(XmlPullParserException.class, parser::findBaustellen);
    }

    @Test
    public void yardsReadRestrictionFlagsRoutesAndTheDiary() throws Exception {
        // Yard 1 has restriction level 3, the moving flag, and a diary whose second image has no
        // src. Yard 2 has an unreadable level and a two-part route with one non-numeric
        // coordinate. Yard 3 has only an id and a road.
        feed("api.service.example/export/yards", yards(
                yard(1, "A7", "Kiel", -1, 1, true, 54, 10, "<restriction num=\"3\">Vollsperrung</restriction><is_moving>1</is_moving>"
                        + "<blog src=\"https://api.service.example/blog/1.xml\"><date>2026-12-01T10:00:00</date><title>T</title>"
                        + "<text>X</text><images><image src=\"https://api.service.example/b.jpg\" thumbnail=\"https://api.service.example/k.jpg\""
                        + " description=\"D\"/><image thumbnail=\"https://api.service.example/k2.jpg\"/></images></blog>"),
                "<yard><id>2</id><road>B5</road><restriction num=\"x\"/><geometry>{\"type\":\"MultiLineString\",\"coordinates\":"
                        + "[[[10,54],[10.1,54]],[[10.2,54],[\"a\",54],[10.3,54]]]}</geometry></yard>",
                "<yard><id>3</id><road>B5</road></yard>"));
        feed("api.service.example/blog/1.xml", "<root><blog><entry><title>Eins</title><text>A</text></entry>"
                + "<entry><title>Zwei</title><text>B</text></entry></blog></root>");

        List<Baustelle> baustellen = new BaustellenXMLParser().findBaustellen();
        // Yard 3 is left out.
        assertEquals(2, baustellen.size());
        Baustelle erste = baustellen.get(0);
        // Level 3 maps to Schwer, and an unreadable level maps to Keine.
        assertEquals(Baustelle.Einschraenkung.Schwer, erste.getEinschraenkungLevel());
        assertEquals("Vollsperrung", erste.getEinschraenkung());
        assertTrue(erste.isVorBauBeginnHinweisen() && erste.isWanderbaustelle());
        BaustellenTagebuchEintrag letzter = erste.getLetzterTagebuchEintrag();
        assertEquals("T", letzter.getTitel());
        // The image without src is dropped, leaving one.
        assertEquals(1, letzter.getBilderListe().size());
        assertEquals("D", letzter.getBilderListe().get(0).getDescription());
        assertEquals("https://api.service.example/k.jpg", letzter.getBilderListe().get(0).getThumbnail().toString());
        Baustelle zweite = baustellen.get(1);
        assertEquals(Baustelle.Einschraenkung.Keine, zweite.getEinschraenkungLevel());
        assertEquals(2, zweite.getStreckenverlauf().size());
        // The pair holding "a" is dropped, but its part stays with its two readable points.
        assertEquals(2, zweite.getStreckenverlauf().get(1).getStreckenverlauf().size());

        // The diary is read from the blog's own src file, fed above, not from the single entry
        // inside the yard.
        List<BaustellenTagebuchEintrag> tagebuch = new BaustellenXMLParser().findBaustellenTagebuchEintraege(erste);
        assertEquals("Zwei", tagebuch.get(1).getTitel());
    }

    @Test
    public void reportsReadRoadDirectionEventsAndDropThoseWithoutRoute() throws Exception {
        // Message 1 gets lane -1 and an event text with extra spaces, lower case and an unknown
        // word. Message 2 gets an unreadable lane and no events. Message 3 gets an empty geometry.
        feed("api.roads.example/export/tmc", "<tmc>"
                + message(1, "A7", "Nord - Süd", "2026-12-16 09:00:00+0100", 54, 10).replace("lane=\"1\"", "lane=\"-1\"")
                        .replace("Stau, Unfall", " Stau, unfall,xyz")
                + message(2, "B5", "Ost - West", "2026-12-16 09:00:00+0100", 54, 10).replace("lane=\"1\"", "lane=\"x\"")
                        .replace("Stau, Unfall", "")
                + "<message id=\"3\"><road name=\"L1\"/><geometry></geometry></message></tmc>");

        List<Verkehr> verkehr = new VerkehrXMLParser().findVerkehr();
        // Message 3 is dropped.
        assertEquals(2, verkehr.size());
        assertEquals("Verkehrsmeldung_1", verkehr.get(0).getId());
        assertEquals("A7", verkehr.get(0).getStrasse().getName());
        // Events are trimmed, read ignoring case, and unknown names are skipped, so " Stau,
        // unfall,xyz" gives Stau and Unfall.
        assertEquals(Arrays.asList(Verkehr.Event.Stau, Verkehr.Event.Unfall), verkehr.get(0).getEvents());
        // No events gives null, not an empty list.
        assertNull(verkehr.get(1).getEvents());
        assertTrue(verkehr.get(0).getStrasse().compareTo(verkehr.get(1).getStrasse()) < 0);
    }

    @Test
    public void webcamsGetTheirTypeByPluginAndTheirSection() throws Exception {
        // Webcam c has a Polygon geometry with no coordinates and is expected to be dropped.
        feed("api.roads.example/static/webcams.xml", webcams(
                section("S1", webcam("a", "BitCtrl", 54, 10), webcam("b", "other", 54, 10),
                        "<webcam><id>c</id><plugin>other</plugin><geometry>{\"type\":\"Polygon\",\"coordinates\":[]}</geometry></webcam>")));

        List<Kamera> kameras = new WebCamsXMLParser().findCameraItems();
        assertEquals(2, kameras.size());
        // Plugin BitCtrl gives BITCTRL; the plugin "other" gives DALRENEX and a Webcam object.
        assertEquals(KameraType.BITCTRL, kameras.get(0).getType());
        assertEquals(KameraType.DALRENEX, kameras.get(1).getType());
        assertTrue(kameras.get(1) instanceof Webcam);
        assertEquals("S1", kameras.get(0).getSection().getName());
        // Both cameras share one section, whose camera list equals the parsed list.
        assertEquals(kameras, kameras.get(0).getSection().getCameras());
    }
}
