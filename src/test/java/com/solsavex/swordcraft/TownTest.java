/*
 * Plays the town of a new File 1 game: each test starts it, mostly skips the intro, sets hero or
 * game fields directly, walks the hero by tapping tiles and checks where he ends up, the dialog
 * shown and his stats. Tiles are 42 pixels, so tile (x, y) stands at pixel (x*42, y*42). Field
 * writes that must not land while a frame is drawn are made under the holder's lock, or through
 * placeHero, which takes it.
 */
package com.solsavex.swordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest {
	private final Launcher phone = new Launcher();
	private SwordcraftGame game;
	private SwordcraftGame.Hero hero;

	@Before
	public void startNewGame() {
		phone.start();
		game = phone.game;
		phone.newGame(1);
		hero = game.mHero;
	}

	@After
	public void stopGame() {
		phone.stop();
	}

	private void assertHeroOn(int x, int y) {
		// The cast truncates, so 210.9 still counts as tile 5 (210), while 209.9 does not.
		assertEquals(x * 42, (int) hero.x);
		assertEquals(y * 42, (int) hero.y);
	}

	private void assertDialog(String start) {
		// Newlines become spaces so a wrapped line still matches; the full line is the failure
		// message.
		assertTrue(game.mDialogText.get(0), game.mDialogText.get(0).replace('\n', ' ').startsWith(start));
	}

	/** Makes the hero able to leave the intro behind, as after the previous hero's talk. */
	private void finishIntro() {
		phone.skipDialogs();
		// The flag is set directly, so no test has to walk to tile (9, 5) first.
		hero.finishedIntro = true;
	}

	@Test
	public void newGameStartsInTownWhereThePreviousHeroTalks() {
		assertEquals(110, game.mMap.mCurCaveIndex);
		assertHeroOn(5, 5);
		assertEquals(Arrays.asList("Hey you!", "Yeah you!"), game.mDialogText.subList(0, 2));
		assertEquals(3, game.mDialogText.size());
		phone.tap(270, 461);
		assertEquals(2, game.mDialogText.size());
		phone.skipDialogs();

		// A drag moves the target before the hero gets there
		float y = 9 * 42 + 21 - game.mViewportY;
		// A drag from tile (5, 9) to (7, 9); the hero must end on the tile where the finger lifts.
		phone.touch(MotionEvent.ACTION_DOWN, 5 * 42 + 21, y);
		phone.waitMs(100);
		phone.touch(MotionEvent.ACTION_MOVE, 7 * 42 + 21, y);
		phone.waitMs(100);
		phone.touch(MotionEvent.ACTION_UP, 7 * 42 + 21, y);
		phone.waitFor(() -> hero.path.isEmpty(), 5000);
		assertHeroOn(7, 9);

		phone.walkTo(9, 5);
		assertDialog("Why the heck did it get so dark");
		// Reaching (9, 5) queues the dark-town line; the intro counts as finished only once it is
		// tapped away.
		assertFalse(hero.finishedIntro);
		phone.skipDialogs();
		assertTrue(hero.finishedIntro);
	}

	@Test
	public void aDialogWrapsToTheScreenAfterANewlineAndPastTwoHundredFiftySixLetters() {
		phone.skipDialogs();
		// 64 letters, so five of them make 320, past 256.
		String sentence = "The dragon sleeps on the last floor of the cave below the town. ";
		synchronized (phone.holder) {
			// Under the lock both dialogs are queued between two frames, behind an emptied queue,
			// so they sit at index 0 and 1.
			game.ShowDialog("Hi\n" + sentence);
			game.ShowDialog(sentence + sentence + sentence + sentence + sentence);
		}
		Paint paint = new Paint();
		paint.setTextSize(29.0f);
		// Measured as 29-pixel text against the canvas target width less 100.
		float width = game.mCanvasTargetWidth - 100;
		String[] lines = game.mDialogText.get(0).split("\n");
		assertEquals("Hi", lines[0]);
		for (String line : lines) {
			assertTrue(line, paint.measureText(line) <= width);
		}
		// A wrap carries its overflow over, so a line may run a word past the width, no further
		for (String line : game.mDialogText.get(1).split("\n")) {
			assertTrue(line, paint.measureText(line) < 1.5f * width);
		}
	}

	@Test
	public void elderGivesTheAmuletThenAdviceAndFromTwoBossesThePitchAndMarketPage() {
		finishIntro();
		// Tapping the elder's tile (12, 4) stops the hero one tile below, on (12, 5).
		phone.walkTo(12, 4);
		assertHeroOn(12, 5);
		assertTrue(hero.hasAmulet);
		assertDialog("ELDER: Greetings boy");
		phone.skipDialogs();

		// Boss flags are set directly; the elder's talk changes with each.
		hero.randomCaveBossKilled[0] = true;
		phone.walkTo(12, 4);
		assertDialog("ELDER: Your first victory");
		phone.skipDialogs();

		hero.randomCaveBossKilled[1] = true;
		phone.walkTo(12, 4);
		assertDialog("ELDER: Sigh... just as I expected.");
		// Keeping the last line shows the market page opens only when that line is tapped away.
		phone.skipDialogs(1);
		assertTrue(phone.startedActivities.isEmpty());
		phone.skipDialogs();
		assertEquals("market://details?id=com.solsavex.grind", phone.startedActivities.get(0).getDataString());
	}

	@Test
	public void clericTradesAFangAndRevivesTheDeadForHalfTheGold() {
		finishIntro();
		hero.fangs = 1;
		phone.walkTo(22, 4);
		assertHeroOn(22, 5);
		assertEquals(2, hero.potionStrength);
		assertEquals(0, hero.fangs);
		phone.skipDialogs();
		phone.walkTo(22, 4);
		assertDialog("CLERIC: Reviving the dead is my specialty");
		phone.skipDialogs();

		hero.state = Sprite.State.Dead;
		hero.health = 0;
		hero.gold = 101;
		phone.walkTo(22, 4);
		assertDialog("CLERIC: Dead huh?");
		phone.skipDialogs();
		assertEquals(Sprite.State.Alive, hero.state);
		assertEquals(hero.healthMax, hero.health);
		// 51 is 101 less 50, half of 101 rounded down.
		assertEquals(51, hero.gold);
		assertEquals(1, hero.potions);
	}

	/**
	 * Walks to the trader, taps through all lines but the question, then taps yes at (500, 426) or
	 * no at (500, 506); a yes gets 100 ms more to take effect.
	 */
	private void Answer(int x, int y, boolean yes) {
		phone.walkTo(x, y);
		phone.skipDialogs(1);
		phone.tap(500, yes ? 426 : 506);
		if (yes) {
			phone.waitMs(100);
		}
	}

	@Test
	public void blacksmithAndTrainerUpgradeAfterYesForTheirPrice() {
		finishIntro();
		hero.gold = 150;
		// Blacksmith: the first yes costs 50 of 150 and raises the next price to 200, so the
		// second yes, with 100 gold, is refused.
		Answer(8, 9, true);
		assertHeroOn(8, 8);
		assertEquals(2, hero.attack);
		assertEquals(100, hero.gold);
		assertEquals(200, game.mBlacksmithNeeds);
		phone.skipDialogs();

		Answer(8, 9, true);
		assertDialog("BLACKSMITH: Sorry lad, yer going to need more GOLD");
		assertEquals(2, hero.attack);
		phone.skipDialogs();

		Answer(26, 9, false);
		assertHeroOn(26, 8);
		phone.waitFor(() -> game.mDialogText.isEmpty(), 1000);
		assertEquals(0, hero.defense);
		Answer(26, 9, true);
		assertEquals(1, hero.defense);
		// Trainer: 100 less 50 leaves 50, and his price also becomes 200.
		assertEquals(50, hero.gold);
		assertEquals(200, game.mTrainerNeeds);
	}

	@Test
	public void farmerPaysForCarriedEggsAndHatchedPetsStandOnTheirLetters() {
		finishIntro();
		hero.eggState[0] = SwordcraftGame.EggState.Carried;
		hero.eggState[1] = SwordcraftGame.EggState.Carried;
		hero.eggState[2] = SwordcraftGame.EggState.Hatched;
		phone.walkTo(30, 14);
		assertHeroOn(29, 14);
		// (0 placed + 1 hatched + 1) + (0 + 1 + 2) = 5
		assertEquals(500, hero.gold);
		assertEquals(SwordcraftGame.EggState.Placed, hero.eggState[0]);
		assertEquals(SwordcraftGame.EggState.Placed, hero.eggState[1]);
		assertEquals(1, game.mMonsters.size());
		SwordcraftGame.Monster pet = game.mMonsters.get(0);
		assertEquals(SwordcraftGame.MonsterType.Demon, pet.type);
		// Row 0 holds the town map 36 tiles wide, so slot 110 would be tile (2, 3).
		int slot = game.mMap.mCurCave.map[0].indexOf('c');
		assertEquals((slot % 36) * 42, (int) pet.x);
		assertEquals((slot / 36) * 42, (int) pet.y);
	}

	@Test
	public void aPotionInTownGivesThreeButNeverPastNine() {
		finishIntro();
		hero.potions = 7;
		phone.walkTo(3, 10);
		// 7 plus 3 is held at 9, and the potion's tile becomes '.'.
		assertEquals(9, hero.potions);
		assertEquals('.', game.mMap.tileAt(3 * 42, 10 * 42));
	}

	@Test
	public void theVortexWarpsToTheLastCaveEntranceAndBack() {
		finishIntro();
		// Walking onto (17, 6) warps to the overworld at the set vortex end; stepping off and back
		// on returns.
		game.mVortexEnd.set(41, 35);
		phone.walkTo(17, 6);
		assertEquals(97, game.mMap.mCurCaveIndex);
		assertHeroOn(41, 35);
		phone.walkTo(40, 35);
		phone.walkTo(41, 35);
		assertEquals(110, game.mMap.mCurCaveIndex);
		assertHeroOn(17, 6);
	}

	@Test
	public void theTownExitAndTheGoblinDenLeadBackToTheOverworld() {
		finishIntro();
		phone.walkTo(1, 6);
		assertEquals(97, game.mMap.mCurCaveIndex);
		assertHeroOn(34, 34);

		phone.placeHero(44, 13);
		phone.walkTo(44, 12);
		assertEquals(106, game.mMap.mCurCaveIndex);
		assertHeroOn(4, 11);
		SwordcraftGame.Monster king = game.mMonsters.get(game.mMonsters.size() - 1);
		assertEquals("Giant Goblin", king.name);
		assertEquals(Sprite.State.Alive, king.state);
		assertEquals(18 * 42, (int) king.x);
		assertEquals(4 * 42, (int) king.y);
		for (SwordcraftGame.Monster monster : game.mMonsters) {
			monster.state = Sprite.State.Dead;
		}
		phone.walkTo(2, 12);
		assertEquals(97, game.mMap.mCurCaveIndex);
		assertHeroOn(44, 13);
	}

	@Test
	public void aLairHoldsItsMonstersKeysDoorsAndKing() {
		finishIntro();
		phone.walkTo(1, 6);
		phone.placeHero(8, 6);
		phone.walkTo(8, 5);
		assertEquals(108, game.mMap.mCurCaveIndex);
		assertHeroOn(16, 18);
		assertEquals(150, game.mMonsters.size());
		for (SwordcraftGame.Monster monster : game.mMonsters) {
			assertEquals(SwordcraftGame.MonsterType.Troll, monster.type);
			assertEquals(12, monster.level);
		}

		// Fifty fall, ninety-nine sleep far to the west, and the hero fells the last beside him
		hero.attack = 5000;
		hero.defense = 1000;
		synchronized (phone.holder) {
			for (int i = 0; i < 150; i++) {
				SwordcraftGame.Monster monster = game.mMonsters.get(i);
				if (i < 50) {
					monster.state = Sprite.State.Dead;
				}
				else {
					// The 99 sleepers spread over x 1 to 9 and y 12 to 22 by i % 9 and i % 11;
					// monster 50 goes to (17, 18), beside the hero on (16, 18).
					monster.x = (i == 50 ? 17 : 1 + i % 9) * 42;
					monster.y = (i == 50 ? 18 : 12 + i % 11) * 42;
				}
			}
		}
		// The tap on his tile starts the fight; once he falls, '%' marks the dropped key on his
		// tile.
		phone.tapTile(17, 18);
		assertTrue(phone.waitFor(() -> game.mMap.tileAt(17 * 42, 18 * 42) == '%', 3000));
		assertEquals(50, game.mMonsterWithKey);
		phone.walkTo(17, 18);
		assertTrue(hero.carryingKey);

		// The lair row is 34 tiles wide; each walk to the king mark with a key opens one door, and
		// after three no '@' is left.
		int king = game.mMap.mCurCave.map[0].indexOf('`');
		for (int door = 0; door < 3; door++) {
			hero.carryingKey = true;
			phone.walkTo(king % 34, king / 34);
			phone.skipDialogs();
		}
		assertEquals(-1, game.mMap.mCurCave.map[0].indexOf('@'));
		// Index 150, just past the 150 trolls, is the king.
		SwordcraftGame.Monster troll = game.mMonsters.get(150);
		assertEquals(SwordcraftGame.MonsterType.KingTroll, troll.type);
		// Health 1 lets the walk onto him end the fight.
		troll.health = 1;
		phone.walkTo((int) troll.x / 42, (int) troll.y / 42);
		assertTrue(phone.waitFor(() -> hero.lairKingSwayed[0], 3000));
		assertEquals(1, hero.swordPieces);
		assertDialog("Troll King: Enough!");
		phone.skipDialogs();

		phone.placeHero(16, 23);
		// The lair exit at (16, 24) returns to the overworld at (34, 34).
		phone.walkTo(16, 24);
		assertEquals(97, game.mMap.mCurCaveIndex);
		assertHeroOn(34, 34);
	}
}
