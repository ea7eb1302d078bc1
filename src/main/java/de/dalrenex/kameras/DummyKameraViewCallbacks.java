package de.dalrenex.kameras;

import de.dalrenex.kameras.data.Kamera;

/**
 * A dummy implementation of the {@link KameraViewCallbacks} interface that does
 * nothing. Used only when this fragment is not attached to an activity.
 */
public final class DummyKameraViewCallbacks implements KameraViewCallbacks {

    /**
     * Both methods do nothing, so the fragment can call its callbacks without a null check while
     * it is detached.
     */
    @Override
    public void onKameraItemSelected(Kamera kamera) {
    }

    @Override
    public void refreshKameras() {
    }
}
