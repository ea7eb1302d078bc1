/*
 * Drives the app through the App rule and checks the settings screen, the planned date window for
 * Baustellen, distances and sorting after a location fix, the geofences registered for the alarms,
 * and the notifications raised by geofence transitions. Preferences are written straight into the
 * default SharedPreferences and read back from there. Effects that arrive after a call are awaited
 * with App.idle or App.until before asserting. Geofence requests are caught by
 * ShadowGeofencingClient, and location fixes are pushed into the services' own callbacks by
 * reflection.
 */
package de.dalrenex;

import static de.dalrenex.Feeds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.SeekBar;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import de.dalrenex.baustellen.BaustellenInfoActivity;
import de.dalrenex.services.BaustellenService;
import de.dalrenex.services.GeofenceTransitionsIntentService;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.settings.BaustellenAlarmEntferungPreference;
import de.dalrenex.settings.BeginDatePreference;
import de.dalrenex.settings.EndDatePreference;
import de.dalrenex.settings.SettingsActivity;
import de.dalrenex.settings.StandortAlarmPreference;
import de.dalrenex.settings.VerkehrAlarmEntferungPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A shadow applies only to instrumented classes, so the Play services location package is listed
 * here; otherwise the real GeofencingClient would run and no request would reach
 * ShadowGeofencingClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeofencingClient.class, instrumentedPackages = "com.google.android.gms.location")
public class SettingsAndAlarmsTest {

    @Rule
    public final App app = new App();

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The first ten characters of Feeds.day, the form the date preferences hold: the begin-date
     * check below expects the stored value to equal date(5) exactly.
     */
    private static String date(int days) {
        return day(days).substring(0, 10);
    }

    /**
     * Local midnight of today plus days, in milliseconds, to compare with DatePicker bounds. set
     * leaves the current milliseconds in place, so they are zeroed separately. add rolls over
     * month ends, so the 30th of a 31-day month plus 3 gives the 2nd.
     */
    private static long midnight(int days) {
        Calendar result = new GregorianCalendar();
        result.set(result.get(Calendar.YEAR), result.get(Calendar.MONTH), result.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        result.set(Calendar.MILLISECOND, 0);
        result.add(Calendar.DAY_OF_MONTH, days);
        return result.getTimeInMillis();
    }

    @Test
    public void settingsShowTheEightSettingsWithSlidersAndDatePickers() {
        preferences().edit().putString("settings_Filter_Baustellen_Beginn", date(3))
                .putString("settings_Filter_Baustellen_Ende", date(20)).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        List<Class<?>> types = new ArrayList<>();
        // Collects the class of each top-level preference in screen order; the whole list is
        // compared, so adding, dropping or reordering a setting fails the test.
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            types.add(fragment.getPreferenceScreen().getPreference(i).getClass());
        }
        assertEquals(Arrays.<Class<?>>asList(StandortAlarmPreference.class, BaustellenAlarmEntferungPreference.class,
                StandortAlarmPreference.class, VerkehrAlarmEntferungPreference.class, android.preference.SwitchPreference.class,
                BeginDatePreference.class, EndDatePreference.class, android.preference.SwitchPreference.class), types);

        // Switching an alarm on checks the location settings, which Google Play services answers.
        fragment.findPreference("setting_verkehr_geofence").performClick(fragment.getPreferenceScreen());
        // The stored value is read only after App.idle, since the switch waits for the
        // location-settings answer first.
        App.idle(100);
        assertTrue(preferences().getBoolean("setting_verkehr_geofence", false));

        Preference distance = fragment.findPreference("settings_baustellen_alarm_entferung");
        assertEquals("Baustellen im Umkreis von 15 km", distance.getSummary().toString());
        distance.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ((DialogPreference) distance).getDialog();
        SeekBar slider = dialog.findViewById(R.id.slider_preference_seekbar);
        assertEquals(50, slider.getMax());
        // The slider spans 0 to 50; calling its listener with progress 0 and fromUser true plays a
        // drag to the left end without moving the SeekBar itself.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(100);
        // Progress 0 is saved as 1, not 0, and the summary, which said 15 km before, follows the
        // saved value.
        assertEquals(1, preferences().getInt("settings_baustellen_alarm_entferung", 0));
        assertEquals("Baustellen im Umkreis von 1 km", distance.getSummary().toString());

        Preference begin = fragment.findPreference("settings_Filter_Baustellen_Beginn");
        begin.performClick(fragment.getPreferenceScreen());
        DatePicker picker = picker(begin);
        // Begin is stored as day 3 and end as day 20. The begin picker ranges from today to the
        // end date and opens on day 3, so adding 2 below stores date(5).
        assertEquals(midnight(0), picker.getMinDate());
        assertEquals(midnight(20), picker.getMaxDate());
        picker.updateDate(picker.getYear(), picker.getMonth(), picker.getDayOfMonth() + 2);
        ((AlertDialog) ((DialogPreference) begin).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(100);
        assertEquals(date(5), preferences().getString("settings_Filter_Baustellen_Beginn", null));

        Preference end = fragment.findPreference("settings_Filter_Baustellen_Ende");
        end.performClick(fragment.getPreferenceScreen());
        // With begin at day 5, the end picker starts on the day after, day 6.
        assertEquals(midnight(6), picker(end).getMinDate());
    }

    /**
     * The preference must have been clicked first, or there is no dialog to search.
     */
    private static DatePicker picker(Preference preference) {
        return find(((DialogPreference) preference).getDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order, returning the first DatePicker found or null. The
     * instanceof check in the loop condition ends the loop at leaf views before any cast.
     */
    private static DatePicker find(android.view.View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            DatePicker result = find(((android.view.ViewGroup) view).getChildAt(i));
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Test
    public void plannedBaustellenInTheWindowJoinAtOnceAndPlannedModeEndsAfterTheWindow() throws Exception {
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -1, 2, false, 54.9, 8.7, ""),
                yard(2, "A1", "Lübeck", 10, 12, false, 54.2, 10.3, ""),
                yard(3, "A21", "Kiel", 40, 42, false, 54.2, 10.3, "")));
        app.start();
        assertEquals(1, app.list(1).getAdapter().getCount());

        // The yards' fourth and fifth arguments are -1 to 2, 10 to 12 and 40 to 42. The window of
        // days 0 to 20 is expected to take in the first two, without restarting the activity.
        preferences().edit().putString("settings_Filter_Baustellen_Beginn", date(0))
                .putString("settings_Filter_Baustellen_Ende", date(20)).putBoolean("settings_geplante_baustellen_anzeigen", true).commit();
        App.idle(200);
        assertEquals(Arrays.asList("A7 Richtung Flensburg ", "A1 Richtung Lübeck "),
                Arrays.asList(App.rows(app.list(1)).get(0).get(1), App.rows(app.list(1)).get(1).get(1)));

        // Days 50 to 60 hold none of the yards: the latest toast must be
        // bekannten_baustellen_ausgefilter_ and the list must be empty.
        preferences().edit().putString("settings_Filter_Baustellen_Beginn", date(50)).putString("settings_Filter_Baustellen_Ende", date(60)).commit();
        App.idle(200);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bekannten_baustellen_ausgefilter_), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.list(1).getAdapter().getCount());

        // An end two days ago switches the planned mode off in the preferences and brings back the
        // single yard listed at first.
        preferences().edit().putString("settings_Filter_Baustellen_Ende", date(-2)).commit();
        App.idle(200);
        assertFalse(preferences().getBoolean("settings_geplante_baustellen_anzeigen", true));
        assertEquals(1, app.list(1).getAdapter().getCount());
    }

    /**
     * getDeclaredField searches only the service's own class, so renaming locationCallback or
     * moving it to a superclass makes this throw NoSuchFieldException.
     */
    private static void locate(Object service, double lat, double lng) throws ReflectiveOperationException {
        java.lang.reflect.Field field = service.getClass().getDeclaredField("locationCallback");
        field.setAccessible(true);
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        ((LocationCallback) field.get(service)).onLocationResult(LocationResult.create(Arrays.asList(location)));
    }

    @Test
    public void aLocationGivesDistancesThatSortAndWithAnAlarmOnGeofencesWithTheStoredRadius() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The Verkehr alarm is on with no stored distance, so its fence shows the default radius.
        preferences().edit().putBoolean("setting_baustellen_geofence", true).putInt("settings_baustellen_alarm_entferung", 5)
                .putBoolean("setting_verkehr_geofence", true).commit();
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -1, 2, false, 54.5, 10.0, ""),
                yard(2, "A1", "Lübeck", -1, 2, false, 54.1, 10.0, ""),
                // A route whose first part holds no point.
                yard(3, "A21", "Kiel", -1, 2, false, 54.3, 10.0, "").replace("{\"type\":\"LineString\",\"coordinates\":[",
                        "{\"type\":\"MultiLineString\",\"coordinates\":[[],[").replace("]]}", "]]]}")));
        app.feed(App.TMC, tmc(message(7, "B76", "Kiel - Eckernförde", "2026-12-16 09:00:00+0100", 54.4, 10.0)));
        app.start();
        // Requests made during start-up are dropped, so the fences checked below must be
        // registered after the location fixes.
        ShadowGeofencingClient.REQUESTS.clear();

        locate(app.service(BaustellenService.class), 54.0, 10.0);
        locate(app.service(VerkehrService.class), 54.0, 10.0);
        App.idle(200);
        // Two decimals with either separator are accepted, so the check holds under any default
        // locale.
        assertTrue(App.rows(app.list(1)).get(0).get(3).matches("\\d+[.,]\\d\\d km"));
        assertTrue(App.rows(app.list(2)).get(0).get(3).matches("\\d+[.,]\\d\\d km"));
        // From 54.0, 10.0 the yard at 54.1 lies about 11 km away (0.1° of latitude), and those at
        // 54.3 and 54.5 about 33 and 56 km, so sorting by distance puts A1 first.
        shadowOf(app.controller.get()).clickMenuItem(R.id.action_baustellen_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("A1 Richtung Lübeck ", App.rows(app.list(1)).get(0).get(1));

        List<String> fences = new ArrayList<>();
        for (com.google.android.gms.location.GeofencingRequest request : ShadowGeofencingClient.REQUESTS) {
            for (Geofence fence : request.getGeofences()) {
                // Takes the radius from the text of Geofence.toString; the greedy pattern keeps
                // the last number before "m,".
                fences.add(fence.getRequestId() + " " + fence.toString().replaceAll(".* (\\d+)m,.*", "$1"));
            }
        }
        // The radius is the distance in km times 1000 plus one: 5 gives 5001 for each Baustelle,
        // and the unstored Verkehr distance gives 15001.
        assertTrue(fences.toString(), fences.containsAll(Arrays.asList("Baustelle_1 5001", "Baustelle_2 5001", "Baustelle_3 5001",
                "Verkehrsmeldung_7 15001")));
    }

    /**
     * One Geofence is marshalled into a byte array and put in a list, which is passed with the
     * transition type under the two extras the transition service reads.
     */
    private static Intent transition(int transition, String id) {
        Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(54, 10, 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    /**
     * Each call creates a new service instance, so the repeated-enter check below relies on state
     * kept outside the service object.
     */
    private static void fence(int transition) {
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition(transition, "Baustelle_1")).create().startCommand(0, 1);
    }

    @Test
    public void enteringAFenceNotifiesAboutItsBaustelleAndLeavingWithdrawsIt() throws Exception {
        app.feed(App.YARDS, yards(yard(1, "A7", "Flensburg", -1, 2, false, 54.5, 10.0, "")));
        app.start();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        fence(Geofence.GEOFENCE_TRANSITION_ENTER);
        App.until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The fence added again while the device stays inside enters again: the dismissed
        // notification stays away.
        notifications.cancelAll();
        fence(Geofence.GEOFENCE_TRANSITION_ENTER);
        // This is a fixed wait, because there is no event to wait for when nothing should appear.
        App.idle(300);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        fence(Geofence.GEOFENCE_TRANSITION_EXIT);
        fence(Geofence.GEOFENCE_TRANSITION_ENTER);
        App.until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Baustelle A7", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BaustellenInfoActivity.class.getName(), opens.getComponent().getClassName());

        fence(Geofence.GEOFENCE_TRANSITION_EXIT);
        App.until(() -> shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
