package de.dalrenex.kameras;

import de.dalrenex.kameras.data.Kamera;

/**
 * A callback interface that all activities containing this fragment must
 * implement. This mechanism allows activities to be notified of item
 * selections.
 */
public interface KameraViewCallbacks {

    /**
     * Callback for when an item has been selected.
     */
    void onKameraItemSelected(Kamera kamera);

    /**
     * starts a refresh
     */
    void refreshKameras();
}
