/*
 * Starts the game for a new player and for a stored one, then checks the home page, the skin
 * carousel's images and the daily bonus. The stored player is set up through UserManager, saved to
 * storage and read back when the game launches.
 */
package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;


import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash, the stored user and the daily bonus, then the home page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newPlayerReachesHomeWithFirstDayBonus() throws Exception {
		HelpOutJewels a = AppDriver.start();
		assertEquals(0, ((ViewAnimator) a.findViewById(R.id.mainAnimation)).getDisplayedChild());
		ViewFlipper carousel = (ViewFlipper) a.findViewById(R.id.underview);
		// Each of the 13 carousel entries shows its skin<n> drawable when that skin is available,
		// otherwise the set's blocked-skin image.
		for (int skin = 0; skin < 13; skin++) {
			ImageView iv = (ImageView) ((ViewGroup) carousel.getChildAt(skin)).getChildAt(0);
			int expected = UserManager.getInstance().getAvailableSkinsAt(skin) ? a.getResources().getIdentifier("skin" + skin, "drawable", a.getPackageName())
					: DataManager.getInstance().getBlockedSkinImageAt(skin);
			assertEquals(expected, shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
		// A first day gives one day of unblocking and a score of 1, and with no last level there
		// is no continue row.
		assertEquals(1, UserManager.getInstance().getDaysOfUnblocking());
		assertEquals(1, UserManager.getInstance().getScore());
		assertNull(a.findViewById(R.id.rowContinue));
	}

	@Test
	public void storedPlayerGetsNextDayBonusAndContinueButton() throws Exception {
		AppDriver.newPlayer();
		UserManager um = UserManager.getInstance(RuntimeEnvironment.getApplication());
		// A last access 24 hours ago takes the days from 4 to 5 and the score from 10 to 11, and
		// the stored last level brings the continue button.
		um.setLastAccessDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
		um.setDaysOfUnblocking(4);
		um.setScore(10);
		um.setLastLevelSet((short) 0);
		um.setLastLevel(3);
		um.saveUserToStorage();
		AppDriver.newPlayer();

		HelpOutJewels a = AppDriver.launch();
		assertEquals(5, UserManager.getInstance().getDaysOfUnblocking());
		assertEquals(11, UserManager.getInstance().getScore());
		assertNotNull(a.findViewById(R.id.HomeButtonContinue));
	}
}
