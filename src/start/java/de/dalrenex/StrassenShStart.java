/*
 * Runs the whole app inside a Robolectric test run and prints its five tabs as plain text. The
 * feed server must run before startApp, and it is stopped in a finally block even when printing
 * throws. startApp registers the three services so that the activity's binds reach them, then
 * pumps the main looper until data has arrived. Tab 0 is printed as the map's markers, lines and
 * areas, tabs 1 to 3 as list rows, and the last tab as one row of its whole view.
 */
package de.dalrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import de.dalrenex.maps.MapFragment;
import de.dalrenex.services.BaustellenService;
import de.dalrenex.services.KameraService;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.stubs.FeedServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric is the app's host here. It serves the sample feeds of stubs/sample,
 * creates the main activity and its three services, binds them, lets the main looper run while
 * the feeds arrive, and prints what each tab shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class StrassenShStart {

    @Test
    public void start() throws Exception {
        // Started first because the services' polls begin right after they are created;
        // KameraService, for one, polls 100 ms after creation.
        FeedServer server = new FeedServer(new File("stubs/sample")).start();
        try {
            StrassenShViewerPageActivity activity = startApp();
            for (int tab = 0; tab < 5; tab++) {
                // Element tab of the fragment manager's list is taken as the page shown under that
                // title.
                System.out.println("== Tab " + activity.<android.support.design.widget.TabLayout>findViewById(R.id.sliding_tabs).getTabAt(tab).getText());
                Fragment page = activity.getSupportFragmentManager().getFragments().get(tab);
                if (tab == 0) {
                    // The map page holds the MapFragment as its first child fragment.
                    printMap((MapFragment) page.getChildFragmentManager().getFragments().get(0));
                } else if (tab < 4) {
                    printList((ListView) page.getView().findViewById(android.R.id.list));
                } else {
                    // The last tab has no list, so its whole view is printed as one row.
                    printRow(page.getView());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the activity with its services bound, and runs the main looper until the feeds have arrived. */
    static StrassenShViewerPageActivity startApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Each service is created by hand and registered for bindService, so the activity's bind
        // receives this instance's binder.
        bind(app, Robolectric.buildService(BaustellenService.class).create().get());
        bind(app, Robolectric.buildService(VerkehrService.class).create().get());
        bind(app, Robolectric.buildService(KameraService.class).create().get());
        // setup takes the activity through create, start and resume, so its binds happen inside
        // this call.
        ActivityController<StrassenShViewerPageActivity> controller = Robolectric.buildActivity(StrassenShViewerPageActivity.class).setup();
        // At most 100 rounds of 100 ms, about ten seconds. The loop ends early once all three
        // static collections are non-empty; if a feed stays empty it just times out and printing
        // goes on.
        for (int i = 0; i < 100 && (BaustellenService.getBaustellen().isEmpty() || VerkehrService.getVerkehr().isEmpty()
                || KameraService.getKameras().isEmpty()); i++) {
            Thread.sleep(100);
            // Runs the main-thread work that the services' threads have posted, such as broadcast
            // deliveries.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The map's cluster renderer works on its own thread and the main looper in turns.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            // The sleep gives the renderer's thread real time, and each idleFor moves the paused
            // clock 500 ms ahead, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        return controller.get();
    }

    private static void bind(Application app, Service service) {
        // KameraService's onBind ignores its intent, so null is enough for it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    private static void printList(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // An empty adapter prints the empty view's text. That view is cast to TextView, so it must
        // be one.
        if (adapter.isEmpty()) {
            System.out.println("  (leer) " + ((TextView) list.getEmptyView()).getText());
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            printRow(adapter.getView(i, null, list));
        }
    }

    private static void printRow(View row) {
        List<String> texts = new ArrayList<>();
        collect(row, texts);
        System.out.println("  " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // Empty TextViews are skipped and TextViews are never searched further. An ImageView with
        // a drawable is shown as its resource entry name in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            texts.add("[" + name(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void printMap(MapFragment mapFragment) {
        // The one-element array lets the anonymous callback hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // map[0] is read right after getMapAsync, so the callback must already have run at this
        // point.
        for (Marker marker : map[0].getMarkers()) {
            // The cluster renderer draws its own icon (a bitmap) and gives a cluster no title.
            System.out.println(marker.getIcon().getResourceId() == 0 ? "  Cluster" : "  Marker [" + name(marker.getIcon().getResourceId())
                    + "] " + marker.getTitle() + " | " + marker.getSnippet() + (marker.isVisible() ? "" : " (verborgen)"));
        }
        // The map draws yards' routes red, reports' in verkehr_default and cameras' lines in blue.
        int verkehr = RuntimeEnvironment.getApplication().getResources().getColor(R.color.verkehr_default);
        for (Polyline line : map[0].getPolylines()) {
            // A red line prints as Baustelle and one equal to verkehr_default as Verkehrsmeldung;
            // any other color, such as blue, falls through to Kamera.
            String kind = line.getColor() == android.graphics.Color.RED ? "Baustelle" : line.getColor() == verkehr ? "Verkehrsmeldung" : "Kamera";
            System.out.println("  Linie " + kind + ", " + line.getPoints().size() + " Punkte" + (line.isVisible() ? "" : " (verborgen)"));
        }
        for (Polygon area : map[0].getPolygons()) {
            // Every polygon on the map is printed as the A7 area.
            System.out.println("  Fläche A7" + (area.isVisible() ? "" : " (verborgen)"));
        }
    }

    private static String name(int resourceId) {
        // Gives the resource's entry name without package or type, for example just a drawable's
        // own name.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resourceId);
    }
}
