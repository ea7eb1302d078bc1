package de.dalrenex.ui.image;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the image of one camera, handed over in the extra "camera", in an {@link ImageDetailFragment}.
 */
public class ImageDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(ImageDetailFragment.ARG_CAMERA, getIntent().getSerializableExtra(ImageDetailFragment.ARG_CAMERA));
            ImageDetailFragment fragment = new ImageDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
