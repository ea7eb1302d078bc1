/*
 * Stand-in for Google Maps' CameraUpdateFactory (stubs/, not the real library).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** Without a size the bounds are taken to fill one 256 pixel tile. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, 256);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width - 2 * padding);
    }
}
