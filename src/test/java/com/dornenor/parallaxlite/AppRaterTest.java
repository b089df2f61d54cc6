/*
 * Starts MainActivity at chosen clock times and checks, through the "apprater" preferences, when
 * the rate prompt appears and what each of its buttons stores or launches. startAt moves the
 * Robolectric clock forward before each start. draw picks start times by the random draw they
 * seed.
 */
package com.dornenor.parallaxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dornenor.parallaxlite")
public class AppRaterTest {
    private static final long DAY = 86400000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
    private long clock;

    @Test
    public void thePromptComesFromTheThirdStartAfterThreeDaysOnAboutOneCallInFive() {
        assertNull(startAt(0));
        // The first start records the launch date; every later time is counted from it.
        long first = prefs.getLong("date_firstlaunch", 0);
        assertNull(startAt(first));
        // Third start, on a lucky draw, but too early.
        assertNull(startAt(draw(first, true)));
        // Three days have passed, but this start misses the window, so there is still no prompt.
        assertNull(startAt(draw(first + 3 * DAY, false)));
        Dialog dialog = startAt(draw(first + 3 * DAY, true));
        assertTrue(dialog.isShowing());
        // Five starts in all: the two plain ones, the early lucky one, the unlucky one and this
        // one.
        assertEquals(5, prefs.getLong("launch_count", 0));

        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Child 2 resets the count and moves the first-launch date to now, so the wait starts over
        // without blocking later prompts.
        buttons.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertTrue(prefs.getLong("date_firstlaunch", 0) > first + 3 * DAY);
        assertFalse(prefs.getBoolean("dontshowagain", false));

        // Child 3 blocks the prompt; a further start then neither shows it nor counts.
        buttons.getChildAt(3).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(startAt(0));
        assertEquals(0, prefs.getLong("launch_count", -1));

        // The settings are cleared before each remaining child is clicked, so each one is shown to
        // set the block on its own.
        prefs.edit().clear().commit();
        buttons.getChildAt(1).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dornenor.parallaxlite", store.getDataString());

        prefs.edit().clear().commit();
        buttons.getChildAt(4).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        SettingsTest.assertShares(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The first time from this one on whose seed draws inside, or outside, 250..350 of 500. */
    private static long draw(long from, boolean lucky) {
        long time = from;
        // The range 250..350 covers 101 of the 500 values, about one draw in five; the loop steps
        // one millisecond at a time until the seed lands on the asked side.
        while (lucky != (Math.abs(new Random(time).nextInt(500) - 300) <= 50))
            time++;
        return time;
    }

    /** MainActivity started at that time, as the launcher does; the dialog it showed, if any. */
    private Dialog startAt(long time) {
        // A later time advances the clock by the gap; an earlier or equal time starts at the
        // current clock.
        if (time > this.clock && this.clock > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(time - this.clock));
            this.clock = time;
        }
        // Reset so that a start showing no dialog returns null instead of an earlier dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).create();
        // The first start fixes the baseline clock at the date it stored.
        if (this.clock == 0)
            this.clock = prefs.getLong("date_firstlaunch", 0);
        return ShadowDialog.getLatestDialog();
    }
}
