package com.solsavex.swordcraft;
import android.graphics.Point;

import com.solsavex.grindfree.R;
import java.util.ArrayList;

public class SwordcraftGame extends Thread {
// Contains all data about the map that is currently loaded
    public MapData mMap;
    public ArrayList<Monster> mMonsters;
    public Hero mHero;
    public int mVelX, mVelY;
    public int mDungeonSeed;

    private void PopulateRandomCave(int seed, int numRooms, int curDepth, int maxDepth, String monsterTypes,
                                    Caves.TileSet tileSet) {
        Util.SetRandomSeed(seed + curDepth);
        // Reseeding with seed + curDepth before the layout is built means each depth of a given
        // cave always generates the same layout. The last room asks for a single room; otherwise
        // the count grows by 2 per depth: at depth 3 with 7 rooms, (3 - 1) * 2 + 7 = 11.
        mMap.ChangeCaveRandom(curDepth >= maxDepth ? 1 : (mHero.randomCaveDepth[mHero.randomCaveIndex] - 1) * 2 + numRooms);
        // The 'r' index marks the loaded map as the random cave; ChangeCaveRandom checks it before
        // spawning the sub-boss.
        mMap.mCurCaveIndex = 'r';
        mMap.mCurCave.monsterTypes = monsterTypes;
        mMap.mCurCave.tileSet = tileSet;
        // Reads state set by the seed and depth above, so this must stay after the reseed.
        mMap.mCurCave.monsterLevel = GetRandomCaveMonsterLevel();
        mMap.mCurCave.maxDepth = maxDepth;

        // if this is the last room, use the boss room instead
        if (curDepth >= maxDepth) {
            // The boss room overwrites the generated layout. Its width and height must match the
            // row length of this string, so change all three together.
            mMap.mCurCave.map[0] = "LLLLLLLLLLLL=========LLLLLLLLLLLLLLLLLLLLLLLLLL=///////=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=...p...=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL===...===LLLLLLLLLLLLLLLLLLLLLLLLLL//=...=//LLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=.^.=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=====LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL/////LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL";
            mMap.mCurCave.roomWidth = 35;
            mMap.mCurCave.roomHeight = 21;
            mMap.mCurCave.monsterTypes = "p";
            // Monster types and the cap are set after the shared setup so they override the cave's
            // regular spawn list.
            mMap.mCurCave.maxMonsters = 1;

            // replace the first 'V' tile of each row with floor
            for (int y = 0; y < mMap.mCurCave.roomHeight * mMap.TILEHEIGHT; y += mMap.TILEHEIGHT)
                for (int x = 0; x < mMap.mCurCave.roomWidth * mMap.TILEWIDTH; x += mMap.TILEWIDTH)
                    if (mMap.tileAt(x, y) == 'V') {
                        mMap.updateTile(x, y, '.');
                        // This break leaves only the inner loop, so one 'V' per row is replaced,
                        // not one per room.
                        break;
                    }

            return;
        }
        // if this level's door was already unlocked, replace the '@' tile with ',' and the '%' tile with '.'
        else if (mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] >= curDepth ||
                mHero.randomCaveDepth[mHero.randomCaveIndex] == mMap.mCurCave.maxDepth - 1) {
            int index = mMap.mCurCave.map[0].indexOf('@');
            if (index != -1)
                mMap.updateTile(index, ',');

            index = mMap.mCurCave.map[0].indexOf('%');
            if (index != -1)
                mMap.updateTile(index, '.');
        }
    }

    // changes between rooms in the random cave
    private void ChangeCaveRandom(int delta) {
        // Negative delta moves up, positive down, and zero reloads the current depth. Reaching
        // depth 0 or below leaves for town.
        mHero.randomCaveDepth[mHero.randomCaveIndex] += delta;
        // A key never carries over between rooms.
        mHero.carryingKey = false;
        ClearHeroPathfinding();

        if (mHero.randomCaveDepth[mHero.randomCaveIndex] > 0) {
            // Mixing the cave index and playthrough count into the seed gives each cave and each
            // new playthrough its own layouts.
            int seed = mDungeonSeed + (mHero.randomCaveIndex + 1) * 10 * mHero.playthroughCount;
            switch (mHero.randomCaveIndex) {
                case 0:
                    PopulateRandomCave(seed, 7, mHero.randomCaveDepth[mHero.randomCaveIndex], 7, "ab",
                            Caves.TileSet.Cave);
                    break;
                case 1:
                    PopulateRandomCave(seed, 7, mHero.randomCaveDepth[mHero.randomCaveIndex], 7, "djl",
                            Caves.TileSet.Forest);
                    break;
                case 2:
                    PopulateRandomCave(seed, 7, mHero.randomCaveDepth[mHero.randomCaveIndex], 7, "no",
                            Caves.TileSet.Graveyard);
                    break;
                default:
                    mMap.mCurCave.monsterTypes = "no";
                    mMap.mCurCave.tileSet = Caves.TileSet.Cave;
                    break;
            }

            // the ladder tile the hero arrives on depends on the direction of travel
            char ladder;
            // Going up places the hero on the down ladder 'V'; any other delta uses the up ladder
            // '^'.
            if (delta == -1) ladder = 'V';
            else ladder = '^';

            // set our location on the ladder we came up/down
            {
                for (int y = 0; y < mMap.mCurCave.roomHeight * mMap.TILEHEIGHT; y += mMap.TILEHEIGHT)
                    for (int x = 0; x < mMap.mCurCave.roomWidth * mMap.TILEWIDTH; x += mMap.TILEWIDTH)
                        if (mMap.tileAt(x, y) == ladder) {
                            // The break leaves only the x loop, so a later row holding the same
                            // ladder tile moves the hero again; the last match wins.
                            mHero.x = x;
                            mHero.y = y;
                            break;
                        }
            }
            // stop the hero and make his destination his current position
            mVelX = 0;
            mVelY = 0;
            mHero.destx = mHero.x;
            mHero.desty = mHero.y;
            mHero.path.clear();
            mHero.paint.setColorFilter(null);

            // Fog of war is rebuilt for the new room's size, so it must follow the map change.
            mHero.hasSeenTile = new boolean[mMap.mCurCave.roomWidth * mMap.mCurCave.roomHeight];
            ResetMiniMap();
            ResetMonsters();

            // The dragon sub-boss spawns on every floor of random cave 9 except the boss floor. It
            // must be added after ResetMonsters, or it would be cleared.
            if (mMap.mCurCaveIndex == 'r' && mHero.randomCaveIndex == 9 &&
                    mHero.randomCaveDepth[mHero.randomCaveIndex] != mMap.mCurCave.maxDepth) {

                int spawnPos = mMap.mCurCave.map[0].indexOf('V');
                Monster monster = GenerateDragon();
                // The flat map index is turned into pixels: with width 35, index 40 gives tile
                // column 5, row 1.
                monster.x = spawnPos % mMap.mCurCave.roomWidth * mMap.TILEWIDTH;
                monster.y = spawnPos / mMap.mCurCave.roomWidth * mMap.TILEHEIGHT;
                monster.state = Sprite.State.Alive;
                monster.health = monster.healthMax;
                monster.alert = false;
                monster.attackDelay = -1.0f;
                monster.type = MonsterType.DragonSubBoss;
                // Experience scales with the playthrough, e.g. 1000 on the second.
                monster.expWorth = 500 * mHero.playthroughCount;
                mMonsters.add(monster);
            }

            SaveGameState();
            PlayMusic(R.raw.dungeon, true);
        }
        // go back to the town square
        else {
            Point pos = GetReturnToTownPos();
            // Depth resets to 1 so the next visit starts at the top floor.
            mHero.randomCaveDepth[mHero.randomCaveIndex] = 1;
            mHero.carryingKey = false;
            mHero.poisonTime = 0;
            mHero.fireTime = 0;
            mHero.curseTime = 0;

            ChangeCave('a', pos.x * mMap.TILEWIDTH, pos.y * mMap.TILEHEIGHT);
        }
    }

    // changes between caves
    private void ChangeCave(int caveLetter, float herox, float heroy) {
        mHero.x = herox;
        mHero.y = heroy;
        mHero.destx = mHero.x;
        mHero.desty = mHero.y;
        mVelX = 0;
        mVelY = 0;
        mHero.path.clear();
        mHero.paint.setColorFilter(null);

        // enter the random cave
        if (caveLetter == 'r')
            ChangeCaveRandom(0);
        else {
            if (caveLetter == 'a') {
                // heal the hero if he is alive
                if (mHero.state == Sprite.State.Alive)
                    mHero.health = mHero.healthMax;

                mHero.carryingKey = false;

                // when leaving the lair, replace its '$', '!', '%' and 'Q' tiles with floor
                if (mMap.mCurCaveIndex == 'l')
                    for (int y = 0; y < mMap.mCurCave.roomHeight * mMap.TILEHEIGHT; y += mMap.TILEHEIGHT)
                        for (int x = 0; x < mMap.mCurCave.roomWidth * mMap.TILEWIDTH; x += mMap.TILEWIDTH) {
                            char tile = mMap.tileAt(x, y);
                            if (tile == '$' || tile == '!' || tile == '%' || tile == 'Q') mMap.updateTile(x, y, '.');
                        }

                PlayMusic(R.raw.dungeon, true);
            } else if (caveLetter == 'n') PlayMusic(R.raw.town, true);
            else PlayMusic(R.raw.dungeon, true);

            // in the second quest, cave 'a' loads map 12 but keeps the index of 'a'
            if (caveLetter == 'a' && IsSecondQuest()) {
                mMap.ChangeCave(12);
                // Reset to 'a' because loading map 12 would otherwise leave that index set.
                mMap.mCurCaveIndex = 'a';
            } else
                mMap.ChangeCave(caveLetter - 'a');

            mMap.SetRoom(0);
            mHero.hasSeenTile = new boolean[mMap.mCurCave.roomWidth * mMap.mCurCave.roomHeight];

            if (caveLetter == 'l')
                PopulateLair(mDungeonSeed);
            else if (caveLetter == 'j')
                mMap.mCurCave.monsterLevel = 45 + 55 * (mHero.playthroughCount - 1);

            ResetMonsters();
            SaveGameState();
        }
    }

    /**
     * Count gives the number of real types and must stay last.
     */
    public enum MonsterType {
        Cavebat, Goblin, Demon, Flamewasp, Troll, Heatslime, Warwyvern, Mantorok, Smoke, Snake, Spider, Spikedcat,
        Stonegolem, Ghost, Infected, Dragon, Lavabat, Icebat, Icegolem, Blizzard, Bloodworm, Viper, Wraith, Shade,
        Armadillo, DarkEntity, Lichking, DragonSubBoss, KingIndex, KingTroll, KingSpider, KingOctopus, KingDemon,
        KingGoblin, Count
    }
}
