/*
 * Runs a whole game under Robolectric to check the in-game menu, the double BACK that saves and
 * returns to the title, continuing from that save, pausing and resuming, and ParseTag. Each test
 * starts a fresh new game and skips its dialogs, and stopGame stops the launcher afterwards. The
 * save is written to the file demosavegame0 as text of tag=value pairs, each ending in a comma,
 * and ParseTag reads those back.
 */
package com.solsavex.swordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
	private final Launcher phone = new Launcher();
	private SwordcraftGame game;

	@Before
	public void startNewGame() {
		phone.start();
		game = phone.game;
		phone.newGame(1);
		phone.skipDialogs();
	}

	@After
	public void stopGame() {
		phone.stop();
	}

	private void backTwiceToTitle() {
		// The first BACK only shows a warning toast. The second returns to the title, and the test
		// waits up to 3000 ms for that.
		phone.key(KeyEvent.KEYCODE_BACK);
		assertEquals("Press BACK again to return to TITLE SCREEN", ShadowToast.getTextOfLatestToast());
		phone.key(KeyEvent.KEYCODE_BACK);
		assertTrue(phone.waitFor(() -> game.mState == SwordcraftGame.GameState.Title, 3000));
	}

	@Test
	public void menuShowsTheInventoryAndATouchOrBackClosesIt() {
		phone.key(KeyEvent.KEYCODE_MENU);
		assertEquals(SwordcraftGame.GameState.Inventory, game.mState);
		// A touch down and up at (270, 400) closes the inventory, and BACK closes it as well.
		phone.touch(MotionEvent.ACTION_DOWN, 270, 400);
		phone.touch(MotionEvent.ACTION_UP, 270, 400);
		assertEquals(SwordcraftGame.GameState.Cave, game.mState);
		phone.key(KeyEvent.KEYCODE_MENU);
		phone.key(KeyEvent.KEYCODE_BACK);
		assertEquals(SwordcraftGame.GameState.Cave, game.mState);
	}

	@Test
	public void backTwiceSavesAndReturnsToTheTitle() throws Exception {
		backTwiceToTitle();
		String saved = new String(Files.readAllBytes(new File(phone.activity.getFilesDir(), "demosavegame0").toPath()));
		// A new game is in cave 110, and the save records that index.
		assertTrue(saved.contains("mMap.mCurCaveIndex=110,"));
	}

	@Test
	public void continueRestoresTheSavedHeroAndPrices() {
		// Hero and price fields are set before saving, then compared after continuing.
		game.mHero.gold = 321;
		game.mHero.level = 3;
		game.mHero.exp = 90;
		game.mHero.potions = 2;
		game.mHero.hasAmulet = true;
		game.mHero.hasTalkedToWarpAmulet = true;
		game.mHero.killedDragon = true;
		game.mHero.randomCaveDepth[1] = 3;
		game.mHero.eggState[1] = SwordcraftGame.EggState.Placed;
		game.mBlacksmithNeeds = 400;
		game.mTrainerNeeds = 500;
		backTwiceToTitle();

		// Two taps on the title screen lead to continuing the saved game, which must reach the
		// Cave state within 3000 ms.
		phone.tap(270, 772);
		phone.tap(270, 662);
		assertTrue(phone.waitFor(() -> game.mState == SwordcraftGame.GameState.Cave, 3000));
		assertEquals(110, game.mMap.mCurCaveIndex);
		assertEquals(321, game.mHero.gold);
		assertEquals(3, game.mHero.level);
		assertEquals(90, game.mHero.exp);
		assertEquals(2, game.mHero.potions);
		assertTrue(game.mHero.hasAmulet && game.mHero.hasTalkedToWarpAmulet && game.mHero.killedDragon);
		assertEquals(3, game.mHero.randomCaveDepth[1]);
		assertEquals(SwordcraftGame.EggState.Placed, game.mHero.eggState[1]);
		assertEquals(400, game.mBlacksmithNeeds);
		assertEquals(500, game.mTrainerNeeds);
	}

	@Test
	public void pauseStopsTheLoopAndTheMusicAndResumeGoesOn() {
		phone.controller.pause();
		assertFalse(game.mMediaPlayer.isPlaying());
		// After 100 ms to settle, no frame may be posted in the next 300 ms.
		phone.waitMs(100);
		int frames = phone.holder.framesPosted;
		phone.waitMs(300);
		assertEquals(frames, phone.holder.framesPosted);

		phone.controller.resume();
		assertTrue(game.mMediaPlayer.isPlaying());
		// After resume, more than five new frames must arrive within 2000 ms.
		assertTrue(phone.waitFor(() -> phone.holder.framesPosted > frames + 5, 2000));
	}

	@Test
	public void aTagIsReadUpToItsCommaAndAMissingTagGivesZero() {
		String saved = "mHero.health=35,mHero.healthMax=50,";
		// mHero.health and mHero.healthMax share a prefix, yet each reads its own value, and a tag
		// that is not in the text reads as 0.
		assertEquals(35, game.ParseTag(saved, "mHero.health"));
		assertEquals(50, game.ParseTag(saved, "mHero.healthMax"));
		assertEquals(0, game.ParseTag(saved, "mHero.gold"));
	}
}
