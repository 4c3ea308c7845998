/*
 * Checks the shared screen base class through Screen, a subclass that supplies the hooks every
 * screen implements. The first test builds it with the parent list from resources and checks the
 * toolbar title, the swatch colour handed to onToolbarSwatchReady, a single delayed ad load and
 * the toolbar theme's text colours. The second sets the static parents list and shows that Up
 * appears only once one listed parent class is registered with the package manager, and that
 * pressing Up starts that parent and finishes the screen.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /**
     * An empty activity that becomes a reachable parent only after the second test registers it.
     */
    public static class Parent extends Activity {
    }

    /** A screen as the five are written: its hooks, its title in onCreate, its ad in onDelayedAdLoad. */
    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric builds the activity itself; null falls back to the resource
         * array, and the tests set it before building.
         */
        static String[] parents;
        static final ParentChecker parentChecker = new ParentChecker();
        /**
         * Counts calls to onDelayedAdLoad after the base class's own handling.
         */
        int adLoads;
        /**
         * The colour last handed to onToolbarSwatchReady.
         */
        int swatch;

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) { swatch = swatchColor; }

        @Override
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio612866_activity_title);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }
    }

    private static boolean showsUp(Screen screen) {
        // The Up arrow is shown only when DISPLAY_HOME_AS_UP is among the action bar's display
        // options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void screenGetsItsLayoutToolbarTitleSwatchAndAdCall() {
        Screen.parents = null;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The delayed ad load and swatch callback have run once the main looper is idle.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Playlist 612866", toolbar.getTitle().toString());
        // The swatch equals the theme's primary colour.
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatch);
        assertEquals(1, screen.adLoads);
        // The parent list is empty, so there is no Up.
        assertEquals(false, showsUp(screen));

        // The controls tell an active state from an inactive one by the toolbar theme's two text colours.
        Context toolbarContext = ThemeUtils.createThemedContext(screen, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme));
        assertEquals(0xFFFFFFFF, ThemeUtils.getTextColor(toolbarContext));
        assertEquals(0xFF90A4BE, ThemeUtils.getSecondaryTextColor(toolbarContext, 0));
    }

    @Test
    public void upLeadsToAParentScreenOfTheApp() {
        // The first name is not a class of the app and Parent is not yet registered, so the first
        // screen finds no reachable parent.
        Screen.parents = new String[] {"com.mivorio.dev822360.app1056216.Missing", Parent.class.getName()};
        Screen alone = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(false, showsUp(alone));

        // Registering Parent with the package manager makes the second listed class resolve, so a
        // screen built afterwards shows Up.
        shadowOf(alone.getPackageManager()).addActivityIfNotPresent(new ComponentName(alone, Parent.class));
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(showsUp(screen));
        // Selecting home is handled, starts Parent and finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Parent.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        Screen.parents = null;
    }
}
