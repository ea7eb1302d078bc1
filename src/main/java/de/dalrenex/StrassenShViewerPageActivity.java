/*
 * Hosts the tabbed main screen and acts as the callback target for camera, construction-site and
 * traffic list selections. onStart binds three local services and starts two of them, the
 * connection callbacks store each service and set its bound flag, and onStop unbinds only those
 * whose flag is set, then stops the two started services unless their geofence setting is on. A
 * selection goes to a side pane when the layout contains one of the detail containers, otherwise
 * to a detail activity. Back opens an exit dialog only when a geofence setting is on.
 */
package de.dalrenex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.dalrenex.baustellen.BaustellenInfoActivity;
import de.dalrenex.baustellen.BaustellenInfoFragment;
import de.dalrenex.baustellen.BaustellenListFragment;
import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.kameras.KameraContainerFragment;
import de.dalrenex.kameras.KameraViewCallbacks;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.KameraType;
import de.dalrenex.services.AbstractService;
import de.dalrenex.services.BaustellenService;
import de.dalrenex.services.KameraService;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.settings.SettingsActivity;
import de.dalrenex.ui.image.ImageDetailActivity;
import de.dalrenex.ui.image.ImageDetailFragment;
import de.dalrenex.verkehr.VerkehrInfoActivity;
import de.dalrenex.verkehr.VerkehrInfoFragment;
import de.dalrenex.verkehr.VerkehrListFragment;
import de.dalrenex.verkehr.data.Verkehr;

/**
 * An activity representing a list of items (screen slide paging).
 * The activity presents a list of items, which when touched,
 * lead to a {@link ImageDetailActivity} representing item details.
 * <p/>
 * This activity also implements the required
 * {@link BaustellenListFragment.Callbacks}, {@link VerkehrListFragment.Callbacks} and {@link KameraViewCallbacks} interfaces
 * to listen for item selections.
 */
public class StrassenShViewerPageActivity extends AppCompatActivity implements KameraViewCallbacks, BaustellenListFragment.Callbacks, VerkehrListFragment.Callbacks {

    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult; it only needs to differ from other request codes this activity
     * uses.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 27;

    /**
     * Set by the connection callbacks once binding completes, which happens asynchronously after
     * bindService; the refresh methods and onStop read these fields.
     */
    private KameraService kameraService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; it decides
     * whether onStop may call unbindService, which throws IllegalArgumentException for a
     * connection that is not bound.
     */
    private boolean kameraServiceBound = false;
    private BaustellenService baustellenService;
    private boolean baustellenServiceBound = false;
    private VerkehrService verkehrService;
    private boolean verkehrServiceBound = false;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */

    private StrassenShPageAdapter pageAdapter;

    @Override
    protected void onStart() {
        super.onStart();
        // The permission is requested each time the activity starts without it; the answer arrives
        // in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        // The camera service is only bound, so BIND_AUTO_CREATE creates it for this binding, and
        // unless something else starts or binds it, it ends once onStop unbinds.
        Intent kameraIntent = new Intent(this, KameraService.class);
        bindService(kameraIntent, kameraServiceConnection, Context.BIND_AUTO_CREATE);

        // The construction-site and traffic services are started as well as bound, so they keep
        // running after onStop unbinds; onStop stops them again unless the matching geofence
        // setting is enabled.
        startService(new Intent(this, BaustellenService.class));
        Intent baustellenIntent = new Intent(this, BaustellenService.class);
        bindService(baustellenIntent, baustellenServiceConnection, Context.BIND_AUTO_CREATE);

        startService(new Intent(this, VerkehrService.class));
        Intent verkehrIntent = new Intent(this, VerkehrService.class);
        bindService(verkehrIntent, verkehrServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout chosen for the device decides two-pane mode, because isTwoPane only checks
        // whether detail containers from this layout exist.
        setContentView(R.layout.activity_swipe_viewerpage);

        // Give the TabLayout the ViewPager
        TabLayout tabs = findViewById(R.id.sliding_tabs);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        pageAdapter = new StrassenShPageAdapter(getSupportFragmentManager());

        // The offscreen page limit equals the page count, so the pager keeps all five tab
        // fragments alive instead of destroying those far from the current tab.
        final ViewPager mViewPager = findViewById(R.id.pager);
        // Set up the ViewPager with the sections adapter.
        mViewPager.setOffscreenPageLimit(pageAdapter.getCount());
        mViewPager.setAdapter(pageAdapter);
        // setupWithViewPager builds one tab per adapter page with getPageTitle as its text, so the
        // tabs exist only after this call and the icon indices below follow the adapter's order.
        tabs.setupWithViewPager(mViewPager);

        //Fancy icons for tabs.
        tabs.getTabAt(0).setIcon(R.drawable.ic_action_map);
        tabs.getTabAt(1).setIcon(R.drawable.ic_action_baustellen);
        tabs.getTabAt(2).setIcon(R.drawable.ic_action_verkehr);
        tabs.getTabAt(3).setIcon(R.drawable.ic_action_webcams);
        tabs.getTabAt(4).setIcon(R.drawable.ic_action_a7app);

        // getItem returns the cached fragment, so the type check below inspects the real page
        // without creating a new one once that position has been loaded. Selecting any tab other
        // than the camera tab in two-pane mode swaps an empty Fragment into the camera container,
        // e.g. moving from position 3 to 1 clears the shown camera image.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //For tablet, clear the camera pane when leaving the camera tab.
                if (isTwoPane() && !(pageAdapter.getItem(position) instanceof KameraContainerFragment)) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.allgemeinerKameraWrapper, new Fragment())
                            .commit();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True when any of the three detail containers is in the current layout; when none exists,
     * every selection callback opens a separate activity instead.
     */
    private boolean isTwoPane() {
        return findViewById(R.id.allgemeinerKameraWrapper) != null || findViewById(R.id.fragment_verkehr_info) != null ||
                findViewById(R.id.fragment_baustelle_info) != null;
    }

    @Override
    public void onKameraItemSelected(Kamera kamera) {
        // In two-pane mode the camera travels as a Serializable argument to a new
        // ImageDetailFragment that replaces whatever the camera container held.
        if (isTwoPane()) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(ImageDetailFragment.ARG_CAMERA, kamera);
            ImageDetailFragment fragment = new ImageDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.allgemeinerKameraWrapper, fragment)
                    .commit();
        } else {
            // In single-pane mode, only DALRENEX cameras open a detail screen and other types
            // are ignored. Two-pane mode shows every type.
            if (KameraType.DALRENEX.equals(kamera.getType())) {
                Intent detailIntent = new Intent(this, ImageDetailActivity.class);
                detailIntent.putExtra(ImageDetailFragment.ARG_CAMERA, kamera);
                startActivity(detailIntent);
            }
        }
    }

    /**
     * Opens the app whose package name is stored in the de_hamburg_a7nord string resource; the
     * launch intent is null when that package has no launchable activity, and then the store
     * details page for the same package id is opened instead.
     */
    public void onA7AppStarten(View view) {
        final String appName = getString(R.string.de_hamburg_a7nord);
        Intent intent = getPackageManager().getLaunchIntentForPackage(appName);
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Bring user to the market
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appName));
            startActivity(intent);
        }
    }

    /**
     * The about and settings items open their activities and report the event as handled; any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        if (R.id.action_about == item.getItemId()) {
            Intent detailIntent = new Intent(this, AboutActivity.class);
            startActivity(detailIntent);
            result = true;
        } else if (R.id.action_settings == item.getItemId()) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Kamera service binding
     */
    private final ServiceConnection kameraServiceConnection = new ServiceConnection() {

        // The binder is cast to the camera service's own LocalBinder, so this connection must only
        // be bound to KameraService.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            KameraService.LocalBinder binder = (KameraService.LocalBinder) service;
            kameraService = binder.getService();
            kameraServiceBound = true;
        }

        // Only the flag is cleared and kameraService keeps its reference, which is why the refresh
        // methods check both the reference and the flag before calling restart.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            kameraServiceBound = false;
        }
    };
    /**
     * Baustelle service binding
     */
    private final ServiceConnection baustellenServiceConnection = new ServiceConnection() {

        // Uses the shared AbstractService binder and casts its service to BaustellenService, so
        // this connection must be bound only to that service.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            AbstractService.LocalBinder binder = (AbstractService.LocalBinder) service;
            baustellenService = (BaustellenService) binder.getService();
            baustellenServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            baustellenServiceBound = false;
        }
    };
    /**
     * Verkehr service binding
     */
    private final ServiceConnection verkehrServiceConnection = new ServiceConnection() {

        // Same pattern as the construction-site connection, with the service cast to
        // VerkehrService.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            AbstractService.LocalBinder binder = (AbstractService.LocalBinder) service;
            verkehrService = (VerkehrService) binder.getService();
            verkehrServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            verkehrServiceBound = false;
        }
    };


    /**
     * Unbinding runs first and clears each flag, so the next onStart binds again from a clean
     * state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (kameraServiceBound) {
            unbindService(kameraServiceConnection);
            kameraServiceBound = false;
        }
        if (baustellenServiceBound) {
            unbindService(baustellenServiceConnection);
            baustellenServiceBound = false;
        }
        if (verkehrServiceBound) {
            unbindService(verkehrServiceConnection);
            verkehrServiceBound = false;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String keyBaustellenGeoFenceOn = getResources().getString(R.string.setting_baustellen_geofence);
        // The geofence settings default to false, so a missing key stops the service: with the
        // construction-site setting off or unset the service ends here, with it on the service
        // keeps running after the activity is gone.
        boolean stopService = !sharedPref.getBoolean(keyBaustellenGeoFenceOn, false);
        if (stopService) {
            stopService(new Intent(this, BaustellenService.class));
        }
        String keyVerkehrGeoFenceOn = getResources().getString(R.string.setting_verkehr_geofence);
        boolean stopVerkehrService = !sharedPref.getBoolean(keyVerkehrGeoFenceOn, false);
        if (stopVerkehrService) {
            stopService(new Intent(this, VerkehrService.class));
        }
    }

    @Override
    public void onBaustelleItemSelected(Baustelle baustelle) {
        // Two-pane mode puts a new BaustellenInfoFragment into its side container; otherwise
        // BaustellenInfoActivity receives the same Serializable under the same key.
        if (isTwoPane()) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(BaustellenInfoFragment.ARG_BAUSTELLE, baustelle);
            BaustellenInfoFragment fragment = new BaustellenInfoFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_baustelle_info, fragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, BaustellenInfoActivity.class);
            detailIntent.putExtra(BaustellenInfoFragment.ARG_BAUSTELLE, baustelle);
            startActivity(detailIntent);
        }
    }

    /**
     * The service reference arrives asynchronously, so before the connection completes or after
     * onStop the refresh is skipped without notice.
     */
    @Override
    public void refreshKameras() {
        if (kameraService != null && kameraServiceBound)
            kameraService.restart();
    }

    @Override
    public void refreshBaustellen() {
        if (baustellenService != null && baustellenServiceBound)
            baustellenService.restart();
    }

    @Override
    public void onVerkehrItemSelected(Verkehr verkehr) {
        // Mirrors onBaustelleItemSelected for traffic reports, using the traffic detail container
        // and activity.
        if (isTwoPane()) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(VerkehrInfoFragment.ARG_VERKEHR, verkehr);
            VerkehrInfoFragment fragment = new VerkehrInfoFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_verkehr_info, fragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, VerkehrInfoActivity.class);
            detailIntent.putExtra(VerkehrInfoFragment.ARG_VERKEHR, verkehr);
            startActivity(detailIntent);
        }
    }

    @Override
    public void refreshVerkehr() {
        if (verkehrService != null && verkehrServiceBound)
            verkehrService.restart();
    }

    /**
     * With neither geofence setting on, back behaves normally; with either on, the dialog lets the
     * user choose whether the background services stop with the app.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String keyBaustellenGeoFenceOn = getResources().getString(R.string.setting_baustellen_geofence);
        String keyVerkehrGeoFenceOn = getResources().getString(R.string.setting_verkehr_geofence);
        boolean showBeendenEnable = sharedPref.getBoolean(keyBaustellenGeoFenceOn, false) || sharedPref.getBoolean(keyVerkehrGeoFenceOn, false);
        if (!showBeendenEnable) {
            super.onBackPressed();
        } else {
            createBeendenDialog();
        }
    }

    private void createBeendenDialog() {
        // The order of these three labels is the index order handled in the click listener.
        CharSequence[] choiceList = new CharSequence[3];
        choiceList[0] = getResources().getString(R.string.ja);
        choiceList[1] = "Ja, aber Baustellen / Verkehrsmeldungen Services bleiben aktiviert";
        choiceList[2] = getResources().getString(R.string.nein);

        new AlertDialog.Builder(this)
                .setTitle("Möchten Sie die App beenden?")
                .setItems(choiceList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into choiceList: 0 stops both services and finishes,
                        // 1 finishes and leaves the services running, 2 keeps the activity open.
                        switch (which) {
                            case 0: {
                                stopService(new Intent(StrassenShViewerPageActivity.this, BaustellenService.class));
                                stopService(new Intent(StrassenShViewerPageActivity.this, VerkehrService.class));
                            }
                            // falls through: stop services, then finish
                            case 1: {
                                finish();
                                break;
                            }
                            case 2: {
                                break;
                            }
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Only the location request code is consumed here and returns without calling super; any other
     * code is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
