/*
 * Polls the webcam feed on a background Timer thread and publishes each result twice: through the
 * static getKameras and as a local broadcast carrying a copied list. A poll parses the cameras,
 * builds each image URL from the camera's id, and probes that URL with a HEAD request to set the
 * active flag. restart replaces the timer, so the next poll runs almost at once. onDestroy cancels
 * the timer, so no poll starts after the service is gone.
 */
package de.dalrenex.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.xml.WebCamsXMLParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Bound service that reads the cameras every five minutes, gives each its image URL, marks it
 * active when that image can be had, and broadcasts the cameras locally.
 */
public class KameraService extends Service {

    /**
     * Extra key under which each broadcast carries the cameras as an ArrayList.
     */
    public static final String KAMERA_STATUS = "de.dalrenex.services.kamerastatus";

    public static final String KAMERA_BROADCAST_ACTION = "de.dalrenex.services.kamerabroadcast.action";

    private static final String BILD_URL = "https://api.roads.example/static/webcams/%s.jpg";

    /**
     * Static, so it is shared by every instance. The timer thread replaces it as a whole after
     * each successful parse. Until the first such poll, callers get an empty collection.
     */
    private static Collection<Kamera> kameras = new ArrayList<>();

    private final IBinder mBinder = new LocalBinder();

    private Timer timer;

    public class LocalBinder extends Binder {
        public KameraService getService() {
            return KameraService.this;
        }
    }

    public static Collection<Kamera> getKameras() {
        return kameras;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTimerTask();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    private void startTimerTask() {
        timer = new Timer("KameraServiceTimer");
        // The first run comes after 100 ms, then one every five minutes, each counted from the
        // start of the previous run.
        timer.schedule(new KameraServiceTimerTask(), 100, TimeUnit.MINUTES.toMillis(5));
    }

    public void restart() {
        // A cancelled Timer cannot be scheduled again, so startTimerTask creates a new one.
        timer.cancel();
        startTimerTask();
    }

    private final class KameraServiceTimerTask extends TimerTask {
        private final WebCamsXMLParser xmlParser = new WebCamsXMLParser();

        @Override
        public void run() {
            try {
                final List<Kamera> neueKameras = xmlParser.findCameraItems();
                // A null result keeps the previous cameras; the broadcast below still goes out.
                if (neueKameras != null) {
                    for (final Kamera kamera : neueKameras) {
                        kamera.setUrl(String.format(BILD_URL, kamera.getId()));
                        // The probes run one after another, so each unreachable image can add up
                        // to 25 seconds of connect and read timeout to one poll.
                        kamera.setActive(isBildVorhanden(kamera.getUrl()));
                    }
                    kameras = Collections.unmodifiableCollection(neueKameras);
                }
            } catch (final XmlPullParserException | IOException e) {
                // After a parse or I/O failure the old cameras stay in place and are still
                // broadcast, so every poll ends in one broadcast.
                Log.e(KameraService.class.getSimpleName(), "Fehler beim Lesen der Kameras", e);
            }

            final Intent localIntent = new Intent(KAMERA_BROADCAST_ACTION);
            // Copying into an ArrayList gives putExtra a Serializable type.
            localIntent.putExtra(KAMERA_STATUS, new ArrayList<>(kameras));
            LocalBroadcastManager.getInstance(KameraService.this).sendBroadcast(localIntent);
        }

        private boolean isBildVorhanden(final String url) {
            try {
                final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(10000);
                // Only a 200 answer counts as present; any other code, or an IOException from the
                // lines above, means inactive.
                final boolean result = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                conn.disconnect();
                return result;
            } catch (final IOException e) {
                return false;
            }
        }
    }
}
