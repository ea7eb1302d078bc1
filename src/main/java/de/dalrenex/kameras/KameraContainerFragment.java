/*
 * Supplies the Kameras tab's view by inflating one fixed layout, with nothing added in code.
 */
package de.dalrenex.kameras;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dalrenex.R;

/**
 * Tab "Kameras": holds the {@link KameraListFragment}.
 */
public class KameraContainerFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager places the returned view into container.
        return inflater.inflate(R.layout.fragment_kamera_container, container, false);
    }
}
