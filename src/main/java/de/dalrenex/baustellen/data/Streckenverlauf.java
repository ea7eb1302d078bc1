/*
 * Stores a route as latitude and longitude pairs in a double array and converts them to and from
 * LatLng lists on access. get and set are synchronized on the instance, so a reader never sees an
 * array that a concurrent set has only half filled.
 */
package de.dalrenex.baustellen.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Datenobjekt um einen Streckenverlauf in einer Baustelle zu speichern.
 * Streckenverläufe werden synchronized um Thread Safe zu sein.
 * Intern werden die Punkte als Array von [Breite, Länge] gehalten.
 */
public class Streckenverlauf implements Serializable {
    private static final long serialVersionUID = 2899991963647573827L;
    private double[][] streckenverlauf;

    public synchronized List<LatLng> getStreckenverlauf() {
        List<LatLng> result = new ArrayList<>();
        // Builds fresh LatLng objects from the stored pairs and wraps them unmodifiable, so
        // callers cannot change the stored route through the result.
        for (double[] aStreckenverlauf : streckenverlauf) {
            result.add(new LatLng(aStreckenverlauf[0], aStreckenverlauf[1]));
        }
        return Collections.unmodifiableList(result);
    }

    public synchronized void setStreckenverlauf(List<LatLng> newLocations) {
        // Replaces the whole array with one sized to the new list, so an empty list yields an
        // empty route.
        streckenverlauf = new double[newLocations.size()][2];
        for (int i = 0; i < streckenverlauf.length; i++) {
            LatLng latLng = newLocations.get(i);
            streckenverlauf[i][0] = latLng.latitude;
            streckenverlauf[i][1] = latLng.longitude;
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Two points (1.0,2.0) and (3.0,4.0) render as [1.0,2.0][3.0,4.0]. The comma after each
        // pair's last coordinate is cut off before the closing bracket.
        for (double[] p : streckenverlauf) {
            result.append("[");
            for (double c : p) {
                result.append(c).append(",");
            }
            if (result.toString().endsWith(",")) {
                result = new StringBuilder(result.substring(0, result.length() - 1));
            }
            result.append("]");
        }
        return "Streckenverlauf {streckenverlauf=" + result + "}";
    }
}
