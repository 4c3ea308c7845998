/*
 * Launches each of five screens through AppRunner and checks two behaviours across the activity
 * lifecycle. A track-info lookup started before the screen is recreated must still end in an info
 * dialog afterwards. The current time must stop blinking while the paused screen is stopped and
 * blink again on resume. A fresh runner is closed after each test.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The five screens when they turn or go out of sight, launched from their launcher entries. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleTest {
    private static final String[] SCREENS = {"Audio612866", "Audio612868", "Audio612875", "Audio612877", "Audio612885"};
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.close();
    }

    /**
     * Rows come from the first RecyclerView found in the window; position is a child index, so
     * only laid-out rows can be returned.
     */
    private static View row(Activity screen, int position) {
        return AppRunner.find(screen.getWindow().getDecorView(), RecyclerView.class).getChildAt(position);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void trackInfoOfTheBundledClipGoesOnAfterTheScreenTurns() throws Exception {
        for (String name : SCREENS) {
            ActivityController<Activity> controller = runner.launch(AppRunner.P + name);
            Activity screen = controller.get();
            // The lookup waits, so the screen turns while "getting track info" shows.
            List<Runnable> waiting = new ArrayList<>();
            // Holding AsyncTask work in a list instead of running it keeps the lookup unfinished,
            // so exactly one task is waiting when the screen turns.
            ShadowPausedAsyncTask.overrideExecutor(waiting::add);
            row(screen, 0).performLongClick();
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The long press opens the context menu as a dialog; its entries are matched by their
            // text against the track-info string, and that entry is clicked.
            for (int i = 0; i < entries.getAdapter().getCount(); i++)
                if (entries.getAdapter().getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
                    shadowOf(entries).performItemClick(i);
            runner.settle();
            assertEquals(name, 1, waiting.size());

            // From here tasks run as soon as they are queued, so the restored screen's lookup
            // completes within settle.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            controller.recreate();
            // A device shows the progress dialog again as the turned screen restores it, while its playlist is still
            // being loaded; Robolectric restores no managed dialog, so it is shown here as the device would.
            controller.get().showDialog(3);
            runner.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            // The dialog must show the title of the long-pressed row, "Tone".
            assertEquals(name, "Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void pauseBlinkingStopsWhileTheScreenIsOutOfSightAndComesBack() throws Exception {
        for (String name : SCREENS) {
            ActivityController<Activity> controller = runner.launch(AppRunner.P + name);
            Activity screen = controller.get();
            // Clicking row 0 starts playback and the pause button then pauses it, which is the
            // state in which the current time blinks.
            row(screen, 0).performClick();
            runner.settle();
            screen.findViewById(R.id.pause).performClick();
            runner.settle();
            View time = screen.findViewById(R.id.time_current);

            // Once stopped, two half-second waits leave the time visible both times, so no blink
            // toggles it.
            controller.pause().stop();
            idle(500);
            assertEquals(name, View.VISIBLE, time.getVisibility());
            idle(500);
            assertEquals(name, View.VISIBLE, time.getVisibility());

            controller.start().resume();
            runner.settle();
            // After resume the visibility is sampled and must differ half a second later, showing
            // the blinking is back.
            int shown = time.getVisibility();
            idle(500);
            assertNotEquals(name, shown, time.getVisibility());
            controller.pause().stop().destroy();
        }
    }
}
