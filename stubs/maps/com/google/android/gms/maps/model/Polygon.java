/*
 * Stand-in for Google Maps' Polygon (stubs/, not the real library): it stays on its map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private boolean visible;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.map = map;
        visible = options.visible;
        map.add(this);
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
