/*
 * Drives the detail screens through Robolectric. feeds() loads two yards, a diary for the first
 * yard, its images, one traffic report and two webcams into the app rule. Each test then starts
 * the main activity and taps a row of a tab list. On a phone it builds the activity named in the
 * next started intent; on a tablet it reads the pane beside the list. Tab 1 holds the yards, tab 2
 * the reports and tab 3 the webcams, as the taps and assertions show. Background loads are awaited
 * with App.until, which keeps polling while imageWidth returns 0.
 */
package de.dalrenex;

import static de.dalrenex.Feeds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;

import de.dalrenex.baustellen.BaustellenDetailsActivity;
import de.dalrenex.baustellen.BaustellenDetailsFragment;
import de.dalrenex.baustellen.BaustellenInfoActivity;
import de.dalrenex.kameras.data.WebcamImpl;
import de.dalrenex.ui.image.ImageDetailActivity;
import de.dalrenex.verkehr.VerkehrInfoActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Extra child element of the first yard that points at its diary; feeds() serves that address
     * under the same path without the scheme.
     */
    private static final String BLOG = "<blog src=\"https://api.service.example/blog/1.xml\"><title>Letzter</title></blog>";
    private static final String IMAGES = "api.service.example/blog/images/";

    @Rule
    public final App app = new App();

    /**
     * Reads a binary fixture from stubs/sample, relative to the working directory; a missing file
     * fails the test with an IOException.
     */
    private static byte[] sample(String path) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/sample", path));
    }

    private void feeds() throws Exception {
        // Yard 2 gets no diary element, which the end of the phone test uses to check that the
        // diary button is disabled.
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -1, 2, false, 54.1, 10.0, BLOG),
                yard(2, "B5", "Husum", -1, 2, false, 54.5, 9.0, "")));
        // The older entry comes first in the XML, so the newest-first order expected later comes
        // from the app, not from the feed.
        app.feed("api.service.example/blog/1.xml", "<root><blog>"
                + "<entry><date>2026-10-05T14:00:00</date><title>Alt</title><text>Text alt</text></entry>"
                + "<entry><date>2026-12-01T10:30:00</date><title>Neu</title><text>Text neu</text><images>"
                + "<image src=\"https://" + IMAGES + "gross.jpg\" thumbnail=\"https://" + IMAGES + "klein.jpg\" description=\"Bild\"/>"
                + "</images></entry></blog></root>");
        app.feed(IMAGES + "gross.jpg", sample("api.service.example/blog/images/101-1.jpg"));
        app.feed(IMAGES + "klein.jpg", sample("api.service.example/blog/images/101-1-klein.jpg"));
        app.feed(App.TMC, tmc(message(7, "B76", "Kiel - Eckernförde", "2026-12-16 09:00:00+0100", 54.4, 10.0)));
        app.feed(App.WEBCAMS, webcams(section("Fehmarnsund", webcam("f1", "webcam", 54.4, 11.1), webcam("r1", "bitctrl", 54.3, 9.7))));
        app.feed("api.roads.example/static/webcams/f1.jpg", sample("api.roads.example/static/webcams/fehmarnsund.jpg"));
        app.feed("api.roads.example/static/webcams/r1.jpg", sample("api.roads.example/static/webcams/rader-nord.jpg"));
    }

    private static void tap(ListView list, int position) {
        // Builds a fresh row for the position and hands it to the list's click handling, with the
        // position also used as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String date(String pattern, String text) throws Exception {
        // Parses text with the given pattern and formats it in the default locale's medium date
        // and short time style, so expected strings match the locale of the run.
        return SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new SimpleDateFormat(pattern).parse(text));
    }

    private static int imageWidth(ImageView view) {
        // Returns 0 when the view is missing or has no drawable yet, so App.until can poll it
        // while the image is still loading.
        return view == null || view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void phoneShowsBaustelleInfoAndItsDiaryNewestFirstWithImages() throws Exception {
        feeds();
        StrassenShViewerPageActivity main = app.start();
        // On a phone the tap records an intent for BaustellenInfoActivity, which the test then
        // builds itself.
        tap(app.list(1), 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(BaustellenInfoActivity.class.getName(), info.getComponent().getClassName());

        Activity infoActivity = Robolectric.buildActivity(BaustellenInfoActivity.class, info).setup().get();
        List<String> texts = App.row(infoActivity.findViewById(R.id.baustelle_info_container));
        // Begin and end are day(-1) and day(2) run through the same pattern, so the expected text
        // follows the clock and locale of the run; the last text is the diary button's label.
        assertEquals(Arrays.asList("A7", "Flensburg", date("yyyy-MM-dd'T'HH:mm:ss", day(-1)), date("yyyy-MM-dd'T'HH:mm:ss", day(2)),
                "Beschreibung 1", "Baustellentagebuch"), texts);
        assertTrue(infoActivity.findViewById(R.id.buttonOpenBaustellenTagebuch).isEnabled());

        infoActivity.findViewById(R.id.buttonOpenBaustellenTagebuch).performClick();
        Intent details = shadowOf(infoActivity).getNextStartedActivity();
        assertEquals(BaustellenDetailsActivity.class.getName(), details.getComponent().getClassName());
        FragmentActivity detailsActivity = Robolectric.buildActivity(BaustellenDetailsActivity.class, details).setup().get();
        final ListView diary = detailsActivity.findViewById(android.R.id.list);
        // The diary loads in the background, so both entries must be present before rows are read.
        App.until(() -> diary.getAdapter().getCount() == 2);
        assertEquals("Neu", App.rows(diary).get(0).get(0));
        assertEquals("Text neu", App.rows(diary).get(0).get(1));
        assertEquals("Alt", App.rows(diary).get(1).get(0));
        // A fresh row for position 0, the newest entry, which carries the image; the bitmap
        // arrives later, hence the wait on its width.
        ImageView bild = diary.getAdapter().getView(0, null, diary).findViewById(R.id.baustellentagebuchbild);
        App.until(() -> imageWidth(bild) == 64);
        assertEquals(64, imageWidth(bild));

        tap(app.list(1), 1);
        // The second yard has no blog element, so its info screen disables the diary button.
        Activity ohneTagebuch = Robolectric.buildActivity(BaustellenInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(ohneTagebuch.findViewById(R.id.buttonOpenBaustellenTagebuch).isEnabled());
    }

    @Test
    public void diaryWithoutEntriesShowsTheToastAndGoesBack() throws Exception {
        // A single yard whose diary feed holds a blog element without entries.
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -1, 2, false, 54.1, 10.0, BLOG)));
        app.feed("api.service.example/blog/1.xml", "<root><blog/></root>");
        StrassenShViewerPageActivity main = app.start();
        tap(app.list(1), 0);
        Activity info = Robolectric.buildActivity(BaustellenInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.buttonOpenBaustellenTagebuch).performClick();

        Activity details = Robolectric.buildActivity(BaustellenDetailsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // The details activity finishes itself once the empty diary is loaded; wait for that
        // before reading the toast.
        App.until(details::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Es konnten keine Informationen zu der Baustelle"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void phoneShowsVerkehrInfoAndTheImageOfAnActiveWebcam() throws Exception {
        feeds();
        StrassenShViewerPageActivity main = app.start();
        tap(app.list(2), 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        Activity verkehr = Robolectric.buildActivity(VerkehrInfoActivity.class, info).setup().get();
        // The report's date string is reformatted into the expected locale form; "Text 7" is the
        // text Feeds.message builds from id 7.
        assertEquals(Arrays.asList("B76", "Kiel - Eckernförde", date("yyyy-MM-dd HH:mm:ssZ", "2026-12-16 09:00:00+0100"), "Text 7"),
                App.row(verkehr.findViewById(R.id.verkehr_info_container)));

        // The BitCtrl camera opens nothing on the phone.
        tap(app.list(3), 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Position 0 is the section header and position 1 is camera f1, which opens the image
        // screen.
        tap(app.list(3), 1);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), camera.getComponent().getClassName());

        // A short refresh interval, so that a changed image is fetched again while the test waits.
        ((WebcamImpl) camera.getSerializableExtra("camera")).setRefreshIntervall(1);
        // Puts the camera with the shortened interval back into the intent before the activity is
        // built from it.
        camera.putExtra("camera", camera.getSerializableExtra("camera"));
        Activity image = Robolectric.buildActivity(ImageDetailActivity.class, camera).setup().get();
        App.until(() -> imageWidth(image.findViewById(R.id.image_detail)) == 64);
        // The first three texts under the content view are the section name, the camera's label
        // and its description.
        assertEquals(Arrays.asList("Fehmarnsund", "Kamera f1", "Blick f1"),
                App.row(image.findViewById(android.R.id.content)).subList(0, 3));
        assertEquals(64, imageWidth(image.findViewById(R.id.image_detail)));
        // Serves a different image for f1; once the refresh fetches the new bytes, the image view
        // goes from 64 to 16 pixels wide.
        app.feed("api.roads.example/static/webcams/f1.jpg", sample("api.service.example/blog/images/101-1-klein.jpg"));
        App.until(() -> imageWidth(image.findViewById(R.id.image_detail)) == 16);
        assertEquals(16, imageWidth(image.findViewById(R.id.image_detail)));
    }

    /**
     * The qualifiers select a landscape screen with a smallest width of at least 600dp, where
     * details open in panes inside the main activity.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsEachDetailInThePaneBesideTheList() throws Exception {
        feeds();
        StrassenShViewerPageActivity main = app.start();

        tap(app.list(1), 0);
        App.idle(200);
        assertEquals("A7", App.row(main.findViewById(R.id.fragment_baustelle_info)).get(0));
        // On the tablet the diary button is part of the info pane inside the main activity.
        main.findViewById(R.id.buttonOpenBaustellenTagebuch).performClick();
        App.until(() -> main.findViewById(R.id.baustellentagebucheintrag_titel) != null);
        // The diary fragment takes over the container that held the info fragment.
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.fragment_baustelle_info);
        assertTrue(pane instanceof BaustellenDetailsFragment);
        assertEquals("Neu", App.rows(((BaustellenDetailsFragment) pane).getListView()).get(0).get(0));

        tap(app.list(2), 0);
        App.idle(200);
        assertEquals("B76", App.row(main.findViewById(R.id.fragment_verkehr_info)).get(0));

        // Unlike on the phone, camera r1 at position 2 shows its image in the pane beside the
        // list.
        tap(app.list(3), 2);
        App.until(() -> imageWidth(main.findViewById(R.id.image_detail)) == 64);
        assertEquals("Kamera r1", App.row(main.findViewById(R.id.allgemeinerKameraWrapper)).get(1));
        assertEquals(64, imageWidth(main.findViewById(R.id.image_detail)));
        // Every detail above opened in a pane, so no activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
