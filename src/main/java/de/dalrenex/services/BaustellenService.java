/*
 * Keeps a list of Baustelle entries current for the rest of the app. An hourly Timer task reloads
 * them through BaustellenXMLParser, narrows them with baustellenFilterAnwenden into the static
 * gefilterteBaustellen, measures each entry's distance to the last known device position, renews
 * Geofences around the running ones and sends the filtered list as a local broadcast. Location
 * updates and preference changes rerun parts of that same path, so all three triggers write the
 * shared static lists and lastLocation. onCreate sets up the clients, timer and listeners, and
 * onDestroy undoes them.
 */
package de.dalrenex.services;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.dalrenex.R;
import de.dalrenex.StrassenSH;
import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.baustellen.data.Streckenverlauf;
import de.dalrenex.settings.DatePreference;
import de.dalrenex.xml.BaustellenXMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The static fields outlive any single service instance and are read through getBaustellen from
 * anywhere in the process.
 */
public class BaustellenService extends AbstractService {

    /**
     * Extra key under which each broadcast carries the filtered list.
     */
    public static final String BAUSTELLEN_STATUS = "de.dalrenex.services.baustellen";

    /**
     * Action of the local broadcasts sent after a reload, a location update or a change to the
     * filter settings.
     */
    public static final String BAUSTELLEN_BROADCAST_ACTION = "de.dalrenex.services.baustellenbroadcast.action";

    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Full parsed list. The timer task replaces it only when the parser returns a non-null list,
     * so a null result keeps the previous entries.
     */
    private static Collection<Baustelle> baustellen = new ArrayList<>();

    /**
     * Subset of baustellen that passed the last filter run; this is what getBaustellen returns,
     * what fences are built from and what broadcasts carry.
     */
    private static Collection<Baustelle> gefilterteBaustellen = new ArrayList<>();

    /**
     * Mirror of the stored setting, reread on each filter run and also used for the listener's log
     * text.
     */
    private static boolean isGeplanteBaustellenAnzeigen;

    /**
     * Mirror of the geofence toggle, reread in onCreate, in the listener and at the start of
     * erstelleGeoFences.
     */
    private static boolean isGeoFenceOn;

    private FusedLocationProviderClient fusedLocationProviderClient;

    private GeofencingClient mGeofencingClient;

    private Timer timer;

    /**
     * Latest device position from the location callback or the timer's last-location query; while
     * it is null berechneEntfernung does nothing.
     */
    private Location lastLocation;

    private boolean mResolvingError;

    /**
     * Hands out the filtered list, not the full one; the listener and the timer task copy it
     * before replacing it so they can tell which entries dropped out.
     */
    public static Collection<Baustelle> getBaustellen() {
        return gefilterteBaustellen;
    }

    /**
     * Builds a new list from the static baustellen using the current settings: either today's date
     * or the planned window decides which entries overlap.
     */
    private Collection<Baustelle> baustellenFilterAnwenden(Collection<Baustelle> neueBaustellen) {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String keyGeplanteBaustellenAnzeigen = getResources().getString(R.string.settings_geplante_baustellen_anzeigen);

        // Reread on every call so a settings change takes effect on the next run.
        isGeplanteBaustellenAnzeigen = sharedPref.getBoolean(keyGeplanteBaustellenAnzeigen, false);
        final String keyGeplanteBaustellenZeitFensterBeginn = getResources().getString(R.string.settings_Filter_Baustellen_Beginn);
        final String keyGeplanteBaustellenZeitFensterEnde = getResources().getString(R.string.settings_Filter_Baustellen_Ende);
        final Calendar now = new GregorianCalendar();
        final Calendar beginn = DatePreference.getDateFor(sharedPref, keyGeplanteBaustellenZeitFensterBeginn);
        final Calendar ende = DatePreference.getDateFor(sharedPref, keyGeplanteBaustellenZeitFensterEnde);

        // A planned window whose end lies before now is also switched off in the stored settings,
        // so this and later runs fall back to today. That write reaches the registered preference
        // listener as well.
        if (isGeplanteBaustellenAnzeigen && ende.before(now)) {
            sharedPref.edit().putBoolean(keyGeplanteBaustellenAnzeigen, false).apply();
            isGeplanteBaustellenAnzeigen = false;
        }
        final List<Baustelle> result = new ArrayList<>();

        for (final Baustelle b : baustellen) {
            // Midnight today and midnight tomorrow. At 10 March 14:30, for example, the range is
            // 10 March 00:00 to 11 March 00:00, so an entry starting 11 March 08:00 or one that
            // ended 9 March 18:00 fails the today test.
            final Calendar heuteStart = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            final Calendar heuteEnde = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            // Bounds are inclusive: only a start strictly after the range end or an end strictly
            // before its start excludes an entry, so one beginning exactly at the next midnight
            // still counts for today.
            heuteEnde.add(Calendar.DAY_OF_MONTH, 1);

            // Baustellen flagged for a warning before construction starts always pass, whatever
            // their dates. The others must overlap either today or the planned window; an unknown
            // date limits nothing.
            if (b.isVorBauBeginnHinweisen()
                    || (!isGeplanteBaustellenAnzeigen
                            && (b.getBeginn() == null || !b.getBeginn().after(heuteEnde.getTime()))
                            && (b.getEnde() == null || !b.getEnde().before(heuteStart.getTime())))
                    || (isGeplanteBaustellenAnzeigen
                            && (b.getBeginn() == null || !b.getBeginn().after(ende.getTime()))
                            && (b.getEnde() == null || !b.getEnde().before(beginn.getTime())))) {
                // Baustelle in Filter übernehmen
                result.add(b);
            }
        }
        // An empty result is possible; after a settings change it triggers the toast in the
        // preference listener.
        return result;
    }

    /**
     * Called on the main thread for every preference change. Geofence keys rebuild or clear the
     * fences, and filter keys refilter, notify and broadcast. Afterwards, for every key, fences of
     * entries that left the filtered list are removed. For geofence keys and unrelated keys the
     * filtered list is unchanged, so that removal finds nothing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

                    final String keyGeoFenceOn = getResources().getString(R.string.setting_baustellen_geofence);
                    final String keyGeplanteBaustellenAnzeigen = getResources().getString(R.string.settings_geplante_baustellen_anzeigen);
                    final String keyGeplanteBaustellenZeitFensterBeginn = getResources().getString(R.string.settings_Filter_Baustellen_Beginn);
                    final String keyGeplanteBaustellenZeitFensterEnde = getResources().getString(R.string.settings_Filter_Baustellen_Ende);
                    final String keyGeoFenceDistance = getResources().getString(R.string.settings_baustellen_alarm_entferung);

                    // Snapshot taken before any refilter, so the difference computed at the end
                    // holds exactly the entries this change dropped.
                    final ArrayList<Baustelle> alteBaustellen = new ArrayList<>(getBaustellen());

                    if (keyGeoFenceOn.equals(key)
                            || keyGeoFenceDistance.equals(key)) {
                        // Read even when only the distance changed, because both branches below
                        // depend on the toggle.
                        isGeoFenceOn = sharedPreferences.getBoolean(keyGeoFenceOn, false);

                        if (isGeoFenceOn) {
                            // Fences use each Baustelle id as request id, so rebuilding after a
                            // distance change replaces the old fences with the new radius.
                            erstelleGeoFences();
                        } else {
                            // Removes only fences whose ids belong to the current filtered list.
                            entferneAlleGeoFences();
                        }
                        Log.i(BaustellenService.class.getSimpleName(),
                                "Geofencing für Baustellen wurde " + (isGeoFenceOn ? "aktiviert": "deaktiviert"));
                    } else  if (keyGeplanteBaustellenAnzeigen.equals(key)
                            || keyGeplanteBaustellenZeitFensterBeginn.equals(key)
                            || keyGeplanteBaustellenZeitFensterEnde.equals(key)
                            ) {
                        // Wrapped unmodifiable because getBaustellen passes this collection to
                        // other code.
                        gefilterteBaustellen = Collections.unmodifiableCollection(baustellenFilterAnwenden(baustellen));
                        if (gefilterteBaustellen.isEmpty()) {
                            // The listener runs on the main thread, so a Toast can be shown
                            // directly.
                            Toast.makeText(getApplicationContext(), R.string.bekannten_baustellen_ausgefilter_, Toast.LENGTH_LONG).show();
                        }
                        Log.i(BaustellenService.class.getSimpleName(),
                                "Baustellen werden ab sofort" + (isGeplanteBaustellenAnzeigen ? " nicht mehr ausgeblendet.": " ausgeblendet.") + " (Anzahl Baustellen = "+ gefilterteBaustellen.size() +")");

                        final Intent localIntent = new Intent(BAUSTELLEN_BROADCAST_ACTION);
                        // A separate ArrayList goes into the extra, so receivers hold a snapshot,
                        // not the static collection that later runs replace.
                        localIntent.putExtra(BAUSTELLEN_STATUS, new ArrayList<>(gefilterteBaustellen));
                        LocalBroadcastManager.getInstance(BaustellenService.this).sendBroadcast(localIntent);
                    }

                    // Leaves only entries that were shown before this change and are not shown
                    // now.
                    alteBaustellen.removeAll(gefilterteBaustellen);
                    entferneGeoFences(alteBaustellen);
                }
            };

    /**
     * Runs on the main looper because onCreate passes a null Looper. Each update stores the
     * position. Only when something is shown does it refresh distances, renew fences and
     * rebroadcast; with an empty filtered list only lastLocation changes.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override public void onLocationResult(final LocationResult locationResult) {
            Log.i(BaustellenService.class.getSimpleName(), "Neue Location -- " + locationResult.getLastLocation());
            lastLocation = locationResult.getLastLocation();
            if (!gefilterteBaustellen.isEmpty()) {
                berechneEntfernung();
                // Runs after berechneEntfernung so the fences centre on the newly computed nearest
                // points.
                erstelleGeoFences();

                final Intent localIntent = new Intent(BAUSTELLEN_BROADCAST_ACTION);
                localIntent.putExtra(BAUSTELLEN_STATUS, new ArrayList<>(gefilterteBaustellen));

                LocalBroadcastManager.getInstance(BaustellenService.this).sendBroadcast(localIntent);
            }
        }
    };

    @Override
    public void onCreate() {
        mGeofencingClient = LocationServices.getGeofencingClient(getApplicationContext());

        // The first run comes 100 ms later on the timer's own thread, then once an hour.
        startTimerTask();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Initial value for the static flag; the listener and erstelleGeoFences keep it current
        // afterwards.
        isGeoFenceOn = sharedPref.getBoolean(getResources().getString(R.string.setting_baustellen_geofence), false);
        sharedPref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        // Without coarse location permission at creation no updates are requested; the timer task
        // still checks the permission on each run before it queries the last location.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A null Looper delivers callbacks on the calling thread's looper, here the main
            // thread.
            fusedLocationProviderClient.requestLocationUpdates(StrassenSH.createLocationRequest(), locationCallback, null);
        }

        super.onCreate();
    }

    /**
     * Creates a new Timer each time because a cancelled Timer cannot schedule again; the period is
     * 3,600,000 ms.
     */
    private void startTimerTask() {
        final TimerTask tt = new BaustellenServiceTimerTask();
        timer = new Timer("BaustellenServiceTimer");
        timer.schedule(tt, 100, TimeUnit.HOURS.toMillis(1));
    }

    /**
     * Cancels the current schedule and starts a fresh one, so a reload begins about 100 ms later
     * instead of waiting for the hour to pass.
     */
    public void restart() {
        timer.cancel();
        startTimerTask();
    }

    /**
     * Runs on the Timer thread, so parsing stays off the main thread; each startTimerTask creates
     * a new task with its own parser.
     */
    private final class BaustellenServiceTimerTask extends TimerTask {
        final BaustellenXMLParser xmlParser = new BaustellenXMLParser();

        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The result arrives asynchronously on the main thread, so berechneEntfernung in
                // this same run may still use the earlier lastLocation. A null location leaves it
                // unchanged.
                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

                    @Override public void onSuccess(final Location location) {
                        if (location != null) {
                            lastLocation = location;
                        }
                    }
                });
            }

            // Zunächst jetzige Baustellen rausnehmen und anschließend ggf. ergänzen/ersetzen
            final ArrayList<Baustelle> alteBaustellen = new ArrayList<>(getBaustellen());

            try {
                // An exception skips the rest of this block, leaving baustellen,
                // gefilterteBaustellen and the distances as they were.
                final List<Baustelle> neueBaustellen = xmlParser.findBaustellen();

                if (neueBaustellen != null) {
                    // A null result keeps the previous list, but the filter below still runs, so
                    // day boundaries move with the current date.
                    baustellen = Collections.unmodifiableCollection(neueBaustellen);
                }
                gefilterteBaustellen = baustellenFilterAnwenden(baustellen);

                // Entries that dropped out since the last run, for example ones whose end date has
                // passed, lose their fences.
                alteBaustellen.removeAll(gefilterteBaustellen);
                entferneGeoFences(alteBaustellen);
                berechneEntfernung();
            } catch (final XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
            // Geofences sind temporär, müssen also immer wieder neu erstellt werden
            erstelleGeoFences();

            // Reached even after a parse failure, so the previous filtered list is broadcast again
            // and the fences above are still renewed.
            Log.i(BaustellenService.class.getSimpleName(), "Das Auslesen der Baustelleninformationen dauerte " + (System.currentTimeMillis() - start) + "ms ; (Anzahl(gefiltert) = " + gefilterteBaustellen.size() + ") ");
            final Intent localIntent = new Intent(BAUSTELLEN_BROADCAST_ACTION);
            localIntent.putExtra(BAUSTELLEN_STATUS, new ArrayList<>(gefilterteBaustellen));
            LocalBroadcastManager.getInstance(BaustellenService.this).sendBroadcast(localIntent);
        }
    }

    /**
     * Undoes what onCreate set up. Fences are removed only for the entries currently filtered, and
     * the static lists stay in memory for getBaustellen.
     */
    @Override
    public void onDestroy() {
        timer.cancel();
        entferneAlleGeoFences();
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPref.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        Log.i(BaustellenService.class.getSimpleName(), "BaustellenService wird angehalten");
        super.onDestroy();
    }

    /**
     * Walks every parsed Baustelle, not just the filtered ones. For each entry with at least one
     * route it measures the distance in metres from lastLocation to every point of every route and
     * keeps the smallest with its point; points 800 m and 300 m away give 300 and the second
     * point. If all routes hold no points, the distance stays Float.MAX_VALUE and the point null.
     */
    private void berechneEntfernung() {
        if (lastLocation != null) {
            for (final Baustelle b : baustellen) {
                final List<Streckenverlauf> streckenverlaufListe = b.getStreckenverlauf();
                if (!streckenverlaufListe.isEmpty()) {
                    float kuerzesteEntfernung = Float.MAX_VALUE;
                    LatLng lokation = null;
                    for (final Streckenverlauf s : streckenverlaufListe) {
                        for (final LatLng latLng : s.getStreckenverlauf()) {
                            // distanceBetween writes the distance into element 0 of this array.
                            final float[] result = new float[1];
                            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), latLng.latitude, latLng.longitude, result);
                            if (result[0] < kuerzesteEntfernung) {
                                kuerzesteEntfernung = result[0];
                                lokation = latLng;
                            }
                        }
                    }
                    b.setEntfernungZumStandort(kuerzesteEntfernung);
                    b.setNaechstGelegenerPunkt(lokation);
                }
            }
        }
    }

    /**
     * Registers one circular fence per filtered Baustelle that is running right now. It reads the
     * toggle itself, so callers need not check it, and it does nothing when the toggle is off or
     * fine location permission is missing.
     */
    private void erstelleGeoFences() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String keyGeoFenceOn = getResources().getString(R.string.setting_baustellen_geofence);
        final String keyGeoFenceDistance = getResources().getString(R.string.settings_baustellen_alarm_entferung);

        isGeoFenceOn = sharedPref.getBoolean(keyGeoFenceOn, false);
        // Defaults to 15 when unset and is multiplied by 1000 below, so 15 gives a radius of 15001
        // m.
        final int geoFenceDistance = sharedPref.getInt(keyGeoFenceDistance, 15);

        final Date now = new Date();

        // Fences need fine location permission, unlike the coarse check used for location updates.
        if (isGeoFenceOn
                && ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            final List<Geofence> geofences = new ArrayList<>();
            for (final Baustelle baustelle: getBaustellen()) {
                // Nur aktuelle Baustellen berücksichtigen
                if (!baustelle.getStreckenverlauf().isEmpty()
                        && baustelle.getBeginn() != null && baustelle.getEnde() != null
                        && !baustelle.getEnde().before(now)
                        && !baustelle.getBeginn().after(now)
                        && !baustelle.getEnde().before(now)) {
                    // Falls back to the first point of the first route when no nearest point has
                    // been computed, for example before any position is known.
                    final Streckenverlauf streckenverlauf = baustelle.getStreckenverlauf().iterator().next();
                    LatLng position = streckenverlauf.getStreckenverlauf().iterator().next();
                    if (baustelle.getNaechstGelegenerPunkt() != null) {
                        position = baustelle.getNaechstGelegenerPunkt();
                    }
                    final Geofence.Builder fenceBuilder = new Geofence.Builder();
                    // The fence lives until the entry's end; an end two hours away gives 7,200,000
                    // ms. Entries ending before now were excluded above, so the value is never
                    // negative.
                    fenceBuilder.setExpirationDuration(baustelle.getEnde().getTime() - now.getTime());
                    fenceBuilder.setCircularRegion(position.latitude, position.longitude, (geoFenceDistance * 1000) + 1); // GeoFence-Radius
                    // The values are 60,000 ms and 30,000 ms, which fit an int, so the casts lose
                    // nothing.
                    fenceBuilder.setLoiteringDelay((int) TimeUnit.MINUTES.toMillis(1));
                    fenceBuilder.setNotificationResponsiveness((int) TimeUnit.SECONDS.toMillis(30));
                    fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                    // The id ties each fence to its entry; the remove methods use the same ids,
                    // and registering an existing id replaces that fence.
                    fenceBuilder.setRequestId(baustelle.getId());
                    final Geofence geofence = fenceBuilder.build();

                    geofences.add(geofence);
                }
            }
            if (!geofences.isEmpty()) {
                final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // INITIAL_TRIGGER_ENTER makes a fence fire at once when the device is already
                // inside it at registration.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                builder.addGeofences(geofences);

                // Asynchronous; success or failure only reaches the log.
                mGeofencingClient.addGeofences(builder.build(), getTransitionPendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(final Void aVoid) {
                                Log.i(BaustellenService.class.getSimpleName(), "Neue Geofences erfolgreich erstellt.");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull final Exception e) {
                                Log.e(BaustellenService.class.getSimpleName(), "Fehler beim erstellen neuer Geofences " + e.getLocalizedMessage(), e);
                            }
                        });
            }
        }
    }

    /**
     * Removes fences by the ids of the current filtered list and skips the call when that list is
     * empty.
     */
    private void entferneAlleGeoFences() {
        final List<String> baustellenIds = new ArrayList<>();
        for (final Baustelle baustelle: getBaustellen()) {
            baustellenIds.add(baustelle.getId());
        }
        if (!baustellenIds.isEmpty()) {
            mGeofencingClient.removeGeofences(baustellenIds);
        }
    }

    /**
     * Same as above, but for the given entries; callers pass the ones that dropped out of the
     * filtered list.
     */
    private void entferneGeoFences(final Collection<Baustelle> baustellen) {
        final List<String> baustellenIds = new ArrayList<>();
        for (final Baustelle baustelle: baustellen) {
            baustellenIds.add(baustelle.getId());
        }
        if (!baustellenIds.isEmpty()) {
            mGeofencingClient.removeGeofences(baustellenIds);
        }
    }

    /**
     * START_STICKY lets the system recreate the service after killing it; the intent is ignored
     * because all the work is set up in onCreate.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }
}
