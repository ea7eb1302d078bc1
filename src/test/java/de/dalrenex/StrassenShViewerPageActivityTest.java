/*
 * Starts the main activity through the App rule and checks what its tabs, menu and back button do.
 * Results are read from Robolectric's shadows: the started, bound and stopped service intents and
 * the next started activity. The back tests differ only in whether the Baustellen alarm preference
 * is on before start. That decides whether back asks first and which services stop when the
 * activity stops.
 */
package de.dalrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import de.dalrenex.services.BaustellenService;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StrassenShViewerPageActivityTest {

    @Rule
    public final App app = new App();

    @Test
    public void startShowsFiveTabsAsksForLocationAndStartsAndBindsTheServices() {
        StrassenShViewerPageActivity activity = app.start();

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // These are the tab titles and the names of the drawable resources their icons were
        // created from, in tab order.
        String[] names = {"Karte", "Baustellen", "Meldungen", "Kameras", "A7"};
        String[] icons = {"ic_action_map", "ic_action_baustellen", "ic_action_verkehr", "ic_action_webcams", "ic_action_a7app"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText());
            assertEquals(icons[i], App.name(shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId()));
        }
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        java.util.List<String> started = new java.util.ArrayList<>();
        // Drains every started-service intent; the order is not checked, only that both services
        // are among them.
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(BaustellenService.class.getName()));
        assertTrue(started.contains(VerkehrService.class.getName()));
        // Three service connections are expected to be bound after start.
        assertEquals(3, application.getBoundServiceConnections().size());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        StrassenShViewerPageActivity activity = app.start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWithoutAlarmLeavesAndLeavingStopsTheServices() {
        StrassenShViewerPageActivity activity = app.start();

        // Back with no alarm on finishes the activity straight away.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Stopping the activity stops both services, Baustellen before Verkehr.
        app.controller.pause().stop();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(BaustellenService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertEquals(VerkehrService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backWithAlarmAsksAndLeavesTheServicesRunningOrStopsThem() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_baustellen_geofence", true).commit();
        StrassenShViewerPageActivity activity = app.start();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the alarm on, back asks first, in a titled dialog with three items.
        assertEquals("Möchten Sie die App beenden?", shadowOf(dialog).getTitle());
        assertEquals(3, shadowOf(dialog).getItems().length);
        // Item 2 dismisses the question and keeps the activity.
        shadowOf(dialog).clickOnItem(2);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Item 1 finishes the activity but stops no service straight away.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(activity.isFinishing());
        assertNull(application.getNextStoppedService());
        app.controller.pause().stop();
        // The Baustellen alarm is on, so leaving stops only the Verkehr service.
        assertEquals(VerkehrService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertNull(application.getNextStoppedService());

        // The same activity is used again after stop; item 0 stops the Baustellen service at once,
        // before any further lifecycle call.
        activity.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent stopped = application.getNextStoppedService();
        assertEquals(BaustellenService.class.getName(), stopped.getComponent().getClassName());
    }
}
