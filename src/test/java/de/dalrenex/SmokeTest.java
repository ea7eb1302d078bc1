package de.dalrenex;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void tabs() {
        StrassenShViewerPageActivity a = Robolectric.buildActivity(StrassenShViewerPageActivity.class).create().get();
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
    }
}
