package com.solsavex.swordcraft;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;

import com.solsavex.grindfree.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SwordcraftGame extends Thread {

	public enum SoundEffect {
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
	
	// Game state
	public Context mContext;

	// Game entities
    public Hero mHero;
    public MapData mMap;
	public ArrayList<Monster> mMonsters;
	public ArrayList<DamageIndicator> mDamageIndicators;
	public ArrayList<String> mDialogText;
	public String mQueuedToast;
	
	// Current music
	public MediaPlayer mMediaPlayer;
	private int mCurMusicRes;
	
	// Sound effects
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundMap;
	
	// Game/world vars
	public int mBlacksmithNeeds;
	public int mTrainerNeeds;
	public int mReviveCost;
	public float mWorldFlashTimer;
	public float mWorldZoomTimer;
	public float mWorldZoomFactor;
	public float mMonsterTrackingTimer;
	public float mTorchImageHalfWidth;
	public float mTorchImageHalfHeight;
	public int mButtonImageWidthHalf;
	public boolean mWorldToast;
	boolean DEBUGMODE = false;
	
	// Interface bitmaps
	private Bitmap mTorchlightImage;
	private Bitmap mTorchlightLowHealthImage;
	private Bitmap mTitleImage;
	private Bitmap mButtonImage;
	private Bitmap mButtonBlueImage;
	private Bitmap mButtonHighlightImage;
	private Bitmap mStatusBarHealthImage;
	private Bitmap mStatusBarPotionImage;
	private Bitmap mStatusBarAttackImage;
	private Bitmap mStatusBarDefenseImage;
	private Bitmap mStatusBarGoldImage;
	private Bitmap mStatusWindowImage;
	private Bitmap mTargetImage;
	private Bitmap mDialogImage;
	private Bitmap mPotionImage;

	// Interface sizes
	public Point mStatusBarSize;
	public Point mStatusBarHealthImageSize;
	public Point mStatusBarPotionImageSize;
	public Point mTitleImageSize;
	public Point mStatusWindowImageSize;
	public Point mDialogImageSize;

	//------------------------------------------------------------------------------
	// World resources
	// 
	private Bitmap mTownImage;
	private Bitmap mGrassImage;
	private Bitmap mBushImage;
	private Bitmap mGrassDarkImage;
	private Bitmap mBushDarkImage;
	private Bitmap mDeadGrassImage;
	private Bitmap mDeadTreeImage;
	private Bitmap mTombImage;
	private Bitmap mGraveyardFloorImage;
	private Bitmap mTomb2Image;
	private Bitmap mGraveyard2FloorImage;
	private Bitmap mWallTopImage;
	private Bitmap mWallDownImage;
	private Bitmap mFloorImage;
	private Bitmap mExitImage;
	private Bitmap mLavaImage;
	private Bitmap mLava2Image;
	private Bitmap mWaterImage;
	private Bitmap mWater2Image;
	private Bitmap mBoulderImage;
	private Bitmap mLavaBoulderImage;
	private Bitmap mHeroDeadImage;
	private Bitmap mHealerImage;
	private Bitmap mPrevheroImage;
	private Bitmap mBlacksmithImage;
	private Bitmap mTrainerImage;
	private Bitmap mWisemanImage;
	private Bitmap mHunterImage;
	private Bitmap mEggImage;
	private Bitmap mEggHoleImage;
	private Bitmap mTreasureImage;
	private Bitmap mTreasureBigImage;
	private Bitmap mPickaxeImage;
	private Bitmap mHammerImage;
	private Bitmap mDragonSwordImage1;
    private Bitmap mDragonSwordImage2;
    private Bitmap mDragonSwordImage3;
    private Bitmap mDragonSwordImage4;
	private Bitmap mFlippersImage;
	private Bitmap mCrystalImage;
	private Bitmap mBootsImage;
	private Bitmap mRingImage;
	private Bitmap mCloakImage;
	private Bitmap mAmuletImage;
	private Bitmap mLadderDownImage;
	private Bitmap mLadderUpImage;
	private Bitmap mLadderBossImage;
	private Bitmap mMountainsImage;
	private Bitmap mMountainsRegularImage;
	private Bitmap mFangImage;
	private Bitmap mCaveImage;
	private Bitmap mCaveFinishedImage;
	private Bitmap mPathImage;
	private Bitmap mSnowImage;
	private Bitmap mSnowBushImage;
	private Bitmap mLavaWallTopImage;
	private Bitmap mLavaWallDownImage;
	private Bitmap mMountainFloorImage;
	private Bitmap mMountainWallTopImage;
	private Bitmap mMountainWallDownImage;
	private Bitmap mPurpleFloorImage;
	private Bitmap mPurpleWallTopImage;
	private Bitmap mPurpleWallDownImage;
	private Bitmap mKeyImage;
	private Bitmap mDoorImage;
	private Bitmap mLairImage;
	private Bitmap mVortexImage;
	private Bitmap mVortex2Image;
    private Bitmap mVortex3Image;
    private Bitmap mVortex4Image;
	
	/**
	 * Every bitmap is reloaded at the current scale on each surface size change. The sizes below
	 * must be read after the images they come from are loaded. The sound pool and media player are
	 * also recreated, replacing the previous ones.
	 */
	public void InitResources() {
	    // Load resources
        mTorchlightImage = LoadAndScaleBitmap(R.drawable.torchlight);
        mTorchlightLowHealthImage = LoadAndScaleBitmap(R.drawable.torchlightlowhealth);
        mTownImage = LoadAndScaleBitmap(R.drawable.town);
        mGrassImage = LoadAndScaleBitmap(R.drawable.grass);
        mBushImage = LoadAndScaleBitmap(R.drawable.bush);
        mGrassDarkImage = LoadAndScaleBitmap(R.drawable.grassdark);
        mBushDarkImage = LoadAndScaleBitmap(R.drawable.bushdark);
        mDeadGrassImage = LoadAndScaleBitmap(R.drawable.deadgrass);
        mDeadTreeImage = LoadAndScaleBitmap(R.drawable.deadtree);
        mTombImage = LoadAndScaleBitmap(R.drawable.tombstone);
        mGraveyardFloorImage = LoadAndScaleBitmap(R.drawable.graveyardfloor);
        mTomb2Image = LoadAndScaleBitmap(R.drawable.tombstone2);
        mGraveyard2FloorImage = LoadAndScaleBitmap(R.drawable.graveyard2floor);
        mWallTopImage = LoadAndScaleBitmap(R.drawable.walltop);
        mWallDownImage = LoadAndScaleBitmap(R.drawable.walldown);
        mFloorImage = LoadAndScaleBitmap(R.drawable.floor);
        mExitImage = LoadAndScaleBitmap(R.drawable.exit);
        mLavaImage = LoadAndScaleBitmap(R.drawable.lava);
        mLava2Image = LoadAndScaleBitmap(R.drawable.lava2);
        mWaterImage = LoadAndScaleBitmap(R.drawable.water);
        mWater2Image = LoadAndScaleBitmap(R.drawable.water2);
        mBoulderImage = LoadAndScaleBitmap(R.drawable.boulder);
        mLavaBoulderImage = LoadAndScaleBitmap(R.drawable.lavaboulder);
        mHeroDeadImage = LoadAndScaleBitmap(R.drawable.herodead);
        mHealerImage = LoadAndScaleBitmap(R.drawable.healer);
        mPrevheroImage = LoadAndScaleBitmap(R.drawable.prevhero);
        mBlacksmithImage = LoadAndScaleBitmap(R.drawable.blacksmith);
        mTrainerImage = LoadAndScaleBitmap(R.drawable.trainer);
        mWisemanImage = LoadAndScaleBitmap(R.drawable.wiseman);
        mHunterImage = LoadAndScaleBitmap(R.drawable.hunter);
        mEggImage = LoadAndScaleBitmap(R.drawable.egg);
        mEggHoleImage = LoadAndScaleBitmap(R.drawable.egghole);
        mStatusBarHealthImage = LoadAndScaleBitmap(R.drawable.statusbarhealth);
        mStatusBarPotionImage = LoadAndScaleBitmap(R.drawable.statusbarpotion);
        mStatusBarAttackImage = LoadAndScaleBitmap(R.drawable.statusbarattack);
        mStatusBarDefenseImage = LoadAndScaleBitmap(R.drawable.statusbardefense);
        mStatusBarGoldImage = LoadAndScaleBitmap(R.drawable.statusbargold);
        mStatusWindowImage = LoadAndScaleBitmap(R.drawable.statuswindow);
        mTargetImage = LoadAndScaleBitmap(R.drawable.target);
        mTreasureImage = LoadAndScaleBitmap(R.drawable.treasure);
        mTreasureBigImage = LoadAndScaleBitmap(R.drawable.treasurebig);
        mPickaxeImage = LoadAndScaleBitmap(R.drawable.pickaxe);
        mHammerImage = LoadAndScaleBitmap(R.drawable.hammer);
        mDragonSwordImage1 = LoadAndScaleBitmap(R.drawable.dragonsword1);
        mDragonSwordImage2 = LoadAndScaleBitmap(R.drawable.dragonsword2);
        mDragonSwordImage3 = LoadAndScaleBitmap(R.drawable.dragonsword3);
        mDragonSwordImage4 = LoadAndScaleBitmap(R.drawable.dragonsword4);
        mFlippersImage = LoadAndScaleBitmap(R.drawable.flippers);
        mCrystalImage = LoadAndScaleBitmap(R.drawable.crystal);
        mBootsImage = LoadAndScaleBitmap(R.drawable.lavaboots);
        mRingImage = LoadAndScaleBitmap(R.drawable.ring);
        mCloakImage = LoadAndScaleBitmap(R.drawable.cloak);
        mLadderDownImage = LoadAndScaleBitmap(R.drawable.ladderdown);
        mLadderUpImage = LoadAndScaleBitmap(R.drawable.ladderup);
        mLadderBossImage = LoadAndScaleBitmap(R.drawable.ladderboss);
        mDialogImage = LoadAndScaleBitmap(R.drawable.gradient);
        mPotionImage = LoadAndScaleBitmap(R.drawable.potion);
        mMountainsImage = LoadAndScaleBitmap(R.drawable.mountains);
        mMountainsRegularImage = LoadAndScaleBitmap(R.drawable.mountainsregular);
        mFangImage = LoadAndScaleBitmap(R.drawable.fang);
        mCaveImage = LoadAndScaleBitmap(R.drawable.cave);
        mCaveFinishedImage = LoadAndScaleBitmap(R.drawable.cavefinished);
        mTitleImage = LoadAndScaleBitmap(R.drawable.title);
        mPathImage = LoadAndScaleBitmap(R.drawable.path);
        mSnowImage = LoadAndScaleBitmap(R.drawable.snow);
        mSnowBushImage = LoadAndScaleBitmap(R.drawable.snowbush);
        mLavaWallTopImage = LoadAndScaleBitmap(R.drawable.lavawalltop);
        mLavaWallDownImage = LoadAndScaleBitmap(R.drawable.lavawalldown);
        mMountainFloorImage = LoadAndScaleBitmap(R.drawable.mountainfloor);
        mMountainWallTopImage = LoadAndScaleBitmap(R.drawable.mountainwalltop);
        mMountainWallDownImage = LoadAndScaleBitmap(R.drawable.mountainwalldown);
        mPurpleFloorImage = LoadAndScaleBitmap(R.drawable.purplefloor);
        mPurpleWallTopImage = LoadAndScaleBitmap(R.drawable.purplewalltop);
        mPurpleWallDownImage = LoadAndScaleBitmap(R.drawable.purplewalldown);
        mButtonImage = LoadAndScaleBitmap(R.drawable.button);
        mButtonBlueImage = LoadAndScaleBitmap(R.drawable.buttonblue);
        mButtonHighlightImage = LoadAndScaleBitmap(R.drawable.buttonhi);
        mKeyImage = LoadAndScaleBitmap(R.drawable.key);
        mDoorImage = LoadAndScaleBitmap(R.drawable.door);
        mLairImage = LoadAndScaleBitmap(R.drawable.lair);
        mVortexImage = LoadAndScaleBitmap(R.drawable.vortex);
        mVortex2Image = LoadAndScaleBitmap(R.drawable.vortex2);
        mVortex3Image = LoadAndScaleBitmap(R.drawable.vortex3);
        mVortex4Image = LoadAndScaleBitmap(R.drawable.vortex4);
        mAmuletImage = LoadAndScaleBitmap(R.drawable.warpamulet);
        
        // Music player and sound effects
		mMediaPlayer = new MediaPlayer();
		// At most 4 effects play at once. Sounds are keyed by the SoundEffect ordinal, so
		// reordering the enum changes which key each effect uses. Blank has no entry.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		mSoundMap = new HashMap<Integer, Integer>();
		mSoundMap.put(SoundEffect.HeroAttack.ordinal(), mSoundPool.load(mContext, R.raw.flame, 1));
		mSoundMap.put(SoundEffect.MonsterAttack.ordinal(), mSoundPool.load(mContext, R.raw.slash, 1));
		mSoundMap.put(SoundEffect.MonsterDeath.ordinal(), mSoundPool.load(mContext, R.raw.death, 1));
		mSoundMap.put(SoundEffect.Gold.ordinal(), mSoundPool.load(mContext, R.raw.gold, 1));
		mSoundMap.put(SoundEffect.Heal.ordinal(), mSoundPool.load(mContext, R.raw.heal, 1));
		mSoundMap.put(SoundEffect.LevelUp.ordinal(), mSoundPool.load(mContext, R.raw.levelup, 1));
		mSoundMap.put(SoundEffect.DownStairs.ordinal(), mSoundPool.load(mContext, R.raw.downstairs, 1));
		mSoundMap.put(SoundEffect.UpStairs.ordinal(), mSoundPool.load(mContext, R.raw.upstairs, 1));
		mSoundMap.put(SoundEffect.Unlock.ordinal(), mSoundPool.load(mContext, R.raw.unlock, 1));
		mSoundMap.put(SoundEffect.WarpOut.ordinal(), mSoundPool.load(mContext, R.raw.warpout, 1));
		mSoundMap.put(SoundEffect.Select.ordinal(), mSoundPool.load(mContext, R.raw.select, 1));
		
		// The status bar is 25% taller than its health image to leave a margin. A 40 px tall image
		// gives a 50 px bar.
		mStatusBarSize = new Point(mStatusBarHealthImage.getWidth(), (int)(mStatusBarHealthImage.getHeight() * 1.25f));
        mDialogImageSize = new Point(mDialogImage.getWidth(), mDialogImage.getHeight());
        mStatusBarHealthImageSize = new Point(mStatusBarHealthImage.getWidth(), mStatusBarHealthImage.getHeight());
        mTitleImageSize = new Point(mTitleImage.getWidth(), mTitleImage.getHeight());
        mStatusWindowImageSize = new Point(mStatusWindowImage.getWidth(), mStatusWindowImage.getHeight());
        mStatusBarPotionImageSize = new Point(mStatusBarPotionImage.getWidth(), mStatusBarPotionImage.getHeight());
        // Integer division happens before the value is stored as a float, so an odd width of 101
        // gives 50.0, not 50.5.
        mTorchImageHalfWidth = mTorchlightImage.getWidth()/2;
        mTorchImageHalfHeight = mTorchlightImage.getHeight()/2;
        mButtonImageWidthHalf = mButtonImage.getWidth()/2;
	}

	public void PlayMusic(int res, boolean loop)
	{
		// Asking for the track that is already set does nothing, so calling this every frame won't
		// restart the music. mCurMusicRes is updated before loading, so a track that fails to load
		// is still treated as current and is not retried.
		if (res != mCurMusicRes) 
		{
			mCurMusicRes = res;
			AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(res);
			try {
				// reset() returns the player to the idle state. setDataSource is only legal from
				// that state, so the player can be reused for each new track.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(loop);
				mMediaPlayer.start();
				// The descriptor is closed only on success. An exception leaves it open and the
				// music silent.
				afd.close();
			} catch (IllegalArgumentException  e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		}
	}
	
	public void StartNewGame() {
	    DEBUGMODE = false;
	    	    
	    // Set up map data, hero sprite, etc.
	    mMap = new MapData(mFloorImage.getWidth(), mFloorImage.getHeight());
        mHero = new Hero();
        mHero.LoadFrame(mContext, 0, R.drawable.hero, 1.0f, 1.0f);
        mHero.LoadFrame(mContext, 1, R.drawable.heror, 1.0f, 1.0f);
        mHero.LoadFrame(mContext, 2, R.drawable.hero2, 1.0f, 1.0f);
        // The new hero starts at tile column 22, row 33, converted to pixels with the map tile
        // size. destx and desty match x and y so no movement is pending.
        mHero.x = mHero.destx = 22*mMap.TILEWIDTH;
        mHero.y = mHero.desty = 33*mMap.TILEHEIGHT;
        // One slot per random cave, 10 in all. StartNextPlaythrough resets the same 10 slots, so
        // both places must change together.
        mHero.randomCaveDepth = new int[10];
        mHero.randomCaveDoorUnlocked = new int[10];
        mHero.randomCaveBossKilled = new boolean[10];
        mHero.lairKingSwayed = new boolean[10];
        mHero.curLair = 0;
        for(int i = 0; i < mHero.randomCaveDepth.length; i++)
        {
            // Cave depths start at 1, not 0, matching the reset in StartNextPlaythrough.
            mHero.randomCaveDepth[i] = 1;
        }

        // Initialize game state
        mMonsters = new ArrayList<Monster>();
        mDamageIndicators = new ArrayList<DamageIndicator>();
        mDialogText = new ArrayList<String>();
        // An empty string means no toast is pending. The run loop only sends one when its length
        // is above 0.
        mQueuedToast = new String();
        mBlacksmithNeeds = 50;
        mTrainerNeeds = 50;
        mWorldFlashTimer = 0.5f;
        mWorldZoomFactor = 0.0f;
        mWorldZoomTimer = 1.5f;
        mWorldToast = false;
        mMonsterTrackingTimer = 0.0f;
        mReviveCost = 20;
        // -1 marks that no vortex end is set.
        mVortexEnd.x = -1;
        mVortexEnd.y = -1;
        
        // Start in town
        QueueTransition(TransitionState.ActualTown);
        
        // Called after the town transition is queued, so monsters are reset for the new game's
        // state.
        ResetMonsters();
        if(DEBUGMODE) EnableDebugMode();
        
	}
	
    public void StartNextPlaythrough() {
        mEndingQueued = false;
        
        mShowIntro = true;
        mHero.playthroughCount++;
        for(int i = 0; i < 10; i++)
        {
            mHero.randomCaveBossKilled[i] = false;
            mHero.lairKingSwayed[i] = false;
            mHero.randomCaveDepth[i] = 1;
            mHero.randomCaveDoorUnlocked[i] = 0;
            mHero.curLair = 0;
        }
        // Only the first 27 egg slots are checked, so i is never 112 or 102 here and the check on
        // those values never skips anything. Placed eggs become hatched, and all other egg states
        // carry over.
        for(int i = 0; i < 27; i++) //placed eggs stay but become hatched
        {
            if(i != 112 && i != 102 && mHero.eggState[i] == EggState.Placed)
                mHero.eggState[i] = EggState.Hatched;
        }
        mHero.hasCrystal = false;
        mHero.hasCloak = false;
        mHero.hasPickaxe = false;
        mHero.hasHammer = false;
        mHero.hasBoots = false;
        mHero.hasRing = false;
        mHero.hasFlippers = false;
        // The amulet is kept for later playthroughs while all other items are removed.
        mHero.hasAmulet = true;
        mHero.randomCaveIndex = 0; //reset
        mHero.finishedIntro = true;
        mHero.swordPieces = 0;
        mVortexEnd.x = -1;
        mVortexEnd.y = -1;
        // -1 in the warp return fields means there is no return point.
        mHero.warpReturnX = -1;
        mHero.warpReturnY = -1;
        mHero.warpReturnCave = -1;
        mHero.carryingKey = false;
        mHero.poisonTime = 0;
        mHero.fireTime = 0;
        mHero.curseTime = 0;

        QueueTransition(TransitionState.ActualTown);
    }
	
    public void SetState(GameState newState) {
        mState = newState;

        switch(mState) {
        	case Title:
        	    mTitleState = TitleState.Initial;
        	    // false plays the title theme once without looping.
        	    PlayMusic(R.raw.title, false); //play title theme once
        	    break;
        	default:
        	    break;
        }
    }
    
	//------------------------------------------------------------------------------
	public void doStart() {
		synchronized (mSurfaceHolder) {
			// Same 100 ms head start as unpause, so the first simulated step after starting is
			// small rather than the time spent setting up.
			mLastTime = System.currentTimeMillis() + 100;
		}
	}

	//------------------------------------------------------------------------------
	public void pause() {
		synchronized (mSurfaceHolder) {
			mAppSuspended = true;
			// Music is paused here and resumed in unpause. The run loop also pauses it while idle.
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
	}

	//------------------------------------------------------------------------------
	public void unpause() {
		synchronized (mSurfaceHolder) {
			if (mAppSuspended) {
				// Pushing the last time 100 ms ahead means the first frame after resuming falls
				// under the 17 ms limit and simulates a short step. Without it, the whole
				// suspended span would count as one frame.
				mLastTime = System.currentTimeMillis() + 100;
				mAppSuspended = false;
				mMediaPlayer.start();
			}
		}
	}

	//------------------------------------------------------------------------------
	@Override
	public void run() {
		mLastTime = System.currentTimeMillis();

		while (!mExiting) {
			if (mRun && !mAppSuspended) {
				// If it's been >= 1 frame, max fast out at 60FPS with 17 ms frame time
				long curTime = System.currentTimeMillis();
				// mLastTime can be up to 100 ms in the future after doStart or unpause, so delta
				// can come out negative here. That falls into the sleep branch and becomes 17.
				long delta = curTime - mLastTime;
				mFrametime = delta;
				if(delta > mMaxFrameDelta) mMaxFrameDelta = delta;
				// Clamps to at most 60 frames per second: a frame under 17 ms sleeps off the rest
				// and is then treated as exactly 17 ms. A 5 ms frame sleeps 12 ms and simulates
				// 0.017 s.
				if (delta < 17) {
					try {
						sleep(17-delta);
					} catch (InterruptedException e) {}
					delta = 17;
					curTime = System.currentTimeMillis();
				}

				// If we skip too many frames, just simulate everything 100 ms
				if (delta > 100) delta = 100;
				
				// We've established our time delta, so we want to remember the current time here
				mLastTime = curTime;
				
				// The canvas is null until lockCanvas succeeds. The finally block only posts a
				// canvas that was actually locked.
				Canvas c = null;
				try {
					// Update all game entities
					c = mSurfaceHolder.lockCanvas(null);
					// Game state is read and drawn under the holder lock, which pause, unpause,
					// doStart and setSurfaceSize also take. A resize that reloads bitmaps
					// therefore never runs in the middle of a frame.
					synchronized (mSurfaceHolder) {
					    // A toast can't be shown from this thread, so its text is handed to the
					    // handler in a bundle under "text". The field is then cleared so each
					    // toast is sent only once.
					    if(mQueuedToast.length() > 0) {
					    	Message msg = mHandler.obtainMessage();
					    	Bundle b = new Bundle();
					    	b.putString("text", mQueuedToast);
					    	msg.setData(b);
					    	mHandler.sendMessage(msg);
					    	mQueuedToast = "";
					    }
						// Convert delta to float seconds
						if (mRun && !mAppSuspended)	doDraw(c, delta * 0.001f);
					}
				} finally {
					// do this in a finally so that if an exception is thrown during the above,
					// we don't leave the Surface in an inconsistent state
					if (c != null) mSurfaceHolder.unlockCanvasAndPost(c);
				}
				// Skips the idle sleep below so a running game goes straight to the next frame.
				continue;
			}

			// Pause if told to not run
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			try {
				sleep(500); // just snooze a bit
			} catch (InterruptedException e) {}
		}
		
		// Reached only after setExiting. The player is released here, so nothing may call
		// PlayMusic or unpause after the loop ends.
		mMediaPlayer.stop();
		mMediaPlayer.release();
	}

	//------------------------------------------------------------------------------
	public void setRunning(boolean b) {
		mRun = b;
	}

	//------------------------------------------------------------------------------
	public void setExiting() {
	    mExiting = true;
	}

	//------------------------------------------------------------------------------
	public void setSurfaceSize(int width, int height) {
		synchronized (mSurfaceHolder) {
			// Only a real size change reloads resources and returns to the title screen. Repeated
			// callbacks with the same size are ignored.
			if (width != mCanvasActualWidth || height != mCanvasActualHeight) {
				mCanvasActualWidth = width;
				mCanvasActualHeight = height;
				// Scale factors map the fixed target resolution to the real surface. A 1280-wide
				// surface with a target of 640 gives 2.0. They are set before InitResources, which
				// loads bitmaps at this scale.
				mCanvasScaleX = (float)mCanvasActualWidth/mCanvasTargetWidth;
				mCanvasScaleY = (float)mCanvasActualHeight/mCanvasTargetHeight;
				InitResources();
				SetState(GameState.Title);
			}
		}
	}
}
