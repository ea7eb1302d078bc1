/*
 * Stand-in for Google Maps' Polyline (stubs/, not the real library): it stays on its map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    /**
     * Final and has no setter, unlike Google Maps' Polyline, which has setPoints.
     */
    private final List<LatLng> points;
    private float width;
    private int color;
    private boolean visible;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = options.points;
        width = options.width;
        color = options.color;
        visible = options.visible;
        map.add(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
