/*
 * Standalone host for BaustellenDetailsFragment: it takes the Baustelle from the starting intent
 * and hands it on as the fragment's ARG_BAUSTELLE argument.
 */
package de.dalrenex.baustellen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.dalrenex.R;
import de.dalrenex.baustellen.data.Baustelle;

public class BaustellenDetailsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baustellendetails);

        // Runs only on first creation; after a configuration change the fragment manager restores
        // the existing fragment, and adding another would duplicate it.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            Baustelle baustelle = (Baustelle) getIntent().getSerializableExtra(BaustellenDetailsFragment.ARG_BAUSTELLE);
            arguments.putSerializable(BaustellenDetailsFragment.ARG_BAUSTELLE, baustelle);
            BaustellenDetailsFragment fragment = new BaustellenDetailsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.baustellendetail_container, fragment).commit();
        }
    }
}
