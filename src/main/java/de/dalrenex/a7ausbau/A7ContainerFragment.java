package de.dalrenex.a7ausbau;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dalrenex.R;

/**
 * Tab "A7": its button starts the A7 app through the activity's onA7AppStarten.
 */
public class A7ContainerFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_a7_container, container, false);
    }
}
