/*
 * Plays a whole game under Robolectric to check random-cave play: going from the town into cave 0,
 * monster chases and kills, the key that opens the door to the down ladder, the dragon floor,
 * potions, the amulet warp and death. startNewGame builds a fresh game for each test and skips its
 * opening dialogs, and stopGame stops the launcher afterwards. The helpers work in tile indexes of
 * the 75-wide random floor and turn them into pixels at 42 per tile. keepMonsters changes monsters
 * only while holding the lock on phone.holder.
 */
package com.solsavex.swordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.KeyEvent;

import com.solsavex.grindfree.R;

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
public class CaveTest {
	/**
	 * JUnit makes a new CaveTest for each test, so each test gets its own launcher and game.
	 */
	private final Launcher phone = new Launcher();
	private SwordcraftGame game;
	private SwordcraftGame.Hero hero;

	@Before
	public void startNewGame() {
		phone.start();
		game = phone.game;
		// game is read right after start, but hero is read only after newGame(1), so the test
		// holds the hero object the new game reports.
		phone.newGame(1);
		hero = game.mHero;
		phone.skipDialogs();
		hero.finishedIntro = true;
		// Defense 1000 keeps stray monsters from ending a test early. Tests that need damage lower
		// it first, and the chase test shows that a hit costs attack less defense.
		hero.defense = 1000;
	}

	@After
	public void stopGame() {
		phone.stop();
	}

	/** From the town out to the overworld and into cave 0 east of the gate. */
	private void enterCave0() {
		// The town exit 'a' is at (1,6) in the town map. On the overworld, (42,34) holds the '0'
		// entrance, so the hero is placed one tile west at (41,34) and steps onto it.
		phone.walkTo(1, 6);
		phone.placeHero(41, 34);
		phone.walkTo(42, 34);
		// 114 is the cave index the game reports inside cave 0, and later asserts use it to show
		// the hero has not left.
		assertEquals(114, game.mMap.mCurCaveIndex);
	}

	private int HeroTile() {
		// mMap.tileIndex turns the hero's pixel position into a tile index.
		return game.mMap.tileIndex(hero.x, hero.y);
	}

	/** Leaves alive only the first monsters, one on each given tile. */
	private void keepMonsters(int... tiles) {
		// Monsters past the number of given tiles are marked Dead, so keepMonsters() with no
		// arguments clears the floor. Tiles beyond the size of the monster list are ignored.
		synchronized (phone.holder) {
			for (int i = 0; i < game.mMonsters.size(); i++) {
				SwordcraftGame.Monster monster = game.mMonsters.get(i);
				if (i < tiles.length) {
					monster.state = Sprite.State.Alive;
					// A tile index becomes pixels at width 75 and 42 per tile: tile 76 is column
					// 1, row 1, so (42, 42). alert is cleared so a placed monster starts unwoken.
					monster.x = tiles[i] % 75 * 42;
					monster.y = tiles[i] / 75 * 42;
					monster.alert = false;
				}
				else {
					monster.state = Sprite.State.Dead;
				}
			}
		}
	}

	/** The floor tile beside the given one that lies farthest from another. */
	private int FloorBeside(int index, int away) {
		int best = -1;
		// Only the four straight neighbours are tried, in the order left, right, up, down, and
		// only '.' tiles count. A tie keeps the earlier tile, and no floor neighbour gives -1.
		// When away equals index, every neighbour is at distance 1, so the first floor tile in
		// that order wins.
		for (int next : new int[] { index - 1, index + 1, index - 75, index + 75 }) {
			if (game.mMap.tileAt(next) == '.' && (best == -1 || Distance(next, away) > Distance(best, away))) {
				best = next;
			}
		}
		return best;
	}

	private int Distance(int a, int b) {
		// Manhattan distance on the 75-wide grid: tiles 76 at (1,1) and 152 at (2,2) are 2 apart.
		return Math.abs(a % 75 - b % 75) + Math.abs(a / 75 - b / 75);
	}

	private void walkTo(int index) {
		phone.walkTo(index % 75, index / 75);
	}

	private void assertDialog(String start) {
		// Line breaks are turned into spaces before matching, and the whole first dialog entry
		// serves as the failure message.
		assertTrue(game.mDialogText.get(0), game.mDialogText.get(0).replace('\n', ' ').startsWith(start));
	}

	@Test
	public void aCaveFloorComesFromTheSeedAndItsFirstLadderLeadsOutBesideTheEntrance() {
		enterCave0();
		assertEquals(1, hero.randomCaveDepth[0]);
		assertEquals("ab", game.mMap.mCurCave.monsterTypes);
		// Entering puts the hero on the up ladder '^' of floor 1, among level 1 cavebats and
		// goblins only.
		assertEquals('^', game.mMap.tileAt(HeroTile()));
		for (SwordcraftGame.Monster monster : game.mMonsters) {
			assertTrue(monster.type == SwordcraftGame.MonsterType.Cavebat || monster.type == SwordcraftGame.MonsterType.Goblin);
			assertEquals(1, monster.level);
		}
		String floor = game.mMap.mCurCave.map[0];

		// All monsters are cleared so none stand in the way. Walking onto the hero's own tile
		// takes the up ladder, which leads out to the overworld at (41,34), beside the '0'
		// entrance.
		keepMonsters();
		phone.walkTo(HeroTile() % 75, HeroTile() / 75);
		assertEquals(97, game.mMap.mCurCaveIndex);
		assertEquals(41 * 42, (int) hero.x);
		assertEquals(34 * 42, (int) hero.y);
		assertEquals(new Point(41, 35), game.mVortexEnd);
		assertEquals(phone.sourceOf(R.raw.town), phone.musicAsked.get(phone.musicAsked.size() - 1));

		// Stepping back onto '0' must bring back the very same floor text.
		phone.walkTo(42, 34);
		assertEquals(floor, game.mMap.mCurCave.map[0]);
	}

	@Test
	public void aWokenMonsterChasesAndHitsForItsAttackLessDefense() {
		enterCave0();
		hero.defense = 10;
		// One sleeping monster is put on the first floor tile next to the hero. The wait checks
		// that it wakes and hits within 4000 ms.
		keepMonsters(FloorBeside(HeroTile(), HeroTile()));
		SwordcraftGame.Monster monster = game.mMonsters.get(0);
		monster.attack = 30;
		int health = hero.health = hero.healthMax = 1000;
		assertTrue(phone.waitFor(() -> hero.health < health, 4000));
		assertTrue(monster.alert);
		// round(30 * 0.85 .. 30 * 1.05) - 10
		assertTrue(health - hero.health >= 16 && health - hero.health <= 22);
	}

	@Test
	public void walkingIntoAMonsterHitsItAndItsKillGivesExpAndLevels() {
		enterCave0();
		int spot = FloorBeside(HeroTile(), HeroTile());
		keepMonsters(spot);
		SwordcraftGame.Monster monster = game.mMonsters.get(0);
		hero.attack = 100;
		// Exp is set so that this one kill brings the total to exactly 180.
		hero.exp = 180 - monster.expWorth;
		// Tapping the monster's tile walks the hero into it.
		phone.tapTile(spot % 75, spot / 75);
		assertTrue(phone.waitFor(() -> monster.state != Sprite.State.Alive, 3000));
		assertEquals(1, hero.kills);
		assertFalse(game.mDamageIndicators.isEmpty());
		// 180 exp reaches level 4 at once, with 40 + 10 * 3^1.25 HP
		assertEquals(4, hero.level);
		assertEquals(79, hero.healthMax);
		assertEquals(79, hero.health);
		assertDialog("Level Up! You are now Level 4.");
	}

	@Test
	public void theKeyMonsterDropsTheKeyThatOpensTheDoorToTheLadderDown() {
		enterCave0();
		String floor = game.mMap.mCurCave.map[0];
		int down = floor.indexOf('V');
		int door = floor.indexOf('@');
		keepMonsters();
		// The hero is placed on the floor tile beside the door that lies farthest from the ladder,
		// which is outside the vault, so the walk stops at the locked door.
		phone.placeHero(FloorBeside(door, down) % 75, FloorBeside(door, down) / 75);
		walkTo(down);
		assertDialog("The door is LOCKED...");
		phone.skipDialogs();

		int spot = FloorBeside(HeroTile(), door);
		// The target stands beside the hero on the side away from the door. A second monster sits
		// at tile 76, (1,1), a wall corner that no room or corridor reaches, because rooms and
		// corridors start at column and row 2 or more.
		keepMonsters(spot, 76);
		// With mMonsterWithKey at 1, killing the monster at spot must leave the key tile '%'
		// there, and stepping onto that tile picks up the key.
		game.mMonsterWithKey = 1;
		hero.attack = 100;
		phone.tapTile(spot % 75, spot / 75);
		assertTrue(phone.waitFor(() -> game.mMap.tileAt(spot) == '%', 3000));
		walkTo(spot);
		assertTrue(hero.carryingKey);

		// Carrying the key, the walk opens this cave's door and takes the ladder to floor 2,
		// landing on its '^'.
		walkTo(down);
		assertEquals(1, hero.randomCaveDoorUnlocked[0]);
		assertEquals(2, hero.randomCaveDepth[0]);
		assertEquals('^', game.mMap.tileAt(HeroTile()));
	}

	@Test
	public void theFloorBeforeTheLastWantsEveryMonsterDeadAndTheLastHoldsTheDragon() {
		// Starting at depth 6 makes this the floor before the last, where the ladder wants every
		// monster dead first.
		hero.randomCaveDepth[0] = 6;
		hero.healthMax = hero.health = 1000;
		enterCave0();
		int down = game.mMap.mCurCave.map[0].indexOf('V');
		synchronized (phone.holder) {
			// Moving every monster to (1,1) keeps them alive but out of the way.
			for (SwordcraftGame.Monster monster : game.mMonsters) {
				monster.x = monster.y = 42;
			}
		}
		phone.placeHero(down % 75 - 1, down / 75);
		walkTo(down);
		assertTrue(game.mDialogText.get(0).replace('\n', ' ').endsWith("monsters remain on this level..."));
		phone.skipDialogs();
		keepMonsters();
		// With all monsters dead, the ladder leads to floor 7, the dragon's room, which is 23 rows
		// high.
		walkTo(down);
		assertEquals(7, hero.randomCaveDepth[0]);
		assertEquals(23, game.mMap.mCurCave.roomHeight);

		// Going up past row 7 closes the way behind
		phone.walkTo(16, 6);
		// tileAt is called here with pixel coordinates: the tile at (16,10) is now a wall face
		// '/'.
		assertEquals('/', game.mMap.tileAt(16 * 42, 10 * 42));
		SwordcraftGame.Monster dragon = game.mMonsters.get(0);
		assertEquals(SwordcraftGame.MonsterType.Dragon, dragon.type);
		// At 1 health and against attack 100, the dragon dies from one tap. The kill pays 200 gold
		// and leaves the fang on the dragon's tile.
		dragon.health = 1;
		hero.attack = 100;
		phone.tapTile((int) dragon.x / 42, (int) dragon.y / 42);
		assertTrue(phone.waitFor(() -> dragon.state == Sprite.State.Dead && !game.mDialogText.isEmpty(), 4000));
		assertTrue(hero.randomCaveBossKilled[0]);
		assertEquals(200, hero.gold);
		assertDialog("Suddenly a voice BOOMS out...");
		phone.skipDialogs();
		phone.walkTo((int) dragon.x / 42, (int) dragon.y / 42);
		assertDialog("Found DRAGON FANG!");
		assertEquals(1, hero.fangs);
	}

	@Test
	public void tappingThePotionIconHealsOnlyWhenHurtAndHoldingOne() {
		hero.health = 10;
		hero.potions = 2;
		// (285, 25) is where the potion icon is tapped, and one potion restores 30 health here,
		// from 10 to 40. A second tap at 40 health uses no potion, and with no potions left,
		// health stays at 10.
		phone.tap(285, 25);
		assertEquals(40, hero.health);
		assertEquals(1, hero.potions);
		phone.tap(285, 25);
		assertEquals(1, hero.potions);
		hero.potions = 0;
		hero.health = 10;
		phone.tap(285, 25);
		assertEquals(10, hero.health);
	}

	@Test
	public void backTwiceWithTheAmuletWarpsOutUnlessAMonsterIsNear() {
		hero.hasAmulet = true;
		enterCave0();
		// A monster three tiles east blocks the warp and one six tiles east does not, so the
		// nearness check's range lies between the two.
		keepMonsters(HeroTile() + 3);
		hero.health = 20;
		phone.key(KeyEvent.KEYCODE_BACK);
		assertEquals("Press BACK again to WARP", ShadowToast.getTextOfLatestToast());
		phone.key(KeyEvent.KEYCODE_BACK);
		phone.waitMs(200);
		assertEquals("Monsters Near!", game.mDamageIndicators.get(game.mDamageIndicators.size() - 1).amount);
		assertEquals(114, game.mMap.mCurCaveIndex);

		keepMonsters(HeroTile() + 6);
		phone.waitMs(3000);
		phone.key(KeyEvent.KEYCODE_BACK);
		phone.key(KeyEvent.KEYCODE_BACK);
		// The warp ends on the overworld at tile column 41 with health restored to the maximum.
		assertTrue(phone.waitFor(() -> game.mMap.mCurCaveIndex == 97 && game.mTransitionEffect == SwordcraftGame.TransitionEffect.None, 4000));
		assertEquals(41 * 42, (int) hero.x);
		assertEquals(hero.healthMax, hero.health);
	}

	@Test
	public void deathDropsTheTreasureSavesAndSendsToTheCleric() throws Exception {
		hero.hasAmulet = true;
		enterCave0();
		// With no defense and 1 health, a monster hitting for 30 kills the hero.
		hero.defense = 0;
		hero.hasTalkedToWarpAmulet = true;
		hero.health = 1;
		hero.treasuresFound = 2;
		keepMonsters(FloorBeside(HeroTile(), HeroTile()));
		game.mMonsters.get(0).attack = 30;
		assertTrue(phone.waitFor(() -> hero.state == Sprite.State.Dead, 4000));
		phone.waitMs(100);
		assertEquals("Slain... return to CLERIC in TOWN to REVIVE", ShadowToast.getTextOfLatestToast());
		String floor = game.mMap.mCurCave.map[0];
		// Two '$' tiles on the floor match the two treasures found before death.
		assertEquals(2, floor.length() - floor.replace("$", "").length());
		String saved = new String(Files.readAllBytes(new File(phone.activity.getFilesDir(), "demosavegame0").toPath()));
		// The save file records the dead hero as mHero.state=2.
		assertTrue(saved.contains("mHero.state=2,"));

		// The dead may warp with a monster beside them
		phone.key(KeyEvent.KEYCODE_BACK);
		phone.key(KeyEvent.KEYCODE_BACK);
		assertTrue(phone.waitFor(() -> game.mMap.mCurCaveIndex == 97, 4000));
	}
}
