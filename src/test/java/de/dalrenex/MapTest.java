/*
 * Exercises the map page. start() loads three yards, one report and two webcams, gets the
 * GoogleMap through getMapAsync and waits for six markers; the tests then read markers, polylines
 * and polygons straight from the map. Marker clicks change the colors and visibility of routes,
 * info-window clicks start the detail activities, and a cluster marker opens a chooser. Refresh
 * calls replace each service's markers, and the A7 button and marker either launch the other app
 * or open its store page.
 */
package de.dalrenex;

import static de.dalrenex.Feeds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import de.dalrenex.baustellen.BaustellenInfoActivity;
import de.dalrenex.maps.MapFragment;
import de.dalrenex.ui.image.ImageDetailActivity;
import de.dalrenex.verkehr.VerkehrInfoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Rule
    public final App app = new App();

    /**
     * Set by the callback in start(); every helper below reads it.
     */
    private GoogleMap map;
    /**
     * The main activity, whose started intents started() takes.
     */
    private StrassenShViewerPageActivity activity;

    private void start() throws Exception {
        // Yards 2 and 3 lie 0.01 apart in both coordinates and merge into one cluster marker. The
        // six markers are therefore the cluster, yard 1, the report, both webcams and the A7 App
        // marker.
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -1, 2, false, 54.9, 8.7, ""),
                yard(2, "A1", "Lübeck", -1, 2, false, 54.2, 10.3, ""),
                yard(3, "A21", "Kiel", -1, 2, false, 54.21, 10.31, "")));
        app.feed(App.TMC, tmc(message(7, "B76", "Kiel - Eckernförde", "2026-12-16 09:00:00+0100", 53.5, 8.7)));
        app.feed(App.WEBCAMS, webcams(section("S", webcam("f1", "webcam", 54.9, 11.0), webcam("r1", "bitctrl", 53.5, 11.0))));
        // Both webcams get image bytes, so both show online icons.
        app.feed("api.roads.example/static/webcams/f1.jpg", new byte[]{1});
        app.feed("api.roads.example/static/webcams/r1.jpg", new byte[]{1});
        activity = app.start();
        // The first child fragment of page 0 is the map.
        MapFragment fragment = (MapFragment) app.page(0).getChildFragmentManager().getFragments().get(0);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        App.until(() -> map.getMarkers().size() == 6);
    }

    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " in " + titles());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // A marker whose icon has resource id 0 counts as a cluster. Others are named by icon
            // resource and title, for example "ic_baustelle A7 Richtung Flensburg ".
            titles.add(marker.getIcon().getResourceId() == 0 ? "Cluster" : App.name(marker.getIcon().getResourceId()) + " " + marker.getTitle());
        }
        return titles;
    }

    private Polyline line(LatLng start) {
        for (Polyline line : map.getPolylines()) {
            // Lines are told apart by their first point: the start of the geometry built in Feeds
            // for yards and reports, and the camera's position for f1.
            if (line.getPoints().get(0).equals(start)) {
                return line;
            }
        }
        throw new AssertionError("no line at " + start);
    }

    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, as for camera r1; each call consumes the intent
        // it returns.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void mapShowsMarkersClustersAndRoutesAndClicksHighlightThem() throws Exception {
        start();
        // The titles are sorted so the assertion does not depend on the map's marker order.
        assertEquals(Arrays.asList("Cluster", "ic_a7appicon A7 App", "ic_baustelle A7 Richtung Flensburg ",
                "ic_verkehr B76 Kiel - Eckernförde", "ic_video_online Kamera r1", "ic_webcam_online Kamera f1"), sorted(titles()));
        Polyline yard = line(new LatLng(54.9, 8.7));
        Polyline report = line(new LatLng(53.5, 8.7));
        Polyline camera = line(new LatLng(54.9, 11.0));
        assertEquals(Color.RED, yard.getColor());
        // Yard routes start red and reports use verkehr_default, while the camera line and the A7
        // polygon start hidden.
        assertEquals(color(R.color.verkehr_default), report.getColor());
        assertFalse(camera.isVisible());
        assertFalse(map.getPolygons().get(0).isVisible());

        // Selecting yard 1 recolors its route and widens it to 20, while the line of yard 2 at
        // (54.2, 10.3) stays red.
        map.click(marker("A7 Richtung Flensburg "));
        assertEquals(color(R.color.baustellen_selektiert), yard.getColor());
        assertEquals(20f, yard.getWidth(), 0);
        assertEquals(Color.RED, line(new LatLng(54.2, 10.3)).getColor());
        map.click(marker("B76 Kiel - Eckernförde"));
        assertEquals(color(R.color.verkehr_selektiert), report.getColor());
        map.click(marker("Kamera f1"));
        assertTrue(camera.isVisible());
        // A click on empty map hides the camera line again.
        map.click(new LatLng(54, 10));
        assertFalse(camera.isVisible());
        // The A7 App marker shows the polygon, and selecting a camera afterwards hides it.
        map.click(marker("A7 App"));
        assertTrue(map.getPolygons().get(0).isVisible());
        map.click(marker("Kamera f1"));
        assertFalse(map.getPolygons().get(0).isVisible());
    }

    private static List<String> sorted(List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    private static int color(int id) {
        // Resolves an application color resource for comparison with line colors.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void infoWindowsAndClusterChooserOpenTheDetails() throws Exception {
        start();
        map.clickInfoWindow(marker("A7 Richtung Flensburg "));
        assertEquals(BaustellenInfoActivity.class.getName(), started());
        map.clickInfoWindow(marker("B76 Kiel - Eckernförde"));
        assertEquals(VerkehrInfoActivity.class.getName(), started());
        map.clickInfoWindow(marker("Kamera f1"));
        assertEquals(ImageDetailActivity.class.getName(), started());
        // The info window of camera r1 starts no activity.
        map.clickInfoWindow(marker("Kamera r1"));
        assertNull(started());

        for (Marker marker : map.getMarkers()) {
            // Clicks every cluster marker. These feeds make exactly one, holding yards 2 and 3, so
            // the chooser lists two entries.
            if (marker.getIcon().getResourceId() == 0) {
                map.click(marker);
            }
        }
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = chooser.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("ic_baustelle", App.row(items.getView(0, null, chooser.getListView())).get(0));
        shadowOf(chooser).clickOnItem(0);
        assertEquals(BaustellenInfoActivity.class.getName(), started());
    }

    @Test
    public void eachServicesBroadcastReplacesItsMarkersAndRoutes() throws Exception {
        start();
        // New feeds for all three services, each with one entry that differs from those in
        // start().
        app.feed(App.TMC, tmc(message(8, "A215", "Kiel - Blumenthal", "2026-12-16 09:00:00+0100", 53.6, 9.5)));
        app.feed(App.YARDS, yards(yard(4, "B5", "Husum", -1, 2, false, 54.5, 9.0, "")));
        app.feed(App.WEBCAMS, webcams(section("S", webcam("g1", "webcam", 54.4, 10.9))));
        activity.refreshVerkehr();
        activity.refreshBaustellen();
        activity.refreshKameras();
        // Waits for the broadcasts of the three refreshes before the markers are compared.
        app.awaitBroadcasts();

        // No cluster remains, and g1 shows offline because no image is fed for it.
        List<String> expected = Arrays.asList("ic_a7appicon A7 App", "ic_baustelle B5 Richtung Husum ", "ic_verkehr A215 Kiel - Blumenthal",
                "ic_webcam_offline Kamera g1");
        App.until(() -> expected.equals(sorted(titles())));
        assertEquals(expected, sorted(titles()));
        // Three lines, fewer than the four checked in the first test, so the routes of the old
        // entries are gone as well.
        assertEquals(3, map.getPolylines().size());
    }

    @Test
    public void a7ButtonAndMarkerStartTheA7AppOrOpenItsStorePage() throws Exception {
        start();
        // The first child of page 4 is the A7 button.
        Button button = (Button) ((android.view.ViewGroup) app.page(4).getView()).getChildAt(0);
        button.performClick();
        // While the other app is not installed, the button opens its store page, and so does the
        // A7 App marker's info window.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=de.hamburg.a7nord"), store.getData());
        map.clickInfoWindow(marker("A7 App"));
        assertEquals(Uri.parse("market://details?id=de.hamburg.a7nord"), shadowOf(activity).getNextStartedActivity().getData());

        // Registering a launcher activity for the package makes the button start that activity
        // instead.
        ComponentName a7 = new ComponentName("de.hamburg.a7nord", "de.hamburg.a7nord.Start");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(a7);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(a7, launcher);
        button.performClick();
        assertEquals(a7, shadowOf(activity).getNextStartedActivity().getComponent());

        // Turning the preference off hides the A7 App marker and its polygon on the map already
        // shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("a7app_settings_showonmap", false).commit();
        assertFalse(marker("A7 App").isVisible());
        assertFalse(map.getPolygons().get(0).isVisible());
    }
}
