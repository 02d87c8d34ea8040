/*
 * Checks the cave data through MapData without running the game: random floors built from a seed,
 * and the fixed overworld, town, den and lair. RandomFloor seeds Util's shared generator just
 * before building, so a seed always yields the same floor. Reached is a breadth-first walk over
 * map.walkable with eight neighbours, and LeastCost is a Dijkstra search with straight steps at 10
 * and diagonal steps at 14. The tests compare these against the tiles, the locked doors and the
 * path AStarSearch returns.
 */
package com.solsavex.swordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;

import org.junit.Test;

/** The caves as the game loads them through MapData. */
public class CavesTest {
	private final MapData map = new MapData(42, 42);

	private String RandomFloor(int seed, int numRooms) {
		// Util keeps one static Random, so any draw between seeding and ChangeCaveRandom would
		// change the floor.
		Util.SetRandomSeed(seed);
		map.ChangeCaveRandom(numRooms);
		return map.mCurCave.map[0];
	}

	/** Tiles reached on foot from start; with doorsOpen false a locked door '@' stops the walk. */
	private boolean[] Reached(int start, boolean doorsOpen) {
		int width = map.mCurCave.roomWidth;
		// Offsets wrap across rows or leave the array only from border tiles, and the
		// generated-floor test checks that those are never walkable. A diagonal step is taken
		// whenever its target is walkable, without looking at the two tiles it passes between.
		boolean[] reached = new boolean[map.mCurCave.MaxRoomIndex() + 1];
		ArrayDeque<Integer> open = new ArrayDeque<Integer>();
		open.add(start);
		reached[start] = true;
		while (!open.isEmpty()) {
			int index = open.poll();
			for (int offset : new int[] { -1, 1, -width, width, -1 - width, width - 1, width + 1, 1 - width }) {
				int next = index + offset;
				// With doorsOpen false, a '@' tile stops the walk even where walkable counts it as
				// open.
				if (map.walkable(next) && !reached[next] && (doorsOpen || map.tileAt(next) != '@')) {
					reached[next] = true;
					open.add(next);
				}
			}
		}
		return reached;
	}

	/** The least cost of a walk from start to end, 10 a straight step and 14 a diagonal one. */
	private int LeastCost(int start, int end) {
		int width = map.mCurCave.roomWidth;
		int[] cost = new int[map.mCurCave.MaxRoomIndex() + 1];
		// Unreached tiles keep Integer.MAX_VALUE, and that is what LeastCost returns for an end it
		// cannot reach.
		Arrays.fill(cost, Integer.MAX_VALUE);
		cost[start] = 0;
		PriorityQueue<int[]> open = new PriorityQueue<int[]>((a, b) -> a[0] - b[0]);
		open.add(new int[] { 0, start });
		int[] offsets = { -1, 1, -width, width, -1 - width, width - 1, width + 1, 1 - width };
		while (!open.isEmpty()) {
			int[] next = open.poll();
			// Queue entries left behind when a cheaper cost is found later fail the next[0] ==
			// cost check and are skipped. Offsets 0 to 3 are straight steps at 10 and offsets 4 to
			// 7 are diagonal steps at 14, so a tile two right and one down costs 14 + 10 = 24.
			for (int i = 0; i < offsets.length && next[0] == cost[next[1]]; i++) {
				int index = next[1] + offsets[i];
				int step = next[0] + (i < 4 ? 10 : 14);
				if (map.walkable(index) && step < cost[index]) {
					cost[index] = step;
					open.add(new int[] { step, index });
				}
			}
		}
		return cost[end];
	}

	private boolean Walkable(int x, int y) {
		return map.walkable(y * map.mCurCave.roomWidth + x);
	}

	private int Count(String room, char tile) {
		// Counts by the length lost when the tile is removed: "a.a" loses 2 for 'a'.
		return room.length() - room.replace(String.valueOf(tile), "").length();
	}

	@Test
	public void aSeedGivesTheSameFloorAgainAndAnotherSeedAnother() {
		String floor = RandomFloor(1234, 9);
		assertEquals(floor, RandomFloor(1234, 9));
		assertNotEquals(floor, RandomFloor(1235, 9));
	}

	@Test
	public void generatedFloorsAreOneAreaWithTheDownLadderBehindTheLockedDoor() {
		for (int seed = 0; seed < 8; seed++) {
			// Seeds 0 to 7 are built with 7, 9 and so on up to 21 rooms.
			String floor = RandomFloor(seed, 7 + 2 * seed);
			assertEquals(75 * 75, floor.length());
			assertEquals(1, Count(floor, 'V'));
			// Each floor has exactly one up ladder, one down ladder and one locked door.
			assertEquals(1, Count(floor, '^'));
			assertEquals(1, Count(floor, '@'));
			for (int i = 0; i < 75; i++) {
				// For each i these are row 0, row 74, column 0 and column 74.
				assertFalse(map.walkable(i) || map.walkable(74 * 75 + i) || map.walkable(i * 75) || map.walkable(i * 75 + 74));
			}

			// With doors open, every walkable tile and no other is reached from '^', so the floor
			// is one area. With doors closed, the 'V' is out of reach.
			boolean[] open = Reached(floor.indexOf('^'), true);
			for (int i = 0; i < floor.length(); i++) {
				assertEquals("tile " + i + " of seed " + seed, map.walkable(i), open[i]);
			}
			assertFalse(Reached(floor.indexOf('^'), false)[floor.indexOf('V')]);

			// ResetMonsters spawns fewer than twice maxMonsters, each on a '.' tile of its own
			int monsters = Math.min(50, 2 * map.mCurCave.maxMonsters);
			assertTrue(map.mCurCave.maxMonsters > 0);
			assertTrue(Count(floor, '.') >= 2 * monsters);
		}
	}

	@Test
	public void theHerosPathBetweenTheLaddersIsTheCheapestWalk() {
		for (int seed = 0; seed < 8; seed++) {
			String floor = RandomFloor(seed, 7 + 2 * seed);
			int width = map.mCurCave.roomWidth;
			int up = floor.indexOf('^');
			int down = floor.indexOf('V');
			ArrayList<Integer> path = new ArrayList<Integer>();
			// AStarSearch takes pixel positions at 42 per tile and fills path with tile indexes.
			assertTrue(map.AStarSearch(up % width * 42, up / width * 42, down % width * 42, down / width * 42, path));
			int cost = 0;
			for (int i = 1; i < path.size(); i++) {
				// Index steps of 1 or width are straight, and width plus or minus 1 are diagonal.
				int step = Math.abs(path.get(i) - path.get(i - 1));
				cost += (step == 1 || step == width) ? 10 : 14;
			}
			assertEquals("seed " + seed, LeastCost(up, down), cost);
		}
	}

	@Test
	public void theOverworldHoldsTheTownGateCavesDenAndLairs() {
		// Index 0 is the overworld. Tile (34,34) must be walkable, with the gate '~' one tile away
		// from it.
		map.ChangeCave(0);
		String room = map.mCurCave.map[0];
		int width = map.mCurCave.roomWidth;
		assertTrue(width >= 35 && map.mCurCave.roomHeight >= 35);
		assertEquals(Caves.TileSet.Forest, map.mCurCave.tileSet);
		assertTrue(Walkable(34, 34));
		int gate = room.indexOf('~');
		assertEquals(1, Math.abs(gate % width - 34) + Math.abs(gate / width - 34));
		assertEquals(4, Count(room, '*'));
		assertEquals(1, Count(room, 'j'));
		assertTrue(map.walkable(room.indexOf('j') + width));
		// Of the digits, only '0', '1' and '2' appear, once each, and of the lowercase letters
		// only 'j' appears.
		for (char tile = '0'; tile <= '9'; tile++) {
			assertEquals(tile <= '2' ? 1 : 0, Count(room, tile));
		}
		for (char tile = 'a'; tile <= 'z'; tile++) {
			assertEquals(tile == 'j' ? 1 : 0, Count(room, tile));
		}
		// '0' lies east of the gate, '1' north and '2' south-west
		assertTrue(room.indexOf('0') % width > gate % width);
		assertTrue(room.indexOf('1') / width < gate / width);
		assertTrue(room.indexOf('2') % width < gate % width && room.indexOf('2') / width > gate / width);

		// Every gate, cave entrance, den and lair tile must be reached on foot from (34,34).
		boolean[] reached = Reached(34 * width + 34, true);
		for (char tile : "~012j*".toCharArray()) {
			for (int i = room.indexOf(tile); i != -1; i = room.indexOf(tile, i + 1)) {
				assertTrue("reach " + tile, reached[i]);
			}
		}
	}

	@Test
	public void theTownHoldsItsExitEggSlotsAndHelpers() {
		map.ChangeCave('n' - 'a');
		String room = map.mCurCave.map[0];
		int width = map.mCurCave.roomWidth;
		// The first 'a' is the exit on row 6, and the second one is an egg slot.
		assertEquals(6, room.indexOf('a') / width);
		assertEquals(2, Count(room, 'a'));
		for (char tile = 'b'; tile <= 'z'; tile++) {
			assertEquals(1, Count(room, tile));
		}
		assertTrue(room.replaceAll("[^0-9]", "").isEmpty());
		assertTrue(Walkable(5, 5) && Walkable(17, 6));

		boolean[] reached = Reached(5 * width + 5, true);
		// G and H are reached from the tile below, K and N from the tile above, and U from the
		// tile to its left.
		assertTrue(reached[room.indexOf('G') + width] && reached[room.indexOf('H') + width]);
		assertTrue(reached[room.indexOf('K') - width] && reached[room.indexOf('N') - width]);
		assertTrue(reached[room.indexOf('U') - 1]);
		for (char tile : "abcdefghijklmnopqrstuvwxyzZQ".toCharArray()) {
			// lastIndexOf picks the egg slot 'a' rather than the exit.
			assertTrue("reach " + tile, reached[room.lastIndexOf(tile)]);
		}
		assertTrue(reached[17 + 6 * width]);
	}

	@Test
	public void theDenAndTheLairHoldTheirKingsExitsAndRoomForMonsters() {
		map.ChangeCave('j' - 'a');
		String den = map.mCurCave.map[0];
		// The den walk starts at (4,11).
		boolean[] reached = Reached(11 * map.mCurCave.roomWidth + 4, true);
		assertTrue(reached[den.indexOf('a')] && reached[den.indexOf('`')]);
		assertEquals("b", map.mCurCave.monsterTypes);
		// The den needs at least 32 floor tiles, four per monster at maxMonsters 8.
		assertTrue(Count(den, '.') >= 4 * map.mCurCave.maxMonsters);
		assertFalse(den.contains("V") || den.contains("^"));

		map.ChangeCave('l' - 'a');
		String lair = map.mCurCave.map[0];
		int start = 18 * map.mCurCave.roomWidth + 16;
		assertTrue(Count(lair, '.') >= 300);
		// The king's tile is reached only through the locked doors, while the exit 'a' is reached
		// with them closed.
		assertTrue(Reached(start, true)[lair.indexOf('`')]);
		assertFalse(Reached(start, false)[lair.indexOf('`')]);
		assertTrue(Reached(start, false)[lair.indexOf('a')]);
		assertFalse(lair.contains("V") || lair.contains("^"));

		// The path the game walks to the king's tile goes through the doors
		ArrayList<Integer> path = new ArrayList<Integer>();
		int king = lair.indexOf('`');
		assertTrue(map.AStarSearch(16 * 42, 18 * 42, (king % map.mCurCave.roomWidth) * 42, (king / map.mCurCave.roomWidth) * 42, path));
		// The path from AStarSearch includes the first '@' door tile rather than avoiding it.
		assertTrue(path.contains(lair.indexOf('@')));
	}
}
