/*
 * Supplies the five tab pages of the main ViewPager and their titles. The title array's index
 * order must match the positions in getItem's switch, and getCount reports that array's length.
 * Each container fragment is created on first request and kept in a field, so later calls for the
 * same position return the same instance.
 */
package de.dalrenex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.dalrenex.a7ausbau.A7ContainerFragment;
import de.dalrenex.baustellen.BaustellenContainerFragment;
import de.dalrenex.kameras.KameraContainerFragment;
import de.dalrenex.maps.MapContainerFragment;
import de.dalrenex.verkehr.VerkehrContainerFragment;

/**
 * Page adapter which handles the tab fragments (container fragments).
 */
class StrassenShPageAdapter extends FragmentPagerAdapter {

    /**
     * Array of chapter tab names.
     */
    private final String[] tabNames = {"Karte", "Baustellen", "Meldungen", "Kameras", "A7"};
    /**
     * Cached tab fragments, null until getItem first asks for their position; the activity relies
     * on getting the same instance back when it checks the selected page's type.
     */
    private KameraContainerFragment kameraListe;
    private BaustellenContainerFragment baustellenListe;
    private VerkehrContainerFragment verkehrListe;
    private A7ContainerFragment a7appTab;
    private MapContainerFragment map;

    public StrassenShPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Positions 1 to 4 map to their own tabs, while position 0 and any other value fall to the
        // default and return the map, e.g. getItem(7) yields the map fragment.
        switch (position) {
            case 1: {
                if (baustellenListe == null) {
                    baustellenListe = new BaustellenContainerFragment();
                }
                fragment = baustellenListe;
                break;
            }
            case 2: {
                if (verkehrListe == null) {
                    verkehrListe = new VerkehrContainerFragment();
                }
                fragment = verkehrListe;
                break;
            }
            case 3: {
                if (kameraListe == null) {
                    kameraListe = new KameraContainerFragment();
                }
                fragment = kameraListe;
                break;
            }
            case 4: {
                if (a7appTab == null) {
                    a7appTab = new A7ContainerFragment();
                }
                fragment = a7appTab;
                break;
            }
            default: {
                if (map == null) {
                    map = new MapContainerFragment();
                }
                fragment = map;
                break;
            }
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 4 throws ArrayIndexOutOfBoundsException here, unlike getItem.
        return tabNames[position];
    }

    @Override
    public int getCount() {
        return tabNames.length;
    }
}
