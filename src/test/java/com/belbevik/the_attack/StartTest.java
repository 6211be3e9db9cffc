/*
 * Starts the app at the splash screen: once the main looper is idle, the splash has started
 * ChoiceGameActivity and is finishing. That screen, built from the same intent, shows five
 * action-bar tabs with the first selected, plus the solo launch button.
 */
package com.belbevik.the_attack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashWithNoAdOpensTheMainScreenWithFiveTabs() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work the splash posted, which starts the next screen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ChoiceGameActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ChoiceGameActivity main = Robolectric.buildActivity(ChoiceGameActivity.class, next).setup().get();
		TestPhone.idle();
		assertEquals(5, main.getActionBar().getTabCount());
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertNotNull(main.findViewById(R.id.launchSoloGameImageView));
	}
}
