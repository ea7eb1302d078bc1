/*
 * Replaces GeofencingClient.addGeofences in Robolectric tests: each request goes into the static
 * REQUESTS list, and the call succeeds at once.
 */
package de.dalrenex;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Google Play services' side of the geofences, which these machines lack: it keeps the requests. */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {

    /**
     * Static, so it outlives each test; callers clear it before reading.
     */
    static final List<GeofencingRequest> REQUESTS = new ArrayList<>();

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        REQUESTS.add(request);
        return Tasks.forResult(null);
    }
}
