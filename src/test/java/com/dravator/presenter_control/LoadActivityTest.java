/*
 * Checks that launching LoadActivity starts LoginActivity and leaves the loading activity
 * finishing.
 */
package com.dravator.presenter_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {
    @Test
    public void launchStartsLoginAndFinishes() {
        // setup runs create, start and resume, and by then LoadActivity has already asked for its
        // next activity.
        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
        Intent next = shadowOf(load.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Finishing keeps the loading screen off the back stack.
        assertTrue(load.get().isFinishing());
    }
}
