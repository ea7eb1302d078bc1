/*
 * Runs as a sticky background service that fetches traffic reports through VerkehrXMLParser every
 * five minutes, keeps them in a static collection and broadcasts a copy locally under
 * VERKEHR_BROADCAST_ACTION. Location updates from the fused provider set lastLocation.
 * berechneEntfernung then stores each report's nearest route point and distance, and
 * erstelleGeoFences registers a circular geofence around that point. Geofence request ids are the
 * report ids, so fences are removed by id for reports that drop out of a new fetch, and for all
 * reports on destroy or when the switch is turned off. The geofence switch and radius come from
 * the default shared preferences and are re-read whenever they change.
 */
package de.dalrenex.services;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import de.dalrenex.R;
import de.dalrenex.StrassenSH;
import de.dalrenex.baustellen.data.Streckenverlauf;
import de.dalrenex.verkehr.data.Verkehr;
import de.dalrenex.xml.VerkehrXMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

public class VerkehrService extends AbstractService
{
	/**
	 * Extra key under which each broadcast carries an ArrayList copy of the current reports.
	 */
	public static final String VERKEHR_STATUS = "de.dalrenex.services.verkehr";
	public static final String VERKEHR_BROADCAST_ACTION = "de.dalrenex.services.Verkehrbroadcast.action";

	/**
	 * Shared by all instances and read through getVerkehr. The timer task replaces it with an
	 * unmodifiable view of each non-null fetch result, and a null result keeps the previous
	 * reports.
	 */
	private static Collection<Verkehr> verkehr = new ArrayList<Verkehr>();

	private FusedLocationProviderClient fusedLocationProviderClient;

	private Timer timer;

	/**
	 * Set by the location callback and by the timer task's last-location lookup. While null,
	 * berechneEntfernung does nothing and geofences fall back to the first route point.
	 */
	private Location lastLocation;

	private GeofencingClient mGeofencingClient;

	// Boolean, ob die geofence für verkehrsmeldungen an ist
	private static boolean isGeoFenceOn;

	private final LocationCallback locationCallback = new LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult result)
		{
			Log.i("VerkehrService", "Neue Location -- " + result.getLastLocation());

			// Nearest points are recomputed before the geofences are rebuilt so the fences are
			// centered on them. A snapshot copy is then broadcast so receivers see the refreshed
			// distances.
			lastLocation = result.getLastLocation();
			berechneEntfernung();
			erstelleGeoFences();

			Intent intent = new Intent(VERKEHR_BROADCAST_ACTION);
			intent.putExtra(VERKEHR_STATUS, new ArrayList<Verkehr>(verkehr));

			LocalBroadcastManager.getInstance(VerkehrService.this).sendBroadcast(intent);
		};
	};

	// Callback, falls die Einstellungen verändert werden
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{

			// Only the switch and the distance keys trigger re-creation or removal. With the
			// switch on, every report is registered again, and a fence with an existing request id
			// replaces the old one, so a new radius takes effect.
			String keyGeoFenceOn =
				VerkehrService.this.getResources().getString(R.string.setting_verkehr_geofence);
			String keyGeoFenceDistance =
				VerkehrService.this.getResources().getString(
					R.string.settings_verkehr_alarm_entferung);

			ArrayList<Verkehr> alteVerkehr = new ArrayList<Verkehr>(getVerkehr());

			if (keyGeoFenceOn.equals(key) || keyGeoFenceDistance.equals(key))
			{
				isGeoFenceOn = sharedPreferences.getBoolean(keyGeoFenceOn, false);

				if (isGeoFenceOn)
				{
					erstelleGeoFences();
				}
				else
				{
					entferneAlleGeoFences();
				}

				Log.i("VerkehrService",
					"Geofencing für Verkehrsmeldungen wurde "
						+ (isGeoFenceOn ? "aktiviert" : "deaktiviert"));
			}

			// entferne alle Geofences, die nicht mehr gewünscht sind
			alteVerkehr.removeAll(verkehr);
			entferneGeoFences(alteVerkehr);
		}
	};

	@Override
	public void onCreate()
	{
		mGeofencingClient = LocationServices.getGeofencingClient(this.getApplicationContext());

		// Lese, ob die Benachrichtigung für verkehrsmeldungen angeschaltet
		// werden soll
		SharedPreferences sharedPref =
			PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Read once for the initial state; erstelleGeoFences re-reads the switch on every call.
		// SharedPreferences holds no strong reference to its listeners, so the final field keeps
		// the listener alive for the life of the service.
		isGeoFenceOn =
			sharedPref.getBoolean(this.getResources()
				.getString(R.string.setting_verkehr_geofence), false);

		// Registriere das Event für Einstellungsänderungen
		sharedPref.registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);

		fusedLocationProviderClient =
			LocationServices.getFusedLocationProviderClient(this.getApplicationContext());
		// Without coarse-location permission no updates are requested. A null Looper delivers
		// callbacks on the calling thread's looper, which here is the main thread.
		if (ActivityCompat.checkSelfPermission(
			this.getApplicationContext(),
			Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			fusedLocationProviderClient.requestLocationUpdates(
				StrassenSH.createLocationRequest(),
				locationCallback,
				null /* Looper */);
		}

		this.startTimerTask();
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling stops future fetches, and a run already executing still finishes. Fences are
		// then removed for the reports held at this moment.
		timer.cancel();

		this.entferneAlleGeoFences();

		this.fusedLocationProviderClient.removeLocationUpdates(locationCallback);

		// Lösche den Callback für Einstellungsveränderungen
		SharedPreferences sharedPref =
			PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		sharedPref.unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);

		super.onDestroy();
	}

	/**
	 * Berechnet für jede Verkehrsmeldung die Entfernung zum zuletzt
	 * bekannten Standpunkt
	 */
	private void berechneEntfernung()
	{
		// Without a known location no distance is computed, and earlier values stay on the
		// reports.
		if (this.lastLocation != null)
		{
			for (Verkehr v : verkehr)
			{
				List<Streckenverlauf> streckenverlaufListe = v.getStreckenverlauf();
				// Reports without a route keep their earlier distance and nearest point.
				if (!streckenverlaufListe.isEmpty())
				{
					// suche den kürzesten Abstand
					float kuerzesteEntfernung = Float.MAX_VALUE;
					LatLng lokation = null;
					// Scans every point of every segment. Location.distanceBetween writes the
					// distance in meters to result[0]. For example, points at 800, 300 and 500 m
					// leave 300 and the second point. If every segment is empty, the distance
					// stays Float.MAX_VALUE and the point stays null.
					for (Streckenverlauf s : streckenverlaufListe)
					{
						for (LatLng latLng : s.getStreckenverlauf())
						{
							float[] result = new float[1];
							Location.distanceBetween(this.lastLocation.getLatitude(),
								this.lastLocation.getLongitude(), latLng.latitude, latLng.longitude,
								result);
							if (lokation == null || result[0] < kuerzesteEntfernung)
							{
								kuerzesteEntfernung = Math.min(kuerzesteEntfernung, result[0]);
								lokation = latLng;
							}
						}
					}

					v.setEntfernungZumStandort(kuerzesteEntfernung);
					v.setNaechstGelegenerPunkt(lokation);
				}
			}
		}
	}

	private void startTimerTask()
	{
		TimerTask tt = new VerkehrServiceTimerTask();
		this.timer = new Timer("VerkehrServiceTimerTask");
		// The first fetch runs 100 ms after start, then in fixed-delay mode about every 300000 ms
		// (five minutes), on the timer's own background thread.
		this.timer.schedule(tt, 100, TimeUnit.MINUTES.toMillis(5));
	}

	public void restart()
	{
		// A cancelled Timer accepts no new tasks, so restart builds a fresh one, and the next
		// fetch again follows after 100 ms.
		this.timer.cancel();
		this.startTimerTask();
	}

	/**
	 * Returns the shared collection itself. Before the first successful fetch this is the initial
	 * empty list; afterwards it is an unmodifiable view.
	 */
	public static Collection<Verkehr> getVerkehr()
	{
		return verkehr;
	}

	/**
	 * Entfernt die Geofences der übergebenen Verkehrsmeldungen
	 * 
	 * @param verkehr
	 *            Die Verkehrsmeldungen
	 */
	private void entferneGeoFences(Collection<Verkehr> verkehr)
	{
		// Erstelle eine Liste mit allen zu löschenden Geofences
		List<String> meldungIds = new ArrayList<String>();
		for (Verkehr v : verkehr)
		{
			meldungIds.add(v.getId());
		}

		// Falls ein Geofence gelöscht werden soll
		if (!meldungIds.isEmpty())
		{
			// The empty check skips the client call when there is nothing to remove. The ids match
			// the request ids set in erstelleGeoFences.
			mGeofencingClient.removeGeofences(meldungIds);
		}
	}

	/**
	 * Entfernt die Geofences aller bekannten Verkehrsmeldungen
	 */
	private void entferneAlleGeoFences()
	{
		// Erstelle eine Liste mit allen zu löschenden Geofences
		List<String> meldungIds = new ArrayList<String>();
		// Covers only the reports currently held. Fences of reports already replaced by a fetch
		// were removed by entferneGeoFences at fetch time.
		for (Verkehr v : getVerkehr())
		{
			meldungIds.add(v.getId());
		}

		// Falls ein Geofence gelöscht werden soll
		if (!meldungIds.isEmpty())
		{
			mGeofencingClient.removeGeofences(meldungIds);
		}
	}

	/**
	 * Erzeugt für jede bekannte Verkehrsmeldung eine Geofence
	 */
	private void erstelleGeoFences()
	{
		SharedPreferences sharedPref =
			PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String keyGeoFenceOn =
			this.getResources().getString(R.string.setting_verkehr_geofence);
		String keyGeoFenceDistance =
			this.getResources().getString(R.string.settings_verkehr_alarm_entferung);

		isGeoFenceOn = sharedPref.getBoolean(keyGeoFenceOn, false);
		// The radius is stored in kilometers and defaults to 15 when unset.
		int geoFenceDistance = sharedPref.getInt(keyGeoFenceDistance, 15) /* 15 km */;
		Date now = new Date();

		// Erzeuge Geofences, falls gewünscht
		if (isGeoFenceOn
			&& ActivityCompat.checkSelfPermission(
				getApplicationContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			List<Geofence> geofences = new ArrayList<Geofence>();

			for (Verkehr verkehr : getVerkehr())
			{
				// Only reports with a route and a non-null expiry that is not in the past get a
				// fence, because the fence duration is derived from that expiry.
				if (!verkehr.getStreckenverlauf().isEmpty() && verkehr.getAuslaufzeitpunkt() != null
					&& !verkehr.getAuslaufzeitpunkt().before(now))
				{
					// The fence is centered on the first point of the first segment unless
					// berechneEntfernung has stored a nearest point.
					Streckenverlauf streckenverlauf = verkehr.getStreckenverlauf().iterator().next();
					LatLng position = streckenverlauf.getStreckenverlauf().iterator().next();

					// Setze 'position' auf den nächsten datenpunkt
					if (verkehr.getNaechstGelegenerPunkt() != null)
					{
						position = verkehr.getNaechstGelegenerPunkt();
					}

					Geofence.Builder fenceBuilder = new Geofence.Builder();
					// Milliseconds until expiry; an expiry two hours ahead gives 7200000.
					fenceBuilder.setExpirationDuration(verkehr.getAuslaufzeitpunkt().getTime()
						- now.getTime());
					// Kilometers are converted to meters: 15 km gives 15 * 1000 + 1 = 15001 m.
					fenceBuilder.setCircularRegion(
						position.latitude,
						position.longitude,
						/* m */geoFenceDistance * 1000 + 1);
					fenceBuilder.setLoiteringDelay((int) TimeUnit.MINUTES.toMillis(1));
					fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
						| Geofence.GEOFENCE_TRANSITION_EXIT);
					// Using the report id as request id lets entferneGeoFences remove this fence
					// by id and makes a later registration replace it.
					fenceBuilder.setRequestId(verkehr.getId());
					Geofence geofence = fenceBuilder.build();

					geofences.add(geofence);
				}
			}

			if (!geofences.isEmpty())
			{
				GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
				// With INITIAL_TRIGGER_ENTER, a fence fires an enter event at once if the device
				// is already inside it when it is registered.
				builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
				builder.addGeofences(geofences);
				// Enter and exit transitions are delivered to the pending intent returned by
				// getTransitionPendingIntent.
				mGeofencingClient.addGeofences(builder.build(), getTransitionPendingIntent());
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after killing it. The intent is not
		// read, since all work runs from the timer started in onCreate.
		return START_STICKY;
	}

	/**********************************************************************************************
	 * CLASS
	 **********************************************************************************************/

	private final class VerkehrServiceTimerTask extends TimerTask
	{
		private final VerkehrXMLParser xmlParser = new VerkehrXMLParser();

		@Override
		public void run()
		{
			long start = System.currentTimeMillis();

			// Aktualisiere die gegenwärtige Anwendungsposition
			if (ActivityCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// The success listener runs asynchronously, so berechneEntfernung later in this
				// run may still use the previous location. A null result keeps the old location.
				fusedLocationProviderClient.getLastLocation().addOnSuccessListener(
					new OnSuccessListener<Location>()
					{
						@Override
						public void onSuccess(Location location)
						{
							if (location != null)
							{
								lastLocation = location;
							}
						}
					});
			}

			// Liste die alte Verkehrsmeldungen
			ArrayList<Verkehr> alteVerkehr = new ArrayList<Verkehr>(getVerkehr());

			try
			{
				Log.i("VerkehrService", "Starte Suche nach Verkehrsmeldungen");
				// A null result keeps the previous reports, while a non-null list replaces them
				// even when it is empty.
				List<Verkehr> v = this.xmlParser.findVerkehr();
				if (v != null)
				{
					verkehr = Collections.unmodifiableCollection(v);
				}

				// entferne alle Geofences, die nicht mehr gewünscht sind
				alteVerkehr.removeAll(verkehr);
				entferneGeoFences(alteVerkehr);
				berechneEntfernung();
			}
			catch (XmlPullParserException | IOException e)
			{
				// A parse or I/O failure keeps the old reports, and the broadcast below still
				// sends them.
				e.printStackTrace();
			}

			Log.i("VerkehrService", "Das Auslesen der Verkehrinformationen dauerte "
				+ (System.currentTimeMillis() - start) + "ms ; (Anzahl(gefiltert) = "
				+ verkehr.size() + ") ");

			Intent intent = new Intent(VerkehrService.VERKEHR_BROADCAST_ACTION);
			intent.putExtra(VerkehrService.VERKEHR_STATUS, new ArrayList<Verkehr>(verkehr));

			LocalBroadcastManager.getInstance(VerkehrService.this).sendBroadcast(intent);
		}
	}
}
