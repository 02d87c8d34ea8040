package com.solsavex.swordcraft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.Iterator;

public class SwordcraftGame extends Thread {

	public enum GameState
	{
		Title,
		Cave,
		Inventory,
		None
	}

	public GameState mState;
	
	private float mDeadToastTimer;

	enum TransitionState
	{
		None,
		RandomCaveDown,
		RandomCaveUp,
		Town,
		SpecialCave,
		Lair,
		Cave,
		Title,
		ActualTown
	}
	
	public enum MonsterType
	{
		Cavebat,
		Goblin,
		Demon,
		Flamewasp,
		Troll,
		Heatslime,
		Warwyvern,
		
		Mantorok,
		Smoke,
		
		Snake,
		
		Spider,
		Spikedcat,
		Stonegolem,
		Ghost,
		Infected,
		Dragon,
		
		Lavabat,
		Icebat,
		Icegolem,
		Blizzard,
		Bloodworm,
		
		Viper,
		Wraith,
		Shade,
		Armadillo,
		
		DarkEntity,
		Lichking,
		
		DragonSubBoss,
		
		KingIndex,
		KingTroll,
		KingSpider,
		KingOctopus,
		KingDemon,
		KingGoblin,
		
		Count
	};
	
	private void ResetMonsters()
	{
		mMonsters.clear();
		mTargetMonster = null;
		// Base count is maxMonsters plus a third, plus up to another two thirds at random; e.g.
		// maxMonsters 30 gives 30 + 9 + 0..19, so 39 to 58 before the cap below.
		mCurMonsterCount = mMap.mCurCave.maxMonsters + (int)(mMap.mCurCave.maxMonsters * 0.33f) + (int)(Math.random() * mMap.mCurCave.maxMonsters * 0.66f);
		mDroppedEggType = -1;
		mDroppedEggName = "";

		if (!IsInTown())
		{
			// Cave 108 always spawns exactly 150 monsters; every other cave is capped at 50.
			if (mMap.mCurCaveIndex == 108) {
				mCurMonsterCount = 150;
			} else {
				if (mCurMonsterCount > 50) {
					mCurMonsterCount = 50;
				}
			}

			mMonsters.ensureCapacity(mCurMonsterCount);
			int caveLevel = mMap.mCurCave.monsterLevel;

			for (int i = 0; i < mCurMonsterCount; i++)
			{
				// Once the current random cave is deeper than 1, each monster has a 40% chance of
				// being one level above the cave's monster level.
				int level = caveLevel + (mHero.randomCaveDepth[mHero.randomCaveIndex] > 1 && Math.random() < 0.4 ? 1 : 0);
				// Each monster's type is picked uniformly from the characters of the cave's
				// monsterTypes string, so repeating a letter there raises that type's odds.
				char type = mMap.mCurCave.monsterTypes.charAt((int)(Math.random() * mMap.mCurCave.monsterTypes.length()));
				Monster monster = SpawnMonster(type, level);
				mMonsters.add(monster);
			}

			ArrayList<Integer> spawns = new ArrayList<Integer>();
			Point downstairs = new Point();
			Point upstairs = new Point();

			for (int y = 0; y < mMap.mCurCave.roomHeight; y++)
			for (int x = 0; x < mMap.mCurCave.roomWidth; x++)
			{
				char tile = mMap.tileAt(x * mMap.TILEWIDTH, y * mMap.TILEHEIGHT);
				switch (tile)
				{
				case '^':
					upstairs.x = x;
					upstairs.y = y;
					break;

				case 'V':
					downstairs.x = x;
					downstairs.y = y;
					break;
				}
			}

			// Spawn candidates are the '.' tiles of map row 0, indexed as y * roomWidth + x; the
			// positions below turn that index back into tile coordinates.
			char[] map = mMap.mCurCave.map[0].toCharArray();
			for (int i = 0; i < map.length; i++)
			if (map[i] == '.') spawns.add(i);

			Iterator<Monster> iter = mMonsters.iterator();
			while (iter.hasNext())
			{
				Monster monster = iter.next();
				if (monster.type == MonsterType.Dragon || monster.type == MonsterType.Lichking)
				{
					// Dragon and Lichking ignore the random spawn list and use the cave's 'p'
					// tile.
					int index = mMap.mCurCave.map[0].indexOf('p');
					
					//place boss
					if (!mHero.randomCaveBossKilled[mHero.randomCaveIndex])
					{
						// All 'p' tiles become floor once the boss is placed, so a later pass will
						// not find that marker again.
						mMap.mCurCave.map[0] = mMap.mCurCave.map[0].replace('p', '.');
						monster.x = (index % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
						monster.y = (index / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;
						
						// Random cave index 9 queues the final boss dialog.
						if (mHero.randomCaveIndex == 9)
						{
							mFinalBossDialogQueued = true;
						}
					}
					else //place treasure
					{
						// Once the boss is dead, the 'p' tile holds its drop, but only items 'C',
						// 'P', 'F' or 'O' are kept; any other drop leaves plain floor. The boss
						// entry still exists, marked Dead.
						char item = GetBossDropItem();
						if (item != 'C' && item != 'P' && item != 'F' && item != 'O') item = '.';
						
						mMap.mCurCave.map[0] = mMap.mCurCave.map[0].replace('p', item);
						
						monster.state = Sprite.State.Dead;
					}
				}
				else {
					// The upper bound is size() - 1, so the last spawn tile in the list is never
					// picked. Each chosen tile is removed so no two monsters share one. This needs
					// at least two '.' tiles left per remaining monster.
					int r = (int)(Math.random() * (spawns.size() - 1));
					int index = spawns.get(r);

					monster.x = (index % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
					monster.y = (index / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;

					spawns.remove(r);
				}
			}

			mMonsterWithKey = -1;

			if (mMap.mCurCaveIndex == 114)
			{
				// A key carrier is chosen only while this depth's door is still locked and this is
				// not one of the last two depths.
				if (mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] < mHero.randomCaveDepth[mHero.randomCaveIndex] &&
					mHero.randomCaveDepth[mHero.randomCaveIndex] < mMap.mCurCave.maxDepth - 1)
				{
					// The carrier index falls in the first quarter of mMonsters; e.g. 40 monsters
					// gives an index from 0 to 9.
					mMonsterWithKey = (int)(Math.random() * mCurMonsterCount * 0.25);

					// In random cave 9 the key never goes to monster 0.
					if (mHero.randomCaveIndex == 9 && mMonsterWithKey < 1)
					{
						mMonsterWithKey = 1;
					}
				}
				// ',' tiles are turned into floor in cave 114 whether or not a key carrier was
				// chosen.
				mMap.mCurCave.map[0] = mMap.mCurCave.map[0].replace(',', '.');
			}
			else if (mMap.mCurCaveIndex == 108)
			{
				// This always evaluates to 99, a fixed monster of the 150 spawned in cave 108.
				mMonsterWithKey = Math.round((150 - 50) * 0.99f);
			}
		}
		else //town
		{
			mCurMonsterCount = 0;
			if (mMap.mCurCaveIndex == 110) //actual town
			{
				//check if there are eggs with monsters in them
				for (char egg = 'a'; egg <= 'z'; egg++)
				{
					// Hatched eggs 'a' to 'z' spawn at the tile that uses their letter. For 'a'
					// the second occurrence is used.
					int index = mMap.mCurCave.map[0].indexOf(egg);
					if (egg == 'a') index = mMap.mCurCave.map[0].indexOf(egg, index + 1); //use the second 'a' tile

					if (mHero.eggState[egg - 'a'] == EggState.Hatched)
					{
						Monster monster = SpawnMonster(egg, 1);
						monster.x = (index % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
						monster.y = (index / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;
						monster.state = Sprite.State.Inactive;
						monster.alert = false;
						// Monsters standing in column 30 or beyond are flipped, so they face
						// toward the left side of the map.
						monster.flippedX = index % mMap.mCurCave.roomWidth > 29;
						
						mMonsters.add(monster);
						mCurMonsterCount++;
					}
				}
			}
		}
	}
	
	public enum GameMode
	{
		Normal,
		Hardcore
	}
	
	public enum EggState
	{
		NotOwned,
		Carried,
		Placed,
		Hatched
	}
	
	public enum SoundEffect
	{
		Blank,
		HeroAttack,
		MonsterAttack,
		MonsterDeath,
		Gold,
		Heal,
		LevelUp,
		DownStairs,
		UpStairs,
		Unlock,
		WarpOut,
		Select
	};

	public boolean mShowIntro;
	
	public float mViewportY;
	
	private int mDrawMethod;
	
	public int mCanvasTargetWidth;
	public int mCanvasTargetHeight;
	public int mCanvasActualWidth;
	public int mCanvasActualHeight;
	public float mCanvasScaleX;
	public float mCanvasScaleY;
	
	public MediaPlayer mMediaPlayer;

	public boolean mQueuedPathfinding;
	public PointF mQueuedPathfindingPos;
	
	public enum ConfirmType
	{
		None,
		Trainer,
		Blacksmith
	}
	public ConfirmType mActiveConfirmation;
	
	public GameMode mGameMode;
	public int mDroppedEggType;
	public String mDroppedEggName;
	public int mCurMonsterCount;
	public Monster mTargetMonster;
	public ArrayList<String> mDialogText;
	public boolean mGameOverAfterDialog;
		
	public Hero mHero;
	public ArrayList<Monster> mMonsters;
	public MapData mMap;
	
	public float mTransitionTime;
	public TransitionEffect mTransitionEffect;
	public TransitionState mQueuedTransition;
	
	public Point mStatusBarSize; 
	public Point mDialogImageSize; 
	private Bitmap mDialogImage;
	private Bitmap mButtonBlueImage;

	public boolean mFinalBossDialogQueued;
	public int mMonsterWithKey;
		
	private int GetXpForLevel(int lvl)
	{
		// XP needed to reach a level is 20 * (lvl - 1)^2; e.g. level 3 needs 80 and level 4 needs
		// 180.
		return (int)(20.0f * (float)Math.pow(lvl - 1, 2));
	}
	
	private int GetHpForLevel(int lvl)
	{
		// Max HP is 40 + 10 * (lvl - 1)^1.25, truncated; e.g. level 2 gives 50 and level 3 gives
		// 63.
		return (int)(40.0f + 10.0f * (float)Math.pow(lvl - 1, 1.25));
	}
	
	private int CalcHardcoreScore()
	{
		int score = mHero.exp;
		
		// Each of the 10 random caves adds 1000 per unlocked door depth, 10000 for a killed boss
		// and 50000 for a swayed lair king.
		for (int i = 0; i < 10; i++)
		{
			score += mHero.randomCaveDoorUnlocked[i]*1000;
			score += (mHero.randomCaveBossKilled[i] ? 1 : 0)*10000;
			score += (mHero.lairKingSwayed[i] ? 1 : 0)*50000;
		}
		for (int i = 0; i < 27; i++)
		{
			// i only runs from 0 to 26, so these skips never match.
			if (i == 112 || i == 102) continue;
			if (mHero.eggState[i] == EggState.Carried)
			{
				score += 20000;
			}
			else if (mHero.eggState[i] == EggState.Placed)
			{
				score += 22500;
			}
			// This is a separate if, but the states are exclusive, so each egg scores at most
			// once.
			if (mHero.eggState[i] == EggState.Hatched)
			{
				score += 25000;
			}
		}
		
		// Each playthrough after the first adds 500000.
		score += (mHero.playthroughCount - 1)*500000;
		
		if (IsSecondQuest() && mHero.randomCaveBossKilled[9])
		{
			score += 1000000;
		}
		
		return score;
	}
	
	private void CheckHeroDied()
	{
		if (mHero.health <= 0 && mHero.state == Sprite.State.Alive)
		{
			playSound(SoundEffect.MonsterDeath.ordinal());
			mHero.health = 0;
			mHero.state = Sprite.State.Dead;
			mHero.deaths++;
			mHero.path.clear();
			mHero.fireTime = 0.0f;
			mHero.curseTime = 0.0f;
			mHero.poisonTime = 0.0f;
			mHero.carryingKey = false;
			mTargetMonster = null;
			
			//drop treasure
			int xradius = 0;
			int yradius = 0;
			// Treasures drop onto '.' tiles in growing squares around the hero. Tiles already
			// checked at a smaller radius are visited again, but by then they hold '$' and are
			// skipped. If no '.' tile can ever be reached, this loop never ends.
			while (mHero.treasuresFound > 0)
			{
				boolean found = false;
				for (int y = -yradius; y <= yradius; y++)
				{
					int dropy = (int)(mHero.y + y*mMap.TILEHEIGHT);
					
					for (int x = -xradius; x <= xradius; x++)
					{
						int dropx = (int)(mHero.x + x*mMap.TILEWIDTH);
						
						if (mMap.tileAt(dropx, dropy) == '.')
						{
							mMap.updateTile(dropx, dropy, '$');	
							
							mHero.treasuresFound--;
							if (mHero.treasuresFound == 0)
							{
								found = true;
								break;
							}
						}
					}
					if (found) break;
				}
				xradius++;
				yradius++;
			}
			
			//save
			SaveGameState();
			
			if (mGameMode == GameMode.Normal)
			{
				mDeadToastTimer = 15f;
				ShowToast("Slain... return to CLERIC in TOWN to REVIVE");
			}
			else //hardcore
			{
				int score = CalcHardcoreScore();
				
				mMediaPlayer.stop();
				mGameOverAfterDialog = true;
				mHero.damageFlashTime = 0.0f;
				ShowDialog("Slain...\n\nGAME OVER\nFinal Score: " + score);
			}
		}
	}

	private void UpdateHeroLevel()
	{
		boolean leveledUp = false;
		
		// This is a loop, so one large XP gain can raise several levels at once; healing and
		// saving then happen once.
		while (mHero.exp >= GetXpForLevel(mHero.level + 1))
		{
			leveledUp = true;
			mHero.level++;
			mHero.healthMax = GetHpForLevel(mHero.level);
		}
	
		//heal hero, play sound, show dialog
		if (leveledUp)
		{
			mHero.health = mHero.healthMax;
			playSound(SoundEffect.LevelUp.ordinal());
			ShowDialog("Level Up! You are now Level " + mHero.level + ". Maximum HP has increased to " + mHero.healthMax + ". You need " + (GetXpForLevel(mHero.level + 1) - mHero.exp) + " XP for the next level.");

			//save
			SaveGameState();
		}
	}
		
	public void ToggleInventory()
	{
		if (mState == GameState.Cave)
			mState = GameState.Inventory;
		else if (mState == GameState.Inventory)
		{
			mState = GameState.Cave;
			// The draw method cycles through 0 to 3 each time the inventory is closed.
			mDrawMethod = (mDrawMethod + 1) % 4;
		}
	}
	
	private void doDraw(Canvas canvas, float delta)
	{
		float origDelta = delta;
		
		//freeze animation while a dialog or transition is active
		if ((mDialogText.size() > 0 && (mState != GameState.Cave || !IsInTown())) || mTransitionEffect != TransitionEffect.None)
		{
			delta = 0.0f;
		}
		
		//modify canvas scale
		if (mCanvasActualWidth != mCanvasTargetWidth || mCanvasActualHeight != mCanvasTargetHeight)
		{
			canvas.scale(mCanvasScaleX, mCanvasScaleY);
		}
			
		switch (mState)
		{
		case Title: DrawTitle(canvas, delta); break;
		case Cave: 
			DrawCave(canvas, delta); 
			if (mDialogText.size() > 0)
			{
				DrawDialog(canvas);
			}
			break;
		case Inventory: 
			DrawCave(canvas, 0.0f);
			if (mDialogText.size() > 0)
			{
				DrawDialog(canvas);
			}
			DrawInventory(canvas, delta); 
			break;
		}
		
		//transition overlay
		if (mTransitionEffect != TransitionEffect.None)
		{
			// The transition gets the unfrozen delta, otherwise it would stay stuck at delta 0.
			DrawTransition(canvas, origDelta);
		}
	}

	private void DrawDialog(Canvas canvas)
	{
		int lines = 0;
		for (int i = 0; i < mDialogText.get(0).length(); i++)
		{
			if (mDialogText.get(0).charAt(i) == '\n') lines++;
		}
		// The dialog box is always at least 3 lines tall. The height counts newlines, so a 4-line
		// text reserves 3 lines.
		if (lines < 3) lines = 3;
		
		int y = mCanvasTargetHeight - (int)(mMap.TILEHEIGHT * lines * 1.65f);
		
		//get new position if hero will be covered
		if (y < mHero.y - mViewportY)
		{
			y = mStatusBarSize.y + 2;
		}
		
		//bg
		Rect src = new Rect(0, 0, mDialogImageSize.x, mDialogImageSize.y);
		Rect dest = new Rect(0, y, mCanvasTargetWidth, (int)(mMap.TILEHEIGHT * lines * 1.65f) + y);
		canvas.drawBitmap(mDialogImage, src, dest, null);
		
		//text
		Paint paint = new Paint();
		paint.setTextSize(28.0f);
		
		String[] lineitems = mDialogText.get(0).split("\n");
	    for (String line : lineitems)
	    {
	    	paint.setColor(0xFF000000);
			canvas.drawText(line, 32.0f, y + 52, paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText(line, 30.0f, y + 50, paint);
	    	y += 1.5f * paint.getFontSpacing();
	    }

		//confirmation dialog
		if (mActiveConfirmation != ConfirmType.None && mDialogText.size() == 1)
		{
			int bwidth = mButtonBlueImage.getWidth();
			int bheight = mButtonBlueImage.getHeight();
			
			//yes
			int x = mCanvasTargetWidth - bwidth;
			y = mCanvasTargetHeight/2 - bheight;
			
			canvas.drawBitmap(mButtonBlueImage, x, y, null);
			
			paint.setColor(0xFF000000);
			canvas.drawText("YES", x + bwidth/2.5f + 2.0f, y + bheight / 1.75f + 2.0f, paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText("YES", x + bwidth/2.5f, y + bheight / 1.75f, paint);
			
			//no
			y = mCanvasTargetHeight/2 + 10;
			
			canvas.drawBitmap(mButtonBlueImage, x, y, null);
			
			paint.setColor(0xFF000000);
			canvas.drawText("NO", x + bwidth/2.5f + 2.0f, y + bheight / 1.75f + 2.0f, paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText("NO", x + bwidth/2.5f, y + bheight / 1.75f, paint);
		}
	}

	enum TransitionEffect
	{
		None,
		Out,
		In
	};
	
	void QueueTransition(TransitionState state)
	{
		mTransitionEffect = TransitionEffect.Out;
		mTransitionTime = 0;
		mQueuedTransition = state;
	}
	private void DrawTransition(Canvas canvas, float delta)
	{
		final float TRANS_TIME = 0.55f;
		
		mTransitionTime += delta;
		
		float rectHeight;
		if (mTransitionEffect == TransitionEffect.Out)
		{
			// The bars close over 0.55 s. The switch happens at 0.825 s, so the screen stays fully
			// black for the extra time; during In the bars open the same way.
			rectHeight = (mCanvasTargetHeight/2) * (mTransitionTime / TRANS_TIME);
		}
		else
		{
			rectHeight = (mCanvasTargetHeight/2) * (1.0f - mTransitionTime / TRANS_TIME);
		}
		Paint p = new Paint();
		p.setColor(0xFF000000);
		Rect r = new Rect();
		r.set(0, 0, mCanvasTargetWidth, (int)Math.ceil(rectHeight));
		canvas.drawRect(r, p);
		r.set(0, mCanvasTargetHeight - (int)Math.ceil(rectHeight), mCanvasTargetWidth, mCanvasTargetHeight);
		canvas.drawRect(r, p);
		
		if (mTransitionTime > TRANS_TIME * 1.5f)
		{
			if (mTransitionEffect == TransitionEffect.Out)
			{
				mTransitionEffect = TransitionEffect.In;
				mTransitionTime = 0;
				// The cave change runs while the screen is fully covered, between Out and In.
				switch (mQueuedTransition)
				{
				case RandomCaveDown:
					mState = GameState.Cave;
					// From town the first random cave is depth 0; otherwise the player goes one
					// level deeper.
					ChangeCaveRandom(IsInTown() ? 0 : 1);
					break;
					
				case RandomCaveUp:
					mState = GameState.Cave;
					ChangeCaveRandom(-1);
					break;
					
				case Town:
					{
						Point pos = GetReturnToTownPos();
						ChangeCave(97, pos.x*mMap.TILEWIDTH, pos.y*mMap.TILEHEIGHT);
						mState = GameState.Cave;
					}
					break;
					
				case SpecialCave:
					{
						ChangeCave(106, 4*mMap.TILEWIDTH, 11*mMap.TILEHEIGHT);
						SpawnKingMonster();
						mState = GameState.Cave;
					}
					break;
					
				case Lair:
					mHero.curLair = GetLairIndex();
					ChangeCave(108, 16*mMap.TILEWIDTH, 18*mMap.TILEHEIGHT);
					mState = GameState.Cave;
					break;
					
				case Title:
					SaveGameState();
					SetState(GameState.Title);
					break;
					
				case ActualTown:
					{
						Point pos;
						if (mShowIntro)
						{
							pos = new Point(5,5);
						}
						else
						{
							pos = new Point(17,6);
						}
						ChangeCave(110, pos.x*mMap.TILEWIDTH, pos.y*mMap.TILEHEIGHT);
						mState = GameState.Cave;
					}
					break;
					
				case Cave:
					ChangeCave(mMap.mCurCaveIndex, mHero.x, mHero.y);
					mState = GameState.Cave;
					break;
				
				default:
					mState = GameState.Cave;
					break;
				}
				mQueuedTransition = TransitionState.None;
			}
			else
			{
				mTransitionEffect = TransitionEffect.None;
				mQueuedTransition = TransitionState.None;
				// Queued pathfinding and the hero's path are cleared so taps made during the
				// transition do not move the hero.
				mQueuedPathfinding = false;
				mQueuedPathfindingPos.x = -1.0f;
				mQueuedPathfindingPos.y = -1.0f;
				mHero.destx = mHero.x;
				mHero.desty = mHero.y;
				mHero.path.clear();
				
				if (mShowIntro)
				{
					mShowIntro = false;
					if (IsSecondQuest())
					{
						ShowDialog("Whoa!");
						ShowDialog("Where'd that guy come from?");
						ShowDialog("Hey buddy, come over here will ya?");
					}
					else
					{
						mHero.finishedIntro = false;
						ShowDialog("Hey you!");
						ShowDialog("Yeah you!");
						ShowDialog("Come over here and talk to me for a sec will ya?");
					}
				}
			}
		}
	}
}
