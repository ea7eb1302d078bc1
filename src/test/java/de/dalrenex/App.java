package de.dalrenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.dalrenex.services.BaustellenService;
import de.dalrenex.services.KameraService;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.stubs.FeedServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Test rule: the stub feed server on the feeds a test writes, and the app as the start runs it
 * (main activity, its three services created and bound), torn down after each test.
 */
public class App extends ExternalResource {

    static final String YARDS = "api.service.example/export/yards";
    static final String TMC = "api.roads.example/export/tmc";
    static final String WEBCAMS = "api.roads.example/static/webcams.xml";

    private final TemporaryFolder folder = new TemporaryFolder();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final Set<String> broadcasts = new HashSet<>();
    private FeedServer server;
    ActivityController<StrassenShViewerPageActivity> controller;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Override
    protected void before() throws Throwable {
        folder.create();
        feed(YARDS, "<root><yards/></root>");
        feed(TMC, "<tmc/>");
        feed(WEBCAMS, "<configuration/>");
        server = new FeedServer(folder.getRoot()).start();
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
        // LocalBroadcastManager outlives the test: the activity's fragments and this rule let go of it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        if (controller != null) {
            controller.close();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /** Writes a file that the feed server serves, as host/path. */
    void feed(String path, String content) throws IOException {
        feed(path, content.getBytes(StandardCharsets.UTF_8));
    }

    void feed(String path, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Starts the app and waits for each service's first broadcast. */
    StrassenShViewerPageActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter());
        bind(BaustellenService.class);
        bind(VerkehrService.class);
        bind(KameraService.class);
        controller = Robolectric.buildActivity(StrassenShViewerPageActivity.class).setup();
        awaitBroadcasts();
        // The location permission's request is no screen of the app.
        shadowOf(controller.get()).getNextStartedActivity();
        return controller.get();
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(BaustellenService.BAUSTELLEN_BROADCAST_ACTION);
        filter.addAction(VerkehrService.VERKEHR_BROADCAST_ACTION);
        filter.addAction(KameraService.KAMERA_BROADCAST_ACTION);
        return filter;
    }

    /** The running service of that type. */
    <T extends Service> T service(Class<T> type) {
        for (ServiceController<?> service : services) {
            if (type.isInstance(service.get())) {
                return type.cast(service.get());
            }
        }
        return null;
    }

    private <T extends Service> T bind(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(null));
        return service.get();
    }

    /** Runs the main looper until all three services have broadcast since the last call. */
    void awaitBroadcasts() {
        for (int i = 0; i < 200 && broadcasts.size() < 3; i++) {
            idle(50);
        }
        assertTrue("broadcasts " + broadcasts, broadcasts.size() == 3);
        broadcasts.clear();
        idle(300);
    }

    /** Lets background threads work for about the given time while the main looper runs. */
    static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle(50);
        }
    }

    /** The page fragment of a tab, and the list it holds. */
    Fragment page(int tab) {
        return controller.get().getSupportFragmentManager().getFragments().get(tab);
    }

    ListView list(int tab) {
        return page(tab).getView().findViewById(android.R.id.list);
    }

    /** A row's texts and image names, as the user sees them. */
    static List<String> row(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int resourceId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            texts.add(resourceId > 0 ? name(resourceId) : "Bild");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static String name(int resourceId) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resourceId);
    }
}
