/*
 * Stand-in for Google Maps' CameraUpdate (stubs/, not the real library): the bounds to show, and
 * the width in pixels they fill.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;
    final int width;

    CameraUpdate(LatLngBounds bounds, int width) {
        this.bounds = bounds;
        this.width = width;
    }
}
