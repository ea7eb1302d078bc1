package de.dalrenex;

import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.TimeUnit;

/**
 * Settings shared by the services and the settings screen.
 */
public final class StrassenSH {

    private StrassenSH() {
    }

    /**
     * The location request of the services' updates; the settings screen checks the device's
     * location settings against the same request.
     */
    public static LocationRequest createLocationRequest() {
        return LocationRequest.create()
                .setInterval(TimeUnit.MINUTES.toMillis(1))
                .setFastestInterval(TimeUnit.SECONDS.toMillis(30))
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }
}
