package de.dalrenex.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.dalrenex.R;
import de.dalrenex.baustellen.BaustellenInfoActivity;
import de.dalrenex.baustellen.BaustellenInfoFragment;
import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.verkehr.VerkehrInfoActivity;
import de.dalrenex.verkehr.VerkehrInfoFragment;
import de.dalrenex.verkehr.data.Verkehr;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives the geofence transitions of the Baustellen and Verkehr services: entering a fence
 * notifies about its Baustelle or Verkehrsmeldung, leaving it withdraws that notification. The
 * fence ids are the item ids, so the notifications are tagged with them.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String KANAL = "standortalarm";

    /**
     * The fences entered and not left since. The services add their fences again on every
     * location update, each time with an enter trigger when the device is inside; only the first
     * enter notifies.
     */
    private static final Set<String> BETRETEN = Collections.synchronizedSet(new HashSet<String>());

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Log.e(GeofenceTransitionsIntentService.class.getSimpleName(), "Geofence Fehler " + event.getErrorCode());
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(KANAL,
                    getString(R.string.geofence_kanal), NotificationManager.IMPORTANCE_DEFAULT));
        }
        for (final Geofence geofence : event.getTriggeringGeofences()) {
            final String id = geofence.getRequestId();
            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                BETRETEN.remove(id);
                notificationManager.cancel(id, 0);
            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER && BETRETEN.add(id)) {
                final NotificationCompat.Builder benachrichtigung = erstelleBenachrichtigung(id);
                if (benachrichtigung != null) {
                    notificationManager.notify(id, 0, benachrichtigung.build());
                }
            }
        }
    }

    /**
     * The notification about the known Baustelle or Verkehrsmeldung with this id, opening its
     * info screen; null when no such item is known (any more).
     */
    private NotificationCompat.Builder erstelleBenachrichtigung(String id) {
        for (final Baustelle baustelle : BaustellenService.getBaustellen()) {
            if (id.equals(baustelle.getId())) {
                final Intent intent = new Intent(this, BaustellenInfoActivity.class);
                intent.putExtra(BaustellenInfoFragment.ARG_BAUSTELLE, baustelle);
                return erstelleBenachrichtigung(id, R.drawable.ic_baustelle, "Baustelle " + baustelle.getStrasse(),
                        baustelle.getBeschreibung(), intent);
            }
        }
        for (final Verkehr verkehr : VerkehrService.getVerkehr()) {
            if (id.equals(verkehr.getId())) {
                final Intent intent = new Intent(this, VerkehrInfoActivity.class);
                intent.putExtra(VerkehrInfoFragment.ARG_VERKEHR, verkehr);
                return erstelleBenachrichtigung(id, R.drawable.ic_verkehr, "Verkehrsmeldung " + verkehr.getStrasse().getName()
                        + " " + verkehr.getStrasse().getSegment(), verkehr.getText(), intent);
            }
        }
        return null;
    }

    private NotificationCompat.Builder erstelleBenachrichtigung(String id, int icon, String titel, String text, Intent intent) {
        // The request code keeps one PendingIntent, with its own extra, per item.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, KANAL)
                .setSmallIcon(icon)
                .setContentTitle(titel)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }
}
