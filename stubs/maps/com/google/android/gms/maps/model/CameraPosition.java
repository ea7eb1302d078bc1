/*
 * Stand-in for Google Maps' CameraPosition (stubs/, not the real library).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
