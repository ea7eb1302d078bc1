/*
 * Checks the three list tabs of the main activity. For yards it covers which ones the list shows,
 * with which icons, the empty text and the refetch on pull. It also covers the sort dialog for
 * yards and reports, the rows of the report list, and the grouping and state icons of the webcam
 * list. Each test loads its feeds into the app rule before starting. Rows are read through
 * App.rows, whose first cell in these assertions is an icon's resource name.
 */
package de.dalrenex;

import static de.dalrenex.Feeds.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Rule
    public final App app = new App();

    /**
     * Builds the expected period text: both dates in the default locale's medium style joined by "
     * - ", so zeitraum(-10, 10) spans ten days before now to ten days after.
     */
    private static String zeitraum(int begin, int end) {
        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        long now = System.currentTimeMillis();
        return format.format(new Date(now + TimeUnit.DAYS.toMillis(begin))) + " - " + format.format(new Date(now + TimeUnit.DAYS.toMillis(end)));
    }

    @Test
    public void baustellenListShowsTodaysYardsAndFeaturedPlannedOnes() throws Exception {
        // Yard 1 is current and yard 3 is planned but featured, while yard 2 is planned and not
        // featured. Yard 4 has only an id, dates and a road. Yard 5 is featured, and the regex
        // strips both of its date elements and its empty direction.
        app.feed(App.YARDS, yards(
                yard(1, "A7", "Flensburg", -10, 10, false, 54.1, 10.0, ""),
                yard(2, "A1", "Lübeck", 30, 60, false, 53.8, 10.4, ""),
                yard(3, "A23", "Heide", 30, 60, true, 53.9, 9.5, ""),
                "<yard><id>4</id><date_begin>" + day(-1) + "</date_begin><date_finish>" + day(1) + "</date_finish><road>B5</road></yard>",
                yard(5, "B5", "", 0, 0, true, 54.5, 9.0, "").replaceAll("<date_\\w+>[^<]*</date_\\w+>|<direction_text></direction_text>", "")));
        app.start();

        ListView list = app.list(1);
        // The first two rows are yard 1 and yard 3; yard 2, planned and not featured, is not among
        // them.
        assertEquals(Arrays.asList(
                Arrays.asList("ic_baustelle", "A7 Richtung Flensburg ", zeitraum(-10, 10), " - "),
                Arrays.asList("ic_baustelle_geplant_wichtig", "A23 Richtung Heide ", zeitraum(30, 60), " - ")),
                App.rows(list).subList(0, 2));
        // A yard without direction and dates shows the same in a row that showed another yard.
        assertEquals(App.row(list.getAdapter().getView(2, null, list)),
                App.row(list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list)));
        assertEquals("ic_baustelle_wichtig", App.rows(list).get(2).get(0));
    }

    @Test
    public void withoutYardsTheEmptyTextShowsAndPullingRefetches() throws Exception {
        // No yard feed is loaded before the start, so the list opens empty with its empty view
        // shown.
        app.start();
        final ListView list = app.list(1);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Es konnten keine Informationen zu den Baustellen abgerufen werden.",
                ((TextView) list.getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        // The yard feed is loaded after the start, so the row that appears depends on a fetch made
        // after the pull.
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -10, 10, false, 54.1, 10.0, "")));
        // The first child fragment of page 1 has the SwipeRefreshLayout as its root view.
        pull(app.page(1).getChildFragmentManager().getFragments().get(0).getView());
        // The refetch runs in the background, so the test waits for the row.
        App.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("A7 Richtung Flensburg ", App.rows(list).get(0).get(1));
    }

    /**
     * The pull gesture ends in the layout's refresh listener once its spinner animation has run,
     * which needs a drawn screen; the test calls that listener.
     */
    static void pull(View swipeRefreshLayout) throws ReflectiveOperationException {
        // getDeclaredField looks only in SwipeRefreshLayout itself; if the field has another name,
        // this throws NoSuchFieldException and the test fails.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
    }

    /**
     * Opens the sort dialog through the menu action and checks its title and three choices. It
     * then picks choice (0 road, 1 distance, 2 date) and returns the cell at index text of each
     * row in the list on tab.
     */
    private List<String> sort(int action, int choice, int tab, int text) {
        shadowOf(app.controller.get()).clickMenuItem(action);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sortierung nach", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("Straße", "Entfernung", "Datum"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(choice);
        List<List<String>> rows = App.rows(app.list(tab));
        String[] result = new String[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i).get(text);
        }
        return Arrays.asList(result);
    }

    @Test
    public void sortingOrdersBaustellenFeaturedFirstAndMeldungen() throws Exception {
        // Yard 3 is featured and yard 5 loses its start date. By date, B5 comes first, then the
        // starts 9, 5 and 3 days ago, and yard 5 last.
        app.feed(App.YARDS, yards(
                yard(1, "A21", "Kiel", -3, 10, false, 54.1, 10.0, ""),
                yard(2, "A7", "Hamburg", -9, 10, false, 54.2, 10.0, ""),
                yard(3, "B5", "Husum", -1, 10, true, 54.5, 9.0, ""),
                yard(4, "A210", "Kiel", -5, 10, false, 54.3, 10.0, ""),
                yard(5, "A1", "Lübeck", 0, 10, false, 54.0, 10.0, "").replaceFirst("<date_begin>[^<]*</date_begin>", "")));
        app.feed(App.TMC, tmc(
                message(1, "B76", "Kiel - Eckernförde", "2026-12-16 09:00:00+0100", 54.4, 10.0),
                message(2, "A7", "Rendsburg - Büdelsdorf", "2026-12-16 07:00:00+0100", 54.3, 9.6),
                message(3, "A7", "Neumünster - Warder", "2026-12-16 08:00:00+0100", 54.1, 9.9)));
        app.start();

        // Road order puts the featured B5 first and then compares road numbers: A1, A7, A21, A210.
        // Plain string order would put A21 before A7.
        assertEquals(Arrays.asList("B5 Richtung Husum ", "A1 Richtung Lübeck ", "A7 Richtung Hamburg ", "A21 Richtung Kiel ",
                "A210 Richtung Kiel "), sort(R.id.action_baustellen_sort, 0, 1, 1));
        // A yard without a start date comes last.
        assertEquals(Arrays.asList("B5 Richtung Husum ", "A7 Richtung Hamburg ", "A210 Richtung Kiel ", "A21 Richtung Kiel ",
                "A1 Richtung Lübeck "), sort(R.id.action_baustellen_sort, 2, 1, 1));
        // By road, the two A7 reports come before B76, with Neumünster ahead of Rendsburg.
        assertEquals(Arrays.asList("A7 Neumünster - Warder", "A7 Rendsburg - Büdelsdorf", "B76 Kiel - Eckernförde"),
                sort(R.id.action_verkehr_sort, 0, 2, 1));
        // By date, the reports appear earliest first, giving ids 2, 3, 1.
        assertEquals(Arrays.asList("A7 Rendsburg - Büdelsdorf", "A7 Neumünster - Warder", "B76 Kiel - Eckernförde"),
                sort(R.id.action_verkehr_sort, 2, 2, 1));
    }

    @Test
    public void meldungenListShowsRoadSegmentAndDate() throws Exception {
        // Report 2 has a road but no segment, text or geometry, and gets no row. Report 3 loses
        // its date attribute, so its date cell is empty.
        app.feed(App.TMC, tmc(message(1, "B76", "Kiel - Eckernförde", "2026-12-16 09:00:00+0100", 54.4, 10.0),
                "<message id=\"2\" date=\"2026-12-16 09:00:00+0100\"><road name=\"L1\"/><geometry></geometry></message>",
                message(3, "B202", "Kiel - Lütjenburg", "", 54.3, 10.4).replace(" date=\"\"", "")));
        app.start();

        ListView list = app.list(2);
        assertEquals(Arrays.asList(Arrays.asList("ic_verkehr", "B76 Kiel - Eckernförde",
                        SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16")), " - "),
                        Arrays.asList("ic_verkehr", "B202 Kiel - Lütjenburg", "", " - ")),
                App.rows(list));
        // A report without a date shows none in a row that showed another report.
        assertEquals(App.rows(list).get(1), App.row(list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)));
    }

    @Test
    public void kamerasListGroupsBySectionWithIconsByStateAndTypeAndOfflineToast() throws Exception {
        // r1 and f1 get image bytes below, while r2 and f2 get none. f3 has no geometry and, as
        // the expected rows show, no row.
        app.feed(App.WEBCAMS, webcams(
                section("A7 Rader Hochbrücke", webcam("r1", "bitctrl", 54.3, 9.7), webcam("r2", "bitctrl", 54.3, 9.7)),
                section("Fehmarnsund", webcam("f1", "webcam", 54.4, 11.1), webcam("f2", "webcam", 54.4, 11.1),
                        "<webcam><id>f3</id><plugin>webcam</plugin><label>Ohne Ort</label></webcam>"),
                // A section without a name, and a webcam without a plugin, are read all the same.
                "<section>" + webcam("n1", "", 54.4, 11.1).replace("<plugin></plugin>", "") + "</section>"));
        // One byte each for r1 and f1; the expected icons mark exactly these two as online.
        app.feed("api.roads.example/static/webcams/r1.jpg", new byte[]{1});
        app.feed("api.roads.example/static/webcams/f1.jpg", new byte[]{1});
        app.start();

        ListView list = app.list(3);
        // Section headers are one-cell rows. The nameless section gets an empty header, and n1,
        // which has no plugin, gets the webcam icon.
        assertEquals(Arrays.asList(
                Arrays.asList("A7 Rader Hochbrücke"),
                Arrays.asList("ic_video_online", "Kamera r1", "Blick r1"),
                Arrays.asList("ic_video_offline", "Kamera r2", "Blick r2"),
                Arrays.asList("Fehmarnsund"),
                Arrays.asList("ic_webcam_online", "Kamera f1", "Blick f1"),
                Arrays.asList("ic_webcam_offline", "Kamera f2", "Blick f2"),
                Arrays.asList(""),
                Arrays.asList("ic_webcam_offline", "Kamera n1", "Blick n1")), App.rows(list));

        // Position 5 is f2: header 0, r1 1, r2 2, header 3, f1 4, f2 5. Being offline, it answers
        // the tap with the toast.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        assertEquals("Die Kamera Kamera f2 ist Offline.", ShadowToast.getTextOfLatestToast());
    }
}
