/*
 * Standalone host for BaustellenInfoFragment: it copies the Baustelle from the starting intent
 * into the fragment's ARG_BAUSTELLE argument.
 */
package de.dalrenex.baustellen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.dalrenex.R;
import de.dalrenex.baustellen.data.Baustelle;

public class BaustellenInfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baustelle_info);

        // Skipped on recreation, because the fragment manager restores the fragment already added
        // to baustelle_info_container.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            Baustelle baustelle = (Baustelle) getIntent().getSerializableExtra(BaustellenInfoFragment.ARG_BAUSTELLE);
            arguments.putSerializable(BaustellenInfoFragment.ARG_BAUSTELLE, baustelle);
            BaustellenInfoFragment fragment = new BaustellenInfoFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.baustelle_info_container, fragment).commit();
        }
    }
}
