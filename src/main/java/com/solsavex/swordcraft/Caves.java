package com.solsavex.swordcraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Slots are cave letter - 'a'; 'n' gives 13, the last of the 14 slots, so a letter past 'n' would
 * make set throw.
 */
public class Caves {
	/**
	 * GetFloorImage, GetWallTopImage and GetWallDownImage switch on the ordinal plus one: 1 grass,
	 * 2 dark grass, 3 the plain floor, 4 graveyard, 5 snow, 6 dead grass, 7 water, 8 mountain,
	 * 9 purple, 10 the second graveyard, 11 lava, and the plain floor past that.
	 */
	public enum TileSet {
		Forest,
		DarkCave,
		Cave,
		Graveyard,
		IceForest,
		DeadForest,
		Waterway,
		Caverns,
		Ruins,
		Ice,
		LavaChamber,
		Desert,
		Taiga,
		Ocean,
		Fire
	}
	
	public static class Cave {
		/**
		 * One string per room, laid out one character per tile, row after row.
		 */
		public String[] map;
		/**
		 * Tiles per row; a room string holds roomWidth * roomHeight characters, row after row.
		 */
		public int roomWidth;
		public int roomHeight;
		public String monsterTypes;
		public TileSet tileSet;
		public int monsterLevel;
		public int maxDepth;
		public int maxMonsters;
		
		public Cave(String room, int roomWidth, int roomHeight, String monsterTypes, TileSet tileSet, int monsterLevel, int maxMonsters) {
			this.map = new String[] { room };
			this.roomWidth = roomWidth;
			this.roomHeight = roomHeight;
			this.monsterTypes = monsterTypes;
			this.tileSet = tileSet;
			this.monsterLevel = monsterLevel;
			this.maxMonsters = maxMonsters;
		}
		
		/**
		 * Index of the last tile, e.g. 24 * 15 - 1 = 359 for the Goblin Den.
		 */
		public int MaxRoomIndex() {
			return roomWidth * roomHeight - 1;
		}
	}
	
	/**
	 * The fixed caves, by cave letter - 'a'. They are kept while this Caves lives, so opened doors
	 * and taken treasure stay. The demo loads only the overworld, the Goblin Den, the lair and the
	 * town; the other letters have no map.
	 */
	public ArrayList<Cave> maps = new ArrayList<Cave>(Collections.nCopies(14, (Cave) null));
	
	public Caves() {
		// Overworld: '~' leads to the town, '0' to '2' to the random caves, 'j' to the Goblin Den
		// and the four '*' to the troll, spider, octopus and demon lairs, in that order.
		maps.set('a' - 'a', new Cave(
			"==================================================" +
			"=................................................=" +
			"=................................................=" +
			"=................................................=" +
			"=................................................=" +
			"=.......*...............*........................=" +
			"=.............................==.................=" +
			"=.............................==.................=" +
			"=.............................==.................=" +
			"=................................................=" +
			"=.................................1..............=" +
			"=................................................=" +
			"=...........................................j....=" +
			"=................................................=" +
			"=.............====...............................=" +
			"=.............====...............................=" +
			"=.............====...............................=" +
			"=................................................=" +
			"=.....................................==.........=" +
			"=.....................................==.........=" +
			"=...........................====......==.........=" +
			"=...........................====......==.........=" +
			"=...........................====......==.........=" +
			"=.....................................==.........=" +
			"=.....................................==.........=" +
			"=................................................=" +
			"=...........==...................................=" +
			"=...........==...................................=" +
			"=...........==...................................=" +
			"=...........==...................................=" +
			"=.....*.....==...................................=" +
			"=................................................=" +
			"=................................................=" +
			"=................................................=" +
			"=..................................~......0......=" +
			"=................................................=" +
			"=...................====.........................=" +
			"=...................====.........................=" +
			"=...===.............====.........................=" +
			"=...===..........................................=" +
			"=...===.................................===......=" +
			"=.......................................===......=" +
			"=................................................=" +
			"=................................................=" +
			"=.........2.............................*........=" +
			"=................................................=" +
			"=................................................=" +
			"=................................................=" +
			"=................................................=" +
			"==================================================",
			50, 50, "", TileSet.Forest, 1, 0));
		
		// Goblin Den: the hero starts at (4,11); '`' is the Giant Goblin's tile.
		maps.set('j' - 'a', new Cave(
			"========================" +
			"=//////////////////////=" +
			"=......................=" +
			"=......................=" +
			"=.......===.......`....=" +
			"=.......///............=" +
			"=......................=" +
			"=......................=" +
			"=.............===......=" +
			"=.............///......=" +
			"=......................=" +
			"=......................=" +
			"=.a....................=" +
			"=......................=" +
			"========================",
			24, 15, "b", TileSet.Cave, 1, 8));
		
		// Lair: the hero starts at (16,18); three locked doors keep the king's tile '`'.
		maps.set('l' - 'a', new Cave(
			"==================================" +
			"==================================" +
			"==================================" +
			"==================================" +
			"==================================" +
			"==================================" +
			"==================================" +
			"================`=================" +
			"================@=================" +
			"================@=================" +
			"================@=================" +
			"=///////////////.////////////////=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=................................=" +
			"=...............a................=" +
			"==================================",
			34, 26, "e", TileSet.DeadForest, 1, 200));
		
		// Town: 'a' on row 6 is the exit, the other letters are the egg slots of the farmer's zoo.
		maps.set('n' - 'a', new Cave(
			"====================================" +
			"====================================" +
			"====================================" +
			"=//////////////////////////////////=" +
			"=...........G.........H............=" +
			"=........Z.........................=" +
			"=a++++++++++++++++++++++++++++++++.=" +
			"=................+.................=" +
			"=................+.................=" +
			"=.......K........+........N........=" +
			"=..Q.............+.................=" +
			"=................+.................=" +
			"=..a.b.c.d.e.f.g.+.................=" +
			"=................+.................=" +
			"=................+............U....=" +
			"=..h.i.j.k.l.m.n.+.................=" +
			"=................+.o.p.q.r.s.t.....=" +
			"=................+.................=" +
			"=................+.................=" +
			"=..................u.v.w.x.y.z.....=" +
			"=..................................=" +
			"====================================",
			36, 22, "", TileSet.Forest, 1, 0));
	}
	
	/**
	 * Builds one random cave floor from Util.Random(): numRooms rooms joined by corridors, and a
	 * small vault holding the down ladder 'V' whose only way in is the locked door '@'.
	 */
	public Cave GenerateRandomCave2(int width, int height, int numRooms) {
		// Everything starts as wall '=', and rooms and corridors are cut out of it.
		char[] tiles = new char[width * height];
		Arrays.fill(tiles, '=');
		
		int[] centerX = new int[numRooms];
		int[] centerY = new int[numRooms];
		for (int i = 0; i < numRooms; i++) {
			// Room size: w from 4 to 9 tiles, h from 4 to 8.
			int w = 4 + (int)(Util.Random() * 6);
			int h = 4 + (int)(Util.Random() * 5);
			// left runs from 2 to width - w - 3, so the room ends by column width - 4: with width
			// 75 and w 9, left is 2..63 and the right edge at most 71. width must exceed w + 4,
			// and height h + 4, for the range to be positive.
			int left = 2 + (int)(Util.Random() * (width - w - 4));
			int top = 2 + (int)(Util.Random() * (height - h - 4));
			Carve(tiles, width, left, top, left + w - 1, top + h - 1);
			// Room centre, e.g. left 10 and w 7 give column 13.
			centerX[i] = left + w / 2;
			centerY[i] = top + h / 2;
			// Each room joins the one before, so all rooms form one connected area.
			if (i > 0) {
				// Corridors only write '.', so one crossing another room just merges the two.
				CarveCorridor(tiles, width, centerX[i - 1], centerY[i - 1], centerX[i], centerY[i], Util.Random() < 0.5);
			}
		}
		
		// The vault is 3x3 floor inside a ring of wall that no floor touches yet.
		int vaultLeft;
		int vaultTop;
		// Draw again until the 5x5 block from vaultLeft - 1 to vaultLeft + 3 is all wall.
		// vaultLeft lies in 3..width - 6, so the block ends by column width - 3. The loop needs
		// such a block to exist.
		do {
			vaultLeft = 3 + (int)(Util.Random() * (width - 8));
			vaultTop = 3 + (int)(Util.Random() * (height - 8));
		} while (!IsSolid(tiles, width, vaultLeft - 1, vaultTop - 1, vaultLeft + 3, vaultTop + 3));
		
		int vaultX = vaultLeft + 1;
		int vaultY = vaultTop + 1;
		// Nearest room centre by Manhattan distance from the vault centre; on a tie the lower
		// index stays.
		int nearest = 0;
		for (int i = 1; i < numRooms; i++) {
			if (Math.abs(centerX[i] - vaultX) + Math.abs(centerY[i] - vaultY) < Math.abs(centerX[nearest] - vaultX) + Math.abs(centerY[nearest] - vaultY)) {
				nearest = i;
			}
		}
		
		// The corridor leaves the ring straight out of the door, on the side that faces the room,
		// so it crosses the ring only at the door.
		int targetX = centerX[nearest];
		int targetY = centerY[nearest];
		// A target column outside the ring puts the door on the left or right side, at the vault's
		// middle row. Otherwise it goes on the top or bottom, at the middle column. A target
		// inside the block can't occur, since room centres are floor and the block was all wall.
		if (targetX < vaultLeft - 1 || targetX > vaultLeft + 3) {
			int doorX = targetX < vaultX ? vaultLeft - 1 : vaultLeft + 3;
			// Horizontal first, so the first leg runs straight along the door's row away from the
			// ring.
			CarveCorridor(tiles, width, doorX, vaultY, targetX, targetY, true);
			// The door is set after the corridor, which would otherwise overwrite it with '.'.
			tiles[vaultY * width + doorX] = '@';
		}
		else {
			int doorY = targetY < vaultY ? vaultTop - 1 : vaultTop + 3;
			CarveCorridor(tiles, width, vaultX, doorY, targetX, targetY, false);
			tiles[doorY * width + vaultX] = '@';
		}
		// The interior stops one tile short of the door, so the '@' survives this Carve.
		Carve(tiles, width, vaultLeft, vaultTop, vaultLeft + 2, vaultTop + 2);
		// 'V' goes in after the Carve, which would turn it back into '.'.
		tiles[vaultY * width + vaultX] = 'V';
		
		// Walls as in the boss room: '=' on top, '/' for the face of a wall above the floor
		int floorTiles = 0;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] == '.') {
				floorTiles++;
				// i >= width skips the top row, whose index - width would be negative. '@' and 'V'
				// are not '.', so they neither count nor get a wall face.
				if (i >= width && tiles[i - width] == '=') {
					tiles[i - width] = '/';
				}
			}
		}
		
		// ResetMonsters spawns up to about twice maxMonsters, each on its own '.' tile.
		int maxMonsters = Math.max(1, Math.min(25, floorTiles / 4));
		return new Cave(String.valueOf(tiles), width, height, "", TileSet.Cave, 1, maxMonsters);
	}
	
	/**
	 * Fills an inclusive rectangle with '.'. Bounds are not checked: an x past the row's end
	 * writes into the next row.
	 */
	private void Carve(char[] tiles, int width, int left, int top, int right, int bottom) {
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				tiles[y * width + x] = '.';
			}
		}
	}
	
	/**
	 * L-shaped path. With horizontal first the legs meet at (x1, y0); otherwise they meet at (x0,
	 * y1).
	 */
	private void CarveCorridor(char[] tiles, int width, int x0, int y0, int x1, int y1, boolean horizontalFirst) {
		if (horizontalFirst) {
			Carve(tiles, width, Math.min(x0, x1), y0, Math.max(x0, x1), y0);
			Carve(tiles, width, x1, Math.min(y0, y1), x1, Math.max(y0, y1));
		}
		else {
			Carve(tiles, width, x0, Math.min(y0, y1), x0, Math.max(y0, y1));
			Carve(tiles, width, Math.min(x0, x1), y1, Math.max(x0, x1), y1);
		}
	}
	
	/**
	 * True only when every tile in the inclusive rectangle is still '='.
	 */
	private boolean IsSolid(char[] tiles, int width, int left, int top, int right, int bottom) {
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				if (tiles[y * width + x] != '=') {
					return false;
				}
			}
		}
		return true;
	}
}
