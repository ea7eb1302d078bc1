/*
 * Hosts the detail screen for one traffic report by copying the Verkehr passed as an intent extra
 * into fragment arguments and adding a VerkehrInfoFragment to the container.
 */
package de.dalrenex.verkehr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.dalrenex.R;
import de.dalrenex.verkehr.data.Verkehr;

/**
 * An activity representing a single Verkehr detail screen. The details are
 * shown in a {@link VerkehrInfoFragment}.
 */
public class VerkehrInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_verkehr_info);

        // After recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a second copy.
        if (savedInstanceState == null) {
            final Bundle arguments = new Bundle();
            // The caller must put the report under ARG_VERKEHR, because the same key is used for
            // both the intent extra and the argument.
            final Verkehr verkehr = (Verkehr) this.getIntent().getSerializableExtra(VerkehrInfoFragment.ARG_VERKEHR);
            arguments.putSerializable(VerkehrInfoFragment.ARG_VERKEHR, verkehr);

            final VerkehrInfoFragment fragment = new VerkehrInfoFragment();
            fragment.setArguments(arguments);
            this.getSupportFragmentManager().beginTransaction().add(R.id.verkehr_info_container, fragment).commit();
        }
    }
}
