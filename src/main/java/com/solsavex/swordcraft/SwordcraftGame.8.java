package com.solsavex.swordcraft;
import android.graphics.Bitmap;
import java.util.ArrayList;

public class SwordcraftGame extends Thread
{
	/**
	 * Maps a Caves.TileSet ordinal to the case number used by the switches in GetFloorImage and
	 * GetWallTopImage.
	 */
	private static int[] $SWITCH_TABLE$com$vile$swordcraft$Caves$TileSet;
	private Bitmap mBushDarkImage;
	private Bitmap mBushImage;
	public ArrayList<DamageIndicator> mDamageIndicators;
	private Bitmap mDeadGrassImage;
	private Bitmap mDeadTreeImage;
	private Bitmap mFloorImage;
	private Bitmap mGrassDarkImage;
	private Bitmap mGrassImage;
	private Bitmap mGraveyard2FloorImage;
	private Bitmap mGraveyardFloorImage;
	public Hero mHero;
	private Bitmap mLava2Image;
	private Bitmap mLavaImage;
	private Bitmap mLavaWallTopImage;
	public MapData mMap;
	public ArrayList<Monster> mMonsters;
	private Bitmap mMountainFloorImage;
	private Bitmap mMountainWallTopImage;
	private Bitmap mPurpleFloorImage;
	private Bitmap mPurpleWallTopImage;
	private Bitmap mSnowBushImage;
	private Bitmap mSnowImage;
	private Bitmap mTomb2Image;
	private Bitmap mTombImage;
	public float mViewportX;
	public float mViewportY;
	private Bitmap mWallTopImage;
	private Bitmap mWater2Image;
	private Bitmap mWaterImage;
	public float mAnimatedTileTime;
	public GameMode mGameMode;
	public Monster mTargetMonster;
	public boolean mFinalBossDialogQueued;
	public boolean mEndingQueued;

	/**
	 * Hardcore adds a final score to the closing dialog of the second quest.
	 */
	public enum GameMode
	{
		Normal,
		Hardcore
	}
	
	/**
	 * Order matters: UpdateMonsters compares ordinals against KingIndex, so kings must stay after
	 * it and other types before it.
	 */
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
		Lichking,		// Final boss
		DragonSubBoss,
		KingIndex,		// Marker; the types after it are kings
		KingTroll,
		KingSpider,
		KingOctopus,
		KingDemon,
		KingGoblin,			
		Count,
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
	}
    
    /**
     * Floating text shown over the hero that rises and fades out over one second.
     */
    public class DamageIndicator
    {
    	public final float duration = 1.0f;
    	public DamageIndicator(float _x, float _y, String _amount, int _color)
    	{
    		x = _x;
    		y = _y;
    		amount = _amount;
    		color = _color;
    	}
    	
    	public boolean Update(float dt)
    	{
    		// Rises 10 units per second while alpha falls from 255 towards 0 with the remaining
    		// time, for example 128 at half a second.
    		y -= 10 * dt;
    		time -= dt;
    		alpha = (int)((time / duration) * 255);
    		// False once expired, so the caller can drop it; the last alpha may dip slightly below
    		// zero.
    		return (time > 0);
    	}
    	
    	public float x;
    	public float y;
    	public String amount;
    	public int color;
    	public int alpha = 255;
    	public float time = duration;
    }	

	private void UpdateMonsters(float delta)
	{
		// A zero step means nothing advances, so the whole update is skipped, including dialogs
		// and attacks.
		if (delta == 0.0f)
			return;

		for (Monster monster : mMonsters)
		{
			// Dead and inactive monsters take no part in movement or combat, but inactive ones
			// keep their two-frame idle animation.
			if (monster.state == Sprite.State.Dead || monster.state == Sprite.State.Inactive)
			{
				monster.labelTime = 0.0f;
				if (monster.state == Sprite.State.Inactive)
				{
					monster.frameTime += delta;
					if (monster.frameTime > 0.3f)
					{
						monster.frameTime = 0.0f;
						monster.curFrame = (monster.curFrame + 1) % 2;
					}
				}
				continue;
			}

			if (!monster.alert)
			{
				float alertRadius;
				if (monster.type == MonsterType.DragonSubBoss)
					alertRadius = 2.0f;
				else
					alertRadius = 3.5f;
				// Alerting uses a square box measured in tiles, not a circle: 3.5 tiles each way,
				// or 2 for the dragon sub boss.
				monster.alert = Math.abs(monster.x - mHero.x) <= mMap.TILEWIDTH * alertRadius
						&& Math.abs(monster.y - mHero.y) <= mMap.TILEHEIGHT * alertRadius;
				if (monster.alert)
				{
					// Wake up the monsters standing close by
					for (Monster otherMonster : mMonsters)
					{
						// Monsters woken here skip their own alert check, so a king woken by a
						// neighbour never shows its lair greeting.
						if (otherMonster != monster && !otherMonster.alert
								&& Math.abs(monster.x - otherMonster.x) <= mMap.TILEWIDTH * 2
								&& Math.abs(monster.y - otherMonster.y) <= mMap.TILEHEIGHT * 2)
						{
							otherMonster.alert = true;
						}
					}
					// Greets only on the frame the king first becomes alert; KingGoblin is left
					// out.
					if (monster.type.ordinal() > MonsterType.KingIndex.ordinal()
							&& monster.type != MonsterType.KingGoblin)
					{
						ShowDialog(monster.name + ": You've done well to reach my lair boy... but your journey ends here!");
					}
				}
			}

			if (monster.labelTime > 0.0f)
			{
				monster.labelTime -= delta;
				if (monster.labelTime < 0.0f)
					monster.labelTime = 0.0f;
			}

			// Played by the first living monster reached in the loop and then cleared, so it shows
			// only once per request.
			if (mFinalBossDialogQueued)
			{
				mFinalBossDialogQueued = false;
				if (IsSecondQuest())
				{
					ShowDialog("So you've returned at last!");
					ShowDialog("I will obliterate you once and for all!");
				}
				else
				{
					ShowDialog("GRRRRAAAAHHH!");
					ShowDialog("Welcome to my lair, boy!");
					ShowDialog("I've waited long for this day!");
					ShowDialog("Now I'll finish you once and for all!");
				}
			}

			// While dying, damageFlashTime acts as the countdown before the monster is marked
			// dead.
			if (monster.state == Sprite.State.Dying)
			{
				monster.damageFlashTime -= delta;
				if (monster.damageFlashTime < 0.0f)
				{
					monster.state = Sprite.State.Dead;
					if (monster.type == MonsterType.Dragon || monster.type == MonsterType.Lichking)
					{
						int bossesKilled = GetNumBossesKilled();
						if (monster.type == MonsterType.Lichking)
						{
							if (IsSecondQuest())
							{
								ShowDialog("ARRRRGGGHHH!!!");
								ShowDialog("Not again!");
								ShowDialog("This cannot be!");
								ShowDialog("Well boy...");
								ShowDialog("You may have defeated me...");
								ShowDialog("You may have restored peace to those pitiful villagers...");
								ShowDialog("You may even be celebrated as the TRUE HERO by all who hear of your tale...");
								ShowDialog("But your victory today will be short-lived!");
								ShowDialog("With my dying breath I will send you to a place from which you will never return!");
								ShowDialog("A never-ending labyrinth full of horrible creatures!");
								ShowDialog("An eternal hell with no escape!");
								ShowDialog("Yes... I will send you to the depths of...");
								ShowDialog("The UNDERWORLD!");
								ShowDialog("Mwa ha ha ha....");
								ShowDialog(" ");
								ShowDialog("G.R.I.N.D.");
								if (mGameMode == GameMode.Normal)
									ShowDialog("-- THE END [?] --");
								else
									ShowDialog("-- THE END [?] --\n\nFinal Score:" + CalcHardcoreScore());
							}
							else
							{
								ShowDialog("NOOOOO!");
								ShowDialog("IMPOSSIBLE!");
								ShowDialog("I REFUSE to die!");
								ShowDialog("I'll send you forward in time!");
								ShowDialog("My powers will rise over the decades and I will be stronger than EVER!");
								ShowDialog("You will never truly defeat me!");
								ShowDialog("Ha!");
								ShowDialog("Ha ha ha!");
								ShowDialog("Haha hahaaaaaaa...");
							}
							mEndingQueued = true;
						}
						else if (IsSecondQuest())
						{
							// In the second quest only the first dragon kill brings a taunt.
							if (bossesKilled == 1)
							{
								ShowDialog("Suddenly a voice BOOMS out...");
								ShowDialog("So... the boy from the past has caught up with the present...");
								ShowDialog("I've waited long for this time to come!");
								ShowDialog("My powers are now immense!");
								ShowDialog("Come find me again -- if you dare!");
								ShowDialog("Mwa ha ha!");
							}
						}
						else
						{
							ShowDialog("Suddenly a voice BOOMS out...");
							ShowDialog("Who DARES slay one of my dragons?!");
							switch (bossesKilled)
							{
								case 1:
									ShowDialog("What? Who's this little puke? You think you're some kind of tough guy or something?");
									break;
								case 2:
									ShowDialog("That's TWO now! Bah, those were my weakest ones anyway -- you're nothing but a whelp!");
									break;
								case 3:
									ShowDialog("You again? A THIRD dragon? You've got some balls, kid!");
									break;
								case 4:
									ShowDialog("How is this possible? That's FOUR now!");
									break;
								case 5:
									ShowDialog("FIVE dragons slain? This isn't funny anymore!");
									break;
								case 6:
									ShowDialog("How has this punk managed to kill SIX dragons?!");
									break;
								case 7:
									ShowDialog("SEVEN! SEVEN dragons killed! What's your deal anyway?");
									break;
								case 8:
									ShowDialog("That was dragon number EIGHT! He was my favorite!");
									break;
								case 9:
									ShowDialog("Huh? That was my LAST one! That does it! I've had it with you!");
									ShowDialog("Come meet me in my lair and we'll settle this once and for all!");
									ShowDialog("Oh and one more thing, for old time's sake...");
									break;
								default:
									break;
							}
							// In the first quest these lines follow every dragon kill, including
							// counts above nine.
							ShowDialog("Just for that, I'll make my minions MORE POWERFUL! We'll see how you handle that!");
							ShowDialog("You'll never defeat me!");
							ShowDialog("Mwa ha ha!");
						}
					}
					// A dead monster must not remain the hero's target.
					if (mTargetMonster == monster)
						mTargetMonster = null;
				}
				continue;
			}

			monster.frameTime += delta;
			if (monster.frameTime > 0.3f)
			{
				monster.frameTime = 0.0f;
				monster.curFrame = (monster.curFrame + 1) % 2;
			}

			float olddx = monster.x;
			float olddy = monster.y;
			if (mHero.state == Sprite.State.Alive && monster.alert)
			{
				float desiredx = mHero.x;
				float desiredy = mHero.y;
				// Monsters move 1.75 times faster on any playthrough other than the first.
				float speed = monster.speed * delta * (mHero.playthroughCount == 1 ? 1.0f : 1.75f);
				if (monster.type == MonsterType.DragonSubBoss)
					speed *= 3.0f;
				float dirx = monster.x > desiredx ? -1 : 1;
				float diry = monster.y > desiredy ? -1 : 1;

				// Probe a full step towards the hero and steer around a monster in the way
				monster.x += speed * dirx;
				monster.y += speed * diry;
				// The probe only chooses the direction; the position is restored below before the
				// real move.
				if (!monster.CheckCollision(mHero))
				{
					Monster blocker = null;
					for (Monster otherMonster : mMonsters)
					{
						if (otherMonster != monster && monster.CheckCollision(otherMonster))
						{
							blocker = otherMonster;
							break;
						}
					}
					if (blocker != null)
					{
						monster.y = olddy;
						if (monster.CheckCollision(blocker))
						{
							// Steers above or below the blocker, preferring the side whose tile is
							// walkable.
							if (monster.y <= blocker.y + blocker.height / 2
									&& mMap.walkable(blocker.x, blocker.y - blocker.height / 2))
								desiredy -= monster.height + 1;
							else
								desiredy += monster.height + 1;
						}
						else if (monster.x <= blocker.x + blocker.width / 2
								&& mMap.walkable(blocker.x - blocker.width / 2, blocker.y))
							desiredx -= monster.width + 1;
						else
							desiredx += blocker.width + 1;
						dirx = monster.x > desiredx ? -1 : 1;
						diry = monster.y > desiredy ? -1 : 1;
					}
				}
				monster.x = olddx;
				monster.y = olddy;

				// These monsters are not stopped by the map tiles
				boolean ignoresWalls = monster.type == MonsterType.Ghost || monster.type == MonsterType.Dragon
						|| monster.type == MonsterType.Lichking || monster.type == MonsterType.DragonSubBoss
						|| monster.type.ordinal() >= MonsterType.KingIndex.ordinal();

				// Each axis moves a random fraction of a full step and is checked on its own, so a
				// monster can slide along a wall.
				monster.x += (float) Math.random() * speed * dirx;
				// Clamps to the target so the monster never overshoots it.
				if (dirx == -1.0f && monster.x < desiredx || dirx == 1.0f && monster.x > desiredx)
					monster.x = desiredx;
				// Samples the tile at the left edge halfway down and the bottom-right corner; both
				// must be walkable.
				char c1 = mMap.tileAt(monster.x, monster.y + monster.height * 0.5f);
				char c2 = mMap.tileAt(monster.x + monster.width - 1.0f, monster.y + monster.height - 1.0f);
				boolean blocked = !ignoresWalls
						&& !((c1 == '.' || c1 == '$' || c1 == '!' || c1 == 'Q' || c1 == '^' || c1 == 'V' || c1 == 'a')
						&& (c2 == '.' || c2 == '$' || c2 == '!' || c2 == 'Q' || c2 == '^' || c2 == 'V' || c2 == 'a'));
				if (!blocked)
				{
					for (Monster otherMonster : mMonsters)
					{
						if (otherMonster != monster && monster.CheckCollision(otherMonster))
						{
							blocked = true;
							break;
						}
					}
				}
				if (blocked)
					monster.x = olddx;

				monster.y += (float) Math.random() * speed * diry;
				if (diry == -1.0f && monster.y < desiredy || diry == 1.0f && monster.y > desiredy)
					monster.y = desiredy;
				c1 = mMap.tileAt(monster.x, monster.y + monster.height * 0.5f);
				c2 = mMap.tileAt(monster.x + monster.width - 1.0f, monster.y + monster.height - 1.0f);
				blocked = !ignoresWalls
						&& !((c1 == '.' || c1 == '$' || c1 == '!' || c1 == 'Q' || c1 == '^' || c1 == 'V' || c1 == 'a')
						&& (c2 == '.' || c2 == '$' || c2 == '!' || c2 == 'Q' || c2 == '^' || c2 == 'V' || c2 == 'a'));
				if (!blocked)
				{
					for (Monster otherMonster : mMonsters)
					{
						if (otherMonster != monster && monster.CheckCollision(otherMonster))
						{
							blocked = true;
							break;
						}
					}
				}
				if (blocked)
					monster.y = olddy;
			}

			// Touching the hero undoes this frame's move, so monsters never overlap the hero.
			if (monster.CheckCollision(mHero))
			{
				monster.x = olddx;
				monster.y = olddy;
				monster.labelTime = 1.0f;
				// -1 marks first contact: the monster waits 0.4 seconds before its first hit
				// instead of striking at once.
				if (monster.attackDelay == -1.0f)
				{
					monster.attackDelay = 0.4f;
				}
				else if (monster.attackDelay <= 0.0f && monster.state == Sprite.State.Alive)
				{
					int damage;
					// Second quest hits land between 95% and 105% of attack; otherwise between 85%
					// and 105%. With attack 20 that is 19 to 21, or 17 to 21.
					if (IsSecondQuest())
						damage = Math.round(monster.attack * 0.95f + (float) Math.random() * (monster.attack * 0.1f));
					else
						damage = Math.round(monster.attack * 0.85f + (float) Math.random() * (monster.attack * 0.2f));
					damage -= mHero.defense;
					// Armour that absorbs the whole hit leaves 0 or 1 damage, each about half the
					// time.
					if (damage <= 0)
						damage = (int) Math.floor(Math.random() + 0.5);
					monster.attackDelay = 1.0f;
					mHero.health -= damage;
					mHero.damageFlashTime = 0.125f;
					playSound(SoundEffect.MonsterAttack.ordinal());

					// Only one effect can trigger per hit: poison, then curse, then fire, else the
					// plain number. Fire shows no indicator, and the Lich king at exactly half
					// health can neither curse nor burn.
					if ((monster.type == MonsterType.Viper || monster.type == MonsterType.Snake)
							&& mHero.poisonTime <= 0.0f && Math.random() < 0.15)
					{
						mHero.poisonTime = 6.0f;
						String s = damage > 0 ? "Poison! " + damage : "Poison!";
						mDamageIndicators.add(new DamageIndicator(mHero.x + mHero.width * 0.5f, mHero.y, s, 0xFF44FF));
					}
					else if ((monster.type == MonsterType.Infected || monster.type == MonsterType.Wraith
							|| (monster.type == MonsterType.Lichking && monster.health > monster.healthMax / 2))
							&& mHero.curseTime <= 0.0f && Math.random() < 0.15)
					{
						mHero.curseTime = 6.0f;
						mDamageIndicators.add(new DamageIndicator(mHero.x + mHero.width * 0.5f, mHero.y, "Curse!", 0x666666));
					}
					else if ((monster.type == MonsterType.Dragon
							|| (monster.type == MonsterType.Lichking && monster.health < monster.healthMax / 2))
							&& mHero.fireTime <= 0.0f && Math.random() < 0.15)
					{
						mHero.fireTime = 4.0f;
					}
					else
					{
						String s = damage > 0 ? "" + damage : "Miss";
						mDamageIndicators.add(new DamageIndicator(mHero.x + mHero.width * 0.5f, mHero.y, s, 0xFF4444));
					}

					CheckHeroDied();
					// An idle hero strikes back
					if (mHero.state == Sprite.State.Alive && mHero.path.isEmpty())
					{
						mHero.attackDelay = 0.25f;
						mHero.isAttacking = true;
						QueueHeroPathfinding(monster.x - mViewportX, monster.y - mViewportY);
					}
				}
			}

			// Counts down to zero, never below, so the -1 marker is only set on first contact.
			if (monster.attackDelay > 0.0f)
			{
				monster.attackDelay -= delta;
				if (monster.attackDelay < 0.0f)
					monster.attackDelay = 0.0f;
			}
			if (monster.damageFlashTime > 0.0f)
				monster.damageFlashTime -= delta;

			// The dragon sub boss faces the hero even when not alert.
			if ((monster.alert || monster.type == MonsterType.DragonSubBoss) && mHero.state == Sprite.State.Alive)
				monster.FlipX(monster.x >= mHero.x);
		}
	}

	private Bitmap GetFloorImage()
	{
		// Dragon rooms always use the default floor whatever the cave's tile set.
		if (IsDragonRoom())
			return mFloorImage;
		// Cases are the tile set ordinal plus one
		switch ($SWITCH_TABLE$com$vile$swordcraft$Caves$TileSet()[mMap.mCurCave.tileSet.ordinal()])
		{
			case 1:
				return IsSecondQuest() ? mDeadGrassImage : mGrassImage;
			case 2:
				return mGrassDarkImage;
			case 4:
				return mGraveyardFloorImage;
			case 5:
				return mSnowImage;
			case 6:
				return mDeadGrassImage;
			case 7:
				// Water and lava alternate frames at the 0.5 point of mAnimatedTileTime.
				return mAnimatedTileTime < 0.5f ? mWaterImage : mWater2Image;
			case 8:
				return mMountainFloorImage;
			case 9:
				return mPurpleFloorImage;
			case 10:
				return mGraveyard2FloorImage;
			case 11:
				return mAnimatedTileTime < 0.5f ? mLavaImage : mLava2Image;
			default:
				return mFloorImage;
		}
	}

	private Bitmap GetWallTopImage()
	{
		// Dragon rooms always use the default wall top whatever the cave's tile set.
		if (IsDragonRoom())
			return mWallTopImage;
		// Cases are the tile set ordinal plus one
		switch ($SWITCH_TABLE$com$vile$swordcraft$Caves$TileSet()[mMap.mCurCave.tileSet.ordinal()])
		{
			case 1:
				return IsSecondQuest() ? mDeadTreeImage : mBushImage;
			case 2:
				return mBushDarkImage;
			case 4:
				return mTombImage;
			case 5:
				return mSnowBushImage;
			case 6:
				return mDeadTreeImage;
			case 7:
				return mLavaWallTopImage;
			case 8:
				return mMountainWallTopImage;
			case 9:
				return mPurpleWallTopImage;
			case 10:
				return mTomb2Image;
			case 11:
				return mLavaWallTopImage;
			default:
				return mWallTopImage;
		}
	}
}
