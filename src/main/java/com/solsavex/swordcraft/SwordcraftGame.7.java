package com.solsavex.swordcraft;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.solsavex.grindfree.R;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Game thread holding the whole world state: the map, the hero, the monsters, the dialog queue and
 * the flags that defer actions until the dialog is dismissed or the next update runs.
 */
public class SwordcraftGame extends Thread
{
    public float mWorldZoomFactor, mWorldZoomTimer;
    public boolean mWorldToast;

    public MapData mMap;

    public Hero mHero;
    public ArrayList<Monster> mMonsters;
    public Monster mTargetMonster;
    public float mMonsterTrackingTimer;
    public float mHeroPathBrightness;

    public int mDroppedEggType;
    public String mDroppedEggName;

    public float mIceDamageTimer;

    public boolean mQueuedLichKingSwap;

    public ArrayList<String> mDialogText;
    public boolean mFinishIntroAfterDialog;
    public boolean mUpgradeDefenseAfterDialog, mUpgradeAttackAfterDialog;
    public boolean mGameOverAfterDialog;
    public boolean mReviveAfterDialog;
    public boolean mEndingQueued;
    public int mTrainerNeeds, mBlacksmithNeeds;
    public boolean mQueuedUsePotion;
    public boolean mQueuedWarpToTown;
    public boolean mQueuedSkipDialog;
    public boolean mDialogWaitingForTouchRelease;

    public boolean mVortexPendingRelease;
    public Point mVortexEnd;
    public boolean mReturnToVortex;

    public int mVelX, mVelY;

    public GameState mState;
    public GameMode mGameMode;

    private float mDeadToastTimer;
    public Context mContext;

    public int mMonsterWithKey;

    public float mWorldFlashTimer;
    public ArrayList<DamageIndicator> mDamageIndicators;

    public boolean mQueuedShowMarketplace;

    /**
     * Floating text such as damage numbers, gold and messages that rises and fades over one
     * second. The caller drops it once Update returns false.
     */
    public class DamageIndicator
    {
        public DamageIndicator(float x, float y, String amount, int color)
        {
            this.x = x;
            this.y = y;
            this.amount = amount;
            this.color = color;
            time = duration;
        }
        /**
         * Moves the text up 10 units per second and fades the alpha linearly. With 0.25 s left,
         * alpha = (0.25 / 1.0) * 255 = 63. Returns false once the time has run out.
         */
        public boolean Update(float delta)
        {
            y -= 10.0f * delta;
            time -= delta;
            // time can go slightly below zero on the last frame, so alpha can come out negative
            // there. The indicator is expired at that point anyway.
            alpha = (int)((time / duration) * 255.0f);

            return time > 0.0f;
        }
        public final float duration = 1.0f;
        public float time = duration;
        public int alpha = 255;
        public float x, y;
        public String amount;
        public int color;

    }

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
        ActualTown,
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
        Select,
    }

    public enum MonsterType
    {
        // regular monsters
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

        // PGP monsters
        Armadillo,
        DarkEntity,
        Lichking,

        // sub boss
        DragonSubBoss,

        // marker separating the lair kings from the other monsters
        KingIndex,

        // lair kings
        KingTroll,
        KingSpider,
        KingOctopus,
        KingDemon,
        KingGoblin,

        /**
         * Number of monster types. The egg drop indexes mHero.eggState by monster.type.ordinal().
         */
        Count,
    }

    public enum EggState
    {
        NotOwned,
        Carried,
        Placed,
        Hatched,
    }

    public enum GameMode
    {
        Normal,
        Hardcore,
    }

    public enum GameEvent
    {
        None,
        TalkToCleric,
        TalkToBlacksmith,
        TalkToTrainer,
        TalkToPrevhero,
        TalkToWiseman,
        TalkToHunter,

        Count,
    }

    public enum GameState
    {
        Title,
        Cave,
        Inventory,
        None,
    }

    /**
     * Per-frame hero update. In order it runs queued dialog dismissal and its follow-up action,
     * then potion use, town warp, environmental damage and status effects, path movement, then
     * tile events when a path ends, then pickups, combat and breaking obstacles. A delta of 0 only
     * handles queued dialog input.
     */
    private void UpdateHero(float delta)
    {
        // A skip waits until the touch that showed the dialog is released, so one tap cannot both
        // open and dismiss a line.
        if(mQueuedSkipDialog && !mDialogWaitingForTouchRelease)
        {
            mQueuedSkipDialog = false;

            if(mDialogText.size() > 0)
            {
                mDialogText.remove(0);

                // Revival runs when exactly one line is left, not at zero, so the remaining line
                // still shows after the hero comes back.
                if(mDialogText.size() == 1)
                {
                    if(mReviveAfterDialog)
                    {
                        mReviveAfterDialog = false;
                        mHero.state = Sprite.State.Alive;
                        mHero.health = mHero.healthMax;
                        // Revival costs half the gold, rounded down for the hero. 7 gold leaves 7
                        // - 3 = 4.
                        mHero.gold -= (mHero.gold / 2);
                        if(mHero.potions == 0)
                            mHero.potions = 1;
                        playSound(SoundEffect.Heal.ordinal());
                    }
                }
                else if(mDialogText.size() == 0)
                {
                    if(mEndingQueued)
                    {
                        mEndingQueued = false;
                        if (IsSecondQuest())
                            QueueTransition(TransitionState.Title);
                        else
                            StartNextPlaythrough();
                        // Returns at once so that no further hero logic runs on the frame that
                        // ends a playthrough.
                        return;
                    }
                    else if(mFinishIntroAfterDialog)
                    {
                        mFinishIntroAfterDialog = false;
                        mHero.finishedIntro = true;
                        return;
                    }
                    else if(mQueuedLichKingSwap)
                    {
                        mQueuedLichKingSwap = false;
                        // Assumes the Lich King is the first entry in mMonsters whenever this flag
                        // is set.
                        Monster monster = mMonsters.get(0); // the Lich King
                        monster.images.put(0, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lichking, null));
                        monster.images.put(1, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lichking2, null));
                        // "heal" and strengthen king
                        monster.attack = (int)(monster.attack * 1.25f);
                        monster.healthMax = (int)(monster.healthMax * 1.25f);
                        // Health grows by 1.24 while healthMax grows by 1.25. At 500/1000 this
                        // gives 620/1250.
                        monster.health = (int)(monster.health * 1.24f);
                    }
                    else if(mUpgradeDefenseAfterDialog)
                    {
                        mUpgradeDefenseAfterDialog = false;

                        // Both upgrade branches show a follow-up line through ShowDialog, which
                        // starts another dialog.
                        if(mHero.gold < mTrainerNeeds)
                        {
                            ShowDialog("TRAINER: Looks like you're a little short on cash " + "dude!" + " Come back when you have enough!");
                        }
                        else
                        {
                            // Each purchase adds one more point than the one before: +1, then +2,
                            // then +3. The lower bound of 1 guards against a negative upgrade
                            // count.
                            int defenseUpgrade = mHero.defenseUpgrades+1;
                            if(defenseUpgrade < 1)
                                defenseUpgrade = 1;
                            ShowDialog("TRAINER: All right " + "dude" + ", let's pump you up so you can absorb +" + defenseUpgrade + " more damage! Thanks for the " + mTrainerNeeds + " GOLD!");
                            mHero.defense += defenseUpgrade;
                            mHero.defenseUpgrades++;
                            mHero.gold -= mTrainerNeeds;
                            // The next price comes from the new defense. With defense 5 it is (5 +
                            // 1) * 100 = 600.
                            mTrainerNeeds = (int)((mHero.defense + 1) * 100);
                            SaveGameState();
                        }
                    }
                    else if(mUpgradeAttackAfterDialog)
                    {
                        mUpgradeAttackAfterDialog = false;

                        if(mHero.gold < mBlacksmithNeeds)
                        {
                            ShowDialog("BLACKSMITH: Sorry lad, yer going to need more GOLD than that!");
                        }
                        else
                        {
                            int attackUpgrade = mHero.attackUpgrades+1;
                            if(attackUpgrade < 1)
                                attackUpgrade = 1;
                            ShowDialog("BLACKSMITH: Good stuff lad, I'll take yer " + mBlacksmithNeeds + " GOLD and make yer weapon +" + attackUpgrade + " stronger!");
                            mHero.attack += attackUpgrade;
                            mHero.attackUpgrades+=1;
                            mHero.gold -= mBlacksmithNeeds;
                            // The next price is the new attack times 100. With attack 8 it is 800.
                            mBlacksmithNeeds = (int)mHero.attack*100;
                            SaveGameState();
                        }
                    }
                    else if(mGameOverAfterDialog)
                    {
                        mGameOverAfterDialog = false;
                        QueueTransition(TransitionState.Title);
                    }
                    else if (mQueuedShowMarketplace) {
                        SendShowMarketplaceMessage();
                    }
                }
            }
        }

        if (delta == 0.0f)
            return; // no time passed, so only the queued dialog input is handled

        if(mQueuedUsePotion)
        {
            mQueuedUsePotion = false;

            if(mHero.potions>0 && mHero.health < mHero.healthMax && mHero.state == Sprite.State.Alive)
            {
                // Heals potionStrength * 100 truncated to int, capped at healthMax. The shown
                // amount is the uncapped value.
                int amount = (int)mHero.potionStrength*100;
                mHero.potions-=1;
                mHero.health += amount;
                if(mHero.health > mHero.healthMax)
                    mHero.health = mHero.healthMax;

                mDamageIndicators.add(new DamageIndicator(mHero.x+mHero.width*0.5f, mHero.y, "+" + amount + "HP", 0x44FF44));
                playSound(SoundEffect.Heal.ordinal());
            }
        }

        if(mQueuedWarpToTown)
        {
            mQueuedWarpToTown = false;

            if(!IsInTown())
            {
                boolean warpAllowed = true;

                if(mHero.state == Sprite.State.Alive)
                {
                    for(Monster monster : mMonsters)
                    {
                        if(monster.state != Sprite.State.Alive)
                            continue;

                        // The warp is refused if any living monster is within 3.5 tiles on both
                        // axes. This check only happens while the hero is alive, so a dead hero
                        // can always warp.
                        if(Math.abs(monster.x - mHero.x) <= (mMap.TILEWIDTH * 3.5f) &&
                           Math.abs(monster.y - mHero.y) <= (mMap.TILEHEIGHT * 3.5f))
                        {
                            // too close!
                            warpAllowed = false;
                            break;
                        }
                    }
                }

                if(warpAllowed)
                {
                    // remember where hero was for return to cave
                    mHero.warpReturnX = mHero.x;
                    mHero.warpReturnY = mHero.y;
                    mHero.warpReturnCave = mMap.mCurCaveIndex;
                    mHero.randomCaveDepth[mHero.randomCaveIndex] = 1;
                    mHero.carryingKey = false;
                    mHero.poisonTime = 0;
                    mHero.fireTime = 0;
                    mHero.curseTime = 0;
                    QueueTransition(TransitionState.Town);
                }
                else
                {
                    // tell the player why the warp failed
                    float herocenterx = mHero.x + mHero.width/2;
                    float herocentery = mHero.y + mHero.height/2;
                    // The message snaps to the tile under the hero's centre and is shifted 60 left
                    // so the longer text sits roughly centred.
                    mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH - 60, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, "Monsters Near!", 0xFFA468));
                }
            }
            // the rest of the update is skipped on a frame with a queued warp
            return;
        }

        // Without the cloak, the ice forest tints the hero and takes playthroughCount * 2 health
        // every 0.05 s. On the second playthrough that is 4 per tick, or 80 per second.
        if(mMap.mCurCave.tileSet == Caves.TileSet.IceForest && !mHero.hasCloak)
        {
            mHero.paint.setColorFilter(new PorterDuffColorFilter(0xFF66AAFF, PorterDuff.Mode.MULTIPLY));
            mIceDamageTimer -= delta;
            if(mIceDamageTimer < 0)
            {
                mIceDamageTimer = 0.05f; // twenty times a second
                if(mHero.health > 0)
                {
                    mHero.health -= mHero.playthroughCount*2;
                    CheckHeroDied();
                }
            }
        }

        // Play time is counted before poison halves delta, so it stays real time.
        mHero.timePlayed += delta;

        mHero.isAttacking = false;

        mHeroPathBrightness += delta;
        if(mHeroPathBrightness > 2.0f)
            mHeroPathBrightness = 0.0f;

        if(mTargetMonster != null)
        {
            mMonsterTrackingTimer -= delta;
            if(mMonsterTrackingTimer < 0.0f)
            {
                mMonsterTrackingTimer = 0.3f; // recheck path about three times per second
                QueueHeroPathfinding(mTargetMonster.x, mTargetMonster.y);
            }
        }

        // Only one status effect is processed per frame, with poison taking precedence over curse
        // and curse over fire. The timers of the effects not processed do not count down
        // meanwhile.
        if(mHero.poisonTime > 0)
        {
            mHero.paint.setColorFilter(new PorterDuffColorFilter(0xFFFF00FF, PorterDuff.Mode.MULTIPLY));
            mHero.poisonTime -= delta;
            if(mHero.poisonTime <= 0.0f)
                mHero.paint.setColorFilter(null);
            // The halved delta applies to everything below: movement, animation, attack cooldown
            // and the key follow.
            delta *= 0.5f; // poison slows the rest of the hero update down
        }
        else if(mHero.curseTime > 0)
        {
            mHero.paint.setColorFilter(new PorterDuffColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY));
            mHero.curseTime -= delta;
            if(mHero.curseTime <= 0.0f)
                mHero.paint.setColorFilter(null);
        }
        else if(mHero.fireTime > 0)
        {
            // Fire deals damage each time the rounded remaining time changes, roughly once per
            // second. With fireTime 2.6 to 2.4, round gives 3 then 2, so one tick. The damage is
            // 3% of healthMax rounded up: healthMax 150 gives ceil(4.5) = 5.
            int previousTick = Math.round(mHero.fireTime);
            mHero.fireTime -= delta;
            int currentTick = Math.round(mHero.fireTime);
            if(previousTick != currentTick)
            {
                mHero.paint.setColorFilter(new PorterDuffColorFilter(0xFFF76722, PorterDuff.Mode.MULTIPLY));
                int damage = (int)Math.ceil(mHero.healthMax * 0.03);
                mHero.health -= damage;
                playSound(SoundEffect.MonsterAttack.ordinal());
                mDamageIndicators.add(new DamageIndicator(mHero.x + mHero.width*0.5f-30, mHero.y, "Fire! " + damage, 0xF76700));
                CheckHeroDied();
            }
            if(mHero.fireTime <= 0.0f)
                mHero.paint.setColorFilter(null);
        }

        // The revive reminder repeats every 15 s while dead. It is skipped in cave 110 and in
        // Hardcore mode.
        if(mHero.state == Sprite.State.Dead && mMap.mCurCaveIndex != 110 && mGameMode == GameMode.Normal)
        {
            mDeadToastTimer -= delta;
            if(mDeadToastTimer < 0)
            {
                mDeadToastTimer = 15.0f;
                ShowToast("Return to CLERIC in TOWN to REVIVE");
            }
        }

        ProcessHeroPathfinding();

        float oldx = mHero.x;
        float oldy = mHero.y;
        // get the full path, update the hero position
        if(mHero.path.size() > 0)
        {
            int curIndex = mHero.path.get(0);
            // The tile at the next path step decides what happens. Locked doors and obstacles the
            // hero has no tool for cancel the whole path, and the hero stands still.
            char tile = mMap.tileAt(curIndex);

            if(tile == '@')
            {
                if(mHero.carryingKey)
                {
                    mMap.updateTile(curIndex, '.'); // open the door
                    mHero.carryingKey = false;
                    // Remembers the depth at which this random cave's door was opened.
                    mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] = mHero.randomCaveDepth[mHero.randomCaveIndex];

                    playSound(SoundEffect.Unlock.ordinal());
                    
                    // The check is true when no locked door '@' is left in the first map row of
                    // this cave. In cave 108 that brings out the king.
                    boolean monsterRemains = (mMap.mCurCave.map[0].indexOf('@') == -1);
                    if(monsterRemains && mMap.mCurCaveIndex == 108)
                    {
                        SpawnKingMonster();
                    }
                }
                else
                {
                    mVelX = 0;
                    mVelY = 0;
                    mHero.path.clear(); // cancel the path
                    ShowDialog("The door is LOCKED...");
                }
            }
            else if(tile == 'B' && !mHero.hasPickaxe)
            {
                mVelX = 0;
                mVelY = 0;
                mHero.path.clear(); // cancel the path
                ShowDialog("A BOULDER blocks the way...");
            }
            else if(tile == 'X' && !mHero.hasHammer)
            {
                mVelX = 0;
                mVelY = 0;
                mHero.path.clear(); // cancel the path
                ShowDialog("A LAVA ROCK blocks the way...");
            }
            else if(tile == 'W' && !mHero.hasFlippers)
            {
                mVelX = 0;
                mVelY = 0;
                mHero.path.clear(); // cancel the path
                ShowDialog("WATER blocks the way...");
            }
            else if(tile == 'L' && !mHero.hasBoots)
            {
                mVelX = 0;
                mVelY = 0;
                mHero.path.clear(); // cancel the path
                ShowDialog("LAVA blocks the way...");
            }
            else if (tile == 'Z' && !mHero.finishedIntro) {
                // prevhero
                mVelX = 0;
                mVelY = 0;
                mHero.path.clear();
                mHero.pathFinishedEvent = GameEvent.TalkToPrevhero;
            }
            else
            {
                // Converts the linear tile index to pixels. With roomWidth 40, index 85 gives
                // column 5 and row 2.
                mHero.destx = (curIndex % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
                mHero.desty = (curIndex / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;
                // X uses >=, so the hero heads right even when already aligned. The overshoot
                // clamp below pins it back to destx.
                if(mHero.destx < mHero.x)
                    mVelX = -mHero.speed;
                else if(mHero.destx >= mHero.x)
                    mVelX = mHero.speed;

                if(mHero.desty > mHero.y)
                    mVelY = mHero.speed;
                else if(mHero.desty < mHero.y)
                    mVelY = -mHero.speed;

                if(mHero.destx != mHero.x)
                    mHero.FlipX(mVelX < 0);
            }
        }
        else
        {
            mVelX = 0;
            mVelY = 0;
        }

        mHero.x += mVelX*delta;
        mHero.y += mVelY*delta;
        // If this frame's step crossed the destination, the hero snaps onto it. That makes the
        // exact equality test that advances the path reliable.
        if((oldx <= mHero.destx && mHero.x > mHero.destx) || (oldx >= mHero.destx && mHero.x < mHero.destx))
            mHero.x = mHero.destx;
        if((oldy <= mHero.desty && mHero.y > mHero.desty) || (oldy >= mHero.desty && mHero.y < mHero.desty))
            mHero.y = mHero.desty;

        // check special boss event clauses
        if(IsDragonRoom() && oldy >= (mMap.TILEHEIGHT * 7) && mHero.y < (mMap.TILEHEIGHT * 7))
        {
            // open the way
            for(int i = 15; i < 18; i++)
                mMap.updateTile(mMap.TILEWIDTH * i, mMap.TILEHEIGHT * 9, '=');
            for(int i = 14; i < 19; i++)
                mMap.updateTile(mMap.TILEWIDTH * i, mMap.TILEHEIGHT * 10, '/');
            for(int i = 14; i < 19; i++)
                mMap.updateTile(mMap.TILEWIDTH * i, mMap.TILEHEIGHT * 11, 'L');
        }

        // Captured before the step is removed, so tile events below fire only on the frame a path
        // finishes.
        boolean wasTraversingPath = (mHero.path.size() > 0);

        // when destination is reached, look to next part of path
        if(wasTraversingPath && mHero.x == mHero.destx && mHero.y == mHero.desty)
        {
            int offset = mHero.path.get(0);
            mHero.path.remove(0);
            if(mHero.path.size() > 0)
            {
                // The key follows the tile the hero just left, trailing one step behind.
                mHero.keydestx = mMap.TILEWIDTH * (offset % mMap.mCurCave.roomWidth);
                mHero.keydesty = mMap.TILEHEIGHT * (offset / mMap.mCurCave.roomWidth);
            }
        }

        // no frames for potions and no frames for attack with no movement
        if(mHero.attackDelay > 0.0f && mHero.attackDelay < 0.30f)
        {
            mHero.frameTime = 0.0f;
            mHero.SetCurFrame(0);
        }
        else if(!mHero.path.isEmpty())
        {
            mHero.frameTime += delta;
            if(mHero.frameTime > 0.30f && mHero.state == Sprite.State.Alive)
            {
                mHero.frameTime = 0;
                mHero.curFrame = mHero.curFrame == 0 ? 2:0;
            }
        }

        // don't do stairs options when still walking
        if(mHero.path.isEmpty())
        {
            if(mHero.pathFinishedEvent != GameEvent.None)
                HandlePathFinishedEvent();

            // when target destination reached check special events
            if(wasTraversingPath) // check to make sure path was just finished
            {
                char tile = mMap.tileAt(mHero.x, mHero.y);

                if(tile >= '0' && tile <= '9')
                {
                    // figure out which
                    int dungeonIndex = tile - '0';
                    mHero.randomCaveIndex = dungeonIndex;
                    QueueTransition(TransitionState.RandomCaveDown);
                }
                else if(mMap.tileAt(mHero.x, mHero.y) == '~')
                {
                    QueueTransition(TransitionState.ActualTown);
                }
                else if(tile >= 'a' && tile <= 'z' || tile == '*')
                {
                    // in cave 110 monster tiles show the egg dialog, except the 'a' exit on row 6
                    boolean townMonster = (mMap.mCurCaveIndex == 110) && !(tile == 'a' && mHero.y / mMap.TILEHEIGHT == 6);
                    if(townMonster) {
                        ShowMonsterEggDialog(tile);
                    } else {
                        // 'r' keeps the current state. Every other cave exit switches to the cave
                        // state and starts the zoom and flash effect.
                        if (tile != 'r')
                            mState = GameState.Cave;
                        mWorldFlashTimer = 0.5f;
                        mWorldZoomFactor = 0.0f;
                        mWorldZoomTimer = 1.5f;
                        mWorldToast = false;
                        switch (tile) {
                            case '*':
                                QueueTransition(TransitionState.Lair);
                                break;
                            case 'a':
                                if(mMap.mCurCaveIndex == 98)
                                {
                                    ChangeCave(97, mMap.TILEWIDTH * 22, mMap.TILEHEIGHT * 4);
                                }
                                else if(mMap.mCurCaveIndex == 103)
                                {
                                    ChangeCave(97, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 10);
                                }
                                else if (mMap.mCurCaveIndex == 106 || mMap.mCurCaveIndex == 108 || mMap.mCurCaveIndex == 110)
                                {
                                    QueueTransition(TransitionState.Town);
                                }
                                break;
                            case 'b':
                                if(IsInTown())
                                {
                                    ChangeCave(98, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 3);
                                }
                                else
                                {
                                    if(mMap.mCurCaveIndex == 99)
                                    {
                                        ChangeCave(98, mMap.TILEWIDTH * 36, mMap.TILEHEIGHT * 37);
                                    }
                                }
                                break;
                            case 'c':
                                if(mMap.mCurCaveIndex == 98)
                                {
                                    ChangeCave(99, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 7);
                                }
                                else if(mMap.mCurCaveIndex == 100)
                                {
                                    ChangeCave(99, mMap.TILEWIDTH * 22, mMap.TILEHEIGHT * 3);
                                }
                                break;
                            case 'd':
                                if(mMap.mCurCaveIndex == 99)
                                {
                                    ChangeCave(100, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 3);
                                }
                                else if(mMap.mCurCaveIndex == 101)
                                {
                                    ChangeCave(100, mMap.TILEWIDTH * 36, mMap.TILEHEIGHT * 4);
                                }
                                else if(mMap.mCurCaveIndex == 102)
                                {
                                    ChangeCave(100, mMap.TILEWIDTH * 37, mMap.TILEHEIGHT * 27);
                                }
                                break;
                            case 'e':
                                if(mMap.mCurCaveIndex == 100)
                                {
                                    ChangeCave(101, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 3);
                                }
                                // This check is not chained with else, but the two cave indices
                                // cannot both match.
                                if(mMap.mCurCaveIndex == 105)
                                {
                                    ChangeCave(101, mMap.TILEWIDTH * 33, mMap.TILEHEIGHT * 11);
                                }
                                break;
                            case 'f':
                                ChangeCave(102, mMap.TILEWIDTH * 10, mMap.TILEHEIGHT * 3);
                                break;
                            case 'g':
                                if(IsInTown())
                                {
                                    ChangeCave(103, mMap.TILEWIDTH * 77, mMap.TILEHEIGHT * 16);
                                }
                                else
                                {
                                    if(mMap.mCurCaveIndex == 104)
                                    {
                                        ChangeCave(103, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 22);
                                    }
                                }
                                break;
                            case 'h':
                                if(mMap.mCurCaveIndex == 103)
                                {
                                    ChangeCave(104, mMap.TILEWIDTH * 33, mMap.TILEHEIGHT * 18);
                                }
                                break;
                            case 'i':
                                if(mMap.mCurCaveIndex == 101)
                                {
                                    ChangeCave(105, mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 11);
                                }
                                break;
                            case 'j':
                                QueueTransition(TransitionState.SpecialCave);
                                break;
                            case 'r':
                                if(IsInTown())
                                {
                                    // Entering from town clamps the stored depth to the hero
                                    // level, otherwise steps back one level. The result is never
                                    // below 0. The transition then enters one level down.
                                    if(mHero.randomCaveDepth[mHero.randomCaveIndex] > mHero.level)
                                        mHero.randomCaveDepth[mHero.randomCaveIndex] = mHero.level; // limit dungeon depth to the hero's level
                                    else
                                        mHero.randomCaveDepth[mHero.randomCaveIndex] = Math.max(0, mHero.randomCaveDepth[mHero.randomCaveIndex] - 1); // restore to last level
                                }
                                QueueTransition(TransitionState.RandomCaveDown);
                                QueueTransition(TransitionState.SpecialCave);
                                break;
                        }
                    }
                }
                else if(tile == 'V')
                {
                    if(mMap.mCurCaveIndex == 114)
                    {
                        if(mHero.state == Sprite.State.Alive)
                        {
                            // On the last level before the boss of an unbeaten random cave, every
                            // monster must be dead to go down. The door is then marked unlocked at
                            // that depth.
                            if(mHero.randomCaveDepth[mHero.randomCaveIndex] == (mMap.mCurCave.maxDepth-1) && !mHero.randomCaveBossKilled[mHero.randomCaveIndex]) // also check for boss
                            {
                                int monsterCount = GetNumAliveMonsters();
                                if(monsterCount == 0)
                                {
                                    mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] = mMap.mCurCave.maxDepth-1;
                                    
                                    playSound(SoundEffect.DownStairs.ordinal());
                                    QueueTransition(TransitionState.RandomCaveDown);
                                }
                                else
                                {
                                    ShowDialog("Lair blocked by mysterious force... " + monsterCount + (monsterCount == 1 ? " monster remains on this level...":" monsters remain on this level..."));
                                }
                            }
                            else
                            {
                                playSound(SoundEffect.DownStairs.ordinal());
                                QueueTransition(TransitionState.RandomCaveDown);
                            }
                        }
                    }
                    else
                    {
                        playSound(SoundEffect.DownStairs.ordinal());
                        // Stairs in fixed caves move to the neighbouring cave index and keep the
                        // hero's pixel position.
                        ChangeCave(mMap.mCurCaveIndex + 1, mHero.x, mHero.y);
                    }
                }
                else if(tile == '^')
                {
                    playSound(SoundEffect.UpStairs.ordinal());

                    if(mMap.mCurCaveIndex == 114)
                        QueueTransition(TransitionState.RandomCaveUp);
                    else
                        ChangeCave(mMap.mCurCaveIndex - 1, mHero.x, mHero.y);
                }
                else
                {
                    if (mHero.state == Sprite.State.Alive) {
                        if (mMap.tileAt(mHero.x, mHero.y) == 'D') {
                            ShowDialog("Found DRAGON FANG!");
                            mHero.fangs++;
                            mMap.updateTile(mHero.x, mHero.y, '.');
                        }
                        else if(mMap.tileAt(mHero.x, mHero.y) == 'C')
                        {
                            ShowDialog("Found DIVINE CRYSTAL!");
                            ShowDialog("Suddenly a voice BOOMS out...");
                            ShowDialog("Mwa ha, not so fast there boy!");
                            ShowDialog("I figured out your secret!");
                            ShowDialog("You're just the DEMO VERSION HERO!");
                            ShowDialog("Which means... I can take your treasures away!");
                            ShowDialog("And there's nothing you can do about it!");
                            ShowDialog("YOINK!");
                            ShowDialog("Good luck getting any further without the DIVINE CRYSTAL!");
                            ShowDialog("Mwa ha ha ha!!!");
                            mMap.updateTile(mHero.x, mHero.y, '.');
                        }
                    }
                }

                // special warp case back from cave
                if(IsInTown() && !mVortexPendingRelease)
                {
                    int heromapx = (int)mHero.x / mMap.TILEWIDTH;
                    int heromapy = (int)mHero.y / mMap.TILEHEIGHT;

                    if (mMap.mCurCaveIndex == 110) // special cave
                    {
                        // check if at special port for returning to a cave
                        if (heromapx == 17 && heromapy == 6 && mVortexEnd.x != -1 && mVortexEnd.y != -1) {
                            // return to cave
                            mVortexPendingRelease = true;
                            mReturnToVortex = true;
                            QueueTransition(TransitionState.Town);
                        }
                    }
                    else // normal town
                    {
                        if (heromapx == mVortexEnd.x && heromapy == mVortexEnd.y) {
                            // enable warping to cave
                            mVortexPendingRelease = true;
                            QueueTransition(TransitionState.ActualTown);
                        }
                    }
                }
            }
        }

        if(mHero.state == Sprite.State.Alive)
        {
            float herocenterx = mHero.x + mHero.width/2;
            float herocentery = mHero.y + mHero.height/2;
            // Pickups use the hero's centre tile. Stairs and doors use the top-left corner.
            char tile = mMap.tileAt(herocenterx, herocentery);
            // check for pick up and fight items
            if(tile == '$' || tile == '!')
            {
                // Gold scales with cave index and depth, plus 80 for each playthrough after the
                // first. Cave 2 at depth 3 on playthrough 1 gives a base of 17, and the random
                // amount lies in 15 to 23. '!' gives ceil(17 * 0.85 * 5) = 73.
                int baseamount = mHero.randomCaveIndex*7 + mHero.randomCaveDepth[mHero.randomCaveIndex];

                if(mHero.playthroughCount != 1)
                    baseamount += (mHero.playthroughCount-1)*80;

                int amount = (int)Math.ceil(baseamount* 0.85f + (Math.random() * baseamount * 0.5f));
                if(tile == '!')
                    amount = (int)Math.ceil(baseamount*0.85f * 5);

                // Caves 106 and 108 give 1 or 2 gold times the playthrough count, multiplied by 5
                // for '!'.
                if(mMap.mCurCaveIndex == 106 || mMap.mCurCaveIndex == 108) // these caves use reward amounts based on playthrough count
                {
                    amount = (int)(Math.random() < 0.5 ? 1 : 2) * mHero.playthroughCount;
                    if(tile == '!')
                        amount *= 5;
                }
                else if(mHero.randomCaveBossKilled[mHero.randomCaveIndex])
                    amount *= 0.1f; // boss already beaten, so gold is greatly reduced

                if (amount < 1)
                    amount = 1; // always at least one gold

                mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, "+" + amount + "G", 0xFFCC00));
                mHero.gold += amount;
                mMap.updateTile(herocenterx, herocentery, '.');
                playSound(SoundEffect.Gold.ordinal());
            }
            else if(tile == 'Q')
            {
                // item!
                if(mHero.potions >= 9)
                {
                    // show a max-count indicator unless one is already showing
                    boolean alreadySent = false;
                    String amount = "Potions maxed";
                    for(DamageIndicator indicator : mDamageIndicators)
                    {
                        // This compares references, not text. It only matches indicators built
                        // from this same literal, since string literals are interned.
                        if(indicator.amount == amount)
                        {
                            alreadySent = true;
                            break;
                        }
                    }
                    if(!alreadySent)
                    {
                        int color = 0x33FF33;
                        int tempx = (int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH;
                        int tempy = (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT;
                        mDamageIndicators.add(new DamageIndicator(tempx, tempy, amount, color));
                    }
                }
                else
                {
                    int amount = 1;
                    if(IsInTown()) // town pickups give 3 potions
                    {
                        amount = 3;
                    }
                    // Town pickups are trimmed to the cap. With 8 potions, 3 becomes 1.
                    if(mHero.potions + amount > 9)
                        amount = 9 - mHero.potions;
                    mHero.potions += amount;
                    mMap.updateTile(herocenterx, herocentery, '.');

                    int color = 0x33FF33;
                    String built = "+" + amount + " Potion";

                    int tempx = (int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH;
                    int tempy = (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT;
                    mDamageIndicators.add(new DamageIndicator(tempx, tempy, built, color));
                    playSound(SoundEffect.Gold.ordinal());
                }
            }
            else if(tile == 'E' && !IsInTown())
            {
                // An 'E' tile with no pending egg type is just cleared. Only one dropped egg is
                // tracked at a time.
                if (mDroppedEggType != -1) {
                    // if eggtype is not -1, this is the special egg
                    mHero.eggState[mDroppedEggType] = EggState.Carried;
                    ShowDialog("Found " + mDroppedEggName + " EGG!");
                    mDroppedEggType = -1;
                    mDroppedEggName = "";
                }
                mMap.updateTile(herocenterx, herocentery, '.');
            }
            else if(tile == '%' && !mHero.carryingKey)
            {
                mHero.carryingKey = true;
                mHero.keyx = mHero.x;
                mHero.keyy = mHero.y;
                mHero.keydestx = mHero.keyx;
                mHero.keydesty = mHero.keyy;

                int color = 0xEEEEEE;
                String built = "Got KEY!";
                int tempx = (int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH - 10;
                int tempy = (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT;
                mDamageIndicators.add(new DamageIndicator(tempx, tempy, built, color));
                mMap.updateTile(herocenterx, herocentery, '.'); // remove the item
            }

            // The key eases toward keydest along each axis at hero speed without overshooting.
            if(mHero.carryingKey) // still carrying
            {
                // move the key for visual effect
                if(mHero.keyx > mHero.keydestx)
                {
                    mHero.keyx -= mHero.speed*delta;
                    if(mHero.keyx < mHero.keydestx)
                        mHero.keyx = mHero.keydestx;
                }
                else if(mHero.keyx < mHero.keydestx)
                {
                    mHero.keyx += mHero.speed*delta;
                    if(mHero.keyx > mHero.keydestx)
                        mHero.keyx = mHero.keydestx;
                }
                if(mHero.keyy > mHero.keydesty)
                {
                    mHero.keyy -= mHero.speed*delta;
                    if(mHero.keyy < mHero.keydesty)
                        mHero.keyy = mHero.keydesty;
                }
                else if(mHero.keyy < mHero.keydesty)
                {
                    mHero.keyy += mHero.speed*delta;
                    if(mHero.keyy > mHero.keydesty)
                        mHero.keyy = mHero.keydesty;
                }
            }

            // check collisions
            for(Monster monster : mMonsters)
            {
                // Dead monsters are skipped. A monster that is still dying blocks passage while
                // its flash time is above 0.3 s.
                if(monster.state != Sprite.State.Alive)
                {
                    if(monster.state == Sprite.State.Dying)
                    {
                        if(monster.damageFlashTime > 0.3f)
                        {
                            // if monster is 'dying', you can't pass it until it has gone down most of the way
                            mHero.x = oldx;
                            mHero.y = oldy;
                        }
                    }
                    continue;
                }
                // Bumping a living monster puts the hero back to the old position and counts as an
                // attack. Damage lands only when attackDelay has run out, and never on a Wraith
                // without the ring.
                if(mHero.CheckCollision(monster))
                {
                    mHero.x = oldx;
                    mHero.y = oldy;
                    // start a battle with this monster
                    monster.labelTime = 1.0f;
                    mHero.isAttacking = true;
                    if(mHero.attackDelay <= 0.0f && ((monster.type != MonsterType.Wraith) || mHero.hasRing))
                    {
                        mHero.SetCurFrame(1); // switch to frame 1 now when attacking
                        // apply damage now
                        int damage = Math.round(mHero.attack*0.93f + (((float)Math.random()*(mHero.attack * 0.28f))));

                        // Random cave 9 cuts damage to 70% until all 4 sword pieces are held. The
                        // minimum of 1 is applied afterwards.
                        if(mHero.randomCaveIndex == 9 && mHero.swordPieces < 4)
                            damage *= 0.7f;

                        if(damage < 1)
                            damage = 1;

                        if(monster.type == MonsterType.DragonSubBoss && mHero.swordPieces >= 4) // special case
                            damage *= 4;

                        // A critical roll replaces all the earlier scaling, including the dragon
                        // sub-boss multiplier. Roll below 0.025: 2.5x attack. Roll from 0.025 to
                        // 0.065: 1.5x.
                        int specialType = 0; // 0 = none, 1 = critical, 2 = super critical
                        double roll = Math.random();
                        if(roll < 0.025) // 2.5%
                        {
                            specialType = 2;
                            damage = Math.round(mHero.attack * 2.5f);
                        }
                        else if(roll < 0.065) // 6.5%
                        {
                            specialType = 1;
                            damage = Math.round(mHero.attack * 1.5f);
                        }
                        // Ghost and Infected always take exactly 1, and a Wraith without the ring
                        // takes 0 and shows "Miss". This happens after crits. Curse then divides
                        // by 3, so a 1 becomes 0.
                        if(monster.type == MonsterType.Ghost || monster.type == MonsterType.Infected)
                            damage = 1;
                        else if(monster.type == MonsterType.Wraith && !mHero.hasRing)
                            damage = 0;

                        if(mHero.curseTime > 0)
                            damage /= 3;

                        mHero.attackDelay = 0.65f;
                        int oldhealth = monster.health;
                        monster.health -= damage;
                        monster.damageFlashTime = 0.1f;

                        String built = damage > 0 ? damage + "":"Miss";
                        if(specialType == 2)
                            built += "!!";
                        else if(specialType == 1)
                            built += "!";
                        if(monster.type == MonsterType.Lichking)
                        {
                            int halfhealth = monster.healthMax/2;
                            // The swap is queued only on the hit that crosses half health, so it
                            // happens once. It runs after the dialog empties.
                            if(oldhealth > halfhealth && monster.health <= halfhealth)
                            {
                                if(IsSecondQuest())
                                {
                                    ShowDialog("You're very persistent...");
                                    ShowDialog("But I will NOT fall!");
                                }
                                else
                                {
                                    ShowDialog("Mwa ha ha...");
                                    ShowDialog("Enough of this foolishness!");
                                    ShowDialog("I'll show you my TRUE power!");
                                }
                                mQueuedLichKingSwap = true;
                            }
                        }

                        mDamageIndicators.add(new DamageIndicator(monster.x + monster.width*0.5f, monster.y, built, 0xFFFFFF));

                        playSound(SoundEffect.HeroAttack.ordinal());

                        if(monster.health <= 0)
                        {
                            playSound(SoundEffect.MonsterDeath.ordinal());

                            monster.state = Sprite.State.Dying;
                            monster.damageFlashTime = 0.5f;
                            monster.health = 0;

                            float dx;
                            float dy;

                            // A first boss kill per random cave leaves an item drop and (index +
                            // 1) * 200 gold, with none for cave 9. A repeat kill is worth no
                            // experience.
                            if(monster.type == MonsterType.Dragon || monster.type == MonsterType.Lichking)
                            {
                                // a plot item for defeating the dragon or Lich King
                                mHero.killedDragon = true;

                                if(!mHero.randomCaveBossKilled[mHero.randomCaveIndex])
                                {
                                    mHero.randomCaveBossKilled[mHero.randomCaveIndex] = true;

                                    mMap.updateTile(monster.x, monster.y, GetBossDropItem());

                                    if(mHero.randomCaveIndex != 9)
                                    {
                                        // gold, multiplied by random cave number
                                        int amount = (mHero.randomCaveIndex+1) * 200;

                                        mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, "+" + amount + "G", 0xFFCC00));
                                        mHero.gold += amount;
                                    }
                                }
                                else
                                {
                                    monster.expWorth = 0; // no points for beating the boss again
                                }
                            }
                            else if (monster.type.ordinal() > MonsterType.KingIndex.ordinal()
                                    && monster.type != MonsterType.KingGoblin) // Lair Kings except Goblin King
                            {
                                // a defeated lair king yields and hands over a piece of the BLADE OF LEGEND
                                ShowDialog(monster.name + ": Enough!");
                                ShowDialog(monster.name + ": I know when I'm beat -- I'm no match for your strength!");
                                ShowDialog(monster.name + ": Very well boy, you've earned my respect.");
                                ShowDialog(monster.name + ": As a reward, I'll give you this fragment of the BLADE OF LEGEND.");
                                ShowDialog(monster.name + ": If you manage to collect all 4 pieces of it you'll forge a weapon of immense power against dragons.");
                                ShowDialog(monster.name + ": Now go! And tell no one of my generosity!");

                                // the lair king leaves the fight
                                monster.state = Sprite.State.Inactive;
                                monster.alert = false;
                                monster.damageFlashTime = 0.0f;
                                monster.health = 0;

                                mHero.swordPieces++;
                                mHero.lairKingSwayed[mHero.curLair] = true;
                            }
                            else
                            {
                                int monstersLeft;
                                dx = monster.x + monster.width / 2;
                                dy = monster.y + monster.height / 2;
                                monstersLeft = GetNumAliveMonsters();

                                // In caves 114 and 108, the kill that leaves exactly
                                // mMonsterWithKey alive drops the key instead of loot. The dragon
                                // sub-boss always drops normal loot.
                                if ((mMap.mCurCaveIndex != 114 && mMap.mCurCaveIndex != 108)
                                        || monstersLeft != mMonsterWithKey || monster.type == MonsterType.DragonSubBoss)
                                 {
                                     // if possible, move the dropped item to an adjacent free square
                                     if (mMap.tileAt(dx, dy) != '.') {
                                         // right
                                         dx += mMap.TILEWIDTH;

                                         if (mMap.tileAt(dx, dy) != '.') {
                                             // left
                                             dx -= (mMap.TILEWIDTH*2);

                                             if (mMap.tileAt(dx, dy) != '.') {
                                                 // down
                                                 dx += mMap.TILEWIDTH;
                                                 dy += mMap.TILEHEIGHT;

                                                 if (mMap.tileAt(dx, dy) != '.') {
                                                     // up
                                                     dy -= (mMap.TILEHEIGHT*2);
                                                 }
                                             }
                                         }
                                     }

                                    if (mMap.tileAt(dx, dy) == '.') {

                                        float chance = (float) Math.random();
                                        // Within the 5% chance range an item may drop. In cave
                                        // 106, or once the boss is beaten, only the lower 2.5%
                                        // actually drops one. In cave 108 nothing drops once the
                                        // lair king has yielded.
                                        if (chance < 0.05 && (mMap.mCurCaveIndex != 108 || !mHero.lairKingSwayed[mHero.curLair]))
                                        {
                                            // item drop!
                                            // rarer in cave 106 or once the boss is beaten
                                            if ((mMap.mCurCaveIndex != 106 && !mHero.randomCaveBossKilled[mHero.randomCaveIndex]) || chance < 0.025f)
                                                mMap.updateTile(dx, dy, 'Q');
                                        } else // gold or egg drop
                                        {
                                            char dropType = '$';
                                            
                                            // rare egg drop for a monster type whose egg isn't owned yet
                                            if (mDroppedEggType == -1 && chance > 0.994
                                                    && mHero.eggState[monster.type.ordinal()] == EggState.NotOwned) {
                                                mDroppedEggType = monster.type.ordinal();
                                                mDroppedEggName = monster.name.substring(monster.name.lastIndexOf(' ') + 1);

                                                mMap.updateTile(dx, dy, 'E');
                                            } else {
                                                // Rolls above 0.95 that are not an egg become bonus
                                                // treasure. Every other roll above 0.05 drops
                                                // ordinary gold.
                                                if (chance > 0.95)
                                                    dropType = '!'; // bonus treasure

                                                mMap.updateTile(dx, dy, dropType);
                                            }
                                        }
                                    }
                                }
                                else // key monster killed
                                {
                                    // The key avoids the door tiles '=' and '/' but may land on
                                    // any other tile.
                                    boolean occupied = mMap.tileAt(dx, dy) == '=' || mMap.tileAt(dx, dy) == '/';

                                    if(occupied)
                                    {
                                        // right
                                        dx += mMap.TILEWIDTH;

                                        if (mMap.tileAt(dx, dy) == '=' || mMap.tileAt(dx, dy) == '/') {
                                            // left
                                            dx -= (mMap.TILEWIDTH*2);

                                            if (mMap.tileAt(dx, dy) == '=' || mMap.tileAt(dx, dy) == '/') {
                                                // down
                                                dx += mMap.TILEWIDTH;
                                                dy += mMap.TILEHEIGHT;

                                                if (mMap.tileAt(dx, dy) == '=' || mMap.tileAt(dx, dy) == '/') {
                                                    // up
                                                    dy -= (mMap.TILEHEIGHT*2);
                                                }
                                            }
                                        }
                                    }
                                    mMap.updateTile(dx, dy, '%'); // key drop!

                                    if(mMap.mCurCaveIndex == 108)
                                    {
                                        // pick which remaining monster count carries the next key
                                        if(monstersLeft <= Math.round(49.500004f))
                                            mMonsterWithKey = 1;
                                        else
                                            mMonsterWithKey = Math.round(49.500004f);
                                    }
                                }
                            }
                            mHero.kills++;

                            int expWorth = monster.expWorth;
                            // Caves 106 and 108 give a flat playthroughCount * 2 experience and
                            // ignore expWorth.
                            if(mMap.mCurCaveIndex == 106 || mMap.mCurCaveIndex == 108)
                                mHero.exp += mHero.playthroughCount * 2;
                            else
                            {
                                if(mHero.randomCaveBossKilled[mHero.randomCaveIndex]) // "farming" a lower-level spot for resources
                                {
                                    // Compound assignment truncates: 15 * 0.1 becomes 1, and 0 is
                                    // raised to 1.
                                    expWorth *= 0.1f; // 10% amount
                                    if(expWorth < 1)
                                        expWorth = 1;
                                }
                                mHero.exp += expWorth;
                            }

                            UpdateHeroLevel();

                            // After a kill, a path of two steps or fewer is dropped. Longer paths
                            // carry on.
                            if(mHero.path.size() <= 2) // stop when the path was nearly done
                                mHero.path.clear();
                        }
                    }
                }
            }

            // With the tool, a boulder or lava rock breaks once the hero's corner reaches the
            // tile.
            if(mMap.tileAt(mHero.x, mHero.y) == 'B' && mHero.hasPickaxe)
            {
                playSound(SoundEffect.HeroAttack.ordinal());
                mMap.updateTile(mHero.x, mHero.y, '.');
            }
            else if(mMap.tileAt(mHero.x, mHero.y) == 'X' && mHero.hasHammer)
            {
                playSound(SoundEffect.HeroAttack.ordinal());
                mMap.updateTile(mHero.x, mHero.y, '.');
            }
        }

        // Cooldowns tick with the possibly poison-halved delta, so poison also slows attacks.
        if(mHero.attackDelay > 0.0f)
            mHero.attackDelay -= delta;

        if(mHero.damageFlashTime > 0.0f)
        {
            mHero.damageFlashTime -= delta;
        }
    }
}
