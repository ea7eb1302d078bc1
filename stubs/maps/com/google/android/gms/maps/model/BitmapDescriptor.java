/*
 * Stand-in for Google Maps' BitmapDescriptor (stubs/, not the real library): a drawable resource, or a bitmap that is not kept.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource, 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }
}
