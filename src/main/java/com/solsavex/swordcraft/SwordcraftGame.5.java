package com.solsavex.swordcraft;
import android.graphics.PointF;
import java.util.ArrayList;

public class SwordcraftGame extends Thread {
    
    public enum GameEvent
    {
        None,
        TalkToCleric,
        TalkToBlacksmith,
        TalkToTrainer,
        TalkToPrevhero,
        TalkToWiseman,
        TalkToHunter,
        Count
    }
    
    public enum ConfirmType
    {
        None,
        Trainer,
        Blacksmith
    }    

    public enum EggState {
        NotOwned,
        Carried,
        Placed,
        Hatched
    }

    public enum GameMode
    {
        Normal,
        Hardcore
    }

    //input stuff
    public PointF mQueuedPathfindingPos;
    int prevDestX;
    int prevDestY;
    
    //modes
    public GameMode mGameMode;

    //dialog stuff
    public ConfirmType mActiveConfirmation;
    public boolean mFinishIntroAfterDialog;
    public boolean mReviveAfterDialog;

    //quest stuff
    public int mBlacksmithNeeds;
    public int mTrainerNeeds;

    //game level stuff
    public int mVelX, mVelY;
    public float mViewportX;
    public float mViewportY;

    //hero stuff
    public Hero mHero;

    //map stuff
    public MapData mMap;

    //monetization stuff
    public boolean mQueuedShowMarketplace;
    
    
    /**
     * Converts the queued screen touch into a hero path. A queued x of -1 means no touch is
     * pending; that clears the remembered destination tile, so the next touch always triggers a
     * search even if it lands on the same tile as before.
     */
    private void ProcessHeroPathfinding()
    {
        //queue up pathfinding
        if ( mQueuedPathfindingPos.x == -1.0f )
        {
            prevDestX = -1;
            prevDestY = -1;
        }
        else
        {
            //don't find path if the destination tile hasn't changed since last time
            int destTileX = Math.round((mQueuedPathfindingPos.x + mViewportX) / mMap.TILEWIDTH);
            int destTileY = Math.round((mQueuedPathfindingPos.y + mViewportY) / mMap.TILEHEIGHT);
            // Holding a finger on one tile calls this every frame; comparing against the previous
            // tile means A* runs only when the target tile changes.
            if (destTileX != prevDestX || destTileY != prevDestY) {
                // The new tile is recorded before the walkability check, so repeated touches on
                // the same unwalkable tile return early without searching again.
                prevDestX = destTileX;
                prevDestY = destTileY;
                
                //check for touches on special tiles
                mHero.destx = mQueuedPathfindingPos.x + mViewportX;
                mHero.desty = mQueuedPathfindingPos.y + mViewportY;
                // Any earlier pending event is cleared so that retargeting the hero to an ordinary
                // tile cancels a conversation that was about to start.
                mHero.pathFinishedEvent = GameEvent.None;
                char destTile = mMap.tileAt(mHero.destx, mHero.desty);
                // NPC tiles are not walked onto. The destination moves one tile next to the NPC,
                // and the event fires when the path ends. The side chosen for each NPC is fixed
                // here: cleric and wiseman below, blacksmith and trainer above, hunter to the
                // left.
                if (destTile == 'H')
                {
                    mHero.pathFinishedEvent = GameEvent.TalkToCleric;
                    mHero.desty += mMap.TILEHEIGHT;
                }
                else if (destTile == 'K')
                {
                    mHero.pathFinishedEvent = GameEvent.TalkToBlacksmith;
                    mHero.desty -= mMap.TILEHEIGHT;
                }
                else if (destTile == 'U')
                {
                    mHero.pathFinishedEvent = GameEvent.TalkToHunter;
                    mHero.destx -= mMap.TILEWIDTH;
                }
                else if (destTile == 'N')
                {
                    mHero.pathFinishedEvent = GameEvent.TalkToTrainer;
                    // This vertical offset uses TILEWIDTH, so it matches the other NPCs only while
                    // tiles are square.
                    mHero.desty -= mMap.TILEWIDTH;
                }
                else if (destTile == 'G')
                {
                    mHero.pathFinishedEvent = GameEvent.TalkToWiseman;
                    mHero.desty += mMap.TILEHEIGHT;
                }
                else
                {
                    // Ordinary tiles must be walkable. Otherwise the touch is ignored and the hero
                    // keeps his current path.
                    if (!mMap.walkable(mHero.destx, mHero.desty)) {
                        return;
                    }
                }
                
                ArrayList<Integer> newPath = new ArrayList<Integer>();
                // AStarSearch fills newPath with tile offsets in row-major order within the
                // current cave room. The existing path is replaced only when a path is found.
                boolean pathExists = mMap.AStarSearch(mHero.x, mHero.y, mHero.destx, mHero.desty, newPath);
                if (pathExists) {
                    // The first entry is the start tile. Removing it makes the next entry the
                    // first real step, and keydestx/keydesty are set from the removed start tile.
                    // For example, with roomWidth 40 and offset 85, column 85 % 40 = 5 and row 85
                    // / 40 = 2.
                    if ( newPath.size() > 1 )
                    {
                        int offset = newPath.get(0);
                        newPath.remove(0);  //redundant to tile we are already on
                        mHero.keydestx = mMap.TILEWIDTH * (offset % mMap.mCurCave.roomWidth);
                        mHero.keydesty = mMap.TILEHEIGHT* (offset / mMap.mCurCave.roomWidth);
                    }
                    else
                    {
                        // A path of one tile or less means the hero is already at the destination.
                        // Setting frameTime to 1.0 appears to let the hero's update act on arrival
                        // right away rather than waiting out a step.
                        mHero.frameTime = 1.0f;
                    }
                    
                    mHero.path = newPath;
                }
            }
        }
    }
    
    /**
     * Runs the NPC conversation chosen in ProcessHeroPathfinding once the path finishes. The event
     * is always reset to None at the end, so each conversation fires once per arrival.
     */
    private void HandlePathFinishedEvent()
    {
        switch ( mHero.pathFinishedEvent )
        {
            case TalkToCleric:
                // Only the cleric responds to a dead hero. The other NPCs check for Dead and say
                // nothing.
                if ( mHero.state == Sprite.State.Dead )
                {
                    // In Normal mode the revive is deferred until the dialog queue finishes. In
                    // Hardcore mode the score is shown and no revive flag is set.
                    if ( mGameMode == GameMode.Normal )
                    {
                        ShowDialog("CLERIC: Dead huh? Let's see if I can pull some strings for you here...");
                        ShowDialog("CLERIC: (Murmur murmur...)");
                        ShowDialog("CLERIC: (Whisper whisper...)");
                        ShowDialog("CLERIC: (Grovel grovel...)");
                        ShowDialog("CLERIC: HHHURRRRRRKKKK!");
                        ShowDialog("CLERIC: WAAACHA! There you go! Good as new! And it only cost HALF your GOLD heh, heh, heh!");
                        // The free-potion lines are only dialog. This method does not change the
                        // potion count.
                        if (mHero.potions == 0)
                        {
                            ShowDialog("CLERIC: Hm, you look a little down on your luck... here take a free potion!");
                            ShowDialog("CLERIC: Don't forget to use it by tapping the icon at the top of the screen!");
                        }
                        mReviveAfterDialog = true;
                    }
                    else
                    {
                        int score = CalcHardcoreScore();
                        ShowDialog("CLERIC: Dead huh? Sorry pal, you're out of luck -- this is HARDCORE MODE!\n\nFinal Score: "+score);
                    }
                }
                else
                {
                    // Trades one dragon fang for one point of potion strength. The state is saved
                    // right away so the trade is kept.
                    if ( mHero.fangs == 0 )
                    {
                        ShowDialog("CLERIC: Reviving the dead is my specialty, but in exchange for a DRAGON FANG I can boost the effect of your healing potions!");
                    }
                    else
                    {
                        ShowDialog("CLERIC: Aha! The marrow of this DRAGON FANG is exactly what I need! As a reward I'll strengthen the kick of your healing potions!");
                        mHero.potionStrength += 1;
                        mHero.fangs -= 1;
                        SaveGameState();
                    }
                }
                break;
                
            case TalkToBlacksmith:
                if ( mHero.state != Sprite.State.Dead )
                {
                    // The offered bonus is one more than the current upgrade count, never below 1.
                    // For example, 3 upgrades gives an offer of +4. The cost comes from
                    // mBlacksmithNeeds, which is not computed here.
                    int bonus = mHero.attackUpgrades+1;
                    if ( bonus < 1 ) bonus = 1;
                    
                    // The introduction plays only on the first visit. The flag is set before the
                    // dialog is queued.
                    if (!mHero.hasTalkedToBlackSmith)
                    {
                        mHero.hasTalkedToBlackSmith = true;
                        ShowDialog("BLACKSMITH: Good day to ye lad, I be the smithy of this wee town and I'm at yer service.");
                        ShowDialog("BLACKSMITH: Weapons ye say? Gwaha! I won't be MAKING any weapons!");
                        ShowDialog("BLACKSMITH: Ye ever try to make a weapon lad?");
                        ShowDialog("BLACKSMITH: It be a lot of hard work!");
                        ShowDialog("BLACKSMITH: And there be so many of them... daggers, flails, maces, axes, swords, halberds...");
                        ShowDialog("BLACKSMITH: Each one ever so slightly better than the last -- and fer what?");
                        ShowDialog("BLACKSMITH: An extra +2 of damage?");
                        ShowDialog("BLACKSMITH: I'd no sooner make ye a weapon than you'd be askin' for a brand new one!");
                        ShowDialog("BLACKSMITH: Aye lad, that's why I don't bother with any of that.");
                        ShowDialog("BLACKSMITH: Instead, I just take yer weapon and upgrade it directly!");
                        ShowDialog("BLACKSMITH: Of course, I can't be doin' it fer free -- but trust me, my services be well worth it!");
                        ShowDialog("BLACKSMITH: Anyway, enough rambling from me, lad.");
                    }

                    ShowDialog("BLACKSMITH: I'll upgrade yer weapon by +"+bonus+" if ye've got "+mBlacksmithNeeds+" GOLD fer me!");

                    // Only the confirmation type is set here. Gold is paid and the upgrade is
                    // applied when the player confirms.
                    mActiveConfirmation = ConfirmType.Blacksmith;
                }
                break;
                
            case TalkToTrainer:
                if ( mHero.state != Sprite.State.Dead )
                {
                    // Same bonus rule as the blacksmith, based on the defense upgrade count.
                    int bonus = mHero.defenseUpgrades+1;
                    if ( bonus < 1 ) bonus = 1;
                    
                    if (!mHero.hasTalkedToTrainer)
                    {
                        mHero.hasTalkedToTrainer = true;
                        ShowDialog("TRAINER: Hey bro, looks like you're new around here...");
                        ShowDialog("TRAINER: Dude, are you the new HERO or something?");
                        ShowDialog("TRAINER: Seriously? Woah... you're going to need my help big time!");
                        ShowDialog("TRAINER: No offense bro, but you look kind of puny for a HERO.");
                        ShowDialog("TRAINER: Those monsters out there will pound you in a second!");
                        ShowDialog("TRAINER: But no biggie! That's what I'm here for!");
                        ShowDialog("TRAINER: See dude, you don't need armor if you learn my defensive techniques!");
                        ShowDialog("TRAINER: Each time you train with me I'll toughen you up so you can take more damage!");
                        ShowDialog("TRAINER: It's pretty easy stuff bro, and my fees are super reasonable.");
                        ShowDialog("TRAINER: See, check it out -- I can buff up your defense by +"+bonus+" for "+mTrainerNeeds+" GOLD!");
                    }
                    else
                        ShowDialog("TRAINER: Hey bro, I can buff up your defense by +"+bonus+" for "+mTrainerNeeds+" GOLD!");

                    // As with the blacksmith, the purchase waits for confirmation.
                    mActiveConfirmation = ConfirmType.Trainer;
                }
                break;
                
            case TalkToPrevhero:
                ShowDialog("Why the heck did it get so dark around here all of a sudden?");
                ShowDialog("And where the heck did you come from?");
                ShowDialog("You look like you fell out of a title screen or something...");
                ShowDialog("Hold on...");
                ShowDialog("That's it! You did fall out of the title screen!");
                ShowDialog("Someone must have hit NEW GAME!");
                ShowDialog("Which means...");
                ShowDialog("NOOOOOOOOOO!!!");
                ShowDialog("All of my stuff is GONE!");
                ShowDialog("The dungeons have been RESET!");
                ShowDialog("And... the WRAITH LORD lives again??!");
                ShowDialog("THAT'S why it got so dark a second ago!");
                ShowDialog("He's cast his evil shadow over this land again!");
                ShowDialog("All of my hard work was for NOTHING!");
                ShowDialog("Don't you get it?");
                ShowDialog("I was the HERO around here until you showed up!");
                ShowDialog("I braved the horrors of the ten dungeons!");
                ShowDialog("I recovered the lost artifacts and conquered their dragon guardians!");
                ShowDialog("I was victorious over the WRAITH LORD!");
                ShowDialog("I worked my butt off to restore peace to this land!");
                ShowDialog("And now that's all been lost because somebody hit NEW GAME and YOU showed up!");
                ShowDialog("So you know what?");
                ShowDialog("SCREW IT!");
                ShowDialog("I'm not doing it all over again!");
                ShowDialog("That's your problem now buddy boy!");
                ShowDialog("You're going to have to fight through legions of monsters and take down the WRAITH LORD by yourself!");
                ShowDialog("I hope that wimpy butter knife of a sword you're carrying is up to snuff!");
                ShowDialog("So good luck because it's all up to you now, pal!");
                ShowDialog("Later, sucker!");
                // The intro finishes only after this dialog has been shown.
                mFinishIntroAfterDialog = true;
                break;
                
            case TalkToWiseman:
                if ( mHero.state != Sprite.State.Dead )
                {
                    if ( ! mHero.hasAmulet )
                    {
                        // hasAmulet also serves as the "intro already given" flag. Giving the
                        // amulet and playing the speech happen together.
                        mHero.hasAmulet = true; //so we don't do the spiel again
                        ShowDialog("ELDER: Greetings boy, you look like you're new around here.");
                        ShowDialog("ELDER: Judging by the doom and gloom that sprang up when you arrived I can only assume one thing...");
                        ShowDialog("ELDER: You're the new HERO!");
                        ShowDialog("ELDER: Don't look so surprised, this is the umpteenth time I've seen a kid like you come through here.");
                        ShowDialog("ELDER: Although... do you remember where you came from? Was it a TITLE SCREEN?");
                        ShowDialog("ELDER: It wasn't one that said 'DEMO' on it was it?");
                        ShowDialog("ELDER: IT WAS?");                        
                        ShowDialog("ELDER: Hrumph, well no offense kid but I don't know how much of a hero you'll turn out to be!");
                        ShowDialog("ELDER: All the DEMO HEROES that show up around here end up getting screwed over somehow!");
                        ShowDialog("ELDER: However...");
                        ShowDialog("ELDER: I'm in a good mood today so I'll give you the benefit of the doubt. This ONE time.");
                        ShowDialog("ELDER: Here. Take this WARP AMULET.");
                        ShowDialog("ELDER: The WARP AMULET allows you to exit dungeons simply by tapping the BACK button twice.");
                        ShowDialog("ELDER: On top of that it restores your health once you're back to the surface.");
                        ShowDialog("ELDER: Needless to say, I'm running out of these things so DON'T LOSE IT!");
                        ShowDialog("ELDER: Anyway, the MENU button shows your inventory...");
                        ShowDialog("ELDER: And once you find some healing potions you simply tap the POTION icon at the top of the screen to heal.");
                        ShowDialog("ELDER: Your first stop is the cave east of town. Remember that the vortex in the center of town will warp you to the last dungeon you visited!");
                    }
                    else
                    {
                        // Later visits give advice that depends on the number of bosses killed.
                        // Two or more kills show the upgrade pitch and queue the marketplace.
                        switch ( GetNumBossesKilled() )
                        {
                            case 0:
                                ShowDialog("ELDER: Your first stop is the cave east of town. Remember that the vortex in the center of town will warp you to the last dungeon you visited!");
                                break;
                            case 1:
                                ShowDialog("ELDER: Your first victory was well-earned boy, but you've got a long way to go yet!");
                                ShowDialog("ELDER: There's an important item in the GRAVEYARD south-west of town, however it's guarded by an army of undead creatures.");
                                ShowDialog("ELDER: You'll need the DIVINE CRYSTAL to inflict any damage on them. Look for it in the northern WOODS!");
                                break;
                            default:
                                ShowDialog("ELDER: Sigh... just as I expected. You lost the DIVINE CRYSTAL didn't you?");
                                ShowDialog("ELDER: Well my boy, it looks like you won't be making it much farther now!");
                                ShowDialog("ELDER: Guess we'll just have to wait around for a true HERO from the FULL GAME to save us!");
                                ShowDialog("ELDER: Many more dungeons await that HERO! Each with a unique environement!");
                                ShowDialog("ELDER: Plus he'll have to deal with...");
                                ShowDialog("ELDER: Tons of new monster types!");
                                ShowDialog("ELDER: A massive overworld!");
                                ShowDialog("ELDER: Gigantic bosses!");
                                ShowDialog("ELDER: Multiple quests!");
                                ShowDialog("ELDER: Secret areas!");
                                ShowDialog("ELDER: And lots of items to hunt down before taking on the WRAITH LORD!");
                                ShowDialog("ELDER: You can bet it'll involve a lot of GRINDing too!");
                                ShowDialog("ELDER: And if that weren't enough...");
                                ShowDialog("ELDER: There's also a HARDCORE mode for the ultimate challenge where death is permanent!");
                                ShowDialog("ELDER: All for a buck! What a deal!");
                                ShowDialog("ELDER: Buy the FULL VERSION of GRIND TODAY!");
                                mQueuedShowMarketplace = true;
                                break;
                        }
                    }
                }
                break;
                
            case TalkToHunter:
            {
                if ( mHero.state != Sprite.State.Dead )
                {
                    // Resets the horizontal flip so the hero is facing the farmer, who stands to
                    // his right.
                    mHero.flippedX = false;
                    
                    //check egg progress
                    int numCarriedEggs = 0;
                    int numPlacedEggs = 0;
                    int numHatchedEggs = 0;
                    int finalReward = 0;
                    // The indices tested against 102 and 112 are never reached in a 0..26 loop, so
                    // all 27 slots are counted.
                    for (int i = 0; i < 27; i++) {
                        if ( i == 112 || i == 102 )
                            continue;
                        
                        if (mHero.eggState[i] == EggState.Placed)
                            numPlacedEggs++;
                        if (mHero.eggState[i] == EggState.Hatched)
                            numHatchedEggs++;
                    }
                    // Each carried egg adds (placed + hatched + carried so far) to the reward, so
                    // later eggs in one delivery are worth more. For example, with 2 eggs already
                    // placed and 3 carried: (2+1) + (2+2) + (2+3) = 12, which pays 1200 gold.
                    for (int i = 0; i < 27; i++) {
                        if ( i == 112 || i == 102 )
                            continue;
                        
                        if (mHero.eggState[i] == EggState.Carried) {
                            numCarriedEggs++;
                            finalReward += numPlacedEggs + numHatchedEggs + numCarriedEggs;
                        }
                    }
                    // 24 or more hatched eggs counts as completion. After that the farmer only
                    // refills potions to 9 and takes no more deliveries.
                    if (numHatchedEggs >= 24) {
                        ShowDialog("FARMER: HOOOOWEEEE! You sure did a terrific job findin' all them MONSTER EGGS! Thanks again boy!");
                        ShowDialog("FARMER: Here, let me top up them potions for ya!");
                        mHero.potions = 9;
                    } else if (numCarriedEggs > 0) {
                        int goldBonus = finalReward * 100;
                        ShowDialog("FARMER: HOOOOWEEEE! Is that a MONSTER EGG boy?! Bring 'er here boy and I'll put it in one of these nests!");
                        ShowDialog("FARMER: I sure can't wait to see what hatches out of it!");
                        ShowDialog("FARMER: Here's "+goldBonus+" GOLD for your trouble!");
                        ShowDialog("FARMER: Come talk to me later an' see if it's hatched!");
                        mHero.gold += goldBonus;
                        // All carried eggs become placed at once, and monsters are respawned so
                        // more eggs can be found.
                        for (int i = 0; i < 27; i++) {
                            if (mHero.eggState[i] == EggState.Carried)
                                mHero.eggState[i] = EggState.Placed;
                        }
                        //respawn all monsters
                        ResetMonsters();
                    } else {
                        if (numPlacedEggs > 0) {
                            int newHatchlings = 0;
                            // Each placed egg has an independent 20% chance to hatch on every
                            // visit. A visit with no hatch changes nothing.
                            for (int i = 0; i < 27; i++) {
                                if (mHero.eggState[i] == EggState.Placed) {
                                    if (Math.random() < 0.2) {
                                        newHatchlings++;
                                        mHero.eggState[i] = EggState.Hatched;
                                    }
                                }
                            }
                            if (newHatchlings > 0) {
                                ShowDialog("FARMER: Howdy boy, I -- what in tarnation??!");
                                ShowDialog("FARMER: Look at that!!!");
                                ShowDialog("FARMER: One of my eggs just hatched!");
                                ShowDialog("FARMER: Aww just look at that little critter! Ain't he the cutest thing you ever seen?");
                                ShowDialog("FARMER: That sure did make my day just now!");
                                ShowDialog("FARMER: YAAHOOO!");
                                //respawn all monsters
                                ResetMonsters();
                            } else {
                                ShowDialog("FARMER: Howdy boy, I just keep watchin' these eggs waiting for somethin' to hatch!");
                                ShowDialog("FARMER: Huh? What's that?!");
                                ShowDialog("FARMER: Look!");
                                ShowDialog("FARMER: ...");
                                ShowDialog("FARMER: Hm, well I thought I saw one of them eggs twitchin' but looks like nothin's happening.");
                                ShowDialog("FARMER: That sure was excitin' for a moment though!");
                                ShowDialog("FARMER: Keep checking with me to see if any of them eggs'll hatch!");
                            }
                        }
                        else if (numHatchedEggs > 0)
                        {
                            ShowDialog("FARMER: Great job findin' me those monster eggs so far boy!");
                            ShowDialog("FARMER: Remember I'm lookin' for ONE OF EACH type of egg so keep on goin'!");
                        }
                        else
                        {
                            ShowDialog("FARMER: Ever-one I know says I'm crazy, but I sure do love them little critter monster things!");
                            ShowDialog("FARMER: Even though one of 'em took my hand...");
                            ShowDialog("FARMER: And another of 'em took my eye...");
                            ShowDialog("FARMER: And another of 'em pulled out all my hair...");
                            ShowDialog("FARMER: And another of 'em again busted up most of my here teeth...");
                            ShowDialog("FARMER: I still can't get enough of 'em!");
                            ShowDialog("FARMER: My faver-it though... is them baby monsters!");
                            ShowDialog("FARMER: Just watchin' 'em hatch out of their little eggs is the most precious thing I ever did see!");
                            ShowDialog("FARMER: In fact, I been wantin' to start up my own MONSTER PETTIN' ZOO fer years!");
                            ShowDialog("FARMER: You look like a brave little fella! Maybe you can help me on out here?");
                            ShowDialog("FARMER: Keep an eye out for MONSTER EGGS along your way...");
                            ShowDialog("FARMER: If you can bring me ONE OF EACH little critter's eggs I'll make it worth your while for sure!");
                        }
                    }
                }
                break;
            }
            
            default:
                break;
        }
        mHero.pathFinishedEvent = GameEvent.None;
    }
    
    private int GetRandomCaveMonsterLevel()
    {
        // Monster level rises with the cave index, 2 per boss killed, and 55 per extra
        // playthrough.
        int baseMonsterLevel = (mHero.randomCaveIndex+1) + GetNumBossesKilled()*2 + (mHero.playthroughCount-1)*55;
        
        // Once this cave's boss is dead, the boss term is dropped and the playthrough step falls
        // to 10, so cleared caves stay easier.
        if ( mHero.randomCaveBossKilled[mHero.randomCaveIndex] ) baseMonsterLevel = (mHero.randomCaveIndex+1) + (mHero.playthroughCount-1)*10;
        
        // Depth adds one level per floor past the second. For example, cave index 2, 1 boss, first
        // playthrough, depth 5 gives 3 + 2 + 3 = 8.
        return baseMonsterLevel + Math.max(0, mHero.randomCaveDepth[mHero.randomCaveIndex]-2);
    }

    private void PopulateLair(int seed)
    {
        //populate map
        int lairIndex = GetLairIndex();
        // Each lair has one fixed monster type, tileset and base level. Any other index leaves the
        // current cave settings unchanged.
        switch ( lairIndex )
        {
            case 0:
                mMap.mCurCave.monsterTypes = "e";
                mMap.mCurCave.tileSet = Caves.TileSet.DeadForest;
                mMap.mCurCave.monsterLevel = 12;
                break;
            case 1:
                mMap.mCurCave.monsterTypes = "k";
                mMap.mCurCave.tileSet = Caves.TileSet.DarkCave;
                mMap.mCurCave.monsterLevel = 6;
                break;
            case 2:
                mMap.mCurCave.monsterTypes = "f";
                mMap.mCurCave.tileSet = Caves.TileSet.Waterway;
                mMap.mCurCave.monsterLevel = 20;
                break;
            case 3:
                mMap.mCurCave.monsterTypes = "c";
                mMap.mCurCave.tileSet = Caves.TileSet.LavaChamber;
                mMap.mCurCave.monsterLevel = 26;
                break;
            default:
                break;
        }
        Util.SetRandomSeed(seed); //fixed seed so the lair layout is the same every time
        // Each playthrough after the first adds 50 to the lair level. This is applied after the
        // switch, so it stacks on the base value.
        mMap.mCurCave.maxMonsters = 200;
        if ( mHero.playthroughCount > 1 )
            mMap.mCurCave.monsterLevel += (mHero.playthroughCount-1)*50;
        
        // Stops any leftover scroll velocity so the view does not drift on entry.
        mVelX = 0;
        mVelY = 0;
        
        //hero start
        mHero.x = mMap.TILEWIDTH* 16;
        mHero.y = mMap.TILEHEIGHT* 18;
        mHero.destx = mHero.x;
        mHero.desty = mHero.y;
    }
}
