package com.solsavex.swordcraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.HashMap;

public class SwordcraftGame extends Thread {

boolean DEBUGMODE = false;

/**
 * Boss room laid out one character per tile, row after row. Its length must equal the map width
 * times the map height.
 */
static final String sBossMap = "LLLLLLLLLLLL=========LLLLLLLLLLLLLLLLLLLLLLLLLL=///////=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=...p...=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL===...===LLLLLLLLLLLLLLLLLLLLLLLLLL//=...=//LLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=.^.=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=====LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL/////LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL";

public boolean mAppSuspended;
public final int NUM_DUNGEONS = 10;
/**
 * Three eggs per dungeon, minus three: with 10 dungeons this is 27.
 */
public final int MAX_EGGS = (NUM_DUNGEONS * 3) - 3;
public int mBlacksmithNeeds;
public int mTrainerNeeds;

public float mFrametime;
public long mLastTime;
public boolean mRun;
private SoundPool mSoundPool;
private HashMap<Integer, Integer> mSoundMap;
private int mCurMusicRes = -1;
private int mDrawMethod = 1;
public SurfaceHolder mSurfaceHolder;
private Handler mHandler;
public Context mContext;
/**
 * The layout is designed for a 540x922 canvas; mCanvasScaleX and mCanvasScaleY map it to the real
 * surface size.
 */
public int mCanvasTargetWidth = 540;
public int mCanvasTargetHeight = 922;
public int mCanvasActualWidth = 1;
/**
 * Starts at 1 rather than 0 so that ratios using the actual size do not divide by zero before the
 * surface reports its size.
 */
public int mCanvasActualHeight = 1;
public float mCanvasScaleX = 1;
public float mCanvasScaleY = 1;

//dragon sword glowing animation
public float mGlowFactor = 1.0f;

//animated tile time
public float mAnimatedTileTime = 0f;

// Torch light
public float mTorchTime = 0f;
public float mTorchScale = 1.0f;
public float mTorchAlpha = 255.0f;
public float mTargetTorchAlpha = 255.0f;
public boolean mDrawTorchlight = true;
public float mTorchImageHalfWidth = 0;
public float mTorchImageHalfHeight = 0;

// Toast
public String mQueuedToast = new String();

// Pathfinding
public boolean mQueuedPathfinding = false;

// dialog
public boolean mQueuedSkipDialog = false;
public boolean mDialogWaitingForTouchRelease = false;

public boolean mQueuedUsePotion = false;
/**
 * (-1,-1) marks no queued target position.
 */
public PointF mQueuedPathfindingPos = new PointF(-1,-1);

public enum GameState {
	Title,
	Cave,
	Inventory,
	None,
}

enum TransitionState {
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

public enum TitleState {
	Initial,
	Continue,
	New,
	NewMode,
}

public enum ConfirmType {
	None,
	Trainer,
	Blacksmith,
}

public ConfirmType mActiveConfirmation = ConfirmType.None;

public enum GameEvent {
	None,
	TalkToCleric,
	TalkToBlacksmith,
	TalkToTrainer,
	TalkToPrevhero,
	TalkToWiseman,
	TalkToHunter,
	Count
}

public enum GameMode {
	Normal,
	Hardcore,
}

public GameState mState;
public GameMode mGameMode = GameMode.Normal;
/**
 * Seeds dungeon generation from the clock, truncated to the low 32 bits of the millisecond count,
 * so it can be negative.
 */
public int mDungeonSeed = (int) System.currentTimeMillis();
public TitleState mTitleState = TitleState.Initial;
public int mFileIndex = 0;
public boolean mShowIntro;
public int mDroppedEggType = -1;
public String mDroppedEggName = "";
public int mCurMonsterCount = 0;
public Monster mTargetMonster = null;
public final int MAX_MONSTERS = 50;
public final int MAX_LAIR_MONSTERS = 150;
public Hero mHero;
public final int LAIR_START_X = 16;
public final int LAIR_START_Y = 18;
public MapData mMap;
public float mViewportX, mViewportY;
public boolean mExiting; // true if map is fading or warping
public ArrayList<Monster> mMonsters;
public ArrayList<String> mDialogText = new ArrayList<String>();
public int mPlayerMapIndex;
public boolean mFinishIntroAfterDialog;
public boolean mReviveAfterDialog;
public boolean mUpgradeAttackAfterDialog;
public boolean mUpgradeDefenseAfterDialog;
public boolean mQueuedWarpToTown;
public float mWorldFlashTimer = 0.5f;
public float mWorldZoomFactor = 0f;
public float mWorldZoomTimer = 1.5f;
public boolean mWorldToast = false;
public boolean mGameOverAfterDialog = false;
public int mMapX, mMapY;
public int mVelX, mVelY;
public MediaPlayer mMediaPlayer;
public float mMaxFrameDelta = 0;
public float mMonsterTrackingTimer = 0;
private final static int NUM_RAYCASTS = 80;
public int mReviveCost = 20;
public float mHeroPathBrightness = 0;

final public int STATUS_BAR_Y_OFFSET = 10;

public final float TRANSITION_DURATION = 0.55f;
public float mTransitionTime = 0.0f;
enum TransitionEffect {
	None,
	Out,
	In
}
public TransitionEffect mTransitionEffect = TransitionEffect.None;
public TransitionState mQueuedTransition = TransitionState.None;
public boolean mFinalBossDialogQueued = false;
public boolean mEndingQueued = false;
/**
 * (-1,-1) marks no pending title screen press.
 */
public Point mQueuedTitleScreenPress = new Point(-1, -1);
public boolean mQueuedTitleScreenPressConfirm = false;
public float mIceDamageTimer = 0.0f;
public int mMonsterWithKey = -1;
public Point mVortexStart = new Point(34, 34);
/**
 * (-1,-1) marks that no vortex end has been chosen yet.
 */
public Point mVortexEnd = new Point(-1, -1);
public boolean mVortexPendingRelease = false;
public boolean mReturnToVortex = false;
public boolean mQueuedLichKingSwap = false;
public boolean mQueuedShowMarketplace = false;

private Bitmap mAmuletImage;
private Bitmap mBlacksmithImage;
private Bitmap mBootsImage;
private Bitmap mBoulderImage;
private Bitmap mBushDarkImage;
private Bitmap mBushImage;
private Bitmap mButtonImage;
public int mButtonImageWidthHalf;
private Bitmap mButtonHighlightImage;
private Bitmap mButtonBlueImage;
private Bitmap mCaveFinishedImage;
private Bitmap mCaveImage;
private Bitmap mCloakImage;
private Bitmap mCrystalImage;
private Bitmap mDeadGrassImage;
private Bitmap mDeadTreeImage;
private Bitmap mDialogImage;
public Point mDialogImageSize;
private Bitmap mDoorImage;
private Bitmap mDragonSwordImage1;
private Bitmap mDragonSwordImage2;
private Bitmap mDragonSwordImage3;
private Bitmap mDragonSwordImage4;
private Bitmap mEggHoleImage;
private Bitmap mEggImage;
private Bitmap mExitImage;
private Bitmap mFangImage;
private Bitmap mFlippersImage;
private Bitmap mFloorImage;
private Bitmap mGrassImage;
private Bitmap mGrassDarkImage;
private Bitmap mGraveyardFloorImage;
private Bitmap mGraveyard2FloorImage;
private Bitmap mHammerImage;
private Bitmap mHealerImage;
private Bitmap mHeroDeadImage;
private Bitmap mHunterImage;
private Bitmap mKeyImage;
private Bitmap mLadderBossImage;
private Bitmap mLadderDownImage;
private Bitmap mLadderUpImage;
private Bitmap mLairImage;
private Bitmap mLava2Image;
private Bitmap mLavaImage;
private Bitmap mLavaBoulderImage;
private Bitmap mLavaWallDownImage;
private Bitmap mLavaWallTopImage;
private Bitmap mMountainsImage;
private Bitmap mMountainsRegularImage;
private Bitmap mMountainFloorImage;
private Bitmap mMountainWallTopImage;
private Bitmap mMountainWallDownImage;
private Bitmap mPathImage; 
private Bitmap mPickaxeImage;
private Bitmap mPotionImage;
private Bitmap mPrevheroImage;
private Bitmap mPurpleFloorImage;
private Bitmap mPurpleWallDownImage;
private Bitmap mPurpleWallTopImage;
private Bitmap mRingImage;
private Bitmap mSnowBushImage;
private Bitmap mSnowImage;
private Bitmap mStatusBarAttackImage;
private Bitmap mStatusBarDefenseImage;
private Bitmap mStatusBarHealthImage;
public Point mStatusBarHealthImageSize;
private Bitmap mStatusBarPotionImage;
public Point mStatusBarPotionImageSize;
private Bitmap mStatusBarGoldImage;
private Bitmap mStatusWindowImage;
public Point mStatusWindowImageSize;
private Bitmap mTownImage;
private Bitmap mTombImage;
private Bitmap mTomb2Image;
private Bitmap mTargetImage;
private Bitmap mTitleImage;
public Point mTitleImageSize;
private Bitmap mTorchlightImage;
private Bitmap mTorchlightLowHealthImage;
private Bitmap mTrainerImage;
private Bitmap mTreasureImage;
private Bitmap mTreasureBigImage;
private Bitmap mWallTopImage;
private Bitmap mWallDownImage;
private Bitmap mWater2Image;
private Bitmap mWaterImage;
private Bitmap mWisemanImage;
private Bitmap mVortexImage;
private Bitmap mVortex2Image;
private Bitmap mVortex3Image;
private Bitmap mVortex4Image;

public Point mStatusBarSize;

static String sStatusBarAttack;
static String sStatusBarDefense;
static String sStatusBarGold;
static String sStatusBarHealth;
static String sStatusBarPotions;
/**
 * The sStatusBarLast* values start at -1 so the first frame always differs from any real stat and
 * the cached strings get built.
 */
static int sStatusBarLastHealth = -1;
static int sStatusBarLastGold = -1;
static int sStatusBarLastPotions = -1;
static int sStatusBarLastAttack = -1;
static int sStatusBarLastDefense = -1;
static float sMaxHealth = -1.0f;
static Rect sHealthBarBounds = new Rect();

static int sMiniMapWidth = 1;
static int sMiniMapHeight = 1;
// four entries per minimap cell
static int[] sMiniMapColorData = new int[sMiniMapWidth * sMiniMapHeight * 4];

static String sInvLevel;
static String sInvExp;

static String sInvNext;
static String sInvAttack;
static String sInvDefense;
static String sInvKills;
static String sInvDeaths;
static String sInvPotionStr;
static String sInvLocation = "Location: ";
static String sInvScore = "Score: ";
/**
 * Same -1 scheme as the status bar cache: each string is rebuilt only when its stat changes.
 */
static int sInvLastLevel = -1;
static int sInvLastExp = -1;
static int sInvLastNext = -1;
static int sInvLastAttack = -1;
static int sInvLastDefense = -1;
static int sInvLastKills = -1;
static int sInvLastDeaths = -1;
static int sInvLastPotionStr = -1;
static int sInvLastLocation = -1;

static float[] sLetterWidths = new float[256];

static int[] sRayHitTiles = new int[64];
/**
 * Static and shared by every instance, with one flag per ray in mRaydirs; the two arrays must stay
 * the same length.
 */
static boolean[] sRayblocked = new boolean[NUM_RAYCASTS];

private PointF[] mRaydirs = new PointF[NUM_RAYCASTS];

/**
 * Brightness by distance step: full for the first two steps, then fading to 50.
 */
int[] mLightFalloff = new int[]{255, 255, 150, 75, 50};

private final float DEAD_TOAST_INTERVAL = 15.0f;
/**
 * Starts at the full interval, so the first dead-state toast comes only after 15 seconds.
 */
private float mDeadToastTimer = DEAD_TOAST_INTERVAL;

/**
 * Last destination, -1 meaning none yet, so the first real destination always counts as new.
 */
int prevDestX = -1;
int prevDestY = -1;

public SwordcraftGame(SurfaceHolder surfaceHolder, Context context, Handler handler) {
	// initialize our surface holder
	mSurfaceHolder = surfaceHolder;
	mHandler = handler;
	mContext = context;
	
	// ray directions evenly spaced around a full circle
	for (int i = 0; i < mRaydirs.length; i++) {
		mRaydirs[i] = new PointF();
		// Ray i points at angle i*PI/40 radians (80 rays, so the divisor is 80/2 = 40): ray 0
		// points along +x, ray 20 along +y, ray 40 along -x, covering 360 degrees in 4.5 degree
		// steps. The divisor is an integer division, so NUM_RAYCASTS should stay even or the rays
		// stop being evenly spread.
		mRaydirs[i].x = (float) Math.cos((i * (float) Math.PI) / (mRaydirs.length / 2));
		mRaydirs[i].y = (float) Math.sin((i * (float) Math.PI) / (mRaydirs.length / 2));
	}
}

public class DamageIndicator {
	public final float duration = 1.0f;
	public float time = 1.0f;
	public float x;
	public float y;
	public int alpha = 255;
	public String amount;
	public int color;
	
	public DamageIndicator(float x, float y, String amount, int color) {
		this.x = x;
		this.y = y;
		this.amount = amount;
		this.color = color;
	}

	/**
	 * Moves the text up 10 units per unit of frame time and counts down its lifetime. Returns true
	 * while the indicator should stay alive.
	 */
	public boolean Update(float frametimeMS) {
		y -= 10 * frametimeMS;
		time -= frametimeMS;
		// Alpha fades linearly with remaining time: with 0.25 left of a 1.0 duration it is 63.
		// Once time goes below zero this turns negative, so callers should drop the indicator when
		// Update returns false rather than draw it.
		this.alpha=(int) ((float) (time / duration) * 255.0f);
		if (time > 0)
			return true;
		else {
			return false;
		}
	}
}


public ArrayList<DamageIndicator> mDamageIndicators;

/**
 * Decodes a resource and copies it at its own decoded width and height, so the result has the same
 * size as the source; the scale step does not resize anything.
 */
Bitmap LoadAndScaleBitmap(int res) {
	// Throws a NullPointerException on the next line if the resource cannot be decoded, since
	// decodeResource returns null in that case.
	Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), res);
	float imageWidth = b.getWidth();
	float imageHeight = b.getHeight();
	return Bitmap.createScaledBitmap(b, (int) imageWidth, (int) imageHeight, true);
}

}
