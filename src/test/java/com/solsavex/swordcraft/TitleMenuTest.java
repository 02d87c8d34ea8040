/*
 * Drives the title menu with taps at fixed points and with key presses, checking the title state,
 * the toasts and the intents the game starts. The taps at y 662, 772 and 872 fall in the first,
 * second and third label bands StartTest checks from 627, 727 and 827.
 */
package com.solsavex.swordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {
	private final Launcher phone = new Launcher();

	@Before
	public void startGame() {
		phone.start();
	}

	@After
	public void stopGame() {
		phone.stop();
	}

	@Test
	public void newGameAndContinueShowTheFilesBackReturnsAndBackTwiceQuits() {
		phone.tap(270, 662);
		assertEquals(SwordcraftGame.TitleState.New, phone.game.mTitleState);
		// After New Game, the third file row is drawn in the band from 827.
		assertTrue(StartTest.LabelPixels(phone.holder.copyFrame(), 827) > 100);
		phone.key(KeyEvent.KEYCODE_BACK);
		assertEquals(SwordcraftGame.TitleState.Initial, phone.game.mTitleState);
		phone.tap(270, 772);
		assertEquals(SwordcraftGame.TitleState.Continue, phone.game.mTitleState);
		phone.key(KeyEvent.KEYCODE_BACK);
		assertEquals(SwordcraftGame.TitleState.Initial, phone.game.mTitleState);

		// On the initial menu the first BACK only warns; a second one soon after quits.
		phone.key(KeyEvent.KEYCODE_BACK);
		assertEquals("Press BACK again to QUIT", ShadowToast.getTextOfLatestToast());
		assertFalse(phone.activity.isFinishing());
		phone.key(KeyEvent.KEYCODE_BACK);
		assertTrue(phone.activity.isFinishing());
	}

	@Test
	public void aSecondBackAfterThreeSecondsOnlyAsksAgain() {
		phone.key(KeyEvent.KEYCODE_BACK);
		// 3100 ms is past three seconds, so the second press warns again: two toasts and no
		// finish.
		phone.waitMs(3100);
		phone.key(KeyEvent.KEYCODE_BACK);
		assertFalse(phone.activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void continuingAFileNeverSavedSaysSoAndStaysOnTheTitle() {
		phone.tap(270, 772);
		// The first tap opens the file list; the second, at the same point, picks File 2.
		phone.tap(270, 772);
		assertEquals("Data for File 2 does not exist.", ShadowToast.getTextOfLatestToast());
		assertEquals(SwordcraftGame.GameState.Title, phone.game.mState);
		assertEquals(SwordcraftGame.TransitionEffect.None, phone.game.mTransitionEffect);
	}

	@Test
	public void buyFullGameAndSearchOpenTheMarketPage() {
		phone.tap(270, 872);
		phone.key(KeyEvent.KEYCODE_SEARCH);
		// Launcher's idle collects each started intent, so the tap and the key add one each.
		assertEquals(2, phone.startedActivities.size());
		for (Intent intent : phone.startedActivities) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("market://details?id=com.solsavex.grind", intent.getDataString());
		}

		// A phone with no app store opens nothing, and the game goes on
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		phone.key(KeyEvent.KEYCODE_SEARCH);
		assertEquals(2, phone.startedActivities.size());
		assertFalse(phone.activity.isFinishing());
	}
}
