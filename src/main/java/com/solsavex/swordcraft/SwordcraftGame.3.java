package com.solsavex.swordcraft;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;

import com.solsavex.grindfree.R;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Game thread holding the map, the hero and the live monster list, and building monsters from the
 * letters stored in cave data.
 */
public class SwordcraftGame extends Thread {

	public Context mContext;
	private SoundPool mSoundPool;

	public boolean mShowIntro;

	public MapData mMap;
	public Hero mHero;
	public ArrayList<Monster> mMonsters;
	public boolean mReturnToVortex;
	public Point mVortexEnd;

	/**
	 * Count stays last so it equals the number of real monster types.
	 */
	public enum MonsterType {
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
	}




	private void playSound(int soundId) {
		AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume / maxVolume;
		// Volume follows the music stream's current ratio, scaled to 40%. With a stream at 10 of
		// 15, each side plays at about 0.27.
		mSoundPool.play(soundId, volume*0.4f, volume*0.4f, 1, 0, 1);
	}

	private Point GetReturnToTownPos()
	{
		Point pos = new Point(34,34);

		//special intro tile
		if(mShowIntro)
		{
			if(IsSecondQuest()) {
				pos.x = 17;
				pos.y = 6;
			}
			else {
				pos.x = 5;
				pos.y = 5;
			}
			return pos;
		}

		//if last tile was vortex snap back near end of vortex
		if(mReturnToVortex)
		{
			// The flag is cleared so the snap back to the vortex happens only once.
			mReturnToVortex = false;

			// The caller must have set mVortexEnd before setting mReturnToVortex.
			pos.x = mVortexEnd.x;
			pos.y = mVortexEnd.y;

			return pos;
		}

		int index = 0;
		if(IsSecondQuest())
		{
			index = 12;
		}

		String townMap = mMap.mCaves.maps.get(index).map[0];
		int townWidth = mMap.mCaves.maps.get(index).roomWidth;

		if(mMap.mCurCaveIndex == 106)
		{
			// indexOf(int) searches for the character whose code equals the cave index, so the
			// town map marks this cave's entrance with that character.
			int offset = townMap.indexOf(mMap.mCurCaveIndex);
			if(IsSecondQuest())
			{
				offset++;
			}
			else
			{
				offset += townWidth;
			}
			// The map string is stored row by row, so division and remainder give the tile. With
			// townWidth 40 and offset 85, the tile is x 5, y 2.
			pos.x = offset%townWidth;
			pos.y = offset/townWidth;
			return pos;
		}


		if(mMap.mCurCaveIndex == 108)
		{
			pos.x = 34;
			pos.y = 34;
			return pos;
		}

		if(mMap.mCurCaveIndex == 110)
		{
			pos.x = 34;
			pos.y = 34;
			return pos;
		}

		// Adding '0' turns cave index 0..9 into the digit '0'..'9' that marks that cave's entrance
		// on the town map. Index 3 looks for '3'.
		int offset = townMap.indexOf((char)(mHero.randomCaveIndex + '0'));
		// The default vortex tile is the one right of the entrance. Each case below moves both
		// tiles to a side that depends on the entrance's surroundings.
		int vortexoffset = offset + 1;

		if(IsSecondQuest())
		{
			switch(mHero.randomCaveIndex)
			{
				case 0:
					offset += townWidth;
					vortexoffset = offset + 1;
					break;
				case 1:
					offset += -1;
					vortexoffset = offset + 1 + townWidth;
					break;
				case 2:
					offset += townWidth;
					vortexoffset = offset - 2*townWidth;
					break;
				case 3:
					offset += townWidth;
					vortexoffset = offset + 2;
					break;
				case 4:
					offset += 1;
					vortexoffset = offset + 1 + townWidth;
					break;
				case 5:
					offset += townWidth;
					vortexoffset = offset + 1;
					break;
				case 6:
					offset += -1;
					vortexoffset = offset + 1 + townWidth;
					break;
				case 7:
					offset += -1;
					vortexoffset = offset - townWidth;
					break;
				case 8:
					offset += -townWidth;
					vortexoffset = offset - 1;
					break;
				case 9:
					offset += 1;
					vortexoffset = offset + townWidth;
					break;
			}
		}
		else
		{
			// Each case shifts the landing tile one step (±1 is a column, ±townWidth is a row) off
			// the entrance so the hero does not land back on it.
			switch(mHero.randomCaveIndex)
			{
				case 0:
					offset += -1;
					vortexoffset = offset + townWidth;
					break;
				case 1:
					offset += townWidth;
					vortexoffset = offset - 1 + townWidth;
					break;
				case 2:
					offset += 1;
					vortexoffset = offset + townWidth;
					break;
				case 3:
					offset += townWidth;
					vortexoffset = offset + 1;
					break;
				case 4:
					offset += -1;
					vortexoffset = offset - townWidth;
					break;
				case 5:
					offset += -townWidth;
					vortexoffset = offset + 1;
					break;
				case 6:
					offset += -1;
					vortexoffset = offset - townWidth;
					break;
				case 7:
					offset += townWidth;
					vortexoffset = offset - townWidth + 1;
					break;
				case 8:
					offset += -townWidth;
					vortexoffset = offset + townWidth + 1;
					break;
				case 9:
					offset += -townWidth;
					vortexoffset = offset - 4*townWidth;
					break;
			}
		}

		pos.x = offset%townWidth;
		pos.y = offset/townWidth;

		// The vortex return point is recorded only when leaving a cave, never from the town
		// itself.
		if(!IsInTown())
		{
			mVortexEnd.x = vortexoffset%townWidth;
			mVortexEnd.y = vortexoffset/townWidth;
		}

		return pos;
	}

	private int GetNumAliveMonsters()
	{
		int count = 0;

		Iterator<Monster> iter = mMonsters.iterator();
		while(iter.hasNext())
		{
			Monster mon = iter.next();

			// Only monsters in the Alive state count. Inactive or dead ones in the list are
			// skipped.
			if(mon.state == Sprite.State.Alive)
			{
				count++;
			}

		}

		return count;
	}


	private int GetNumBossesKilled()
	{
		int count = 0;

		// Exactly ten random caves are checked, so randomCaveBossKilled must hold at least ten
		// entries.
		for(int i = 0; i < 10; i++)
		{
			if(mHero.randomCaveBossKilled[i])
			{
				count++;
			}
		}

		return count;
	}

	public boolean IsSecondQuest()
	{
		return false;
	}



	private char GetBossDropItem()
	{
		char item = '.';

		// Only caves 0 and 1 drop an item. Every other index returns '.'.
		switch(mHero.randomCaveIndex)
		{
			case 0:
				item = 'D';
				break;
			case 1:
				item = 'C';
				break;
		}

		return item;
	}

	public boolean IsInTown()
	{
		// Caves 97 and 110 are both treated as town.
		return mMap.mCurCaveIndex == 97 || mMap.mCurCaveIndex == 110;
	}

	private boolean IsDragonRoom()
	{
		if(mMap.mCurCave.monsterTypes == "p")
		{
			return true;
		}

		return false;
	}

	private boolean IsLowHealth()
	{
		// Low health is at or below 15% of max, rounded up. With healthMax 50, ceil(7.5) = 8, so
		// health 8 or less counts.
		return (mHero.health <= Math.ceil((float)mHero.healthMax*0.15f)) ? true : false;
	}

	private int GetLairIndex()
	{
		int index = 0;
		if(IsInTown())
		{
			int x = (int)mHero.x / mMap.TILEWIDTH;
			int y = (int)mHero.y / mMap.TILEHEIGHT;
			// Row-major tile index of the hero, matching how the lair string is laid out.
			int foundIndex = mMap.mCurCave.roomWidth * y + x;
			int prevfoundIndex = -1;

			//count lair tiles until the one the hero stands on
			do
			{
				// This walks the '*' lair tiles in string order, so the lair number is the
				// position of the hero's tile among them. If the hero is on none, indexOf reaches
				// -1, the loop ends, and mHero.curLair is used instead.
				int nextIndex = mMap.mCurCave.map[0].indexOf('*',prevfoundIndex + 1);
				if(nextIndex == foundIndex)
				{
					return index;
				}
				prevfoundIndex = nextIndex;
				index++;
			} while(prevfoundIndex != -1);
		}

		index = mHero.curLair;

		return index;
	}

	private Monster GenerateDragon()
	{
		Monster mon = null;
		// Level grows by 2 per boss killed and by 15 per extra playthrough. With 3 bosses killed
		// on the second playthrough, the level is 1 + 6 + 15 = 22.
		int level = 1 + GetNumBossesKilled() * 2 + (mHero.playthroughCount - 1) * 15;


		// The Lich King appears only at the deepest level of cave 9. Any other 'p' slot gets a
		// dragon.
		if((mHero.randomCaveIndex == 9) && (mHero.randomCaveDepth[mHero.randomCaveIndex] == mMap.mCurCave.maxDepth))
		{
			//Lich King
			mon = new Monster(MonsterType.Lichking,mContext,(mHero.playthroughCount == 1) ? R.drawable.lichkinginit : R.drawable.lichking, (mHero.playthroughCount == 1) ? R.drawable.lichkinginit2 : R.drawable.lichking2, "Wraith Lord",mHero.playthroughCount, 5000, 1000, 500, 300);
		}
		else {
			//Regular Dragon
			Caves.TileSet set = mMap.mCurCave.tileSet;

			if (set == Caves.TileSet.LavaChamber) {
				// A lava chamber takes the tile set whose ordinal is the current depth minus one.
				// Depth 1 maps to the first TileSet value, so depth must stay within the enum's
				// range.
				set = Caves.TileSet.values()[mHero.randomCaveDepth[mHero.randomCaveIndex] - 1];
			}

			int resid = R.drawable.dragon;
			int resid2 = R.drawable.dragon2;
			String name = "Green Dragon";
			// Tile sets not listed keep the green dragon.
			switch (set) {

				case Desert: {
					resid = R.drawable.dragongold;
					resid2 = R.drawable.dragongold2;
					name = "Gold Dragon";
					break;
				}
				case Taiga: {
					resid = R.drawable.dragonwhite;
					resid2 = R.drawable.dragonwhite2;
					name = "White Dragon";
					break;
				}
				case Caverns: {
					resid = R.drawable.dragonbrown;
					resid2 = R.drawable.dragonbrown2;
					name = "Brown Dragon";
					break;
				}
				case Ocean: {
					resid = R.drawable.dragonblue;
					resid2 = R.drawable.dragonblue2;
					name = "Blue Dragon";
					break;
				}
				case Fire: {
					resid = R.drawable.dragonred;
					resid2 = R.drawable.dragonred2;
					name = "Red Dragon";
					break;
				}
				case Ruins: {
					resid = R.drawable.dragoncyan;
					resid2 = R.drawable.dragoncyan2;
					name = "Cyan Dragon";
					break;
				}
				case Graveyard: {
					resid = R.drawable.dragonpurple;
					resid2 = R.drawable.dragonpurple2;
					name = "Purple Dragon";
					break;
				}
				case Ice: {
					resid = R.drawable.dragonblack;
					resid2 = R.drawable.dragonblack2;
					name = "Black Dragon";
					break;
				}
				default:
					break;
			}


			mon = new Monster(MonsterType.Dragon, mContext, resid, resid2, name, level, 175, 100, 500, 25);
		}

		return mon;
	}


	private Monster SpawnMonster(char type, int level)
	{
		Monster monster = null;
		switch(type)
		{
			case 'a':
				// Speed, the last argument, rises on later playthroughs only for the bat and the
				// goblin.
				monster = new Monster(MonsterType.Cavebat,mContext,R.drawable.cavebat, R.drawable.cavebat2, "Cave Bat",level, 4, 2, 1, mHero.playthroughCount == 1 ? 2.f : 3.5f);
				break;
			case 'b':
				monster = new Monster(MonsterType.Goblin,mContext,R.drawable.goblin, R.drawable.goblin2, "Goblin",level, 3, 1, 1, mHero.playthroughCount == 1 ? 2.f : 3.8f);
				break;
			case 'c':
				monster = new Monster(MonsterType.Demon,mContext, R.drawable.demon, R.drawable.demon2, "Demon",level, 12, 2, 3, 6.f);
				break;
			case 'd':
				monster = new Monster(MonsterType.Flamewasp,mContext,R.drawable.flamewasp, R.drawable.flamewasp2, "Wasp",level, 8, 2, 3, 3.9f);
				break;
			case 'e':
				monster = new Monster(MonsterType.Troll,mContext,R.drawable.troll, R.drawable.troll2, "Troll",level, 13, 3, 8, 6.f);
				break;
			case 'f':
				monster = new Monster(MonsterType.Heatslime,mContext, R.drawable.octopus, R.drawable.octopus2, "Octopus",level, 13, 3, 4, 5.2f);
				break;
			case 'g':
				monster = new Monster(MonsterType.Warwyvern,mContext, R.drawable.warwyvern, R.drawable.warwyvern2, "War Wyvern",level, 12, 3, 8,5.f);
				break;
			case 'h':
				monster = new Monster(MonsterType.Mantorok,mContext, R.drawable.mantorok, R.drawable.mantorok2, "Cyclops",level, 10, 2, 3,5.f);
				break;
			case 'i':
				monster = new Monster(MonsterType.Smoke,mContext, R.drawable.smoke, R.drawable.smoke2, "Smoke",level, 9, 3, 5,4.3f);
				break;
			case 'j':
				monster = new Monster(MonsterType.Snake,mContext, R.drawable.snake, R.drawable.snake2, "Snake",level, 6, 2, 2,3.25f);
				break;
			case 'k':
				monster = new Monster(MonsterType.Spider,mContext, R.drawable.spider, R.drawable.spider2, "Spider",level, 10, 3, 4,4.5f);
				break;
			case 'l':
				monster = new Monster(MonsterType.Spikedcat,mContext, R.drawable.spikedcat, R.drawable.spikedcat2, "Panther",level, 9, 3, 4,3.5f);
				break;
			case 'm':
				monster = new Monster(MonsterType.Stonegolem,mContext, R.drawable.stonegolem, R.drawable.stonegolem2, "Stone Golem",level, 15, 3, 4,6.f);
				break;
			case 'n':
				monster = new Monster(MonsterType.Ghost,mContext, R.drawable.ghost, R.drawable.ghost2, "Ghost",level, 9, 3, 2,4.5f);
				break;
			case 'o':
				monster = new Monster(MonsterType.Infected,mContext, R.drawable.infected, R.drawable.infected2, "Infected",level, 10, 3, 10,5.f);
				break;
			case 'p':
				//dragon
				monster = GenerateDragon();
				break;
			case 'q':
				monster = new Monster(MonsterType.Lavabat,mContext, R.drawable.lavabat, R.drawable.lavabat2, "Lava Bat",level, 16, 3, 11, 5.f);
				break;
			case 'r':
				monster = new Monster(MonsterType.Icebat,mContext, R.drawable.icebat, R.drawable.icebat2, "Frost Bat",level, 12, 3, 10, 5.f);
				break;
			case 's':
				monster = new Monster(MonsterType.Icegolem,mContext, R.drawable.icegolem, R.drawable.icegolem2, "Ice Golem",level, 15, 3, 4, 6.f);
				break;
			case 't':
				monster = new Monster(MonsterType.Blizzard,mContext, R.drawable.blizzard, R.drawable.blizzard2, "Blizzard",level, 9, 3, 5, 4.3f);
				break;
			case 'u':
				monster = new Monster(MonsterType.Bloodworm,mContext, R.drawable.bloodworm, R.drawable.bloodworm2, "Blood Worm",level, 11, 3, 5, 5.f);
				break;
			case 'v':
				monster = new Monster(MonsterType.Viper,mContext, R.drawable.viper, R.drawable.viper2, "Viper",level, 13, 3, 5,5.4f);
				break;
			case 'w':
				monster = new Monster(MonsterType.Wraith,mContext, R.drawable.wraith, R.drawable.wraith2, "Wraithling",level, 17, 3, 6,5.5f);
				break;
			case 'x':
				monster = new Monster(MonsterType.Shade,mContext, R.drawable.shade, R.drawable.shade2, "Shade",level, 13, 3, 2,4.5f);
				break;
			case 'y':
				monster = new Monster(MonsterType.Armadillo,mContext, R.drawable.armadillo, R.drawable.armadillo2, "Armadillo",level, 12, 3, 2,6.f);
				break;
			case 'z':
				monster = new Monster(MonsterType.DarkEntity,mContext, R.drawable.darkentity, R.drawable.darkentity2, "Dark Entity",level, 12, 3, 2,7.f);
				break;
		}


		//always spawn alive with full health, off screen
		monster.state = Sprite.State.Alive;
		monster.health = monster.healthMax;
		monster.alert = false;
		monster.attackDelay = -1;

		monster.x = -1000;
		monster.y = -1000;

		return monster;
	}


	private void SpawnKingMonster()
	{
		// The king is placed on the tile marked '`' in the current room.
		int roomIndex = mMap.mCurCave.map[0].indexOf('`');
		Monster kingMon;

		//special case for giant goblin
		if(mMap.mCurCaveIndex == 106)
		{
			kingMon = new Monster(MonsterType.KingGoblin, mContext, R.drawable.kinggoblin,R.drawable.kinggoblin2, "Goblin King",1, 100, 2, 3,15);
			kingMon.name = "Giant Goblin";

			kingMon.state = Sprite.State.Alive;
		}
		else
		{

			int idx = GetLairIndex();
			switch(idx)
			{
				case 0:
					kingMon = new Monster(MonsterType.KingTroll, mContext, R.drawable.kingtroll,R.drawable.kingtroll2, "Troll King",1, 1000, 2, 3,15);
					kingMon.name = "Troll King";
					break;
				case 1:
					kingMon = new Monster(MonsterType.KingSpider, mContext, R.drawable.kingspider,R.drawable.kingspider2, "Spider King",1, 1000, 2, 3,15);
					kingMon.name = "Spider King";
					break;
				case 2:
					kingMon = new Monster(MonsterType.KingOctopus, mContext, R.drawable.kingoctopus,R.drawable.kingoctopus2, "Octopus King",1, 1000, 2, 3,15);
					kingMon.name = "Octopus King";
					break;
				default:
					kingMon = new Monster(MonsterType.KingDemon, mContext, R.drawable.kingdemon,R.drawable.kingdemon2, "Demon King",1, 1000, 2, 3,15);
					kingMon.name = "Demon King";
					break;
			}

			// A king already swayed in this lair spawns Inactive. idx must be a valid index into
			// lairKingSwayed.
			kingMon.state = mHero.lairKingSwayed[idx] ? Sprite.State.Inactive : Sprite.State.Alive;
		}

		// These stats override the constructor's values so the king scales with the hero rather
		// than with its level.
		kingMon.level = 1;
		// Health is twenty hero hits. Hero attack 10 gives 200.
		kingMon.healthMax = mHero.attack*20;
		kingMon.health = kingMon.healthMax;
		// With hero healthMax 70 and defense 3, the attack is ceil(10 + 2) = 12, enough to get
		// past the hero's defense.
		kingMon.attack = (int)Math.ceil(mHero.healthMax /7f + mHero.defense - 1);
		kingMon.x = (roomIndex%mMap.mCurCave.roomWidth)*mMap.TILEWIDTH;
		kingMon.y = (roomIndex/mMap.mCurCave.roomWidth)*mMap.TILEHEIGHT;
		kingMon.health = kingMon.healthMax;
		kingMon.alert = false;
		kingMon.attackDelay = -1;
		// Speed is multiplied after construction, so the constructor's speed of 15 becomes 37
		// after truncation.
		kingMon.speed = (int)(kingMon.speed * 2.5f);
		mMonsters.add(kingMon);

	}

}
