/*
 * Holds the tile maps of the current cave, answers tile and walkability queries, and runs A*
 * pathfinding over the current room. ChangeCave or ChangeCaveRandom selects a cave and rebuilds
 * mRoomSearchGraph with one SearchNode per tile index. AStarSearch reuses and resets that graph on
 * every call, so a cave must be chosen before any search. Pixel positions become tile indices as
 * row * roomWidth + column, where the row and column come from dividing by TILEHEIGHT and
 * TILEWIDTH. Every tile query and edit works on map[curRoom], which SetRoom sets.
 */
package com.solsavex.swordcraft;

import java.util.ArrayList;
import java.util.Collections;

public class MapData {
	public int TILEWIDTH = 42;
	public int TILEHEIGHT = 42;
	public int TILEWIDTH_HALF = TILEWIDTH / 2;
	public int TILEHEIGHT_HALF = TILEHEIGHT / 2;	
	
	/**
	 * walkable(int) treats a tile as passable only if its character appears in this set; any other
	 * character blocks movement and A* expansion.
	 */
	public String mWalkableTiles = ".WL$!QV^,-+PFCODIR@%*ZBXAE[&~abcdefghijklmnopqrstuvwxyz0123456789`";
	
	public Caves mCaves;
	public Caves.Cave mCurCave;

	public int mCurCaveIndex;
	public int curRoom;
	
	public SearchNode[] mRoomSearchGraph;
	
	/**
	 * The half sizes are recomputed here because the field initializers ran first and derived them
	 * from the default 42.
	 */
	public MapData(int tileWidth, int tileHeight) {
		TILEWIDTH = tileWidth;
		TILEHEIGHT = tileHeight;
		TILEWIDTH_HALF = TILEWIDTH / 2;
		TILEHEIGHT_HALF = TILEHEIGHT / 2;		
		
		mCaves = new Caves();
		
		ChangeCave(0);
	}
	
	public void ChangeCave(int caveIndex) {
		// The stored index is the cave's letter, so cave 0 is 'a'.
		mCurCaveIndex = caveIndex + 'a';
		
		mCurCave = mCaves.maps.get(caveIndex);

		mRoomSearchGraph = new SearchNode[mCurCave.MaxRoomIndex() + 1];
		for (int index = 0; index <= mCurCave.MaxRoomIndex(); ++index) {
			mRoomSearchGraph[index] = new SearchNode(index);	
		}
	}
	
	public void ChangeCaveRandom(int numRooms) {
		// Generated caves use 'r' in place of caveIndex + 'a', so they never share a value with a
		// cave loaded by index.
		mCurCaveIndex = 'r';
		mCurCave = mCaves.GenerateRandomCave2(75, 75, numRooms);
		
		mRoomSearchGraph = new SearchNode[mCurCave.MaxRoomIndex() + 1];
		for (int index = 0; index <= mCurCave.MaxRoomIndex(); ++index) {
			mRoomSearchGraph[index] = new SearchNode(index);	
		}
		
		// Find the downward ladder, or place one on a random floor tile
		char[] chars = mCurCave.map[0].toCharArray();

		int upx;
		int upy;
		
		int downIndex = mCurCave.map[0].indexOf('V');
		if (downIndex != -1) {
			upx = downIndex % mCurCave.roomWidth;
			upy = downIndex / mCurCave.roomWidth;
		}
		else {		
			// Samples random tiles until one is '.', so room 0 must contain at least one floor
			// tile for this loop to finish.
			do {
				upx = (int) (Util.Random() * mCurCave.roomWidth);
				upy = (int) (Util.Random() * mCurCave.roomHeight);

				downIndex = upy * mCurCave.roomWidth + upx;
			} while (chars[downIndex] != '.');
			
			chars[downIndex] = 'V';
		}
	
		// Place the upward ladder on a floor tile far enough from the downward ladder
		int bestupx = 0;
		int bestupy = 0;
		int bestdist = 0;
		int requiredDist;
		
		// With one room, requiredDist is 0 and the loop below never runs, so bestupx and bestupy
		// stay 0 and '^' is written at tile index 0.
		if (numRooms == 1) {
			requiredDist = 0;
		}
		else {
			requiredDist = 16;
		}
		
		int attempts = 0;
		
		ArrayList<Integer> path = new ArrayList<Integer>();
		// Keeps the sampled floor tile with the longest A* path from the down ladder. Only samples
		// that land on '.' count as attempts. After the 11th attempt, requiredDist drops by one
		// and the count resets, so the target shrinks from 16. For example, if the best path found
		// is 12, the loop ends once requiredDist falls to 12. When no path exists, the path stays
		// empty and counts as 0.
		while (bestdist < requiredDist) {
			int x = (int) (Util.Random() * mCurCave.roomWidth);
			int y = (int) (Util.Random() * mCurCave.roomHeight);
			
			int offset = y * mCurCave.roomWidth + x;
			if (chars[offset] == '.') {
				path.clear();
				attempts++;
				
				// Tile coordinates are turned back into pixels because AStarSearch divides by the
				// tile size to find its indices.
				AStarSearch(upx * TILEWIDTH, upy * TILEHEIGHT, x * TILEWIDTH, y * TILEHEIGHT, path);
				int pathsize = path.size();
				
				if (pathsize >= bestdist) {
					bestdist = pathsize;
					bestupx = x;
					bestupy = y;
				}
				
				if (attempts > 10) {
					attempts = 0;
					requiredDist--;
				}
			}
		}
		
		chars[bestupy * mCurCave.roomWidth + bestupx] = '^';
		mCurCave.map[0] = String.valueOf(chars);
	}
	
	public char tileAt(int index) {
		if (index < 0 || index >= mCurCave.map[curRoom].length()) return '?';
		
		return mCurCave.map[curRoom].charAt(index);
	}
	
	public char tileAt(float x, float y) {
		int tileX = (int)(x / TILEWIDTH);
		int tileY = (int)(y / TILEHEIGHT);
		
		int index = tileY * mCurCave.roomWidth + tileX;
		if (index < 0 || index >= mCurCave.map[curRoom].length()) return '?';
		
		return mCurCave.map[curRoom].charAt(index);
	}
	
	/**
	 * There is no bounds check, so the result can be negative or past the end of the room string.
	 * With 42-pixel tiles, x 100 and y 50 give column 2 and row 1, so the index is roomWidth + 2.
	 */
	public int tileIndex(float x, float y) {
		int tileX = (int)(x / TILEWIDTH);
		int tileY = (int)(y / TILEHEIGHT);
		
		return tileY * mCurCave.roomWidth + tileX;
	}
	
	public void updateTile(float x, float y, char value) {
		int tileX = (int)(x / TILEWIDTH);
		int tileY = (int)(y / TILEHEIGHT);
		
		int index = tileY * mCurCave.roomWidth + tileX;
		if (index < 0 || index >= mCurCave.map[curRoom].length()) return;
		
		mCurCave.map[curRoom] = mCurCave.map[curRoom].substring(0, index) + value + mCurCave.map[curRoom].substring(index + 1);
	}
	
	public void updateTile(int index, char value) {
		if (index < 0 || index >= mCurCave.map[curRoom].length()) return;
		
		mCurCave.map[curRoom] = mCurCave.map[curRoom].substring(0, index) + value + mCurCave.map[curRoom].substring(index + 1);
	}
	
	public boolean walkable(float x, float y) {
		int tileX = (int)(x / TILEWIDTH);
		int tileY = (int)(y / TILEHEIGHT);
		
		return walkable(tileY * mCurCave.roomWidth + tileX);
	}
	
	public boolean walkable(int index) {
		boolean walkable = false;
		
		// Indices outside 0 to MaxRoomIndex count as blocked, which also keeps A* from indexing
		// past mRoomSearchGraph.
		if (index >= 0 && index <= mCurCave.MaxRoomIndex()) {
			char tile = mCurCave.map[curRoom].charAt(index);
			
			if (tile == '.' || (mWalkableTiles.indexOf(tile) != -1)) {
				walkable = true;
			}
		}
		
		return walkable;
	}
	
	public void SetRoom(int roomIndex) {
		curRoom = roomIndex;
	}

	/**
	 * A per-tile A* record: g is the step cost so far, h the estimate to the goal, f their sum,
	 * and parent the predecessor used to rebuild the path.
	 */
	public class SearchNode {
		public final int INVALID = -1;
		
		public SearchNode parent;
		public int index;
		public float f;
		public float g;
		public float h;
	
		public SearchNode(int index) {
			this.index = index;
			parent = null;
			f = 0.0f;
			g = 0.0f;
			h = 0.0f;
		}
	}
	
	/**
	 * Returns true and fills path with tile indices from start to end inclusive. Returns false,
	 * with path empty, when the open list runs out. The nodes are shared between calls, so their
	 * scores and parents are cleared first.
	 */
	public boolean AStarSearch(float xStart, float yStart, float xEnd, float yEnd, ArrayList<Integer> path) {
		path.clear();
		
		for (int index = 0; index <= mCurCave.MaxRoomIndex(); ++index) {
			mRoomSearchGraph[index].parent = null;
			mRoomSearchGraph[index].f = 0;
			mRoomSearchGraph[index].g = 0;
			mRoomSearchGraph[index].h = 0;
		}
		
		int rowWidth = mCurCave.roomWidth;
		// The start is rounded to the nearest tile while the end is truncated. With 42-pixel
		// tiles, x 30 maps to column 1 as a start but to column 0 as an end.
		int startIndex = Math.round(yStart / TILEHEIGHT) * rowWidth + Math.round(xStart / TILEWIDTH);
		int endIndex = (int) yEnd / TILEHEIGHT * rowWidth + (int) xEnd / TILEWIDTH;
		
		ArrayList<SearchNode> openList = new ArrayList<SearchNode>();
		ArrayList<SearchNode> closedList = new ArrayList<SearchNode>();
		
		SearchNode currentNode = this.mRoomSearchGraph[startIndex];		
		openList.add(currentNode);
		
		while (openList.size() > 0) {
			// The goal test runs on the current node before it is expanded. Parents are followed
			// back to the start, whose parent is null after the reset, and the list is then
			// reversed into start-to-end order.
			if (currentNode.index == endIndex) {
				path.add(currentNode.index);
				
				while (currentNode.parent != null) {
					path.add(currentNode.parent.index);
					currentNode = currentNode.parent;
				}
				
				Collections.reverse(path);
				return true;
			}	
			
			openList.remove(currentNode);
			closedList.add(currentNode);
			
			int[] neighborOffsets = new int[8];
			neighborOffsets[0] = -1;						// Left
			neighborOffsets[1] = 1;							// Right
			neighborOffsets[2] = -rowWidth;					// Up
			neighborOffsets[3] = rowWidth;					// Down
			neighborOffsets[4] = -1 - rowWidth;				// Up-left
			neighborOffsets[5] = rowWidth - 1;				// Down-left
			neighborOffsets[6] = rowWidth + 1;				// Down-right				
			neighborOffsets[7] = 1 - rowWidth;				// Up-right
			
			for (int i = 0; i < neighborOffsets.length; i++) {
				int exitIndex = currentNode.index + neighborOffsets[i];
				
				if (!walkable(exitIndex)) continue;
				
				SearchNode curExit = mRoomSearchGraph[exitIndex];
				if (closedList.contains(curExit)) continue;
				
				float g;
				
				// Orthogonal moves cost 10 and diagonal moves 14, roughly 10 times the square root
				// of 2. Both are added to the current node's g.
				if (i < 4)
					g = 10 + currentNode.g;
				else
					g = 14 + currentNode.g;
				
				float xPos = (curExit.index % rowWidth) * TILEWIDTH + TILEWIDTH_HALF;
				float yPos = (curExit.index / rowWidth) * TILEHEIGHT + TILEHEIGHT_HALF;

				// The heuristic is the Manhattan distance in tiles from this tile's centre to the
				// end point, times 10 to match the move costs. With 42-pixel tiles, 84 pixels
				// across and 42 down give h = 20 + 10 = 30.
				float xdiff = 10 * (Math.abs(xEnd - xPos) / TILEWIDTH);
				float ydiff = 10 * (Math.abs(yEnd - yPos) / TILEHEIGHT);

				float h = xdiff + ydiff;
				float f = g + h;
				
				// If the node is in the open list already, keep whichever path is cheaper
				if (openList.contains(curExit)) {
					// The current open list node already has a lower or equal G, so skip the current path
					if (g >= curExit.g) {
						continue;
					}
					
					curExit.g = g;
					curExit.h = h;
					curExit.f = f;
					curExit.parent = currentNode;
						
				}
				else {
					curExit.g = g;
					curExit.h = h;
					curExit.f = f;
					curExit.parent = currentNode;
				
					openList.add(curExit);
				}
			}
			
			// Finds the node with the lowest F value
			float bestScore = Float.MAX_VALUE;
			
			// With <=, the last of several equal-f nodes in the open list becomes current. If the
			// open list is empty, the while loop exits and the search returns false.
			for (SearchNode openNode : openList) {
				if (openNode.f <= bestScore) {
					bestScore = openNode.f;
					currentNode = openNode;
				}
			}
		}

		return false;
	}
}
