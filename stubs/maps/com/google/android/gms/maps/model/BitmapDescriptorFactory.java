/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (stubs/, not the real library).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    public static BitmapDescriptor fromBitmap(android.graphics.Bitmap image) {
        return new BitmapDescriptor(0);
    }
}
