/*
 * Robolectric tests of the rating prompt's schedule and of its dialog activity. openApp calls
 * RateDialogLauncher.showIfNeeded on a plain host activity with fixed arguments and returns the
 * intent it started, or null when it started nothing. The launcher's open count carries over from
 * one call to the next within a test, and each test starts from a fresh application. Tests build
 * RateDialogAct from the returned intent, press its views by RateIds, and check finishing, started
 * intents, toasts and RatePrefs.isStarred.
 */
package com.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Opens the app the way MainActivity does and returns the dialog started, if any. */
    private Intent openApp() {
        RateDialogLauncher.showIfNeeded(host, 3, -1, 5, 10);
        // getNextStartedActivity consumes the intent, so each call sees only what this one open
        // started.
        return Shadows.shadowOf(host).getNextStartedActivity();
    }

    private RateDialogAct showDialog() {
        Intent intent = null;
        // Up to three opens, stopping at the first that starts the dialog; from a fresh state that
        // is the third, as the first test shows.
        for (int i = 0; i < 3 && intent == null; i++) {
            intent = openApp();
        }
        assertNotNull(intent);
        assertEquals(RateDialogAct.class.getName(), intent.getComponent().getClassName());
        ActivityController<RateDialogAct> controller = Robolectric.buildActivity(RateDialogAct.class, intent);
        return controller.setup().get();
    }

    @Test
    public void opensOnThirdOpen_lowStarThanksAndIsNotAskedAgain() {
        // The first two opens start nothing and the third starts RateDialogAct.
        assertNull(openApp());
        assertNull(openApp());
        Intent third = openApp();
        assertNotNull(third);
        RateDialogAct act = Robolectric.buildActivity(RateDialogAct.class, third).setup().get();
        // Three stars get a thanks toast instead of the store page.
        act.findViewById(RateIds.star_3).performClick();
        assertEquals(act.getString(RateStrings.rate_thanks), ShadowToast.getTextOfLatestToast());
        // Advancing the main looper one second runs the delayed finish.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(act.isFinishing());
        // Twelve further opens start nothing: a low rating ends the asking.
        for (int i = 0; i < 12; i++) {
            assertNull(openApp());
        }
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        RateDialogAct act = showDialog();
        // Five stars open the store page for the app's package, close the dialog and record the
        // app as starred.
        act.findViewById(RateIds.star_5).performClick();
        Intent store = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.app.studio.voicerecord", store.getDataString());
        assertTrue(act.isFinishing());
        assertTrue(RatePrefs.isStarred(app));
    }

    @Test
    public void laterAsksAgainOnTheFifthOpenAndCloseJustCloses() {
        RateDialogAct act = showDialog();
        // "Later" closes the dialog. The fourth open then starts nothing and the fifth asks again.
        act.findViewById(RateIds.btn_late).performClick();
        assertTrue(act.isFinishing());
        assertNull(openApp());
        Intent again = openApp();
        assertNotNull(again);
        RateDialogAct second = Robolectric.buildActivity(RateDialogAct.class, again).setup().get();
        // Close only finishes the dialog; the app is still not starred.
        second.findViewById(RateIds.btn_close).performClick();
        assertTrue(second.isFinishing());
        assertFalse(RatePrefs.isStarred(app));
    }
}
