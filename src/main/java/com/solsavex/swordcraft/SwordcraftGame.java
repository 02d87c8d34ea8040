/*
 * Runs the whole game on its own thread. run() paces frames, locks the SurfaceHolder's canvas and
 * calls doDraw. doDraw both advances the world (DrawCave calls UpdateHero and UpdateMonsters) and
 * paints the title, cave or inventory screen in a fixed 540 by 922 coordinate space. Input methods
 * such as QueueHeroPathfinding, WarpToTown and HandleTitleScreenPress mostly record queued flags
 * and positions, which the game thread consumes on its next frame. Map changes go through
 * QueueTransition, whose fade calls ChangeCave or ChangeCaveRandom at its midpoint; those rebuild
 * monsters with ResetMonsters and write a key=value save that LoadGameState parses back.
 */
package com.solsavex.swordcraft;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import com.solsavex.grindfree.R;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class SwordcraftGame extends Thread {

/**
 * Cleared at the start of every StartNewGame. While true, DrawStatusBar shows the current and
 * worst frame time in place of defense, and DrawMiniMap reveals every tile and every living
 * monster.
 */
boolean DEBUGMODE = false;

static final String sBossMap = "LLLLLLLLLLLL=========LLLLLLLLLLLLLLLLLLLLLLLLLL=///////=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=...p...=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL===...===LLLLLLLLLLLLLLLLLLLLLLLLLL//=...=//LLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=.^.=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=====LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL/////LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL";

/**
 * Set by pause() and cleared by unpause(). While true, run() skips the frame and falls through to
 * the half-second sleep, pausing the music player if it is playing.
 */
public boolean mAppSuspended;
/**
 * Length of the per-dungeon progress arrays in Hero: randomCaveDepth, randomCaveDoorUnlocked,
 * randomCaveBossKilled and lairKingSwayed.
 */
public final int NUM_DUNGEONS = 10;
/**
 * Evaluates to 10 * 3 - 3 = 27, the length of Hero.eggState. Slots are indexed either by a town
 * tile letter minus 'a' or by a MonsterType ordinal, and the two agree because the first 26
 * MonsterType constants follow the same a-to-z order that SpawnMonster uses.
 */
public final int MAX_EGGS = (NUM_DUNGEONS * 3) - 3;
/**
 * Gold price of the next attack upgrade. It starts at 50 in StartNewGame and after each purchase
 * becomes mHero.attack * 100, so an attack of 5 makes the next upgrade cost 500. It is saved and
 * loaded with the game.
 */
public int mBlacksmithNeeds;
/**
 * Gold price of the next defense upgrade. It starts at 50 and after each purchase becomes
 * (mHero.defense + 1) * 100, so a defense of 3 makes the next session cost 400.
 */
public int mTrainerNeeds;

/**
 * Raw milliseconds between the last two frames, recorded before run() clamps it. It is only
 * displayed, in debug mode.
 */
public float mFrametime;
/**
 * Wall-clock time, in milliseconds, at which the last frame began. doStart and unpause set it 100
 * ms in the future, which makes the next delta negative. run() then sleeps about 117 ms and
 * simulates a normal 17 ms step instead of one huge jump.
 */
public long mLastTime;
/**
 * Set from outside through setRunning. When false, run() neither updates nor draws, pauses the
 * music and polls twice a second.
 */
public boolean mRun;
private SoundPool mSoundPool;
/**
 * Filled in InitResources from SoundEffect ordinal to the id SoundPool.load returned. playSound
 * receives the ordinal itself, not a value looked up here. The sounds are loaded in enum order
 * starting after Blank.
 */
private HashMap<Integer, Integer> mSoundMap;
/**
 * Resource id of the track last handed to mMediaPlayer. InitResources resets it to -1 so that the
 * next PlayMusic call always loads a track into the new player.
 */
private int mCurMusicRes = -1;
/**
 * Stepped through 0, 1, 2 and 3 each time ToggleInventory returns from the inventory to the cave.
 */
private int mDrawMethod = 1;
public SurfaceHolder mSurfaceHolder;
private Handler mHandler;
public Context mContext;
/**
 * All drawing and hit testing happens in this 540 by 922 space. doDraw scales the canvas by
 * mCanvasScaleX/Y, and touch coordinates are divided by the same factors.
 */
public int mCanvasTargetWidth = 540;
public int mCanvasTargetHeight = 922;
/**
 * Start at 1 so that the first real size from setSurfaceSize differs from them, which triggers
 * InitResources and the switch to the title screen.
 */
public int mCanvasActualWidth = 1;
public int mCanvasActualHeight = 1;
/**
 * Actual surface size divided by the target size. A 1080 by 1844 surface gives 2.0 on both axes.
 */
public float mCanvasScaleX = 1;
public float mCanvasScaleY = 1;

//dragon sword glowing animation
public float mGlowFactor = 1.0f;

//animated tile time
public float mAnimatedTileTime = 0f;

// Torch light
public float mTorchTime = 0f;
/**
 * Fields used when mDrawTorchlight is true. mTorchAlpha eases toward mTargetTorchAlpha at 200
 * units per second, and a new random target between 200 and 255 is chosen once it settles, which
 * makes the light flicker.
 */
public float mTorchScale = 1.0f;
public float mTorchAlpha = 255.0f;
public float mTargetTorchAlpha = 255.0f;
/**
 * When true, DrawCave overlays a torchlight bitmap centred on the hero. When false, the tile
 * drawers fade tiles by distance through the paint's alpha instead.
 */
public boolean mDrawTorchlight = true;
/**
 * Half the torchlight bitmap's size. DrawCave subtracts it so that the bitmap's centre lands on
 * the hero's centre.
 */
public float mTorchImageHalfWidth = 0;
public float mTorchImageHalfHeight = 0;

// Toast
public String mQueuedToast = "";

// Pathfinding
public boolean mQueuedPathfinding = false;

// dialog
public boolean mQueuedSkipDialog = false;
/**
 * Set when a touch lands on the last dialog page. UpdateHero will not skip a page while it is set.
 * ClearHeroPathfinding, called when the touch is released, turns it into mQueuedSkipDialog, so the
 * last page closes on release rather than on press.
 */
public boolean mDialogWaitingForTouchRelease = false;

/**
 * Set by QueueHeroPathfinding when the touch hits the potion icon, and consumed by UpdateHero on
 * the next frame that has a non-zero delta.
 */
public boolean mQueuedUsePotion = false;
/**
 * Latest touch position in target-canvas coordinates, waiting for ProcessHeroPathfinding. A value
 * of (-1, -1) means there is no pending target.
 */
public PointF mQueuedPathfindingPos = new PointF(-1,-1);

/**
 * Screen the game thread shows. doDraw draws Title, Cave and Inventory; None draws nothing but the
 * transition overlay.
 */
public enum GameState {
	Title,
	Cave,
	Inventory,
	None,
}

/**
 * Destination stored by QueueTransition. DrawTransition acts on it once the closing bars have
 * covered the screen.
 */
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

/**
 * Selects the labels of the three title-screen buttons. Initial shows New Game, Continue and Buy
 * Full Game; New and Continue show File 1 to 3; any other state shows Normal and Hardcore.
 */
public enum TitleState {
	Initial,
	Continue,
	New,
	NewMode,
}

/**
 * Which yes/no choice DrawDialog and QueueHeroPathfinding offer while exactly one dialog page
 * remains.
 */
public enum ConfirmType {
	None,
	Trainer,
	Blacksmith,
}

/**
 * Set by HandlePathFinishedEvent after the blacksmith or trainer offer. It is reset to None when
 * the player taps either button.
 */
public ConfirmType mActiveConfirmation = ConfirmType.None;

/**
 * Stored in Hero.pathFinishedEvent. HandlePathFinishedEvent runs it once the hero's path is empty,
 * and afterwards it is always reset to None.
 */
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

/**
 * Read every frame by doDraw to choose what to draw. ToggleInventory, SetState and DrawTransition
 * change it.
 */
public GameState mState;
public GameMode mGameMode = GameMode.Normal;
/**
 * Base seed for all random dungeons. ChangeCaveRandom offsets it per dungeon and playthrough, and
 * PopulateRandomCave adds the depth, so each floor rebuilds the same layout. It is saved, so a
 * loaded game gets the same floors back.
 */
public int mDungeonSeed = (int) System.currentTimeMillis();
public TitleState mTitleState = TitleState.Initial;
/**
 * Save slot chosen on the title screen, 0 to 2. The file name is "demosavegame" followed by this
 * number.
 */
public int mFileIndex = 0;
/**
 * Set when a new game starts or a new playthrough begins. GetReturnToTownPos and the ActualTown
 * transition use it to place the hero, and the end of the fade-in shows the intro dialog and
 * clears it.
 */
public boolean mShowIntro;
/**
 * MonsterType ordinal of the egg lying on the floor as an 'E' tile, or -1 for none. A new egg only
 * drops while this is -1, so at most one egg waits at a time. ResetMonsters clears it on every map
 * change.
 */
public int mDroppedEggType = -1;
/**
 * Last word of the dropping monster's display name, used in the "Found ... EGG!" message.
 */
public String mDroppedEggName = "";
/**
 * Number of monsters ResetMonsters created for the current map. In town it counts the spawned
 * hatchlings. Key selection scales with it.
 */
public int mCurMonsterCount = 0;
/**
 * When non-null, UpdateHero re-queues pathfinding toward this monster every 0.3 seconds. It is
 * cleared when the monster's death animation ends, when the hero dies and on every ResetMonsters.
 */
public Monster mTargetMonster = null;
/**
 * Cap on monsters in an ordinary dungeon floor. Cave 'l' ignores it and always gets
 * MAX_LAIR_MONSTERS.
 */
public final int MAX_MONSTERS = 50;
public final int MAX_LAIR_MONSTERS = 150;
public Hero mHero;
/**
 * Tile column and row where the hero enters cave 'l'. Both DrawTransition and PopulateLair
 * multiply them by the tile size.
 */
public final int LAIR_START_X = 16;
public final int LAIR_START_Y = 18;
public MapData mMap;
/**
 * Top-left corner of the screen in map pixels. DrawCave recentres it on the hero each frame and
 * clamps it to the map's edges.
 */
public float mViewportX, mViewportY;
/**
 * run() keeps looping until setExiting sets this. It then stops and releases the media player.
 */
public boolean mExiting; // true if map is fading or warping
/**
 * Monsters of the current map, rebuilt by ResetMonsters. Dead ones stay in the list, so checks
 * test each monster's state rather than the list's size.
 */
public ArrayList<Monster> mMonsters;
/**
 * Queue of dialog pages. Only element 0 is drawn, a skip removes it, and ShowDialog appends
 * already-wrapped pages.
 */
public ArrayList<String> mDialogText = new ArrayList<String>();
public int mPlayerMapIndex;
/**
 * Deferred actions. Each one is performed by UpdateHero when the player dismisses the last dialog
 * page. mReviveAfterDialog is the exception: it fires when exactly one page is left.
 */
public boolean mFinishIntroAfterDialog;
public boolean mReviveAfterDialog;
public boolean mUpgradeAttackAfterDialog;
public boolean mUpgradeDefenseAfterDialog;
/**
 * Set by WarpToTown. UpdateHero checks whether monsters are close before queueing the Town
 * transition.
 */
public boolean mQueuedWarpToTown;
public float mWorldFlashTimer = 0.5f;
public float mWorldZoomFactor = 0f;
public float mWorldZoomTimer = 1.5f;
public boolean mWorldToast = false;
/**
 * Set when a Hardcore hero dies. Closing the last page then queues the Title transition.
 */
public boolean mGameOverAfterDialog = false;
public int mMapX, mMapY;
/**
 * Hero velocity in pixels per second on each axis. It is always +speed, -speed or 0, and
 * UpdateHero multiplies it by delta.
 */
public int mVelX, mVelY;
/**
 * Created in InitResources and released there on the next surface change, or after run() ends.
 */
public MediaPlayer mMediaPlayer;
/**
 * Largest raw frame delta seen, shown in debug mode. EnableDebugMode resets it.
 */
public float mMaxFrameDelta = 0;
/**
 * Countdown, in seconds, until UpdateHero recomputes the path toward mTargetMonster.
 */
public float mMonsterTrackingTimer = 0;
/**
 * Rays cast by RaycastDrawMapTiles. Eighty rays cover the circle in 4.5 degree steps.
 */
private final static int NUM_RAYCASTS = 80;
/**
 * Saved and loaded with the game. The revive in UpdateHero takes half the hero's gold rather than
 * this amount.
 */
public int mReviveCost = 20;
/**
 * Cycles from 0 up to 2 seconds in UpdateHero.
 */
public float mHeroPathBrightness = 0;

/**
 * Top margin of the status bar icons, in target pixels.
 */
final public int STATUS_BAR_Y_OFFSET = 10;

/**
 * Seconds for the bars to close or open. DrawTransition switches maps at 1.5 times this value,
 * 0.825 s, so the screen stays fully black for about 0.275 s.
 */
public final float TRANSITION_DURATION = 0.55f;
/**
 * Seconds since the current fade phase began. It restarts at 0 when the phase flips from Out to
 * In.
 */
public float mTransitionTime = 0.0f;
/**
 * Out grows black bars from the top and bottom edges, In shrinks them, and None means no overlay
 * and normal input.
 */
enum TransitionEffect {
	None,
	Out,
	In
}
public TransitionEffect mTransitionEffect = TransitionEffect.None;
/**
 * Kept until the Out phase ends. Each QueueTransition overwrites it, so only the last request
 * before the midpoint takes effect.
 */
public TransitionState mQueuedTransition = TransitionState.None;
/**
 * Set by ResetMonsters when the boss of dungeon 9 is placed. UpdateMonsters shows the boss
 * greeting on the first frame it processes a live monster.
 */
public boolean mFinalBossDialogQueued = false;
/**
 * Set when the Lich King's death animation ends. Dismissing the last page then starts the next
 * playthrough, or returns to the title in the second quest.
 */
public boolean mEndingQueued = false;
/**
 * Touch position on the title screen in target coordinates, written under the SurfaceHolder lock.
 * After a confirmed press DrawTitle sets it to (0, 0), which lies outside every button.
 */
public Point mQueuedTitleScreenPress = new Point(-1, -1);
/**
 * Set on release by HandleTitleScreenRelease. DrawTitle acts on a button only when the press
 * position is on it and this flag is set.
 */
public boolean mQueuedTitleScreenPressConfirm = false;
/**
 * Countdown to the next cold damage tick in an ice-forest cave.
 */
public float mIceDamageTimer = 0.0f;
/**
 * Number of living monsters that must remain after a kill for that kill to drop a key instead of
 * loot, or -1 for none. Only caves 'r' and 'l' use it.
 */
public int mMonsterWithKey = -1;
public Point mVortexStart = new Point(34, 34);
/**
 * Overworld tile where the return vortex sits, or -1 when there is none. GetReturnToTownPos sets
 * it when the hero leaves a dungeon, and it is saved and loaded.
 */
public Point mVortexEnd = new Point(-1, -1);
/**
 * Prevents the vortex tiles from firing again straight after a warp while the finger is still
 * down. ClearHeroPathfinding clears it on release.
 */
public boolean mVortexPendingRelease = false;
/**
 * Tells the next GetReturnToTownPos call to put the hero on mVortexEnd. That call clears it again.
 */
public boolean mReturnToVortex = false;
/**
 * Set when the Lich King drops to half health. Dismissing the last page swaps in his second pair
 * of images and raises his stats.
 */
public boolean mQueuedLichKingSwap = false;
/**
 * Set by the elder's last speech. After the last page, or directly on the title screen,
 * SendShowMarketplaceMessage asks the UI thread to open the store.
 */
public boolean mQueuedShowMarketplace = false;

private Bitmap mAmuletImage;
private Bitmap mBlacksmithImage;
private Bitmap mBootsImage;
private Bitmap mBoulderImage;
private Bitmap mBushDarkImage;
private Bitmap mBushImage;
private Bitmap mButtonImage;
/**
 * Used by DrawTitle to centre the menu buttons horizontally.
 */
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
/**
 * Source rectangle size for stretching the gradient dialog background across the screen width.
 */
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
/**
 * Sizes cached by InitResources, so layout code does not query the bitmaps every frame.
 */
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

/**
 * Width of the health icon and 1.25 times its height. It sets where dialogs move when they would
 * hide the hero, where the minimap starts and how far up DrawCave moves the hero's screen
 * position.
 */
public Point mStatusBarSize;

/**
 * Status bar texts, cached with the values they were built from in the sLast fields. DrawStatusBar
 * rebuilds a string only when its value changes.
 */
static String sStatusBarAttack;
static String sStatusBarDefense;
static String sStatusBarGold;
static String sStatusBarHealth;
static String sStatusBarPotions;
static int sStatusBarLastHealth = -1;
static int sStatusBarLastHealthMax = -1;
static int sStatusBarLastGold = -1;
static int sStatusBarLastPotions = -1;
static int sStatusBarLastAttack = -1;
static int sStatusBarLastDefense = -1;
/**
 * healthMax value the health bar width was last measured for. While it matches, the measurement in
 * sHealthBarBounds is reused.
 */
static float sMaxHealth = -1.0f;
static Rect sHealthBarBounds = new Rect();

/**
 * Size of the minimap in tiles. Each tile becomes a 2 by 2 block of pixels, so sMiniMapColorData
 * holds four ints per tile.
 */
static int sMiniMapWidth = 1;
static int sMiniMapHeight = 1;
// four entries per minimap cell
static int[] sMiniMapColorData = new int[sMiniMapWidth * sMiniMapHeight * 4];

/**
 * Inventory screen texts, cached with the values in the sInvLast fields. DrawInventory rebuilds a
 * string only when its value changes.
 */
static String sInvLevel;
static String sInvExp;

static String sInvNext;
static String sInvAttack;
static String sInvDefense;
static String sInvKills;
static String sInvDeaths;
static String sInvPotionStr;
/**
 * Fixed prefixes. The location and hardcore score lines append their current values to them on
 * every frame.
 */
static String sInvLocation = "Location: ";
static String sInvScore = "Score: ";
static int sInvLastLevel = -1;
static int sInvLastExp = -1;
static int sInvLastNext = -1;
static int sInvLastAttack = -1;
static int sInvLastDefense = -1;
static int sInvLastKills = -1;
static int sInvLastDeaths = -1;
static int sInvLastPotionStr = -1;
static int sInvLastLocation = -1;

/**
 * Per-character pixel widths filled by ShowDialog. The array grows when a longer text arrives, and
 * it is shared across calls.
 */
static float[] sLetterWidths = new float[256];

/**
 * Indices of tiles already drawn in the current raycast frame. RaycastDrawMapTiles refills it from
 * zero on every call.
 */
static int[] sRayHitTiles = new int[64];
/**
 * One flag per ray. Once a ray meets a tile that blocks sight, it stops for the remaining
 * distances of that frame.
 */
static boolean[] sRayblocked = new boolean[NUM_RAYCASTS];

/**
 * Unit direction vectors for the rays, filled once in the constructor.
 */
private PointF[] mRaydirs = new PointF[NUM_RAYCASTS];

/**
 * Brightness per ring of distance from the hero in raycast mode. RaycastDrawMapTiles reads entry
 * dist - 1 for dist 1 to 3 at most, so the later entries are never reached.
 */
int[] mLightFalloff = new int[]{255, 255, 150, 75, 50};

/**
 * Seconds between repeats of the revive reminder toast while the hero is dead.
 */
private final float DEAD_TOAST_INTERVAL = 15.0f;
/**
 * Counts down in UpdateHero. CheckHeroDied resets it to the full interval when it shows the first
 * death toast.
 */
private float mDeadToastTimer = DEAD_TOAST_INTERVAL;

/**
 * Tile that pathfinding last targeted. ProcessHeroPathfinding skips the A* search while a drag
 * stays inside the same tile, and resets both values to -1 once no target is queued.
 */
int prevDestX = -1;
int prevDestY = -1;

/**
 * Only stores the holder, handler and context and precomputes the ray directions. Bitmaps and
 * audio are created later by InitResources, when setSurfaceSize first reports a size.
 */
public SwordcraftGame(SurfaceHolder surfaceHolder, Context context, Handler handler) {
	// initialize our surface holder
	mSurfaceHolder = surfaceHolder;
	mHandler = handler;
	mContext = context;
	
	// ray directions evenly spaced around a full circle
	for (int i = 0; i < mRaydirs.length; i++) {
		mRaydirs[i] = new PointF();
		// The angle is i times pi divided by 40, in 4.5 degree steps. For i = 20 it is pi / 2,
		// giving (0, 1), a ray pointing straight down the screen.
		mRaydirs[i].x = (float) Math.cos((i * (float) Math.PI) / (mRaydirs.length / 2));
		mRaydirs[i].y = (float) Math.sin((i * (float) Math.PI) / (mRaydirs.length / 2));
	}
}

/**
 * Floating text over the map (damage, gold, potions, status effects) that rises and fades.
 * Coordinates are in map pixels, and the colour is given without an alpha byte; DrawCave adds the
 * alpha when drawing.
 */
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
	 * Moves the text up 10 pixels per second of delta and fades it linearly over one second. It
	 * returns false once the time has run out, and DrawCave then removes the indicator. DrawCave
	 * passes its delta in seconds.
	 */
	public boolean Update(float frametimeMS) {
		y -= 10 * frametimeMS;
		time -= frametimeMS;
		// After 0.5 seconds in total, time is 0.5 and alpha is 127; the text has risen 5 pixels.
		this.alpha=(int) (time / duration * 255.0f);
		if (time > 0)
			return true;
		else {
			return false;
		}
	}
}


public ArrayList<DamageIndicator> mDamageIndicators;

/**
 * Decodes a drawable and then scales it to its own decoded width and height, so the returned
 * bitmap keeps the decoded size.
 */
Bitmap LoadAndScaleBitmap(int res) {
	Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), res);
	return Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
}

	/**
	 * The ordinal is the value passed to playSound. Blank takes ordinal 0, so HeroAttack, the
	 * first sound loaded, is 1.
	 */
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
	
	/**
	 * Called from setSurfaceSize each time the surface size changes. It decodes every bitmap
	 * again, rebuilds the music player and sound pool, and caches the image sizes that layout code
	 * reads.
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
        
        // Music player and sound effects. A new surface size calls this again: the old player and
        // pool are released, and the new player gets its track again.
		if (mMediaPlayer != null) mMediaPlayer.release();
		if (mSoundPool != null) mSoundPool.release();
		mMediaPlayer = new MediaPlayer();
		mCurMusicRes = -1;
		// Up to four sounds can play at once, on the music stream so that they follow the same
		// volume control.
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
		
		// Every Point below must exist before the first draw, because DrawCave, DrawDialog and
		// DrawTitle read them without null checks.
		mStatusBarSize = new Point(mStatusBarHealthImage.getWidth(), (int)(mStatusBarHealthImage.getHeight() * 1.25f));
        mDialogImageSize = new Point(mDialogImage.getWidth(), mDialogImage.getHeight());
        mStatusBarHealthImageSize = new Point(mStatusBarHealthImage.getWidth(), mStatusBarHealthImage.getHeight());
        mTitleImageSize = new Point(mTitleImage.getWidth(), mTitleImage.getHeight());
        mStatusWindowImageSize = new Point(mStatusWindowImage.getWidth(), mStatusWindowImage.getHeight());
        mStatusBarPotionImageSize = new Point(mStatusBarPotionImage.getWidth(), mStatusBarPotionImage.getHeight());
        mTorchImageHalfWidth = mTorchlightImage.getWidth()/2;
        mTorchImageHalfHeight = mTorchlightImage.getHeight()/2;
        mButtonImageWidthHalf = mButtonImage.getWidth()/2;
	}

	/**
	 * Loads and starts a raw resource only when it differs from the last one requested, so the
	 * same call from every map change leaves a running track alone. Exceptions are swallowed after
	 * mCurMusicRes has already been updated, so a track that failed to start is not retried until
	 * a different one is requested.
	 */
	public void PlayMusic(int res, boolean loop)
	{
		if (res != mCurMusicRes) 
		{
			mCurMusicRes = res;
			AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(res);
			try {
				// The player may have played a previous track, and reset returns it to the idle
				// state, where setDataSource is allowed.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(loop);
				mMediaPlayer.start();
				afd.close();
			} catch (IllegalArgumentException  e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Builds a fresh map and hero for the file chosen on the title screen. It runs ResetMonsters
	 * on the map MapData starts with; the queued ActualTown transition replaces that map at the
	 * fade's midpoint. LoadGameState also calls it first and then overwrites the fields it reads
	 * from the save.
	 */
	public void StartNewGame() {
	    DEBUGMODE = false;
	    	    
	    // Set up map data, hero sprite, etc.
	    mMap = new MapData(mFloorImage.getWidth(), mFloorImage.getHeight());
        mHero = new Hero();
        mHero.LoadFrame(mContext, 0, R.drawable.hero, 1.0f, 1.0f);
        mHero.LoadFrame(mContext, 1, R.drawable.heror, 1.0f, 1.0f);
        mHero.LoadFrame(mContext, 2, R.drawable.hero2, 1.0f, 1.0f);
        // Tile (22, 33) converted to pixels. The ActualTown transition then moves the hero to (5,
        // 5) or (17, 6) anyway.
        mHero.x = mHero.destx = 22*mMap.TILEWIDTH;
        mHero.y = mHero.desty = 33*mMap.TILEHEIGHT;
        // Replaces the arrays allocated by the Hero constructor. Every dungeon starts at depth 1
        // with no door unlocked and no boss killed.
        mHero.randomCaveDepth = new int[NUM_DUNGEONS];
        mHero.randomCaveDoorUnlocked = new int[NUM_DUNGEONS];
        mHero.randomCaveBossKilled = new boolean[NUM_DUNGEONS];
        mHero.lairKingSwayed = new boolean[NUM_DUNGEONS];
        mHero.curLair = 0;
        for(int i = 0; i < mHero.randomCaveDepth.length; i++)
        {
            mHero.randomCaveDepth[i] = 1;
        }

        // Initialize game state
        mMonsters = new ArrayList<Monster>();
        mDamageIndicators = new ArrayList<DamageIndicator>();
        mDialogText = new ArrayList<String>();
        mQueuedToast = "";
        // Both shops start at 50 gold, and a later purchase sets each price from the hero's stats.
        mBlacksmithNeeds = 50;
        mTrainerNeeds = 50;
        mWorldFlashTimer = 0.5f;
        mWorldZoomFactor = 0.0f;
        mWorldZoomTimer = 1.5f;
        mWorldToast = false;
        mMonsterTrackingTimer = 0.0f;
        mReviveCost = 20;
        mVortexEnd.x = -1;
        mVortexEnd.y = -1;
        
        // Start in town
        QueueTransition(TransitionState.ActualTown);
        
        // The arrays were just cleared, so this only refills mMonsters for the map MapData starts
        // with and resets the target and egg fields.
        ResetMonsters();
        if(DEBUGMODE) EnableDebugMode();
        
	}
	
    /**
     * Starts the next lap of the game. playthroughCount rises, which scales monster level, attack,
     * gold and experience everywhere. Dungeon progress, the found items, the sword pieces, the key
     * and status effects are reset. Level, gold, attack, defense, potions and eggs are kept, with
     * placed eggs becoming hatched. The hero keeps the warp amulet and is sent back to town.
     */
    public void StartNextPlaythrough() {
        mEndingQueued = false;
        
        mShowIntro = true;
        mHero.playthroughCount++;
        for(int i = 0; i < NUM_DUNGEONS; i++)
        {
            mHero.randomCaveBossKilled[i] = false;
            mHero.lairKingSwayed[i] = false;
            mHero.randomCaveDepth[i] = 1;
            mHero.randomCaveDoorUnlocked[i] = 0;
            mHero.curLair = 0;
        }
        // Only the first 27 egg slots are checked, so i is never 'p' or 'f' (112 or 102) here and
        // the check on those values never skips anything. Placed eggs become hatched, and all
        // other egg states carry over.
        for(int i = 0; i < MAX_EGGS; i++) //placed eggs stay but become hatched
        {
            if(i != 'p' && i != 'f' && mHero.eggState[i] == EggState.Placed)
                mHero.eggState[i] = EggState.Hatched;
        }
        mHero.hasCrystal = false;
        mHero.hasCloak = false;
        mHero.hasPickaxe = false;
        mHero.hasHammer = false;
        mHero.hasBoots = false;
        mHero.hasRing = false;
        mHero.hasFlippers = false;
        // The amulet is given outright, so the elder skips his introduction speech this time.
        mHero.hasAmulet = true;
        mHero.randomCaveIndex = 0; //reset
        // The ActualTown fade-in still sets this back to false, because mShowIntro is true at that
        // point.
        mHero.finishedIntro = true;
        mHero.swordPieces = 0;
        mVortexEnd.x = -1;
        mVortexEnd.y = -1;
        mHero.warpReturnX = -1;
        mHero.warpReturnY = -1;
        mHero.warpReturnCave = -1;
        mHero.carryingKey = false;
        mHero.poisonTime = 0;
        mHero.fireTime = 0;
        mHero.curseTime = 0;

        QueueTransition(TransitionState.ActualTown);
    }
	
    /**
     * Changing to Title also resets the title menu and starts the title theme, which plays once
     * without looping.
     */
    public void SetState(GameState newState) {
        mState = newState;

        switch(mState) {
        	case Title:
        	    mTitleState = TitleState.Initial;
        	    PlayMusic(R.raw.title, false); //play title theme once
        	    break;
        	default:
        	    break;
        }
    }
    
	//------------------------------------------------------------------------------
	public void doStart() {
		// Same lock the game loop holds while drawing, so the time is not changed in the middle of
		// a frame.
		synchronized (mSurfaceHolder) {
			mLastTime = System.currentTimeMillis() + 100;
		}
	}

	//------------------------------------------------------------------------------
	public void pause() {
		// Pauses the music at once. The game loop also pauses it on its own, but only on the next
		// iteration.
		synchronized (mSurfaceHolder) {
			mAppSuspended = true;
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
	}

	//------------------------------------------------------------------------------
	public void unpause() {
		// Does nothing unless pause() ran first. The 100 ms head start makes the first frame sleep
		// and count as a normal step, so the time spent in the background is not simulated.
		synchronized (mSurfaceHolder) {
			if (mAppSuspended) {
				mLastTime = System.currentTimeMillis() + 100;
				mAppSuspended = false;
				mMediaPlayer.start();
			}
		}
	}

	//------------------------------------------------------------------------------
	@Override
	public void run() {
		// Starts timing from now. After this, only frames with mRun set and the app not suspended
		// advance mLastTime.
		mLastTime = System.currentTimeMillis();

		while (!mExiting) {
			if (mRun && !mAppSuspended) {
				// If it's been >= 1 frame, max fast out at 60FPS with 17 ms frame time
				long curTime = System.currentTimeMillis();
				// Frame delta in milliseconds. For example, a frame 9 ms after the last one sleeps
				// 8 ms and then counts as 17 ms, about 60 frames per second at most.
				long delta = curTime - mLastTime;
				mFrametime = delta;
				// Records the worst raw delta for the debug readout, before any clamping.
				if(delta > mMaxFrameDelta) mMaxFrameDelta = delta;
				if (delta < 17) {
					try {
						sleep(17-delta);
					} catch (InterruptedException e) {}
					// After sleeping, the frame counts as exactly 17 ms, and curTime is read again
					// so that the sleep is not counted into the next frame.
					delta = 17;
					curTime = System.currentTimeMillis();
				}

				// If we skip too many frames, just simulate everything 100 ms
				if (delta > 100) delta = 100;
				
				// We've established our time delta, so we want to remember the current time here
				mLastTime = curTime;
				
				// lockCanvas and unlockCanvasAndPost must pair up. The finally block posts the
				// canvas even if drawing throws.
				Canvas c = null;
				try {
					// Update all game entities
					c = mSurfaceHolder.lockCanvas(null);
					// Input methods lock the same SurfaceHolder, so they cannot change shared
					// state while a frame is being drawn.
					synchronized (mSurfaceHolder) {
					    // Toasts are created on the thread that owns mHandler. The text goes in a
					    // Bundle under the key "text", and the one-slot queue is emptied so it is
					    // sent only once.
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
				// Skips the pause handling below, which only runs when the game is not running.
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
		
		// Reached only after setExiting. From here on the player cannot be used, which pause() and
		// unpause() do not check.
		mMediaPlayer.stop();
		mMediaPlayer.release();
	}

	//------------------------------------------------------------------------------
	public void setRunning(boolean b) {
		// Called from outside to start or stop updating and drawing without ending the thread.
		mRun = b;
	}

	//------------------------------------------------------------------------------
	public void setExiting() {
	    // Ends the game loop after its current iteration.
	    mExiting = true;
	}

	//------------------------------------------------------------------------------
	public void setSurfaceSize(int width, int height) {
		// Recomputes the scale and rebuilds every resource when the surface size changes. It
		// always returns to the title screen, so a running game is left unless it was saved.
		synchronized (mSurfaceHolder) {
			if (width != mCanvasActualWidth || height != mCanvasActualHeight) {
				mCanvasActualWidth = width;
				mCanvasActualHeight = height;
				mCanvasScaleX = (float)mCanvasActualWidth/mCanvasTargetWidth;
				mCanvasScaleY = (float)mCanvasActualHeight/mCanvasTargetHeight;
				InitResources();
				SetState(GameState.Title);
			}
		}
	}

	/**
	 * Order is significant. The first 26 constants line up with the letters 'a' to 'z' that
	 * SpawnMonster maps to them, so an ordinal doubles as an egg slot. Every constant after
	 * KingIndex is a lair king, and the code tests that with ordinal comparisons.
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




	/**
	 * Plays a loaded sound at 40 percent of the music stream's current volume ratio. At volume 6
	 * of 15 the ratio is 0.4, so both channels play at 0.16. The id passed in is a SoundEffect
	 * ordinal.
	 */
	private void playSound(int soundId) {
		AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume / maxVolume;
		mSoundPool.play(soundId, volume*0.4f, volume*0.4f, 1, 0, 1);
	}

	/**
	 * Works out the overworld tile where the hero appears after leaving a dungeon or special cave.
	 * The checks run in priority order: intro start, pending vortex return, caves 'j', 'l' and
	 * 'n', and then the dungeon entrance. The entrance case finds the digit of randomCaveIndex in
	 * the town map and steps to a fixed neighbouring tile. When called from outside town it also
	 * records in mVortexEnd a second tile next to that spot for the return vortex.
	 */
	private Point GetReturnToTownPos()
	{
		// (34, 34) is used for caves 'l' and 'n'.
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
			// The flag is consumed here, so only the next return uses the vortex tile.
			mReturnToVortex = false;

			pos.x = mVortexEnd.x;
			pos.y = mVortexEnd.y;

			return pos;
		}

		int index = 0;
		if(IsSecondQuest())
		{
			index = 12;
		}

		// Offsets into the town map are row-major: x is offset % width and y is offset / width.
		String townMap = mMap.mCaves.maps.get(index).map[0];
		int townWidth = mMap.mCaves.maps.get(index).roomWidth;

		// Cave 'j' returns the hero beside the town tile holding the letter 'j': one row below it
		// in the first quest, or one column to its right in the second.
		if(mMap.mCurCaveIndex == 'j')
		{
			int offset = townMap.indexOf(mMap.mCurCaveIndex);
			if(IsSecondQuest())
			{
				offset++;
			}
			else
			{
				offset += townWidth;
			}
			pos.x = offset%townWidth;
			pos.y = offset/townWidth;
			return pos;
		}


		if(mMap.mCurCaveIndex == 'l')
		{
			pos.x = 34;
			pos.y = 34;
			return pos;
		}

		if(mMap.mCurCaveIndex == 'n')
		{
			pos.x = 34;
			pos.y = 34;
			return pos;
		}

		// The dungeon digit is found by its character. randomCaveIndex 3 looks for '3'.
		int offset = townMap.indexOf((char)(mHero.randomCaveIndex + '0'));
		int vortexoffset = offset + 1;

		if(IsSecondQuest())
		{
			// Each case moves the arrival point off the entrance tile to an open neighbour and
			// puts the vortex next to it. For example, first-quest case 0 steps one tile left and
			// puts the vortex one row below that.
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

		// With a town width of 40, offset 125 gives tile (5, 3).
		pos.x = offset%townWidth;
		pos.y = offset/townWidth;

		// mVortexEnd is only updated when this runs from a dungeon, so moving around town never
		// changes it.
		if(!IsInTown())
		{
			mVortexEnd.x = vortexoffset%townWidth;
			mVortexEnd.y = vortexoffset/townWidth;
		}

		return pos;
	}

	/**
	 * Counts only monsters in the Alive state. Dying, Dead and Inactive monsters (including
	 * yielded lair kings and town hatchlings) are not included. The boss-floor ladder, the ladder
	 * drawing and the key drop all depend on this count.
	 */
	private int GetNumAliveMonsters()
	{
		int count = 0;

		Iterator<Monster> iter = mMonsters.iterator();
		while(iter.hasNext())
		{
			Monster mon = iter.next();

			if(mon.state == Sprite.State.Alive)
			{
				count++;
			}

		}

		return count;
	}


	/**
	 * Number of dungeons whose boss is marked killed. It drives the elder's hints, the dragon's
	 * taunts, and the dragon and monster levels.
	 */
	private int GetNumBossesKilled()
	{
		int count = 0;

		for(int i = 0; i < NUM_DUNGEONS; i++)
		{
			if(mHero.randomCaveBossKilled[i])
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns false in every case, so each caller takes its first-quest branch, and map 0 is the
	 * town map in GetReturnToTownPos.
	 */
	public boolean IsSecondQuest()
	{
		return false;
	}



	/**
	 * Item left on the boss tile when a dungeon's boss dies: a fang for dungeon 0, the crystal for
	 * dungeon 1, and plain floor '.' for the rest. On later visits ResetMonsters keeps only 'C',
	 * 'P', 'F' or 'O', so the fang is not placed again.
	 */
	private char GetBossDropItem()
	{
		char item = '.';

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
		// Caves 'a' and 'n' are both treated as town.
		return mMap.mCurCaveIndex == 'a' || mMap.mCurCaveIndex == 'n';
	}

	/**
	 * Only the final boss floor built by PopulateRandomCave uses the monster list "p". That makes
	 * the floor, wall and drawing code use default images and draw the full square of tiles.
	 */
	private boolean IsDragonRoom()
	{
		if(mMap.mCurCave.monsterTypes.equals("p"))
		{
			return true;
		}

		return false;
	}

	/**
	 * True at or below 15 percent of maximum health, rounded up. With healthMax 50 the threshold
	 * is ceil(7.5) = 8, so 8 HP or less counts as low.
	 */
	private boolean IsLowHealth()
	{
		return mHero.health <= Math.ceil(mHero.healthMax*0.15f);
	}

	/**
	 * In town, counts the '*' lair tiles in map order until it reaches the one under the hero.
	 * Standing on the third '*' gives 2. If the hero is not on a '*', the search runs until
	 * indexOf returns -1 and falls back to curLair, which is also the answer anywhere outside
	 * town.
	 */
	private int GetLairIndex()
	{
		int index = 0;
		if(IsInTown())
		{
			int x = (int)mHero.x / mMap.TILEWIDTH;
			int y = (int)mHero.y / mMap.TILEHEIGHT;
			int foundIndex = mMap.mCurCave.roomWidth * y + x;
			int prevfoundIndex = -1;

			//count lair tiles until the one the hero stands on
			do
			{
				// Each search starts just after the previous match, so each '*' tile is counted
				// once.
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

	/**
	 * Builds the boss for the current dungeon: the Lich King on the deepest floor of dungeon 9,
	 * otherwise a dragon coloured by the tile set. Its level is 1 plus twice the bosses killed
	 * plus 15 for each extra playthrough, so three bosses killed on the first playthrough gives
	 * level 7.
	 */
	private Monster GenerateDragon()
	{
		Monster mon = null;
		int level = 1 + GetNumBossesKilled() * 2 + (mHero.playthroughCount - 1) * 15;


		// The Lich King uses different images on the first playthrough than on later ones, and
		// always has level playthroughCount.
		if((mHero.randomCaveIndex == 9) && (mHero.randomCaveDepth[mHero.randomCaveIndex] == mMap.mCurCave.maxDepth))
		{
			//Lich King
			mon = new Monster(MonsterType.Lichking,mContext,(mHero.playthroughCount == 1) ? R.drawable.lichkinginit : R.drawable.lichking, (mHero.playthroughCount == 1) ? R.drawable.lichkinginit2 : R.drawable.lichking2, "Wraith Lord",mHero.playthroughCount, 5000, 1000, 500, 300);
		}
		else {
			//Regular Dragon
			Caves.TileSet set = mMap.mCurCave.tileSet;

			// Lava chambers borrow the tile set whose ordinal is the current depth minus one, so
			// the dragon's colour there follows the floor number.
			if (set == Caves.TileSet.LavaChamber) {
				set = Caves.TileSet.values()[mHero.randomCaveDepth[mHero.randomCaveIndex] - 1];
			}

			int resid = R.drawable.dragon;
			int resid2 = R.drawable.dragon2;
			String name = "Green Dragon";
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


			// The dragon's base values are multiplied by level in the Monster constructor. A level
			// 7 dragon has 1225 health.
			mon = new Monster(MonsterType.Dragon, mContext, resid, resid2, name, level, 175, 100, 500, 25);
		}

		return mon;
	}


	/**
	 * Maps a monster letter to its type, images, name and base stats (health, experience, gold,
	 * attack). The Monster constructor scales those stats by level. The letter must be 'a' to 'z',
	 * and 'p' gives the boss from GenerateDragon. The result is alive at full health, parked off
	 * the map, and not yet in mMonsters.
	 */
	private Monster SpawnMonster(char type, int level)
	{
		Monster monster = null;
		switch(type)
		{
			case 'a':
				// The attack strength, the last argument, rises on later playthroughs only for
				// the bat and the goblin.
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
		// healthMax was already scaled by level in the constructor, so the monster starts at full
		// health.
		monster.health = monster.healthMax;
		monster.alert = false;
		// An attackDelay of -1 marks that the monster has not touched the hero yet. UpdateMonsters
		// turns the first contact into a 0.4 second wind-up before the first hit.
		monster.attackDelay = -1;

		// The placement loop in ResetMonsters moves the monster onto a free floor tile. Until then
		// it sits far outside the map.
		monster.x = -1000;
		monster.y = -1000;

		return monster;
	}


	/**
	 * Adds the boss of cave 'j' or of the current lair at the map's '`' tile. Whatever type is
	 * chosen, its health and attack come from the hero's own stats. With hero attack 30, healthMax
	 * 140 and defense 10, the king gets 600 health and attack ceil(20 + 9) = 29. A king that has
	 * already yielded is added as Inactive, so it stands there without fighting.
	 */
	private void SpawnKingMonster()
	{
		// The king stands on the first '`' tile of the map. SpawnKingMonster must run after the
		// map has been loaded.
		int roomIndex = mMap.mCurCave.map[0].indexOf('`');
		Monster kingMon;

		//special case for giant goblin
		if(mMap.mCurCaveIndex == 'j')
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

			// A lair's king that has already yielded stays inactive: it is drawn and animated but
			// does not fight.
			kingMon.state = mHero.lairKingSwayed[idx] ? Sprite.State.Inactive : Sprite.State.Alive;
		}

		kingMon.level = 1;
		// These values replace the ones the constructor calculated, so the numbers passed above
		// only matter for speed, experience and gold.
		kingMon.healthMax = mHero.attack*20;
		kingMon.health = kingMon.healthMax;
		kingMon.attack = (int)Math.ceil(mHero.healthMax /7f + mHero.defense - 1);
		kingMon.x = (roomIndex%mMap.mCurCave.roomWidth)*mMap.TILEWIDTH;
		kingMon.y = (roomIndex/mMap.mCurCave.roomWidth)*mMap.TILEHEIGHT;
		kingMon.health = kingMon.healthMax;
		kingMon.alert = false;
		kingMon.attackDelay = -1;
		// Speed is multiplied after construction, so the constructor's speed of 80 becomes 200.
		kingMon.speed = (int)(kingMon.speed * 2.5f);
		mMonsters.add(kingMon);

	}
	
	/**
	 * Rebuilds mMonsters for the map that has just been loaded. Dungeons get a random count of
	 * monsters from the cave's monsterTypes, placed on separate '.' tiles, with the boss put on
	 * its 'p' tile. Cave 'r' may also pick a key carrier. In cave 'n' each hatched egg becomes a
	 * harmless monster beside its nest. It must run after the map and its settings (monsterTypes,
	 * maxMonsters, monsterLevel) are set.
	 */
	private void ResetMonsters()
	{
		mMonsters.clear();
		mTargetMonster = null;
		// With maxMonsters 30 this is 30 + 9 + a random 0 to 19, so 39 to 58, which the cap below
		// reduces to at most 50. With maxMonsters 1 both extra terms truncate to 0, so the boss
		// floor holds exactly one monster.
		mCurMonsterCount = mMap.mCurCave.maxMonsters + (int)(mMap.mCurCave.maxMonsters * 0.33f) + (int)(Math.random() * mMap.mCurCave.maxMonsters * 0.66f);
		// The egg drop state belongs to a single floor, so changing maps discards an egg that was
		// not picked up.
		mDroppedEggType = -1;
		mDroppedEggName = "";

		if (!IsInTown())
		{
			// Cave 'l' always spawns exactly 150 monsters; every other cave is capped at 50.
			if (mMap.mCurCaveIndex == 'l') {
				mCurMonsterCount = MAX_LAIR_MONSTERS;
			} else {
				if (mCurMonsterCount > MAX_MONSTERS) {
					mCurMonsterCount = MAX_MONSTERS;
				}
			}

			// Reserves room once, since the list then grows by exactly mCurMonsterCount entries.
			mMonsters.ensureCapacity(mCurMonsterCount);
			int caveLevel = mMap.mCurCave.monsterLevel;

			for (int i = 0; i < mCurMonsterCount; i++)
			{
				// On floors deeper than 1, each monster has a 40 percent chance of being one level
				// above the cave's level.
				int level = caveLevel + (mHero.randomCaveDepth[mHero.randomCaveIndex] > 1 && Math.random() < 0.4 ? 1 : 0);
				// Each monster's type is a uniform pick from the letters in monsterTypes. "ab"
				// gives bats and goblins in equal shares.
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

			// Candidate spawn points are all '.' tiles of the first map row string, stored as
			// row-major offsets.
			char[] map = mMap.mCurCave.map[0].toCharArray();
			for (int i = 0; i < map.length; i++)
			if (map[i] == '.') spawns.add(i);

			Iterator<Monster> iter = mMonsters.iterator();
			while (iter.hasNext())
			{
				Monster monster = iter.next();
				if (monster.type == MonsterType.Dragon || monster.type == MonsterType.Lichking)
				{
					// The boss goes where the map has its 'p' tile. Replacing every 'p' with floor
					// afterwards keeps monsters from treating it as a spawn point on a later
					// reset.
					int index = mMap.mCurCave.map[0].indexOf('p');
					
					//place boss
					if (!mHero.randomCaveBossKilled[mHero.randomCaveIndex])
					{
						// Turning the 'p' into floor lets the dragon and the hero move over its
						// starting tile.
						mMap.mCurCave.map[0] = mMap.mCurCave.map[0].replace('p', '.');
						monster.x = (index % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
						monster.y = (index / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;
						
						if (mHero.randomCaveIndex == 9)
						{
							// Dungeon 9's boss greets the hero through UpdateMonsters on the next
							// update.
							mFinalBossDialogQueued = true;
						}
					}
					else //place treasure
					{
						// An already-killed boss leaves its reward tile instead. Only the crystal
						// and the gear tiles 'P', 'F' and 'O' survive this filter, and the boss
						// monster itself is marked Dead.
						char item = GetBossDropItem();
						if (item != 'C' && item != 'P' && item != 'F' && item != 'O') item = '.';
						
						mMap.mCurCave.map[0] = mMap.mCurCave.map[0].replace('p', item);
						
						monster.state = Sprite.State.Dead;
					}
				}
				else {
					// Each chosen tile is removed so no two monsters share one. This needs at least
					// one '.' tile left per remaining monster.
					int r = (int)(Math.random() * spawns.size());
					// Removing the chosen offset means no two monsters get the same tile.
					int index = spawns.get(r);

					monster.x = (index % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
					monster.y = (index / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;

					spawns.remove(r);
				}
			}

			// Reset here so that a carrier from the previous map does not carry over.
			mMonsterWithKey = -1;

			if (mMap.mCurCaveIndex == 'r')
			{
				// A key drops only on floors whose door at this depth is still locked and which
				// are shallower than the floor before the boss. With maxDepth 7 that means depths
				// 1 to 5. The floor before the boss opens once its monsters are gone, not with a
				// key.
				if (mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] < mHero.randomCaveDepth[mHero.randomCaveIndex] &&
					mHero.randomCaveDepth[mHero.randomCaveIndex] < mMap.mCurCave.maxDepth - 1)
				{
					// A random count from 0 up to a quarter of the monsters. With 40 monsters it
					// is 0 to 9, and the kill that leaves that many alive drops the key. With 0,
					// the last kill drops it.
					mMonsterWithKey = (int)(Math.random() * mCurMonsterCount * 0.25);

					// In dungeon 9 the key drops while at least one monster is still alive.
					if (mHero.randomCaveIndex == 9 && mMonsterWithKey < 1)
					{
						mMonsterWithKey = 1;
					}
				}
				// ',' tiles are turned into floor in cave 'r' whether or not a key carrier was
				// chosen.
				mMap.mCurCave.map[0] = mMap.mCurCave.map[0].replace(',', '.');
			}
			else if (mMap.mCurCaveIndex == 'l')
			{
				// This always evaluates to 99, a fixed monster of the 150 spawned in cave 'l'.
				mMonsterWithKey = Math.round((MAX_LAIR_MONSTERS - MAX_MONSTERS) * 0.99f);
			}
		}
		else //town
		{
			mCurMonsterCount = 0;
			// In cave 'n', each egg that has hatched gets an inactive level-1 monster of the same
			// letter beside its nest. It faces left on nests right of column 29.
			if (mMap.mCurCaveIndex == 'n') //actual town
			{
				//check if there are eggs with monsters in them
				for (char egg = 'a'; egg <= 'z'; egg++)
				{
					// The nest position is the letter's tile in the town map, which also lets
					// DrawMapTile draw nests by letter.
					int index = mMap.mCurCave.map[0].indexOf(egg);
					// The letter 'a' also appears as the town exit, which comes first in the map
					// string, so the nest is its second occurrence.
					if (egg == 'a') index = mMap.mCurCave.map[0].indexOf(egg, index + 1); //use the second 'a' tile

					if (mHero.eggState[egg - 'a'] == EggState.Hatched)
					{
						Monster monster = SpawnMonster(egg, 1);
						monster.x = (index % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
						monster.y = (index / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;
						monster.state = Sprite.State.Inactive;
						monster.alert = false;
						monster.flippedX = index % mMap.mCurCave.roomWidth > 29;
						
						mMonsters.add(monster);
						mCurMonsterCount++;
					}
				}
			}
		}
	}
	
	/**
	 * Per-slot egg progress. Saves store the ordinal, so the order of these constants must not
	 * change.
	 */
	public enum EggState
	{
		NotOwned,
		Carried,
		Placed,
		Hatched
	}
		
	/**
	 * Total experience needed to reach a level: 20 * (level - 1) squared. Level 2 needs 20 and
	 * level 5 needs 320.
	 */
	private int GetXpForLevel(int lvl)
	{
		return (int)(20.0f * (float)Math.pow(lvl - 1, 2));
	}
	
	/**
	 * Maximum health at a level: 40 + 10 * (level - 1) to the power 1.25, truncated. Level 1 gives
	 * 40 and level 17 gives 40 + 10 * 32 = 360.
	 */
	private int GetHpForLevel(int lvl)
	{
		return (int)(40.0f + 10.0f * (float)Math.pow(lvl - 1, 1.25));
	}
	
	/**
	 * Hardcore score: experience, plus 1000 per unlocked door depth, 10000 per boss killed, 50000
	 * per lair king swayed, 20000, 22500 or 25000 per carried, placed or hatched egg, and 500000
	 * per extra playthrough. For example, 500 experience, dungeon 0 unlocked to depth 5, one boss
	 * killed and one hatched egg give 500 + 5000 + 10000 + 25000 = 40500.
	 */
	private int CalcHardcoreScore()
	{
		int score = mHero.exp;
		
		for (int i = 0; i < NUM_DUNGEONS; i++)
		{
			score += mHero.randomCaveDoorUnlocked[i]*1000;
			score += (mHero.randomCaveBossKilled[i] ? 1 : 0)*10000;
			score += (mHero.lairKingSwayed[i] ? 1 : 0)*50000;
		}
		for (int i = 0; i < MAX_EGGS; i++)
		{
			// Skips slots 15 and 5, the Dragon and Heatslime ordinals. Those egg states are never
			// scored.
			if (i == 'p' - 'a' || i == 'f' - 'a') continue;
			if (mHero.eggState[i] == EggState.Carried)
			{
				score += 20000;
			}
			else if (mHero.eggState[i] == EggState.Placed)
			{
				score += 22500;
			}
			if (mHero.eggState[i] == EggState.Hatched)
			{
				score += 25000;
			}
		}
		
		// Each finished playthrough is worth 500000 points.
		score += (mHero.playthroughCount - 1)*500000;
		
		if (IsSecondQuest() && mHero.randomCaveBossKilled[9])
		{
			score += 1000000;
		}
		
		return score;
	}
	
	/**
	 * Handles the moment of death once: the Alive check stops it from repeating while health stays
	 * at or below zero. It stops the hero, clears status effects and the key, scatters
	 * treasuresFound as '$' tiles around the body and saves. Normal mode then sends the hero to
	 * the cleric; Hardcore shows a final score and ends the game after the dialog.
	 */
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
			// Searches squares of growing size around the body. Radius 0 is the hero's tile and
			// radius 1 is the 3 by 3 square, and so on. A tile already turned into '$' is no
			// longer '.', so no tile receives two treasures.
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
			
			// Normal mode only reminds the player. The toast timer is reset so that the repeated
			// reminder in UpdateHero comes 15 seconds after this one.
			if (mGameMode == GameMode.Normal)
			{
				mDeadToastTimer = DEAD_TOAST_INTERVAL;
				ShowToast("Slain... return to CLERIC in TOWN to REVIVE");
			}
			else //hardcore
			{
				int score = CalcHardcoreScore();
				
				// The music stops for good in Hardcore. Only the title screen's PlayMusic starts a
				// fresh track.
				mMediaPlayer.stop();
				mGameOverAfterDialog = true;
				// Clears the hit flash so the body is drawn under the game-over dialog.
				mHero.damageFlashTime = 0.0f;
				ShowDialog("Slain...\n\nGAME OVER\nFinal Score: " + score);
			}
		}
	}

	/**
	 * Raises the level as many times as the experience allows, recalculating maximum health each
	 * time. At level 2 with 200 experience, level 3 (80) and level 4 (180) are reached, but level
	 * 5 (320) is not. Health then becomes GetHpForLevel(4) = 79, and the dialog says 120 more
	 * experience is needed.
	 */
	private void UpdateHeroLevel()
	{
		boolean leveledUp = false;
		
		while (mHero.exp >= GetXpForLevel(mHero.level + 1))
		{
			leveledUp = true;
			mHero.level++;
			mHero.healthMax = GetHpForLevel(mHero.level);
		}
	
		//heal hero, play sound, show dialog
		if (leveledUp)
		{
			// A level-up fully heals the hero, even when several levels were gained at once.
			mHero.health = mHero.healthMax;
			playSound(SoundEffect.LevelUp.ordinal());
			ShowDialog("Level Up! You are now Level " + mHero.level + ". Maximum HP has increased to " + mHero.healthMax + ". You need " + (GetXpForLevel(mHero.level + 1) - mHero.exp) + " XP for the next level.");

			//save
			SaveGameState();
		}
	}
		
	/**
	 * Switches between the cave view and the inventory overlay. Other states are left alone.
	 */
	public void ToggleInventory()
	{
		if (mState == GameState.Cave)
			mState = GameState.Inventory;
		else if (mState == GameState.Inventory)
		{
			mState = GameState.Cave;
			mDrawMethod = (mDrawMethod + 1) % 4;
		}
	}
	
	/**
	 * Draws one frame under the SurfaceHolder lock. The cave screens also update the world inside
	 * DrawCave, so the delta passed down is also the simulation step. It is forced to 0 while a
	 * dialog outside town or any transition is showing.
	 */
	private void doDraw(Canvas canvas, float delta)
	{
		// The untouched delta still drives the fade, so transitions keep animating while the world
		// is frozen.
		float origDelta = delta;
		
		//freeze animation while a dialog or transition is active
		if ((mDialogText.size() > 0 && (mState != GameState.Cave || !IsInTown())) || mTransitionEffect != TransitionEffect.None)
		{
			// With delta 0, UpdateHero only processes dialog skips and UpdateMonsters returns at
			// once. Dialogs in the town view do not freeze the world.
			delta = 0.0f;
		}
		
		//modify canvas scale
		if (mCanvasActualWidth != mCanvasTargetWidth || mCanvasActualHeight != mCanvasTargetHeight)
		{
			// All drawing below uses the 540 by 922 target coordinates, and this scale stretches
			// them to the real surface.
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
			// The map stays drawn behind the inventory but gets a zero delta, so nothing moves
			// while the inventory is open.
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
			DrawTransition(canvas, origDelta);
		}
	}

	/**
	 * Draws the first queued page on a stretched gradient near the bottom of the screen. It moves
	 * to just below the status bar when the box's top edge would be above the hero's screen
	 * position. The box is as tall as the page's line count, with a minimum of three. The yes/no
	 * buttons appear only while this is the last page.
	 */
	private void DrawDialog(Canvas canvas)
	{
		int lines = 0;
		for (int i = 0; i < mDialogText.get(0).length(); i++)
		{
			if (mDialogText.get(0).charAt(i) == '\n') lines++;
		}
		if (lines < 3) lines = 3;
		
		// The box height is 1.65 tile heights per line, counting newline characters with a minimum
		// of three.
		int y = mCanvasTargetHeight - (int)(mMap.TILEHEIGHT * lines * 1.65f);
		
		//get new position if hero will be covered
		if (y < mHero.y - mViewportY)
		{
			// Moved up just under the status bar so the hero stays visible.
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
			// Each line is drawn twice: a black copy offset by 2 pixels as a shadow, then white
			// text on top.
			canvas.drawText(line, 32.0f, y + 52, paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText(line, 30.0f, y + 50, paint);
	    	// Lines are spaced at 1.5 times the font spacing.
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
	
	/**
	 * Starts the closing fade from zero and stores the destination, replacing any transition
	 * already queued or running.
	 */
	void QueueTransition(TransitionState state)
	{
		mTransitionEffect = TransitionEffect.Out;
		mTransitionTime = 0;
		mQueuedTransition = state;
	}
	/**
	 * Draws the fade bars and performs the queued map change. During Out, each bar grows from the
	 * top and bottom edges toward the middle; halfway through (0.275 s) each is ceil(461 * 0.5) =
	 * 231 pixels tall. At 1.5 times the duration the map change runs and In starts. At the end of
	 * In, input left over from the fade is cleared and the intro dialog may start.
	 */
	private void DrawTransition(Canvas canvas, float delta)
	{
		mTransitionTime += delta;
		
		float rectHeight;
		if (mTransitionEffect == TransitionEffect.Out)
		{
			rectHeight = (mCanvasTargetHeight/2) * (mTransitionTime / TRANSITION_DURATION);
		}
		else
		{
			rectHeight = (mCanvasTargetHeight/2) * (1.0f - mTransitionTime / TRANSITION_DURATION);
		}
		Paint p = new Paint();
		p.setColor(0xFF000000);
		Rect r = new Rect();
		r.set(0, 0, mCanvasTargetWidth, (int)Math.ceil(rectHeight));
		canvas.drawRect(r, p);
		r.set(0, mCanvasTargetHeight - (int)Math.ceil(rectHeight), mCanvasTargetWidth, mCanvasTargetHeight);
		canvas.drawRect(r, p);
		
		// The extra half duration keeps the screen fully black for a moment before the switch.
		if (mTransitionTime > TRANSITION_DURATION * 1.5f)
		{
			if (mTransitionEffect == TransitionEffect.Out)
			{
				mTransitionEffect = TransitionEffect.In;
				mTransitionTime = 0;
				switch (mQueuedTransition)
				{
				// From town this enters the current depth, because the delta is 0. Inside a
				// dungeon it goes one floor down.
				case RandomCaveDown:
					mState = GameState.Cave;
					ChangeCaveRandom(IsInTown() ? 0 : 1);
					break;
					
				case RandomCaveUp:
					mState = GameState.Cave;
					ChangeCaveRandom(-1);
					break;
					
				case Town:
					{
						// The position must be computed before ChangeCave, because
						// GetReturnToTownPos reads the cave being left.
						Point pos = GetReturnToTownPos();
						ChangeCave('a', pos.x*mMap.TILEWIDTH, pos.y*mMap.TILEHEIGHT);
						mState = GameState.Cave;
					}
					break;
					
				case SpecialCave:
					{
						// Cave 'j' starts the hero at tile (4, 11), and its king is added after
						// the map loads.
						ChangeCave('j', 4*mMap.TILEWIDTH, 11*mMap.TILEHEIGHT);
						SpawnKingMonster();
						mState = GameState.Cave;
					}
					break;
					
				case Lair:
					// The lair index comes from the hero's position on the overworld, so it must
					// be read before ChangeCave moves the hero and replaces the map.
					mHero.curLair = GetLairIndex();
					ChangeCave('l', LAIR_START_X*mMap.TILEWIDTH, LAIR_START_Y*mMap.TILEHEIGHT);
					mState = GameState.Cave;
					break;
					
				case Title:
					// Saves before leaving, because the title screen state is never saved.
					SaveGameState();
					SetState(GameState.Title);
					break;
					
				case ActualTown:
					{
						Point pos;
						if (mShowIntro)
						{
							// The first start uses (5, 5). Later returns use (17, 6), the tile
							// that also serves as the vortex port in cave 'n'.
							pos = new Point(5,5);
						}
						else
						{
							pos = new Point(17,6);
						}
						ChangeCave('n', pos.x*mMap.TILEWIDTH, pos.y*mMap.TILEHEIGHT);
						mState = GameState.Cave;
					}
					break;
					
				case Cave:
					// Reloads the cave stored in mCurCaveIndex at the hero's current position.
					// LoadGameState queues this to rebuild the saved map.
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
				// The fade is over. Touches queued during it are dropped and the hero stops where
				// he stands, so he does not walk off toward an old target.
				mTransitionEffect = TransitionEffect.None;
				mQueuedTransition = TransitionState.None;
				mQueuedPathfinding = false;
				mQueuedPathfindingPos.x = -1.0f;
				mQueuedPathfindingPos.y = -1.0f;
				mHero.destx = mHero.x;
				mHero.desty = mHero.y;
				mHero.path.clear();
				
				// The intro dialog starts only after the screen has fully opened.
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
						// The hero meets the previous hero before finishing the intro. DrawMapTile
						// and the 'Z' tile check in UpdateHero both read this flag.
						mHero.finishedIntro = false;
						ShowDialog("Hey you!");
						ShowDialog("Yeah you!");
						ShowDialog("Come over here and talk to me for a sec will ya?");
					}
				}
			}
		}
	}
    
    
    /**
     * Turns the queued touch into a tile path. The touch is converted from screen to map pixels
     * with the viewport. A search runs only when the touched tile differs from the last one
     * handled. Touching a townsperson's tile retargets the hero to the tile beside them and stores
     * the matching conversation event. Touching any other blocked tile is ignored.
     */
    private void ProcessHeroPathfinding()
    {
        //queue up pathfinding
        if ( mQueuedPathfindingPos.x == -1.0f )
        {
            // No touch is pending, so the next touch on any tile will trigger a search, even on
            // the same tile as before.
            prevDestX = -1;
            prevDestY = -1;
        }
        else
        {
            //don't find path if the destination tile hasn't changed since last time
            int destTileX = (int)((mQueuedPathfindingPos.x + mViewportX) / mMap.TILEWIDTH);
            int destTileY = (int)((mQueuedPathfindingPos.y + mViewportY) / mMap.TILEHEIGHT);
            if (destTileX != prevDestX || destTileY != prevDestY) {
                prevDestX = destTileX;
                prevDestY = destTileY;
                
                //check for touches on special tiles
                mHero.destx = mQueuedPathfindingPos.x + mViewportX;
                mHero.desty = mQueuedPathfindingPos.y + mViewportY;
                // Any earlier pending event is cleared so that retargeting the hero to an ordinary
                // tile cancels a conversation that was about to start. A touch that finds no path
                // gives it back, since the hero keeps his old path.
                GameEvent pendingEvent = mHero.pathFinishedEvent;
                mHero.pathFinishedEvent = GameEvent.None;
                char destTile = mMap.tileAt(mHero.destx, mHero.desty);
                // The townsperson's tile cannot be walked on, so the hero stands beside it: below
                // the cleric, above the blacksmith, left of the hunter, above the trainer, below
                // the elder.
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
                    mHero.desty -= mMap.TILEWIDTH;
                }
                else if (destTile == 'G')
                {
                    mHero.pathFinishedEvent = GameEvent.TalkToWiseman;
                    mHero.desty += mMap.TILEHEIGHT;
                }
                else
                {
                    if (!mMap.walkable(mHero.destx, mHero.desty)) {
                        mHero.pathFinishedEvent = pendingEvent;
                        return;
                    }
                }
                
                ArrayList<Integer> newPath = new ArrayList<Integer>();
                // AStarSearch fills newPath with row-major tile offsets and reports whether a
                // route exists. Without one, the old path and its event stay as they were.
                boolean pathExists = mMap.AStarSearch(mHero.x, mHero.y, mHero.destx, mHero.desty, newPath);
                if (pathExists) {
                    if ( newPath.size() > 1 )
                    {
                        // The first entry is the tile the hero is on. It is dropped, and a carried
                        // key trails to it.
                        int offset = newPath.get(0);
                        newPath.remove(0);  //redundant to tile we are already on
                        mHero.keydestx = mMap.TILEWIDTH * (offset % mMap.mCurCave.roomWidth);
                        mHero.keydesty = mMap.TILEHEIGHT* (offset / mMap.mCurCave.roomWidth);
                    }
                    else
                    {
                        // A one-tile path means the hero is already there.
                        mHero.frameTime = 1.0f;
                    }
                    
                    mHero.path = newPath;
                }
                else mHero.pathFinishedEvent = pendingEvent;
            }
        }
    }
    
    /**
     * Runs the conversation queued for the end of the hero's walk. Most conversations only queue
     * dialog pages and set a flag or confirmation that UpdateHero acts on when the pages are
     * dismissed. The event is cleared at the end whatever it was.
     */
    private void HandlePathFinishedEvent()
    {
        switch ( mHero.pathFinishedEvent )
        {
            case TalkToCleric:
                // A dead hero is revived only in Normal mode. The revive itself waits until one
                // page is left.
                if ( mHero.state == Sprite.State.Dead )
                {
                    if ( mGameMode == GameMode.Normal )
                    {
                        ShowDialog("CLERIC: Dead huh? Let's see if I can pull some strings for you here...");
                        ShowDialog("CLERIC: (Murmur murmur...)");
                        ShowDialog("CLERIC: (Whisper whisper...)");
                        ShowDialog("CLERIC: (Grovel grovel...)");
                        ShowDialog("CLERIC: HHHURRRRRRKKKK!");
                        ShowDialog("CLERIC: WAAACHA! There you go! Good as new! And it only cost HALF your GOLD heh, heh, heh!");
                        // A dead hero with no potions gets one on revive, and these two pages
                        // explain it.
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
                    if ( mHero.fangs == 0 )
                    {
                        ShowDialog("CLERIC: Reviving the dead is my specialty, but in exchange for a DRAGON FANG I can boost the effect of your healing potions!");
                    }
                    else
                    {
                        ShowDialog("CLERIC: Aha! The marrow of this DRAGON FANG is exactly what I need! As a reward I'll strengthen the kick of your healing potions!");
                        // Each fang raises potion strength by one, which is another 100 HP per
                        // potion.
                        mHero.potionStrength += 1;
                        mHero.fangs -= 1;
                        SaveGameState();
                    }
                }
                break;
                
            case TalkToBlacksmith:
                if ( mHero.state != Sprite.State.Dead )
                {
                    // The upgrade grows by one each time it is bought: +1, then +2, then +3.
                    int bonus = mHero.attackUpgrades+1;
                    if ( bonus < 1 ) bonus = 1;
                    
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

                    // The price and bonus are shown now, but gold is only checked after YES and
                    // the last page.
                    mActiveConfirmation = ConfirmType.Blacksmith;
                }
                break;
                
            case TalkToTrainer:
                if ( mHero.state != Sprite.State.Dead )
                {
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
                // finishedIntro is set only when the player dismisses the last page.
                mFinishIntroAfterDialog = true;
                break;
                
            case TalkToWiseman:
                if ( mHero.state != Sprite.State.Dead )
                {
                    if ( ! mHero.hasAmulet )
                    {
                        // Set before the speech, so the next visit goes to the progress hints
                        // below.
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
                        // Hints depend on how many bosses are dead. Two or more lead to the store
                        // pitch and the marketplace request.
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
                    // The hero is turned to face right, toward the farmer.
                    mHero.flippedX = false;
                    
                    //check egg progress
                    int numCarriedEggs = 0;
                    int numPlacedEggs = 0;
                    int numHatchedEggs = 0;
                    int finalReward = 0;
                    // The indices tested against 'p' and 'f' (112 and 102) are never reached in a
                    // 0..26 loop, so all 27 slots are counted.
                    for (int i = 0; i < MAX_EGGS; i++) {
                        if ( i == 'p' || i == 'f' )
                            continue;
                        
                        if (mHero.eggState[i] == EggState.Placed)
                            numPlacedEggs++;
                        if (mHero.eggState[i] == EggState.Hatched)
                            numHatchedEggs++;
                    }
                    // Each carried egg is worth the placed and hatched counts plus its own running
                    // position among carried eggs. With 2 placed, 1 hatched and 2 carried, the
                    // first gives 2 + 1 + 1 = 4 and the second 2 + 1 + 2 = 5, so 9 in total, paid
                    // as 900 gold.
                    for (int i = 0; i < MAX_EGGS; i++) {
                        if ( i == 'p' || i == 'f' )
                            continue;
                        
                        if (mHero.eggState[i] == EggState.Carried) {
                            numCarriedEggs++;
                            finalReward += numPlacedEggs + numHatchedEggs + numCarriedEggs;
                        }
                    }
                    // 24 or more hatched eggs counts as a full collection, and each visit then
                    // refills potions to the cap of 9.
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
                        // Every carried egg becomes placed, so the town shows new nests.
                        // ResetMonsters then rebuilds the town monsters from the egg states.
                        for (int i = 0; i < MAX_EGGS; i++) {
                            if (mHero.eggState[i] == EggState.Carried)
                                mHero.eggState[i] = EggState.Placed;
                        }
                        //respawn all monsters
                        ResetMonsters();
                    } else {
                        if (numPlacedEggs > 0) {
                            int newHatchlings = 0;
                            for (int i = 0; i < MAX_EGGS; i++) {
                                if (mHero.eggState[i] == EggState.Placed) {
                                    // Each placed egg hatches with a 20 percent chance per visit.
                                    // ResetMonsters is called only when one did, to add the new
                                    // hatchlings.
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
    
    /**
     * Level of ordinary monsters on the current dungeon floor. It is the dungeon number (index +
     * 1), plus twice the bosses killed, plus 55 per extra playthrough, plus one for each floor
     * below the second. Dungeon index 2 with one boss dead on the first playthrough at depth 4
     * gives 3 + 2 + 2 = 7. Once that dungeon's boss is dead, the bosses term is dropped and the
     * playthrough term falls to 10, so the same floor gives 5.
     */
    private int GetRandomCaveMonsterLevel()
    {
        int baseMonsterLevel = (mHero.randomCaveIndex+1) + GetNumBossesKilled()*2 + (mHero.playthroughCount-1)*55;
        
        if ( mHero.randomCaveBossKilled[mHero.randomCaveIndex] ) baseMonsterLevel = (mHero.randomCaveIndex+1) + (mHero.playthroughCount-1)*10;
        
        return baseMonsterLevel + Math.max(0, mHero.randomCaveDepth[mHero.randomCaveIndex]-2);
    }

    /**
     * Sets monster type, tile set and level for the lair map that ChangeCave has just loaded, and
     * puts the hero at the lair entrance. It must run before ResetMonsters reads these values. The
     * lair index comes from the hero's overworld position or curLair.
     */
    private void PopulateLair(int seed)
    {
        //populate map
        int lairIndex = GetLairIndex();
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
        // ResetMonsters always gives cave 'l' MAX_LAIR_MONSTERS, whatever this value is.
        mMap.mCurCave.maxMonsters = 200;
        // Each extra playthrough adds 50 levels to the lair's monsters.
        if ( mHero.playthroughCount > 1 )
            mMap.mCurCave.monsterLevel += (mHero.playthroughCount-1)*50;
        
        // Stops any movement left from before the change.
        mVelX = 0;
        mVelY = 0;
        
        //hero start
        mHero.x = mMap.TILEWIDTH* LAIR_START_X;
        mHero.y = mMap.TILEHEIGHT* LAIR_START_Y;
        mHero.destx = mHero.x;
        mHero.desty = mHero.y;
    }

    /**
     * Builds one floor of a random dungeon. The seed is the dungeon seed plus the depth, so each
     * floor comes back the same. The number of rooms grows by two per floor: seven base rooms at
     * depth 3 give 11. The final depth uses a fixed boss room instead. On floors whose door is
     * already open, or on the floor before the boss, the door and key tiles are removed from the
     * map.
     */
    private void PopulateRandomCave(int seed, int numRooms, int curDepth, int maxDepth, String monsterTypes,
                                    Caves.TileSet tileSet) {
        Util.SetRandomSeed(seed + curDepth);
        // The boss floor asks for one room, which the fixed layout below then replaces.
        mMap.ChangeCaveRandom(curDepth >= maxDepth ? 1 : (mHero.randomCaveDepth[mHero.randomCaveIndex] - 1) * 2 + numRooms);
        mMap.mCurCaveIndex = 'r';
        mMap.mCurCave.monsterTypes = monsterTypes;
        mMap.mCurCave.tileSet = tileSet;
        // Read after mCurCaveIndex is set to 'r', so GetRandomCaveMonsterLevel uses the current
        // dungeon's progress.
        mMap.mCurCave.monsterLevel = GetRandomCaveMonsterLevel();
        mMap.mCurCave.maxDepth = maxDepth;

        // if this is the last room, use the boss room instead
        if (curDepth >= maxDepth) {
            mMap.mCurCave.map[0] = "LLLLLLLLLLLL=========LLLLLLLLLLLLLLLLLLLLLLLLLL=///////=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=...p...=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL=.......=LLLLLLLLLLLLLLLLLLLLLLLLLL===...===LLLLLLLLLLLLLLLLLLLLLLLLLL//=...=//LLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=.^.=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=...=LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL=====LLLLLLLLLLLLLLLLLLLLLLLLLLLLLL/////LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL";
            // The boss map string is read as 23 rows of 35 characters, so these two sizes must
            // match the string above.
            mMap.mCurCave.roomWidth = 35;
            mMap.mCurCave.roomHeight = 23;
            mMap.mCurCave.monsterTypes = "p";
            // The boss room holds one monster. ResetMonsters with maxMonsters 1 spawns only the
            // boss, whose letter is "p".
            mMap.mCurCave.maxMonsters = 1;

            // replace the first 'V' tile of each row with floor
            for (int y = 0; y < mMap.mCurCave.roomHeight * mMap.TILEHEIGHT; y += mMap.TILEHEIGHT)
                for (int x = 0; x < mMap.mCurCave.roomWidth * mMap.TILEWIDTH; x += mMap.TILEWIDTH)
                    if (mMap.tileAt(x, y) == 'V') {
                        mMap.updateTile(x, y, '.');
                        break;
                    }

            return;
        }
        // if this level's door was already unlocked, replace the '@' tile with ',' and the '%' tile with '.'
        else if (mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] >= curDepth ||
                mHero.randomCaveDepth[mHero.randomCaveIndex] == mMap.mCurCave.maxDepth - 1) {
            // The locked door '@' becomes ',' and the key '%' becomes floor, so a revisited floor
            // has no door to unlock.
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
        // delta is +1 to go down, -1 to go up and 0 to enter at the saved depth. Reaching 0 means
        // the hero climbed out through the top exit.
        mHero.randomCaveDepth[mHero.randomCaveIndex] += delta;
        mHero.carryingKey = false;
        ClearHeroPathfinding();

        if (mHero.randomCaveDepth[mHero.randomCaveIndex] > 0) {
            // Each dungeon and playthrough gets its own base seed. For dungeon index 2 on the
            // second playthrough it is the dungeon seed plus 60.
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
                // Dungeon indices 3 to 9 do not build a new floor. They only overwrite the monster
                // types and tile set of the cave that is currently loaded.
                default:
                    mMap.mCurCave.monsterTypes = "no";
                    mMap.mCurCave.tileSet = Caves.TileSet.Cave;
                    break;
            }

            // the ladder tile the hero arrives on depends on the direction of travel
            char ladder;
            // Climbing up puts the hero on the floor's down ladder 'V', and going down or entering
            // puts him on the up ladder '^'.
            if (delta == -1) ladder = 'V';
            else ladder = '^';

            // set our location on the ladder we came up/down
            {
                // break leaves only the inner loop, so if several rows hold the ladder tile the
                // hero ends on the one in the last row.
                for (int y = 0; y < mMap.mCurCave.roomHeight * mMap.TILEHEIGHT; y += mMap.TILEHEIGHT)
                    for (int x = 0; x < mMap.mCurCave.roomWidth * mMap.TILEWIDTH; x += mMap.TILEWIDTH)
                        if (mMap.tileAt(x, y) == ladder) {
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

            // The explored-tile flags are sized for this floor, and the minimap buffer is resized
            // to match before ResetMonsters fills the floor.
            mHero.hasSeenTile = new boolean[mMap.mCurCave.roomWidth * mMap.mCurCave.roomHeight];
            ResetMiniMap();
            ResetMonsters();

            // Every floor of dungeon 9 except the last adds a dragon on the down ladder. It has
            // the DragonSubBoss type, a fixed experience value, and is appended after the normal
            // monsters.
            if (mMap.mCurCaveIndex == 'r' && mHero.randomCaveIndex == 9 &&
                    mHero.randomCaveDepth[mHero.randomCaveIndex] != mMap.mCurCave.maxDepth) {

                int spawnPos = mMap.mCurCave.map[0].indexOf('V');
                Monster monster = GenerateDragon();
                monster.x = spawnPos % mMap.mCurCave.roomWidth * mMap.TILEWIDTH;
                monster.y = spawnPos / mMap.mCurCave.roomWidth * mMap.TILEHEIGHT;
                monster.state = Sprite.State.Alive;
                monster.health = monster.healthMax;
                monster.alert = false;
                monster.attackDelay = -1.0f;
                monster.type = MonsterType.DragonSubBoss;
                // Worth 500 experience per playthrough, replacing the value the constructor
                // calculated.
                monster.expWorth = 500 * mHero.playthroughCount;
                mMonsters.add(monster);
            }

            // Progress is saved on every floor change, and PlayMusic leaves the dungeon track
            // running if it is already playing.
            SaveGameState();
            PlayMusic(R.raw.dungeon, true);
        }
        // go back to the town square
        else {
            // The position is computed while the map is still the dungeon, so GetReturnToTownPos
            // also records the vortex. It must come before ChangeCave switches to the overworld.
            Point pos = GetReturnToTownPos();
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
        // Moves the hero to the given pixel position, stops him, and loads the cave whose letter
        // is given. 'r' enters the random dungeon at the saved depth. Any other letter loads map
        // letter - 'a' (so 'b' is map 1) with its music, a fresh explored-tile array, the lair or
        // cave 'j' settings, new monsters and a save.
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

                PlayMusic(R.raw.town, true);
            } else if (caveLetter == 'n') PlayMusic(R.raw.town, true);
            else PlayMusic(R.raw.dungeon, true);

            // in the second quest, cave 'a' loads map 12 but keeps the index of 'a'
            if (caveLetter == 'a' && IsSecondQuest()) {
                mMap.ChangeCave(12);
                mMap.mCurCaveIndex = 'a';
            } else
                mMap.ChangeCave(caveLetter - 'a');

            // Every cave starts in room 0.
            mMap.SetRoom(0);
            mHero.hasSeenTile = new boolean[mMap.mCurCave.roomWidth * mMap.mCurCave.roomHeight];

            if (caveLetter == 'l')
                PopulateLair(mDungeonSeed);
            else if (caveLetter == 'j')
                mMap.mCurCave.monsterLevel = 45 + 55 * (mHero.playthroughCount - 1);

            // Monsters come after the map and its settings are in place. For cave 'j',
            // DrawTransition adds the king after this returns.
            ResetMonsters();
            SaveGameState();
        }
    }

    /**
     * Per-frame hero logic. It advances dialog and runs the deferred actions first. It returns
     * early when no time passes or a warp was requested. Otherwise it applies potions, cold,
     * poison, curse and fire, follows the path one tile at a time and stops at obstacles. When the
     * path ends it runs events and stairs, then picks up items and fights monsters it runs into.
     * The order matters: pathfinding runs before movement, and collisions undo the movement of
     * this frame.
     */
    private void UpdateHero(float delta)
    {
        // A page is skipped only after the touch that asked for it has been released, when that
        // touch was on the last page.
        if(mQueuedSkipDialog && !mDialogWaitingForTouchRelease)
        {
            mQueuedSkipDialog = false;

            if(mDialogText.size() > 0)
            {
                mDialogText.remove(0);

                // The revive happens as the second-to-last page closes, so the cleric's final page
                // is read with the hero already standing.
                if(mDialogText.size() == 1)
                {
                    if(mReviveAfterDialog)
                    {
                        mReviveAfterDialog = false;
                        mHero.state = Sprite.State.Alive;
                        mHero.health = mHero.healthMax;
                        // Half the gold is taken, rounded in the hero's favour: 75 gold leaves 38.
                        mHero.gold -= (mHero.gold / 2);
                        if(mHero.potions == 0)
                            mHero.potions = 1;
                        playSound(SoundEffect.Heal.ordinal());
                    }
                }
                else if(mDialogText.size() == 0)
                {
                    // Only the first matching deferred action runs each time the queue empties.
                    // The others wait for the next time it empties.
                    if(mEndingQueued)
                    {
                        mEndingQueued = false;
                        if (IsSecondQuest())
                            QueueTransition(TransitionState.Title);
                        else
                            StartNextPlaythrough();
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
                        // On the boss floor the monster list holds only the Lich King, so element
                        // 0 is the boss.
                        Monster monster = mMonsters.get(0); // the Lich King
                        monster.images.put(0, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lichking, null));
                        monster.images.put(1, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lichking2, null));
                        // "heal" and strengthen king
                        monster.attack = (int)(monster.attack * 1.25f);
                        monster.healthMax = (int)(monster.healthMax * 1.25f);
                        monster.health = (int)(monster.health * 1.24f);
                    }
                    else if(mUpgradeDefenseAfterDialog)
                    {
                        mUpgradeDefenseAfterDialog = false;

                        if(mHero.gold < mTrainerNeeds)
                        {
                            ShowDialog("TRAINER: Looks like you're a little short on cash " + "dude!" + " Come back when you have enough!");
                        }
                        else
                        {
                            int defenseUpgrade = mHero.defenseUpgrades+1;
                            if(defenseUpgrade < 1)
                                defenseUpgrade = 1;
                            ShowDialog("TRAINER: All right " + "dude" + ", let's pump you up so you can absorb +" + defenseUpgrade + " more damage! Thanks for the " + mTrainerNeeds + " GOLD!");
                            mHero.defense += defenseUpgrade;
                            mHero.defenseUpgrades++;
                            mHero.gold -= mTrainerNeeds;
                            // The next training costs (defense + 1) * 100. A defense of 3 makes it
                            // 400.
                            mTrainerNeeds = (mHero.defense + 1) * 100;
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
                            // The next upgrade costs attack * 100 gold. An attack of 5 makes it
                            // 500.
                            mBlacksmithNeeds = mHero.attack*100;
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
                // Heals potionStrength * 100, capped at healthMax. The shown amount is the
                // uncapped value.
                int amount = mHero.potionStrength*100;
                // A potion is used only when it can heal: the hero is alive and below maximum
                // health.
                mHero.potions-=1;
                mHero.health += amount;
                if(mHero.health > mHero.healthMax)
                    mHero.health = mHero.healthMax;

                // Green text shows the full potion amount above the hero.
                mDamageIndicators.add(new DamageIndicator(mHero.x+mHero.width*0.5f, mHero.y, "+" + amount + "HP", 0x44FF44));
                playSound(SoundEffect.Heal.ordinal());
            }
        }

        if(mQueuedWarpToTown)
        {
            mQueuedWarpToTown = false;

            if(!IsInTown())
            {
                // A dead hero can always warp. A living hero is blocked by any living monster
                // within 3.5 tiles on both axes.
                boolean warpAllowed = true;

                if(mHero.state == Sprite.State.Alive)
                {
                    for(Monster monster : mMonsters)
                    {
                        if(monster.state != Sprite.State.Alive)
                            continue;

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
                    // Warping out resets the dungeon to depth 1 and drops the key and status
                    // effects before the Town transition.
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
                    // The text is moved 60 pixels left so the longer message sits roughly centred
                    // over the hero.
                    mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH - 60, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, "Monsters Near!", 0xFFA468));
                }
            }
            // the rest of the update is skipped on a frame with a queued warp
            return;
        }

        // Without the cloak, an ice forest tints the hero blue and takes 2 HP per playthrough
        // every 0.05 seconds, which is 40 HP per second on the first playthrough.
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

        mHero.timePlayed += delta;

        // Cleared every frame, and set again only if the hero collides with a monster this frame.
        mHero.isAttacking = false;

        // Loops from 0 to 2 seconds.
        mHeroPathBrightness += delta;
        if(mHeroPathBrightness > 2.0f)
            mHeroPathBrightness = 0.0f;

        // While a monster is targeted, its position is re-queued as the destination about three
        // times a second, so the path follows it.
        if(mTargetMonster != null)
        {
            mMonsterTrackingTimer -= delta;
            if(mMonsterTrackingTimer < 0.0f)
            {
                mMonsterTrackingTimer = 0.3f; // recheck path about three times per second
                QueueHeroPathfinding(mTargetMonster.x, mTargetMonster.y);
            }
        }

        // Only one status effect acts per frame, in the order poison, curse, fire. Poison also
        // halves delta for the rest of this update, so the hero moves and attacks at half speed.
        if(mHero.poisonTime > 0)
        {
            mHero.paint.setColorFilter(new PorterDuffColorFilter(0xFFFF00FF, PorterDuff.Mode.MULTIPLY));
            mHero.poisonTime -= delta;
            if(mHero.poisonTime <= 0.0f)
                mHero.paint.setColorFilter(null);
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
            // Fire does damage each time the rounded remaining time changes. Starting from 4
            // seconds, that happens when it passes 3.5, 2.5, 1.5 and 0.5, four ticks of 3 percent
            // of maximum health each, rounded up. With healthMax 150 that is 5 per tick.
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

        // The revive reminder repeats every 15 s while dead. It is skipped in cave 'n' and in
        // Hardcore mode.
        if(mHero.state == Sprite.State.Dead && mMap.mCurCaveIndex != 'n' && mGameMode == GameMode.Normal)
        {
            mDeadToastTimer -= delta;
            if(mDeadToastTimer < 0)
            {
                mDeadToastTimer = DEAD_TOAST_INTERVAL;
                ShowToast("Return to CLERIC in TOWN to REVIVE");
            }
        }

        // Runs before movement, so a new touch changes the path this same frame.
        ProcessHeroPathfinding();

        float oldx = mHero.x;
        float oldy = mHero.y;
        // get the full path, update the hero position
        if(mHero.path.size() > 0)
        {
            // The head of the path is the next tile to enter. Locked doors and missing-gear
            // obstacles are checked before the hero steps onto it.
            int curIndex = mHero.path.get(0);
            char tile = mMap.tileAt(curIndex);

            if(tile == '@')
            {
                if(mHero.carryingKey)
                {
                    // The key opens the door, and the dungeon records this depth as unlocked,
                    // which also reveals the minimap on this floor.
                    mMap.updateTile(curIndex, '.'); // open the door
                    mHero.carryingKey = false;
                    mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] = mHero.randomCaveDepth[mHero.randomCaveIndex];

                    playSound(SoundEffect.Unlock.ordinal());
                    
                    // The check is true when no locked door '@' is left in the first map row of
                    // this cave. In cave 'l' that brings out the king.
                    boolean allDoorsOpen = (mMap.mCurCave.map[0].indexOf('@') == -1);
                    if(allDoorsOpen && mMap.mCurCaveIndex == 'l')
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
                // The target is the top-left corner of the next tile in map pixels.
                mHero.destx = (curIndex % mMap.mCurCave.roomWidth) * mMap.TILEWIDTH;
                mHero.desty = (curIndex / mMap.mCurCave.roomWidth) * mMap.TILEHEIGHT;
                // When destx equals x the hero still gets +speed on that axis, but the clamp below
                // puts him back on the target.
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

        // At speed 220 and a 17 ms frame the hero moves about 3.7 pixels per axis per frame.
        mHero.x += mVelX*delta;
        mHero.y += mVelY*delta;
        // The hero never passes the target: if this step crossed it, he is placed on it exactly,
        // which makes the equality check below work.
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

        // Taken before the path entry is popped, so the checks below know that this frame finished
        // a path.
        boolean wasTraversingPath = (mHero.path.size() > 0);

        // when destination is reached, look to next part of path
        if(wasTraversingPath && mHero.x == mHero.destx && mHero.y == mHero.desty)
        {
            // The tile just reached is popped, and a carried key moves toward it, one tile behind
            // the hero.
            int offset = mHero.path.get(0);
            mHero.path.remove(0);
            if(mHero.path.size() > 0)
            {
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
            // While walking, frames 0 and 2 alternate every 0.3 seconds.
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
            // Events queued by pathfinding run only once the hero stands still at the end of the
            // path.
            if(mHero.pathFinishedEvent != GameEvent.None)
                HandlePathFinishedEvent();

            // when target destination reached check special events
            if(wasTraversingPath) // check to make sure path was just finished
            {
                char tile = mMap.tileAt(mHero.x, mHero.y);

                // Digit tiles on the overworld are dungeon entrances. The digit becomes
                // randomCaveIndex before the fade starts.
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
                    // in cave 'n' monster tiles show the egg dialog, except the 'a' exit on row 6
                    boolean townMonster = (mMap.mCurCaveIndex == 'n') && !(tile == 'a' && mHero.y / mMap.TILEHEIGHT == 6);
                    if(townMonster) {
                        ShowMonsterEggDialog(tile);
                    } else {
                        // All letter tiles except 'r' make sure the cave view is shown.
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
                                // The tile 'a' is the way back. Caves 'b' and 'g' put the hero at
                                // fixed overworld tiles; caves 'j', 'l' and 'n' go through the
                                // Town transition and GetReturnToTownPos.
                                if(mMap.mCurCaveIndex == 'b')
                                {
                                    ChangeCave('a', mMap.TILEWIDTH * 22, mMap.TILEHEIGHT * 4);
                                }
                                else if(mMap.mCurCaveIndex == 'g')
                                {
                                    ChangeCave('a', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 10);
                                }
                                else if (mMap.mCurCaveIndex == 'j' || mMap.mCurCaveIndex == 'l' || mMap.mCurCaveIndex == 'n')
                                {
                                    QueueTransition(TransitionState.Town);
                                }
                                break;
                            case 'b':
                                if(IsInTown())
                                {
                                    ChangeCave('b', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 3);
                                }
                                else
                                {
                                    if(mMap.mCurCaveIndex == 'c')
                                    {
                                        ChangeCave('b', mMap.TILEWIDTH * 36, mMap.TILEHEIGHT * 37);
                                    }
                                }
                                break;
                            case 'c':
                                if(mMap.mCurCaveIndex == 'b')
                                {
                                    ChangeCave('c', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 7);
                                }
                                else if(mMap.mCurCaveIndex == 'd')
                                {
                                    ChangeCave('c', mMap.TILEWIDTH * 22, mMap.TILEHEIGHT * 3);
                                }
                                break;
                            case 'd':
                                if(mMap.mCurCaveIndex == 'c')
                                {
                                    ChangeCave('d', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 3);
                                }
                                else if(mMap.mCurCaveIndex == 'e')
                                {
                                    ChangeCave('d', mMap.TILEWIDTH * 36, mMap.TILEHEIGHT * 4);
                                }
                                else if(mMap.mCurCaveIndex == 'f')
                                {
                                    ChangeCave('d', mMap.TILEWIDTH * 37, mMap.TILEHEIGHT * 27);
                                }
                                break;
                            case 'e':
                                if(mMap.mCurCaveIndex == 'd')
                                {
                                    ChangeCave('e', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 3);
                                }
                                if(mMap.mCurCaveIndex == 'i')
                                {
                                    ChangeCave('e', mMap.TILEWIDTH * 33, mMap.TILEHEIGHT * 11);
                                }
                                break;
                            case 'f':
                                ChangeCave('f', mMap.TILEWIDTH * 10, mMap.TILEHEIGHT * 3);
                                break;
                            case 'g':
                                if(IsInTown())
                                {
                                    ChangeCave('g', mMap.TILEWIDTH * 77, mMap.TILEHEIGHT * 16);
                                }
                                else
                                {
                                    if(mMap.mCurCaveIndex == 'h')
                                    {
                                        ChangeCave('g', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 22);
                                    }
                                }
                                break;
                            case 'h':
                                if(mMap.mCurCaveIndex == 'g')
                                {
                                    ChangeCave('h', mMap.TILEWIDTH * 33, mMap.TILEHEIGHT * 18);
                                }
                                break;
                            case 'i':
                                if(mMap.mCurCaveIndex == 'e')
                                {
                                    ChangeCave('i', mMap.TILEWIDTH * 3, mMap.TILEHEIGHT * 11);
                                }
                                break;
                            case 'j':
                                QueueTransition(TransitionState.SpecialCave);
                                break;
                            case 'r':
                                if(IsInTown())
                                {
                                    // The saved depth is limited to the hero's level, or else set
                                    // one floor back, so that the entering transition lands on a
                                    // sensible floor. At level 3, depth 5 becomes 3 and depth 2
                                    // becomes 1.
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
                    if(mMap.mCurCaveIndex == 'r')
                    {
                        if(mHero.state == Sprite.State.Alive)
                        {
                            // The ladder to the boss floor stays sealed until no monster is left
                            // alive on the floor before it.
                            if(mHero.randomCaveDepth[mHero.randomCaveIndex] == (mMap.mCurCave.maxDepth-1) && !mHero.randomCaveBossKilled[mHero.randomCaveIndex]) // also check for boss
                            {
                                int monsterCount = GetNumAliveMonsters();
                                if(monsterCount == 0)
                                {
                                    // The floor before the boss counts as unlocked, which
                                    // PopulateRandomCave and the minimap both read.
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
                        // Fixed caves are stacked by letter: going down loads the next letter and
                        // going up the previous one, keeping the hero's pixel position.
                        ChangeCave(mMap.mCurCaveIndex + 1, mHero.x, mHero.y);
                    }
                }
                else if(tile == '^')
                {
                    playSound(SoundEffect.UpStairs.ordinal());

                    if(mMap.mCurCaveIndex == 'r')
                        QueueTransition(TransitionState.RandomCaveUp);
                    else
                        ChangeCave(mMap.mCurCaveIndex - 1, mHero.x, mHero.y);
                }
                else
                {
                    if (mHero.state == Sprite.State.Alive) {
                        // The fang tile becomes floor once it is taken.
                        if (mMap.tileAt(mHero.x, mHero.y) == 'D') {
                            ShowDialog("Found DRAGON FANG!");
                            mHero.fangs++;
                            mMap.updateTile(mHero.x, mHero.y, '.');
                        }
                        else if(mMap.tileAt(mHero.x, mHero.y) == 'C')
                        {
                            // The crystal tile is removed, but hasCrystal is not set.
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
                    // The vortex works only on the tile where the hero's path ends, and not again
                    // until the touch is released, which clears mVortexPendingRelease.
                    int heromapx = (int)mHero.x / mMap.TILEWIDTH;
                    int heromapy = (int)mHero.y / mMap.TILEHEIGHT;

                    if (mMap.mCurCaveIndex == 'n') // special cave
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
            // Pickups use the tile under the hero's centre, not his top-left corner.
            float herocenterx = mHero.x + mHero.width/2;
            float herocentery = mHero.y + mHero.height/2;
            char tile = mMap.tileAt(herocenterx, herocentery);
            // check for pick up and fight items
            if(tile == '$' || tile == '!')
            {
                // Base gold is 7 per dungeon index plus the depth, plus 80 per extra playthrough.
                // Dungeon 2 at depth 3 gives 17, so a '$' pays ceil(14.45 + up to 8.5) = 15 to 23,
                // and a '!' pays ceil(72.25) = 73.
                int baseamount = mHero.randomCaveIndex*7 + mHero.randomCaveDepth[mHero.randomCaveIndex];

                if(mHero.playthroughCount != 1)
                    baseamount += (mHero.playthroughCount-1)*80;

                int amount = (int)Math.ceil(baseamount* 0.85f + (Math.random() * baseamount * 0.5f));
                if(tile == '!')
                    amount = (int)Math.ceil(baseamount*0.85f * 5);

                // Caves 'j' and 'l' give 1 or 2 gold times the playthrough count, multiplied by 5
                // for '!'.
                if(mMap.mCurCaveIndex == 'j' || mMap.mCurCaveIndex == 'l') // these caves use reward amounts based on playthrough count
                {
                    // The flat amount is 1 or 2 gold per playthrough, multiplied by 5 for a big
                    // treasure.
                    amount = (Math.random() < 0.5 ? 1 : 2) * mHero.playthroughCount;
                    if(tile == '!')
                        amount *= 5;
                }
                else if(mHero.randomCaveBossKilled[mHero.randomCaveIndex])
                    amount *= 0.1f; // boss already beaten, so gold is greatly reduced

                // The minimum of one gold covers the truncation above.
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
                    // == compares references. Indicators with this text are created from this same
                    // literal, so the check finds an existing one and no second one is added.
                    String amount = "Potions maxed";
                    for(DamageIndicator indicator : mDamageIndicators)
                    {
                        if(indicator.amount == amount)
                        {
                            alreadySent = true;
                            break;
                        }
                    }
                    if(!alreadySent)
                    {
                        int color = 0x33FF33;
                        mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, amount, color));
                    }
                }
                else
                {
                    int amount = 1;
                    if(IsInTown()) // town pickups give 3 potions
                    {
                        amount = 3;
                    }
                    // Potions are capped at 9. With 8 potions, a town pickup of 3 gives only 1.
                    if(mHero.potions + amount > 9)
                        amount = 9 - mHero.potions;
                    mHero.potions += amount;
                    mMap.updateTile(herocenterx, herocentery, '.');

                    int color = 0x33FF33;
                    String text = "+" + amount + " Potion";

                    mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, text, color));
                    playSound(SoundEffect.Gold.ordinal());
                }
            }
            else if(tile == 'E' && !IsInTown())
            {
                // Only the floor's single pending egg is recorded. An 'E' tile without one is
                // simply removed.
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
                // The key tile is taken only when the hero has no key. It then follows the hero,
                // starting at his position.
                mHero.carryingKey = true;
                mHero.keyx = mHero.x;
                mHero.keyy = mHero.y;
                mHero.keydestx = mHero.keyx;
                mHero.keydesty = mHero.keyy;

                int color = 0xEEEEEE;
                String text = "Got KEY!";
                mDamageIndicators.add(new DamageIndicator((int)(herocenterx/mMap.TILEWIDTH) * mMap.TILEWIDTH - 10, (int)(herocentery/mMap.TILEHEIGHT) * mMap.TILEHEIGHT, text, color));
                mMap.updateTile(herocenterx, herocentery, '.'); // remove the item
            }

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
                // A dying monster still blocks the hero during the first 0.2 seconds of its 0.5
                // second fade.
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
                // Walking into a monster cancels this frame's movement and starts a melee
                // exchange, limited by attackDelay.
                if(mHero.CheckCollision(monster))
                {
                    mHero.x = oldx;
                    mHero.y = oldy;
                    // start a battle with this monster
                    monster.labelTime = 1.0f;
                    mHero.isAttacking = true;
                    // Without the ring, hits on a wraith are skipped completely.
                    if(mHero.attackDelay <= 0.0f && ((monster.type != MonsterType.Wraith) || mHero.hasRing))
                    {
                        mHero.SetCurFrame(1); // switch to frame 1 now when attacking
                        // apply damage now
                        int damage = Math.round(mHero.attack*0.93f + (((float)Math.random()*(mHero.attack * 0.28f))));

                        // Base damage is 93 percent of attack plus up to 28 percent more, rounded:
                        // attack 20 gives 18.6 plus 0 to 5.6, so 19 to 24. In dungeon 9 without
                        // all four sword pieces it is then cut to 70 percent, truncated by the
                        // compound assignment.
                        if(mHero.randomCaveIndex == 9 && mHero.swordPieces < 4)
                            damage *= 0.7f;

                        if(damage < 1)
                            damage = 1;

                        if(monster.type == MonsterType.DragonSubBoss && mHero.swordPieces >= 4) // special case
                            damage *= 4;

                        int specialType = 0; // 0 = none, 1 = critical, 2 = super critical
                        // A critical roll replaces all the adjustments above. With attack 20, a
                        // super critical (2.5 percent) deals 50 and a critical (next 4 percent)
                        // deals 30.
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
                        // Ghosts and infected take exactly 1 per hit, whatever the roll.
                        if(monster.type == MonsterType.Ghost || monster.type == MonsterType.Infected)
                            damage = 1;
                        else if(monster.type == MonsterType.Wraith && !mHero.hasRing)
                            damage = 0;

                        // A curse divides damage by three with integer division, so 20 becomes 6.
                        if(mHero.curseTime > 0)
                            damage /= 3;

                        // The hero can strike again after 0.65 seconds.
                        mHero.attackDelay = 0.65f;
                        int oldhealth = monster.health;
                        monster.health -= damage;
                        monster.damageFlashTime = 0.1f;

                        String text = damage > 0 ? damage + "":"Miss";
                        if(specialType == 2)
                            text += "!!";
                        else if(specialType == 1)
                            text += "!";
                        // The Lich King changes phase once, on the hit that takes him from above
                        // half his maximum health to at or below it.
                        if(monster.type == MonsterType.Lichking)
                        {
                            int halfhealth = monster.healthMax/2;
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

                        mDamageIndicators.add(new DamageIndicator(monster.x + monster.width*0.5f, monster.y, text, 0xFFFFFF));

                        playSound(SoundEffect.HeroAttack.ordinal());

                        if(monster.health <= 0)
                        {
                            playSound(SoundEffect.MonsterDeath.ordinal());

                            monster.state = Sprite.State.Dying;
                            monster.damageFlashTime = 0.5f;
                            monster.health = 0;

                            float dx;
                            float dy;

                            // Killing a boss the first time marks the dungeon cleared, leaves its
                            // item on the boss's tile and pays 200 gold times the dungeon number,
                            // except in dungeon 9. A boss killed again gives no experience.
                            if(monster.type == MonsterType.Dragon || monster.type == MonsterType.Lichking)
                            {
                                // a plot item for defeating the dragon or Lich King
                                mHero.killedDragon = true;

                                if(!mHero.randomCaveBossKilled[mHero.randomCaveIndex])
                                {
                                    mHero.randomCaveBossKilled[mHero.randomCaveIndex] = true;

                                    // The reward replaces the tile under the boss's top-left
                                    // corner.
                                    mMap.updateTile(monster.x, monster.y, GetBossDropItem());

                                    if(mHero.randomCaveIndex != 9)
                                    {
                                        // gold, multiplied by random cave number
                                        int amount = (mHero.randomCaveIndex+1) * 200;

                                        // The gold text appears at the hero's tile.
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
                                // A lair king is not killed. It yields, gives a sword piece and
                                // becomes inactive, and lairKingSwayed makes later visits spawn it
                                // inactive.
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
                                // The lair is identified by curLair, set when the hero entered.
                                mHero.lairKingSwayed[mHero.curLair] = true;
                            }
                            else
                            {
                                // Ordinary monsters drop loot or, in caves 'r' and 'l', the key.
                                int monstersLeft;
                                dx = monster.x + monster.width / 2;
                                dy = monster.y + monster.height / 2;
                                // The dying monster is no longer Alive, so it is not included in
                                // this count.
                                monstersLeft = GetNumAliveMonsters();

                                // In caves 'r' and 'l', the kill that leaves exactly
                                // mMonsterWithKey alive drops the key instead of loot. The dragon
                                // sub-boss always drops normal loot.
                                if ((mMap.mCurCaveIndex != 'r' && mMap.mCurCaveIndex != 'l')
                                        || monstersLeft != mMonsterWithKey || monster.type == MonsterType.DragonSubBoss)
                                 {
                                     // if possible, move the dropped item to an adjacent free square
                                     if (mMap.tileAt(dx, dy) != '.') {
                                         // right
                                         dx += mMap.TILEWIDTH;

                                         // The drop moves to the first free tile among: the centre
                                         // tile, one to the right, one to the left of the centre,
                                         // one below the centre, one above the centre. If all are
                                         // taken, nothing drops.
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

                                    // The roll decides the drop: below 0.05 a potion may drop,
                                    // from 0.05 to 0.95 gold, above 0.95 a big treasure, and above
                                    // 0.994 an egg if none is pending and that type's egg is not
                                    // owned.
                                    if (mMap.tileAt(dx, dy) == '.') {

                                        // Caves 'j' and 'l' keep separate loot rules through the
                                        // checks below.
                                        float chance = (float) Math.random();
                                        // Within the 5% chance range an item may drop. In cave
                                        // 'j', or once the boss is beaten, only the lower 2.5%
                                        // actually drops one. In cave 'l' nothing drops once the
                                        // lair king has yielded.
                                        if (chance < 0.05 && (mMap.mCurCaveIndex != 'l' || !mHero.lairKingSwayed[mHero.curLair]))
                                        {
                                            // item drop!
                                            // rarer in cave 'j' or once the boss is beaten
                                            if ((mMap.mCurCaveIndex != 'j' && !mHero.randomCaveBossKilled[mHero.randomCaveIndex]) || chance < 0.025f)
                                                mMap.updateTile(dx, dy, 'Q');
                                        } else // gold or egg drop
                                        {
                                            // Gold is the default drop.
                                            char dropType = '$';
                                            
                                            // rare egg drop for a monster type whose egg isn't owned yet
                                            if (mDroppedEggType == -1 && chance > 0.994
                                                    && mHero.eggState[monster.type.ordinal()] == EggState.NotOwned) {
                                                // The monster's ordinal doubles as the egg slot,
                                                // because the first 26 MonsterType constants follow
                                                // the letter order.
                                                mDroppedEggType = monster.type.ordinal();
                                                mDroppedEggName = monster.name.substring(monster.name.lastIndexOf(' ') + 1);

                                                mMap.updateTile(dx, dy, 'E');
                                            } else {
                                                if (chance > 0.95)
                                                    dropType = '!'; // bonus treasure

                                                mMap.updateTile(dx, dy, dropType);
                                            }
                                        }
                                    }
                                }
                                else // key monster killed
                                {
                                    // The key avoids only wall tiles. It checks the same right,
                                    // left, down, up neighbours and overwrites whatever else lies
                                    // there.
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

                                    // In cave 'l' the next carrier is chosen by count. The first
                                    // key drops with 99 left, the next at round(49.5) = 50, and
                                    // after that each one at 1.
                                    if(mMap.mCurCaveIndex == 'l')
                                    {
                                        // pick which remaining monster count carries the next key
                                        if(monstersLeft <= Math.round(MAX_LAIR_MONSTERS * 0.33f))
                                            mMonsterWithKey = 1;
                                        else
                                            mMonsterWithKey = Math.round(MAX_LAIR_MONSTERS * 0.33f);
                                    }
                                }
                            }
                            mHero.kills++;

                            // Experience is added after the loot, and UpdateHeroLevel may show a
                            // level-up dialog.
                            int expWorth = monster.expWorth;
                            // Caves 'j' and 'l' give a flat playthroughCount * 2 experience and
                            // ignore expWorth.
                            if(mMap.mCurCaveIndex == 'j' || mMap.mCurCaveIndex == 'l')
                                mHero.exp += mHero.playthroughCount * 2;
                            else
                            {
                                // Once a dungeon's boss is dead, its monsters give a tenth of
                                // their experience, with a minimum of one.
                                if(mHero.randomCaveBossKilled[mHero.randomCaveIndex]) // "farming" a lower-level spot for resources
                                {
                                    expWorth *= 0.1f; // 10% amount
                                    if(expWorth < 1)
                                        expWorth = 1;
                                }
                                mHero.exp += expWorth;
                            }

                            UpdateHeroLevel();

                            // A kill stops the hero only when his path had two tiles or fewer
                            // left, so longer walks continue.
                            if(mHero.path.size() <= 2) // stop when the path was nearly done
                                mHero.path.clear();
                        }
                    }
                }
            }

            // With the pickaxe, the hero breaks a boulder by walking onto its tile; with the
            // hammer he breaks a lava rock the same way.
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

        // Timers count down by this frame's delta, which poison has already halved.
        if(mHero.attackDelay > 0.0f)
            mHero.attackDelay -= delta;

        if(mHero.damageFlashTime > 0.0f)
        {
            mHero.damageFlashTime -= delta;
        }
    }
	/**
	 * Maps a Caves.TileSet ordinal to the case number used by the switches in GetFloorImage,
	 * GetWallTopImage and GetWallDownImage.
	 */
	private static int[] sTileSetCaseTable;	

	/**
	 * Built once and then shared. Entry i holds i + 1, so the image switches' case numbers are
	 * tile set ordinals plus one.
	 */
	private static int[] GetTileSetCaseTable()
	{
		if (sTileSetCaseTable == null)
		{
			Caves.TileSet[] sets = Caves.TileSet.values();
			int[] table = new int[sets.length];
			for (int i = 0; i < sets.length; i++)
				table[i] = i + 1;
			sTileSetCaseTable = table;
		}
		return sTileSetCaseTable;
	}

	/**
	 * Per-frame monster logic: animate inactive monsters, wake monsters near the hero and their
	 * neighbours, finish death animations and boss speeches, and move alert monsters toward the
	 * hero. Movement is done one axis at a time, with tile and monster collision checks on each
	 * axis. Monsters touching the hero attack on a timer and may apply poison, curse or fire. It
	 * does nothing while time is frozen.
	 */
	private void UpdateMonsters(float delta)
	{
		if (delta == 0.0f)
			return;

		for (Monster monster : mMonsters)
		{
			// Dead and inactive monsters get no label, and only inactive ones keep animating, so
			// town hatchlings and yielded kings keep moving in place.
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
				// A monster becomes alert when the hero is within 3.5 tiles on both axes, or
				// within 2 tiles for the dragon sub-boss.
				monster.alert = Math.abs(monster.x - mHero.x) <= mMap.TILEWIDTH * alertRadius
						&& Math.abs(monster.y - mHero.y) <= mMap.TILEHEIGHT * alertRadius;
				if (monster.alert)
				{
					// Wake up the monsters standing close by
					for (Monster otherMonster : mMonsters)
					{
						// An alert monster wakes every monster within two tiles of it. Those can
						// wake more on their own turns.
						if (otherMonster != monster && !otherMonster.alert
								&& Math.abs(monster.x - otherMonster.x) <= mMap.TILEWIDTH * 2
								&& Math.abs(monster.y - otherMonster.y) <= mMap.TILEHEIGHT * 2)
						{
							otherMonster.alert = true;
						}
					}
					// Lair kings taunt the hero when they wake up.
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

			// The boss greeting runs on the first live monster processed after the boss was
			// placed, and the flag stops it from repeating.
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

			// The death fade lasts the 0.5 seconds set at the kill. When it ends the monster
			// becomes Dead, and a boss triggers its speech.
			if (monster.state == Sprite.State.Dying)
			{
				monster.damageFlashTime -= delta;
				if (monster.damageFlashTime < 0.0f)
				{
					monster.state = Sprite.State.Dead;
					if (monster.type == MonsterType.Dragon || monster.type == MonsterType.Lichking)
					{
						// The count already includes this boss, because the kill set its flag.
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
							// The ending waits until the Lich King's last page has been dismissed.
							mEndingQueued = true;
						}
						else if (IsSecondQuest())
						{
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
							ShowDialog("Just for that, I'll make my minions MORE POWERFUL! We'll see how you handle that!");
							ShowDialog("You'll never defeat me!");
							ShowDialog("Mwa ha ha!");
						}
					}
					// A dead monster stops being the hero's target.
					if (mTargetMonster == monster)
						mTargetMonster = null;
				}
				continue;
			}

			// Live monsters alternate between their two frames every 0.3 seconds.
			monster.frameTime += delta;
			if (monster.frameTime > 0.3f)
			{
				monster.frameTime = 0.0f;
				monster.curFrame = (monster.curFrame + 1) % 2;
			}

			// The position before moving is kept, so that blocked moves and contact with the hero
			// can undo this frame's step.
			float olddx = monster.x;
			float olddy = monster.y;
			if (mHero.state == Sprite.State.Alive && monster.alert)
			{
				float desiredx = mHero.x;
				float desiredy = mHero.y;
				// Step length in pixels for this frame. At speed 80 and 17 ms it is about 1.4
				// pixels, 75 percent more on later playthroughs, and three times more for the
				// dragon sub-boss.
				float speed = monster.speed * delta * (mHero.playthroughCount == 1 ? 1.0f : 1.75f);
				if (monster.type == MonsterType.DragonSubBoss)
					speed *= 3.0f;
				float dirx = monster.x > desiredx ? -1 : 1;
				float diry = monster.y > desiredy ? -1 : 1;

				// Probe a full step towards the hero and steer around a monster in the way
				monster.x += speed * dirx;
				// A trial step straight toward the hero finds another monster in the way. The
				// target is then moved aside by one monster width or height, so the monster walks
				// around it.
				monster.y += speed * diry;
				// No steering is needed when the trial step already reaches the hero.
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
						// If the blocker is still hit with the vertical step undone, it lies ahead
						// horizontally, so the monster steers up or down around it, choosing up
						// when that side is walkable. Otherwise it steers left or right.
						if (monster.CheckCollision(blocker))
						{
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
							desiredx += monster.width + 1;
						dirx = monster.x > desiredx ? -1 : 1;
						diry = monster.y > desiredy ? -1 : 1;
					}
				}
				// The trial step is undone. The real move below starts from the original position.
				monster.x = olddx;
				monster.y = olddy;

				// These monsters are not stopped by the map tiles
				boolean ignoresWalls = monster.type == MonsterType.Ghost || monster.type == MonsterType.Dragon
						|| monster.type == MonsterType.Lichking || monster.type == MonsterType.DragonSubBoss
						|| monster.type.ordinal() >= MonsterType.KingIndex.ordinal();

				// Each axis moves by a random fraction of the step, so groups spread out instead
				// of moving in lockstep. The target is never overshot.
				monster.x += (float) Math.random() * speed * dirx;
				if (dirx == -1.0f && monster.x < desiredx || dirx == 1.0f && monster.x > desiredx)
					monster.x = desiredx;
				// Two probe points, the middle of the left edge and the bottom-right corner, must
				// both be on floor, pickups, ladders or the exit tile 'a'.
				char c1 = mMap.tileAt(monster.x, monster.y + monster.height * 0.5f);
				char c2 = mMap.tileAt(monster.x + monster.width - 1.0f, monster.y + monster.height - 1.0f);
				// Wall-ignoring monsters skip the tile test but can still be stopped by other
				// monsters.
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
				// A blocked axis reverts by itself, so the monster can still slide along the other
				// axis.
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

			// Touching the hero cancels this frame's movement and shows the monster's label.
			if (monster.CheckCollision(mHero))
			{
				monster.x = olddx;
				monster.y = olddy;
				monster.labelTime = 1.0f;
				// The first contact sets a 0.4 second wind-up instead of hitting at once.
				if (monster.attackDelay == -1.0f)
				{
					monster.attackDelay = 0.4f;
				}
				else if (monster.attackDelay <= 0.0f && monster.state == Sprite.State.Alive)
				{
					int damage;
					if (IsSecondQuest())
						damage = Math.round(monster.attack * 0.95f + (float) Math.random() * (monster.attack * 0.1f));
					else
						damage = Math.round(monster.attack * 0.85f + (float) Math.random() * (monster.attack * 0.2f));
					// Damage is 85 to 105 percent of attack, rounded, minus the hero's defense.
					// Attack 10 against defense 3 does 6 or 7. When defense absorbs everything,
					// the hit does 0 or 1 with equal odds.
					damage -= mHero.defense;
					if (damage <= 0)
						damage = (int) Math.floor(Math.random() + 0.5);
					// After a hit the monster waits one second before the next.
					monster.attackDelay = 1.0f;
					mHero.health -= damage;
					mHero.damageFlashTime = 0.125f;
					playSound(SoundEffect.MonsterAttack.ordinal());

					// Only one special effect can start per hit, each with a 15 percent chance and
					// only while that effect is not already running. The order is poison, then
					// curse, then fire.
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
						// Fire shows no text here. Its ticks in UpdateHero show their own.
						mHero.fireTime = 4.0f;
					}
					else
					{
						String s = damage > 0 ? "" + damage : "Miss";
						mDamageIndicators.add(new DamageIndicator(mHero.x + mHero.width * 0.5f, mHero.y, s, 0xFF4444));
					}

					// CheckHeroDied runs right after the damage, so death is handled before the
					// counterattack check.
					CheckHeroDied();
					// An idle hero strikes back
					if (mHero.state == Sprite.State.Alive && mHero.path.isEmpty())
					{
						// A hero standing still while hit targets the attacker. The position
						// passed is the monster's screen position, which QueueHeroPathfinding
						// expects.
						mHero.attackDelay = 0.25f;
						mHero.isAttacking = true;
						QueueHeroPathfinding(monster.x - mViewportX, monster.y - mViewportY);
					}
				}
			}

			// The delay is clamped at 0, never at -1, so the first-contact wind-up only happens
			// once per monster.
			if (monster.attackDelay > 0.0f)
			{
				monster.attackDelay -= delta;
				if (monster.attackDelay < 0.0f)
					monster.attackDelay = 0.0f;
			}
			if (monster.damageFlashTime > 0.0f)
				monster.damageFlashTime -= delta;

			// Alert monsters, and the dragon sub-boss always, turn to face the hero.
			if ((monster.alert || monster.type == MonsterType.DragonSubBoss) && mHero.state == Sprite.State.Alive)
				monster.FlipX(monster.x >= mHero.x);
		}
	}

	/**
	 * Floor image for the current tile set. Case numbers are tile set ordinals plus one, so tile
	 * set ordinal 2 (case 3) and unlisted tile sets use the plain floor. Water and lava alternate
	 * between two frames every half of the one-second animation cycle.
	 */
	private Bitmap GetFloorImage()
	{
		if (IsDragonRoom())
			return mFloorImage;
		// Cases are the tile set ordinal plus one
		switch (GetTileSetCaseTable()[mMap.mCurCave.tileSet.ordinal()])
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

	/**
	 * Upper wall image for the tile set, chosen the same way as GetFloorImage. Tile set ordinals 6
	 * and 10 share the lava wall top.
	 */
	private Bitmap GetWallTopImage()
	{
		if (IsDragonRoom())
			return mWallTopImage;
		// Cases are the tile set ordinal plus one
		switch (GetTileSetCaseTable()[mMap.mCurCave.tileSet.ordinal()])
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


    /**
     * Picks the lower-wall image for the current cave's tile set. Dragon rooms always use the
     * default wall. The switch indexes GetTileSetCaseTable() by the
     * tileSet ordinal, and cases 7 and 11 share the lava wall.
     */
    private Bitmap GetWallDownImage() {
        Bitmap result;
        if (IsDragonRoom()) {
            result = mWallDownImage;
        } else {
            switch (GetTileSetCaseTable()[mMap.mCurCave.tileSet.ordinal()]) {
                case 1: {
                    result = IsSecondQuest() ? mDeadTreeImage : mBushImage;
                    break;
                } case 2: {
                    result = mBushDarkImage;
                    break;
                } case 4: {
                    result = mTombImage;
                    break;
                } case 5: {
                    result = mSnowBushImage;
                    break;
                } case 6: {
                    result = mDeadTreeImage;
                    break;
                } case 7: {
                    result = mLavaWallDownImage;
                    break;
                } case 8: {
                    result = mMountainWallDownImage;
                    break;
                } case 9: {
                    result = mPurpleWallDownImage;
                    break;
                } case 10: {
                    result = mTomb2Image;
                    break;
                } case 11: {
                    result = mLavaWallDownImage;
                    break;
                } default: {
                    result = mWallDownImage;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Draws one map character at a screen position, usually a floor image with an object on top.
     * Its result depends on the cave (town nests in 'n', overworld entrances), hero progress
     * (items already owned are left out) and the animation clock. Tiles starting past the right or
     * bottom edge are skipped. Tiles at negative positions are still drawn and clipped by the
     * canvas.
     */
    public void DrawMapTile(char tile, Canvas canvas, float xpos, float ypos, Paint p)
    {

        if (xpos > mCanvasTargetWidth || ypos > mCanvasTargetHeight)
            return;


        switch(tile)
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':

                // In cave 'n', letter tiles stand for egg slots indexed from 'a'. The slot shows
                // an egg when placed, an empty hole until hatched, and only floor once hatched.
                if (mMap.mCurCaveIndex == 'n')
                {
                    // In cave 'n', letters are nests, indexed by letter minus 'a'. The 'a' on row
                    // 6 is the exit instead.
                    canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    // The row is recovered from the screen y by adding the viewport back.
                    if (tile == 'a' && ((mViewportY + ypos) / mMap.TILEHEIGHT) == 6)
                    {
                        canvas.drawBitmap(mExitImage, xpos, ypos, p);
                    }
                    else if (mHero.eggState[tile - 'a'] == EggState.Placed)
                    {
                        canvas.drawBitmap(mEggImage, xpos, ypos, p);
                    }
                    else if (mHero.eggState[tile - 'a'] != EggState.Hatched)
                    {
                        canvas.drawBitmap(mEggHoleImage, xpos, ypos, p);
                    }
                }
                else if (IsInTown())
                {
                    // On the overworld, digit tiles choose the ground image of their region, then
                    // an entrance overlay.
                    if (tile == '1' && IsSecondQuest())
                    {
                        canvas.drawBitmap(mGrassImage, xpos, ypos, p);
                    }
                    else if (tile == '3')
                    {
                        canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                    }
                    else if (tile == '4')
                    {
                        if (IsSecondQuest())
                          canvas.drawBitmap(mWaterImage, xpos, ypos, p);
                        else
                          canvas.drawBitmap(mSnowImage, xpos, ypos, p);
                    }
                    else if (tile == '6')
                    {
                        if (IsSecondQuest())
                            canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                        else
                            canvas.drawBitmap(mWaterImage, xpos, ypos, p);
                    }
                    else if (tile == '7')
                    {
                        if (IsSecondQuest())
                            canvas.drawBitmap(mSnowImage, xpos, ypos, p);
                        else
                            canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                    }
                    else if (tile == '9')
                    {
                        canvas.drawBitmap(mLavaImage, xpos, ypos, p);
                    }
                    else
                    {
                        canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    }

                    if (tile == 'j')
                    {
                        canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    }
                    else if (tile == 'a')
                    {
                        canvas.drawBitmap(mExitImage, xpos, ypos, p);
                    }
                    else
                    {
                        // Digit entrances show the finished cave image once their dungeon's boss
                        // has been killed, using the digit minus '0' as the index.
                        canvas.drawBitmap(mHero.randomCaveBossKilled[tile - '0'] ? mCaveFinishedImage : mCaveImage, xpos, ypos, p);
                    }
                }
                else
                {
                    // Inside caves, letter tiles are doors to other caves and use the exit image.
                    canvas.drawBitmap(mExitImage, xpos, ypos, p);
                }
                break;
            case '#':
                canvas.drawBitmap(mMountainsRegularImage, xpos, ypos, p);
                break;
            case '-':
                if (IsSecondQuest())
                    canvas.drawBitmap(mGrassImage, xpos, ypos, p);
                else
                    canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                break;
            case '>':
                if (IsSecondQuest())
                    canvas.drawBitmap(mBushImage, xpos, ypos, p);
                else
                    canvas.drawBitmap(mDeadTreeImage, xpos, ypos, p);
                break;
            case '/':
                canvas.drawBitmap(GetWallDownImage(), xpos, ypos, p);
                break;
            case ',':
            case '&':
            case '`':
            case '.':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                break;

            case '=':
            case '?':
                canvas.drawBitmap(GetWallTopImage(), xpos, ypos, p);
                break;
            case ':':
                canvas.drawBitmap(mSnowBushImage, xpos, ypos, p);
                break;
            case '!':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTreasureBigImage, xpos, ypos, p);
                break;
            case '$':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTreasureImage, xpos, ypos, p);
                break;
            case '%':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mKeyImage, xpos, ypos, p);
                break;
            case '^':
                // The up ladder on the first floor of a random dungeon is the way out, so it is
                // drawn as the exit.
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                // In cave 'r' at depth 1, the up ladder is drawn as the exit instead.
                if (mMap.mCurCaveIndex == 'r' && mHero.randomCaveDepth[mHero.randomCaveIndex] == 1)
                {
                    canvas.drawBitmap(mExitImage, xpos, ypos, p);
                }
                else
                {
                    canvas.drawBitmap(mLadderUpImage, xpos, ypos, p);
                }
                break;
            case 'V':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mLadderDownImage, xpos, ypos, p);
                // The ladder to the boss floor gets an extra overlay while monsters remain alive,
                // matching the check that blocks it.
                if (mHero.randomCaveDepth[mHero.randomCaveIndex] == mMap.mCurCave.maxDepth - 1 && GetNumAliveMonsters() > 0)
                {
                    canvas.drawBitmap(mLadderBossImage, xpos, ypos, p);
                }
                break;
            case '*':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mLairImage, xpos, ypos, p);
                break;
            case '+':
                // '+' is a path in cave 'n' and snow anywhere else.
                if (mMap.mCurCaveIndex == 'n')
                {
                    canvas.drawBitmap(mPathImage, xpos, ypos, p);
                }
                else
                {
                    canvas.drawBitmap(mSnowImage, xpos, ypos, p);
                }
                break;
            case '@':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mDoorImage, xpos, ypos, p);
                break;
            case 'A':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                // Item tiles such as 'A', 'C', 'F' and 'I' show their item only while the hero
                // does not own it.
                if (!mHero.hasHammer)
                {
                    canvas.drawBitmap(mHammerImage, xpos, ypos, p);
                }
                break;
            case 'B':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mBoulderImage, xpos, ypos, p);
                break;
            case 'C':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasCrystal)
                    canvas.drawBitmap(mCrystalImage, xpos, ypos, p);
                break;
            case 'D':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mFangImage, xpos, ypos, p);
                break;
            case 'E':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mEggImage, xpos, ypos, p);
                break;
            case 'F':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasFlippers)
                    canvas.drawBitmap(mFlippersImage, xpos, ypos, p);
                break;
            case 'G':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mWisemanImage, xpos, ypos, p);
                break;
            case 'H':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mHealerImage, xpos, ypos, p);
                break;
            case 'I':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasCloak)
                    canvas.drawBitmap(mCloakImage, xpos, ypos, p);
                break;
            case 'J':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTomb2Image, xpos, ypos, p);
                break;
            case 'K':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mBlacksmithImage, xpos, ypos, p);
                break;
            case 'L':
                canvas.drawBitmap(mAnimatedTileTime < 0.5f ? mLavaImage : mLava2Image, xpos, ypos, p);
                break;
            case 'M':
                canvas.drawBitmap(mMountainsImage, xpos, ypos, p);
                break;
            case 'N':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTrainerImage, xpos, ypos, p);
                break;
            case 'O':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasBoots)
                    canvas.drawBitmap(mBootsImage, xpos, ypos, p);
                break;
            case 'P':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasPickaxe)
                    canvas.drawBitmap(mPickaxeImage, xpos, ypos, p);
                break;
            case 'Q':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mPotionImage, xpos, ypos, p);
                break;
            case 'R':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasRing)
                    canvas.drawBitmap(mRingImage, xpos, ypos, p);
                break;
            case 'U':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mHunterImage, xpos, ypos, p);
                break;
            case 'W':
                canvas.drawBitmap(mAnimatedTileTime < 0.5f ? mWaterImage : mWater2Image, xpos, ypos, p);
                break;
            case 'X':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mLavaBoulderImage, xpos, ypos, p);
                break;
            case 'Y':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTombImage, xpos, ypos, p);
                break;
            case '[':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mEggHoleImage, xpos, ypos, p);
                break;
            case '~':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTownImage, xpos, ypos, p);
                break;
            case 'Z':
                if (!mHero.finishedIntro)
                {
                    canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    canvas.drawBitmap(mPrevheroImage, xpos, ypos, p);
                }
                else
                    canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);

                break;

        }
    }

    /**
     * Shows the vortex in four frames, one per quarter of the one-second animation cycle.
     */
    private void DrawVortex(Canvas canvas, float x, float y)
    {
        Bitmap bmp;
        if (mAnimatedTileTime < 0.25f) bmp = mVortexImage;
        else if (mAnimatedTileTime < 0.5f) bmp = mVortex2Image;
        else if (mAnimatedTileTime < 0.75f) bmp = mVortex3Image;
        else bmp = mVortex4Image;
        canvas.drawBitmap(bmp, x, y, null);
    }

    /**
     * Draws only what the hero can see. It draws his own tile, then walks 80 rays outward one tile
     * at a time up to distance 3, or 2 in dark caves and the lair. Each new tile is drawn once and
     * marked as seen for the minimap. A ray stops after a tile that is not walkable, except
     * townspeople, eggs, nests and a '/' below a '=', which stay see-through. Without the
     * torchlight bitmap, farther rings get dimmer through the paint's alpha.
     */
    private void RaycastDrawMapTiles(Canvas canvas) {
        Paint p = new Paint();

        int rayHitTileCount = 0;

        // Sine of the running glow time. Its absolute value, times 50, is subtracted from the
        // alpha to make the light flicker.
        float glowFactor = (float)Math.sin(mGlowFactor * 1.5f);
        boolean inTown = IsInTown();

        // The hero's tile is found from his top-left pixel.
        int heromapx = (int)mHero.x / mMap.TILEWIDTH;
        int heromapy = (int)mHero.y / mMap.TILEHEIGHT;
        float initx = mMap.TILEWIDTH * heromapx;
        float inity = mMap.TILEHEIGHT * heromapy;
        char tile = mMap.tileAt(initx, inity);
        float xpos = initx - mViewportX;
        float ypos = inity - mViewportY;
        // Without the torchlight bitmap, even the hero's own tile flickers slightly.
        if (!mDrawTorchlight) p.setAlpha(255 - (int)Math.abs(50 * glowFactor));
        DrawMapTile(tile, canvas, xpos, ypos, p);

        // The vortex is drawn over the tile only in town. Cave 'n' uses the fixed tile (17, 6);
        // other towns use mVortexEnd, which must be set before drawing there.
        if (inTown)
        {
            if (mMap.mCurCaveIndex == 'n')
            {
                if (heromapx == 17 && heromapy == 6)
                    DrawVortex(canvas, xpos, ypos);
            }
            else
            {
                if (heromapx == mVortexEnd.x && heromapy == mVortexEnd.y)
                    DrawVortex(canvas, xpos, ypos);
            }

        }

        // Rays start from the centre of the hero's tile.
        initx += mMap.TILEWIDTH_HALF;
        inity += mMap.TILEHEIGHT_HALF;

        // Both arrays are static and shared, so they are cleared at the start of each call.
        Arrays.fill(sRayHitTiles, 0);
        Arrays.fill(sRayblocked, false);

        // Dark caves and the lair see one ring less. The loop runs for distances 1 and 2 there,
        // and 1 to 3 elsewhere.
        int maxdist = mMap.mCurCave.tileSet == Caves.TileSet.DarkCave || mMap.mCurCaveIndex == 'l' ? 3 : 4;
        for (int dist = 1; dist < maxdist; ++dist)
        {

            int alpha = mLightFalloff[dist-1];
            // Ring 1 at the flicker's peak gets 255 - 50 = 205.
            alpha -= (int)Math.abs(50 * glowFactor);
            if (alpha < 0) alpha = 0; else if (alpha > 255) alpha = 255;


            if (alpha > 0) {
                if (!mDrawTorchlight) p.setAlpha(alpha);


                // Rays that hit a blocking tile at a nearer ring are skipped for the rest of the
                // frame.
                int i = 0;
                while (i < mRaydirs.length) {
                    if (sRayblocked[i]) {
                        ++i;
                        continue;
                    }

                    // The sample point lies dist tiles out along the ray from the tile's centre.
                    float x = initx + mRaydirs[i].x * dist * mMap.TILEWIDTH;
                    float y = inity + mRaydirs[i].y * dist * mMap.TILEHEIGHT;
                    int tileIndex = mMap.tileIndex(x, y);
                    tile = mMap.tileAt(tileIndex);

                    // skip tiles another ray already drew at this or a nearer distance
                    boolean drawn = false;
                    // A linear search, because the list holds at most a few dozen tiles per frame.
                    for (int r = 0; r < rayHitTileCount; ++r) {
                        if (sRayHitTiles[r] == tileIndex) {
                            drawn = true;
                            break;
                        }
                    }

                    if (drawn) {
                        // A tile that another ray has already drawn can still block this ray.
                        sRayblocked[i] = !mMap.walkable(tileIndex) && tile != 'N' && tile != 'G' && tile != 'K' && tile != 'U' && tile != 'E' && tile != '[' && tile != 'H' && tile != 'Z' && !(tile == '/' && mMap.tileAt(tileIndex - mMap.mCurCave.roomWidth) == '=');
                    } else {
                        sRayHitTiles[rayHitTileCount] = tileIndex;
                        if (rayHitTileCount < sRayHitTiles.length) ++rayHitTileCount;

                        // The tile is drawn at its own grid corner, not at the sample point.
                        int mapx = (int) (x / mMap.TILEWIDTH);
                        int mapy = (int) (y / mMap.TILEHEIGHT);

                        xpos = mMap.TILEWIDTH * mapx;
                        ypos = mMap.TILEHEIGHT * mapy;

                        DrawMapTile(tile, canvas, xpos - mViewportX, ypos - mViewportY, p);
                        // Tiles seen by a ray are shown on the minimap.
                        mHero.hasSeenTile[tileIndex] = true;

                        if (inTown) {
                            if (mMap.mCurCaveIndex == 'n') {
                                if (mapx == 17 && mapy == 6)
                                    DrawVortex(canvas, xpos - mViewportX, ypos - mViewportY);
                            } else {
                                if (mapx == mVortexEnd.x && mapy == mVortexEnd.y)
                                    DrawVortex(canvas, xpos - mViewportX, ypos - mViewportY);
                            }
                        }

                        sRayblocked[i] = !mMap.walkable(tileIndex) && tile != 'N' && tile != 'G' && tile != 'K' && tile != 'U' && tile != 'E' && tile != '[' && tile != 'H' && tile != 'Z' && !(tile == '/' && mMap.tileAt(tileIndex - mMap.mCurCave.roomWidth) == '=');
                    }
                    ++i;
                }
            }
        }
    }
	
	// draw the map tiles from the hero's perspective, with torchlight radiating from the hero
	private void DrawMapTiles(Canvas canvas) {	
		// Draws a full square of tiles around the hero, 4 tiles out (2 in dark caves and the
		// lair), with no line-of-sight test. DrawCave uses it for the boss floor. Without the
		// torchlight bitmap, each tile's alpha falls off with its Chebyshev distance from the
		// hero.
		Paint p = new Paint();
		
		// Same flicker source as the raycast drawer.
		float glowFactor = (float)Math.sin(mGlowFactor * 1.5f);
		int herox = (int)(mHero.x / mMap.TILEWIDTH);
		int heroy = (int)(mHero.y / mMap.TILEHEIGHT);
		int radius = (mMap.mCurCave.tileSet == Caves.TileSet.DarkCave || mMap.mCurCaveIndex == 'l') ? 2 : 4; // radius to draw in tiles, around the hero
		for(int y = heroy - radius; y <= heroy + radius; y++) {
			for(int x = herox - radius; x <= herox + radius; x++) {
				// draw torchlight around the hero
				if(!mDrawTorchlight) {
					// The larger of the x and y distances, so alpha forms square rings around the
					// hero.
					float herodist = Math.max(Math.abs(x - herox), Math.abs(y - heroy));
					
					int alpha = 0;
					if(mMap.mCurCave.tileSet == Caves.TileSet.DarkCave) {
						// Dark caves light distance 0 and 1 fully and distance 2 at 150. Their
						// radius of 2 leaves nothing farther to draw.
						alpha = ((herodist < 2) ? 255 : 0);
						alpha = ((herodist < 3) ? 150 : alpha);
					} else if(herodist < 2) {
						alpha = 255;
					} else if(herodist < 4) {
						alpha = 150;
					} else if(herodist < 5) {
						alpha = (IsInTown() ? 90 : 50);
					} else {
						alpha = 0;
					}
									
					// flicker the light with the glow factor
					alpha -= (int)Math.abs((50 * glowFactor));

					if(alpha < 0) {
						alpha = 0;
					} else if(alpha > 255) {
						alpha = 255;
					}					
					
					// At alpha 0 the paint keeps its previous alpha, so the tile is drawn at the
					// last value set.
					if(alpha > 0) {
						p.setAlpha(alpha);
					}
				}

				float xpos = mMap.TILEWIDTH * x;
				float ypos = mMap.TILEHEIGHT * y;
				
				char tile = mMap.tileAt(xpos, ypos);
				// The viewport is truncated to whole pixels, so tiles line up with each other.
				DrawMapTile(tile, canvas, xpos - (int)mViewportX, ypos - (int)mViewportY, p);		
						
				// Tiles drawn in cave 'a', and '?' tiles, are not recorded as seen for the minimap.
				if(mMap.mCurCaveIndex != 'a' && tile != '?') {
					// Seen flags are stored in row-major order by tile.
					int offset = y * mMap.mCurCave.roomWidth + x;
					mHero.hasSeenTile[offset] = true;
				}
			}
		}
	}
		
	// draw a frame of the game
	private void DrawCave(Canvas canvas, float delta) {
		// draw stuff that's centered on the player
		canvas.save();
		
		// The world is updated first, so this frame draws the positions after this step.
		UpdateHero(delta);
		UpdateMonsters(delta);

		// center the viewport on the hero (accounting for the edges of the cave if the room's dimensions are greater than the viewport)
		float mapResX = mMap.mCurCave.roomWidth * mMap.TILEWIDTH;
		// The viewport is centred on the hero, then clamped so that it never shows past the map's
		// right or bottom edge or before its left or top edge. A hero at x = 100 gives -170, which
		// is clamped to 0.
		float screenMidX = mCanvasTargetWidth * 0.5f;
		mViewportX = mHero.x - screenMidX;
		if(mViewportX > mapResX - mCanvasTargetWidth) {
			mViewportX = mapResX - mCanvasTargetWidth;
		}
		if(mViewportX < 0) {
			mViewportX = 0;
		}
		
		float mapResY = mMap.mCurCave.roomHeight * mMap.TILEHEIGHT;
		// The hero's centre point is moved up by the status bar's height.
		float screenMidY = (mCanvasTargetHeight * 0.5f) - mStatusBarSize.y;
		mViewportY = mHero.y - screenMidY;
		if(mViewportY > mapResY - mCanvasTargetHeight) {
			mViewportY = mapResY - mCanvasTargetHeight;
		}
		if(mViewportY < 0) {
			mViewportY = 0;
		}	
		
		// A shared clock from 0 to 1 second. Water, lava and the vortex take their frames from it.
		mAnimatedTileTime += delta;
		if(mAnimatedTileTime > 1.0f) {
			mAnimatedTileTime = 0.0f;
		}				
		
		// Both clocks only count up. mGlowFactor drives the flicker and the bouncing target.
		mGlowFactor += delta;	
		mTorchTime += delta;
		
		// The whole canvas is cleared first, so only lit tiles show and unlit parts stay black.
		canvas.drawColor(Color.BLACK); // fill in the parts of the framebuffer that are outside the map area with black
		
		// draw the map tiles from the hero's perspective
		if(mMap.mCurCave.monsterTypes.equals("p")) { // DrawMapTiles
			// Only the boss floor, whose monster list is "p", uses the full square drawer.
			DrawMapTiles(canvas);
		} else { // raycast
			RaycastDrawMapTiles(canvas);
		}
		
		// draw torchlight
		if(mDrawTorchlight) {
			// The torch alpha moves toward its target at 200 units per second, so a change from
			// 200 to 255 takes 0.275 seconds.
			if(mTorchAlpha < mTargetTorchAlpha) {
				mTorchAlpha += delta * 200.0f;
				if(mTorchAlpha > mTargetTorchAlpha) {
					mTorchAlpha = mTargetTorchAlpha;
				}
			} else if(mTorchAlpha > mTargetTorchAlpha) {
				mTorchAlpha -= delta * 200.0f;
				if(mTorchAlpha < mTargetTorchAlpha) {
					mTorchAlpha  = mTargetTorchAlpha;
				}
			} else {
				// mTorchTime also advanced at the top of this method, so while the alpha is
				// settled it grows by twice the delta and a new target comes about every 0.1
				// seconds.
				mTorchTime += delta;
				if(mTorchTime > 0.2f) {
					mTorchTime = 0.0f;
					mTargetTorchAlpha = (float)Math.random() * 55.0f + 200.0f;
				}
			}
			
			Paint p = new Paint();
			p.setAlpha((int)mTorchAlpha);
			
			// The bitmap is centred on the hero's centre. At low health the low-health version is
			// used.
			canvas.drawBitmap(IsLowHealth() ? mTorchlightLowHealthImage : mTorchlightImage, (mHero.x + (0.5f * mHero.width))- mTorchImageHalfWidth - mViewportX, (mHero.y + (0.5f * mHero.height)) - mTorchImageHalfHeight - mViewportY, p);
			
		}
		
		// draw target graphic where the player most recently touched the screen
		if(!mHero.path.isEmpty() && !mHero.isAttacking) {
			// The marker sits on the path's last tile, the destination.
			int index = mHero.path.get(mHero.path.size() - 1);
			float xpos = mMap.TILEWIDTH * (index % mMap.mCurCave.roomWidth) - mViewportX;
			float ypos = mMap.TILEHEIGHT * (index / mMap.mCurCave.roomWidth) - mViewportY;
			
			// make the target graphic bounce a little
			ypos += Math.sin(mGlowFactor * 17.0f) * 5.0;
			// The marker bounces up and down by up to 5 pixels.
			canvas.drawBitmap(mTargetImage, xpos, ypos, null);
		}
		
		for(Monster monster : mMonsters) {
			// Dead monsters are marked invisible, so the label loop below skips them too.
			if(monster.state == Sprite.State.Dead) {
				monster.visible = false;
			} else if(monster.state == Sprite.State.Dying) {
				// Dying monsters fade out in red, with alpha following the remaining death timer.
				PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
				monster.paint.setColorFilter(filter);
				monster.paint.setAlpha((int)(monster.damageFlashTime * 255));
				monster.Draw(canvas, (int)(monster.x - mViewportX), (int)(monster.y - mViewportY));
				monster.paint.setColorFilter(null);
			} else if(monster.damageFlashTime <= 0) {				
				// Squared distance in pixels, so no square root is needed.
				float dist = (Math.abs(monster.x - mHero.x) * Math.abs(monster.x - mHero.x)) + (Math.abs(monster.y - mHero.y) * Math.abs(monster.y - mHero.y));
				// Alpha drops by 0.004 per squared pixel. A monster 200 pixels away gets 255 - 160
				// = 95, and beyond about 252 pixels it is not drawn.
				int monsteralpha = 255 - (int)(0.004f * dist);
				// In cave 'l', only monsters whose type comes before KingIndex get the shorter
				// visibility range, so the king types listed after it keep the normal one.
				if(mMap.mCurCave.tileSet == Caves.TileSet.DarkCave || (mMap.mCurCaveIndex == 'l' && monster.type.ordinal() <  MonsterType.KingIndex.ordinal())) {
					// The steeper factor of 0.009 hides monsters beyond about 168 pixels.
					monsteralpha = 255 - (int)(0.009f * dist);
				}
				// A monster flashing from a hit is skipped this frame. Its visibility flag is left
				// unchanged.
				monster.visible = monsteralpha > 0;

				if(monster.visible) {
					if(monsteralpha > 255) {
						monsteralpha = 255;
					}
					
					monster.paint.setAlpha(monsteralpha);

					// Wraiths stay invisible in dungeons until the hero has the ring. Town
					// monsters are drawn at 60 percent size.
					if(monster.type != MonsterType.Wraith || mHero.hasRing || IsInTown()) {
						if(IsInTown()) {
							monster.DrawScaled(canvas, (int)(monster.x - mViewportX), (int)(monster.y - mViewportY), 0.6f);
						} else {
							monster.Draw(canvas, (int)(monster.x - mViewportX), (int)(monster.y - mViewportY));
						}
					}
				}
			}
		}
		
		// draw the hero
		if(mHero.damageFlashTime <= 0) {
			// The key is drawn before the hero, so it appears behind him. While he flashes from a
			// hit, neither is drawn.
			if(mHero.carryingKey) {
				canvas.drawBitmap(mKeyImage, mHero.keyx - mViewportX, mHero.keyy - mViewportY, null);
			}
			
			if(mHero.state == Sprite.State.Alive) {
				mHero.Draw(canvas, (int)(mHero.x - mViewportX), (int)(mHero.y - mViewportY));
			} else {
				canvas.drawBitmap(mHeroDeadImage, mHero.x - mViewportX, mHero.y - mViewportY, null);
			}
		}
		
		for(Monster monster : mMonsters) {
			// Labels are drawn after the hero, so they appear on top of him.
			if(monster.visible && monster.labelTime > 0) {
				if(monster.state == Sprite.State.Dying) {
					PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					monster.paint.setColorFilter(filter);
					monster.paint.setAlpha((int)(monster.damageFlashTime * 255));
					monster.DrawLabel(canvas, (int)(monster.x - mViewportX), (int)(monster.y - mViewportY));
					monster.paint.setColorFilter(null);
				} else {
					monster.DrawLabel(canvas, (int)(monster.x - mViewportX), (int)(monster.y - mViewportY));
				}
			}
		}
		
		// draw damage indicators
		if(mDamageIndicators.size() > 0) {
			Paint paint = new Paint();
			paint.setTextSize(30);
			Iterator<DamageIndicator> indicatorIterator = mDamageIndicators.iterator();
			while(indicatorIterator.hasNext()) {
				DamageIndicator d = indicatorIterator.next();
				if(d.Update(delta)) {
					// Each indicator is drawn with a black shadow offset by 2 pixels, then in its
					// colour with the fading alpha added as the top byte.
					paint.setColor(d.alpha << 24);
					canvas.drawText("" + d.amount, d.x - mViewportX + 2, d.y - mViewportY + 2, paint);
					paint.setColor((d.alpha << 24) + d.color);
					canvas.drawText("" + d.amount, d.x - mViewportX, d.y - mViewportY, paint);
				} else {
					indicatorIterator.remove();
				}
			}
		}
		
		// draw stuff that's relative to the screen by this point (centered on the viewport)
		DrawStatusBar(canvas, delta);
		// The minimap returns at once in town.
		DrawMiniMap(canvas);
		
		// Without the torchlight bitmap, low health tints the whole screen red.
		if(!mDrawTorchlight && IsLowHealth()) {
			Paint p = new Paint();
			p.setColor(0x44990000);
			canvas.drawRect(0, 0, mCanvasTargetWidth, mCanvasTargetHeight, p);
		}

		// The warp amulet hint appears once per save, the first time health is low while the hero
		// has the amulet.
		if(IsLowHealth() && !mHero.hasTalkedToWarpAmulet && mHero.hasAmulet) {
			mHero.hasTalkedToWarpAmulet = true;
			
			ShowDialog("The WARP AMULET in your pocket vibrates...");
			ShowDialog("ELDER: Careful boy, you're almost a goner! Remember the trick I told you about the WARP AMULET...");
			ShowDialog("ELDER: Press the BACK button TWICE to escape the dungeon and return to its entrance at FULL HEALTH.");
			ShowDialog("ELDER: Oh, um, it might be a little finicky around monsters... bad vibes from them and all...");
			ShowDialog("ELDER: So you'll need to run a safe distance away from any enemies for it to work!");
			ShowDialog("ELDER: Get out while you still can!");
		}
		
		// Undoes the save at the start of this method.
		canvas.restore();
	}
	
	// draw the status bar: health bar, icons and stats
	private void DrawStatusBar(Canvas canvas, float delta) {
		// The status bar is divided into six columns of 88 pixels. Icons sit at multiples of this,
		// with gold at 1.65 columns.
		int spacing = (mCanvasTargetWidth - 10) / 6;
		int w = mStatusBarHealthImageSize.x;
		int x = 5;
		int y = STATUS_BAR_Y_OFFSET;
		String s;
		
		Paint paint = new Paint();
		paint.setTextSize(20);
		
		if(sMaxHealth != mHero.healthMax) {
			sMaxHealth = mHero.healthMax;

	    	// figure out how wide the max health text will be on the screen
			s = "88";
			if (mHero.healthMax >= 100)
				s = s + "8";
			if (mHero.healthMax >= 1000)
				s = s + "8";
			if (mHero.healthMax >= 10000)
				s = s + "8";
	    	s = s + "/" + s; // simulate health bar
	    	
			paint.getTextBounds(s, 0, s.length(), sHealthBarBounds);
		}
		
		// draw the filled part of the health bar, then the empty rest
		paint.setStrokeWidth(2f);
		paint.setColor(0xbbf2dbb0);
		// The bar is drawn just under the health icon. The filled part is health / healthMax of
		// the measured width, and the rest is drawn darker.
		canvas.drawLine(
				mStatusBarHealthImageSize.x+x,
				mStatusBarHealthImageSize.y+y-3,
				mStatusBarHealthImageSize.x+x+sHealthBarBounds.right*((float)mHero.health/mHero.healthMax), 
				mStatusBarHealthImageSize.y+y-3, paint);
		
		paint.setColor(0xbb725b20);
		canvas.drawLine(
				mStatusBarHealthImageSize.x+x+sHealthBarBounds.right*((float)mHero.health/mHero.healthMax),
				mStatusBarHealthImageSize.y+y-3,
				mStatusBarHealthImageSize.x+x+sHealthBarBounds.right, 
				mStatusBarHealthImageSize.y+y-3,
				paint);
		
		// The icons are drawn with a slight transparency.
		paint.setAlpha(200);
		
		canvas.drawBitmap(mStatusBarHealthImage, x + (spacing * 0), y, paint);
		canvas.drawBitmap(mStatusBarGoldImage, x + (spacing * 1.65f), y, paint);
		canvas.drawBitmap(mStatusBarPotionImage, x + (spacing * 3), y, paint);
		canvas.drawBitmap(mStatusBarAttackImage, x + (spacing * 4), y, paint);
		canvas.drawBitmap(mStatusBarDefenseImage, x + (spacing * 5), y, paint);
		
		if(mHero.health != sStatusBarLastHealth || mHero.healthMax != sStatusBarLastHealthMax) {
			sStatusBarLastHealth = mHero.health;
			sStatusBarLastHealthMax = mHero.healthMax;
			sStatusBarHealth = mHero.health + "/" + mHero.healthMax;
		}
		if(mHero.gold != sStatusBarLastGold) {
			sStatusBarLastGold = mHero.gold;
			sStatusBarGold = "" + mHero.gold;
		}
		if(mHero.potions != sStatusBarLastPotions) {
			sStatusBarLastPotions = mHero.potions;
			sStatusBarPotions = "" + mHero.potions;
		}
		if(mHero.attack != sStatusBarLastAttack) {
			sStatusBarLastAttack = mHero.attack;
			sStatusBarAttack = "" + mHero.attack;
		}
		if(mHero.defense != sStatusBarLastDefense) {
			sStatusBarLastDefense = mHero.defense;
			sStatusBarDefense = "" + mHero.defense;
		}
		
		// The text baseline is at y 40, beside the icons.
		y = 40;

		paint.setColor(Color.BLACK);
		canvas.drawText(sStatusBarHealth, x + (spacing * 0) + w + 2, y + 2, paint);
		canvas.drawText(sStatusBarGold, x + (spacing * 1.65f) + w + 2, y + 2, paint);
		canvas.drawText(sStatusBarPotions, x + (spacing * 3) + w + 2, y + 2, paint);
		canvas.drawText(sStatusBarAttack, x + (spacing * 4) + w + 2, y + 2, paint);
		canvas.drawText(sStatusBarDefense, x + (spacing * 5) + w + 2, y + 2, paint);
		
		paint.setColor(IsLowHealth() ? Color.RED : Color.WHITE);
		
		canvas.drawText(sStatusBarHealth, x + (spacing * 0) + w, y, paint);
		canvas.drawText(sStatusBarGold, x + (spacing * 1.65f) + w, y, paint);
		canvas.drawText(sStatusBarPotions, x + (spacing * 3) + w, y, paint);
		canvas.drawText(sStatusBarAttack, x + (spacing * 4) + w, y, paint);
		if(DEBUGMODE) {
			canvas.drawText((int)mFrametime + "|" + (int)mMaxFrameDelta, x + (spacing * 5) + w, y, paint);
		} else {
			canvas.drawText(sStatusBarDefense, x + (spacing * 5) + w, y, paint);
		}
	}
	
	/**
	 * Sizes the minimap to the current room and allocates four pixels per tile. The previous
	 * contents are discarded.
	 */
	private void ResetMiniMap() {		
		// pixel bitmap, 2x2 pixels per tile
		sMiniMapWidth = mMap.mCurCave.roomWidth;
		sMiniMapHeight = mMap.mCurCave.roomHeight;
		sMiniMapColorData = new int[sMiniMapWidth * sMiniMapHeight * 4];		
	}
	
	// draw the minimap of the tiles seen so far, or of the whole cave once the map is unlocked
	private void DrawMiniMap(Canvas canvas) {
		// Draws the explored tiles as a 2-pixel-per-tile map in the top-right corner, with the
		// hero in white and nearby living monsters in red. It is rebuilt from scratch every frame.
		if(IsInTown()) {
			return;
		}
		
		// A room of a new size needs a new buffer. Otherwise the old one is cleared and reused.
		if(mMap.mCurCave.roomWidth != sMiniMapWidth || mMap.mCurCave.roomHeight != sMiniMapHeight) {
			ResetMiniMap();
		} else { // already created - clear it
			Arrays.fill(sMiniMapColorData, 0);
		}
		
		int offset, wstart, hstart, color;
		int heromapx, heromapy;
		int doubleRoomWidth = mMap.mCurCave.roomWidth * 2;
		
		// The map is right-aligned with an 8-pixel margin. A 40-tile-wide room starts at x 452.
		float startx = mCanvasTargetWidth - doubleRoomWidth - 8;
		float starty = mStatusBarSize.y + 20;
		
		char tile;
		heromapx = (int)(mHero.x) / mMap.TILEWIDTH;
		heromapy = (int)(mHero.y) / mMap.TILEHEIGHT;

		// The whole map is revealed only in debug mode, or in cave 'r' once the current random
		// cave's unlocked door count has reached its depth.
		boolean mapUnlocked = DEBUGMODE || (mMap.mCurCaveIndex == 'r' && mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] >= mHero.randomCaveDepth[mHero.randomCaveIndex]);
		
		for(int y = 0; y < mMap.mCurCave.roomHeight; y++) {
			// Each tile row fills two pixel rows of twice the room width, so a row advances by
			// four times the width.
			offset = y * mMap.mCurCave.roomWidth * 4; // offset to 2x2 bitmap row
			for(int x = 0; x < mMap.mCurCave.roomWidth; x++) {
				// Tiles come from the first map string in row-major order.
				tile = mMap.mCurCave.map[0].charAt(y * mMap.mCurCave.roomWidth + x);
				
				int color2;
				// Unexplored tiles stay transparent unless the map is unlocked.
				if(IsInTown() || (!mapUnlocked && !mHero.hasSeenTile[y * mMap.mCurCave.roomWidth + x])) {
					color2 = 0x00000000;
				} else {
					switch(tile) {
					case ' ':
						color2 = 0x00000000;
						break;
					case '!':
					case '$':
					case '%':
					case '@':
					case 'Q':
					case 'V':
					case '^':
						color2 = 0xddffff00;
						break;
					case '.':
						color2 = 0x80f3d59c;
						break;
					case 'L':
						color2 = 0xbbff4400;
						break;
					case 'W':
						color2 = 0xbb0077ff;
						break;
					default:	
						color2 = 0x80896b32;
						break;
					}
				}
				
				// Each tile writes a 2 by 2 block: two pixels on this row and the two directly
				// below it.
				sMiniMapColorData[offset] = color2;
				sMiniMapColorData[offset + 1] = color2;
				sMiniMapColorData[offset + doubleRoomWidth] = color2;
				sMiniMapColorData[offset + doubleRoomWidth + 1] = color2;					

				offset += 2;
			}
		}
		
		color = 0xccffffff; // show current position as white
		// For a 40-wide room and the hero on tile (5, 3) the block starts at 3 * 4 * 40 + 10 =
		// 490.
		offset = heromapy * 4 * (mMap.mCurCave.roomWidth) + (heromapx*2);
		sMiniMapColorData[offset] = color;
		sMiniMapColorData[offset + 1] = color;
		sMiniMapColorData[offset + doubleRoomWidth] = color;
		sMiniMapColorData[offset + doubleRoomWidth + 1] = color;	
		
		// show living monsters near the hero, or all of them once the map is unlocked
		for(Monster monster : mMonsters) {
			if(monster.state == Sprite.State.Alive) {
				// Monsters show within 5.5 tiles of the hero on both axes, or everywhere when the
				// map is unlocked.
				if(mapUnlocked || ((Math.abs(mHero.x - monster.x) < 5.5f * mMap.TILEWIDTH) && ((Math.abs(mHero.y - monster.y) < 5.5f * mMap.TILEHEIGHT)))) {
					wstart = (int)monster.x / mMap.TILEWIDTH;
					hstart = (int)monster.y / mMap.TILEHEIGHT;				
	
					color = 0xffff0000; // monster position
					offset = hstart * 4 * (mMap.mCurCave.roomWidth) + (wstart*2);
					sMiniMapColorData[offset] = color;
					sMiniMapColorData[offset + 1] = color;
					sMiniMapColorData[offset + doubleRoomWidth] = color;
					sMiniMapColorData[offset + doubleRoomWidth + 1] = color;	
				}
			}
		}
		
		// The int array is drawn directly as pixels, with a stride of one pixel row.
		canvas.drawBitmap(sMiniMapColorData, 0, doubleRoomWidth, startx, starty, doubleRoomWidth, mMap.mCurCave.roomHeight * 2, true, null);
	}

    /**
     * Draws the three-button title menu and acts on a confirmed press. A press only highlights its
     * button. On release, the button under the last press runs: it moves between the first menu
     * and the file menus, starts or loads the chosen file, or requests the store. Any pending
     * dialog is cleared every frame while the title is shown.
     */
    private void DrawTitle(Canvas canvas, float delta)
    {
        canvas.save();

        // Draw background
        Rect src = new Rect(0, 0, mTitleImageSize.x, mTitleImageSize.y);
        Rect dest = new Rect(0, 0, mCanvasTargetWidth, mCanvasTargetHeight);
        canvas.drawBitmap(mTitleImage, src, dest, null);

        // Draw menu
        Paint p = new Paint();
        // Dividing by the canvas scale cancels the scaling done in doDraw, so the text keeps 40
        // device pixels. ydelta then moves the baseline to fit the smaller target-space size, 20
        // for a scale of 2.
        p.setTextSize(40.0f / mCanvasScaleY);
        p.setColor(0xFFFFCA9E);
        int yoffset = mCanvasTargetHeight - 240;
        int ydelta = 40 - (int)(40.0f / mCanvasScaleY);
        int x = mQueuedTitleScreenPress.x;
        int y = mQueuedTitleScreenPress.y;
        // Hit rectangles are 350 by 80 in target space, stacked from y 632, 100 pixels apart.
        RectF option1Rect = new RectF(mCanvasTargetWidth / 2 - 175, yoffset - 50, mCanvasTargetWidth / 2 + 175, yoffset + 30);
        RectF option2Rect = new RectF(mCanvasTargetWidth / 2 - 175, yoffset + 50, mCanvasTargetWidth / 2 + 175, yoffset + 130);
        RectF option3Rect = new RectF(mCanvasTargetWidth / 2 - 175, yoffset + 150, mCanvasTargetWidth / 2 + 175, yoffset + 230);
        int pressedOption = -1;
        if (option1Rect.contains(x, y))
        {
            pressedOption = 0;
            // A button acts only when the release arrives while the press is still on it.
            if (mQueuedTitleScreenPressConfirm)
            {
                playSound(SoundEffect.Select.ordinal());

                try
                {
                    // The game thread pauses 200 ms before acting on the press.
                    sleep(200);
                } catch (InterruptedException e)
                {
                }

                mQueuedTitleScreenPressConfirm = false;
                pressedOption = -1;
                // (0, 0) lies outside every button, so the same press cannot act twice.
                mQueuedTitleScreenPress = new Point();

                // From the first menu, the top button opens the file menu for a new game.
                if (mTitleState == TitleState.Initial)
                {
                    mTitleState = TitleState.New;
                } else if (mTitleState == TitleState.New)
                {
                    // Start a new game
                    mFileIndex = 0;
                    mGameMode = GameMode.Normal;
                    mShowIntro = true;
                    StartNewGame();
                } else if (mTitleState == TitleState.Continue)
                {
                    // Load an existing game
                    mFileIndex = 0;
                    LoadGameState();
                }
            }
        } else if (option2Rect.contains(x, y))
        {
            pressedOption = 1;
            if (mQueuedTitleScreenPressConfirm)
            {
                playSound(SoundEffect.Select.ordinal());

                try
                {
                    sleep(200);
                } catch (InterruptedException e)
                {
                }

                mQueuedTitleScreenPressConfirm = false;
                pressedOption = -1;
                mQueuedTitleScreenPress = new Point();

                if (mTitleState == TitleState.Initial)
                {
                    mTitleState = TitleState.Continue;
                } else if (mTitleState == TitleState.New)
                {
                    // Start a new game
                    mFileIndex = 1;
                    mGameMode = GameMode.Normal;
                    mShowIntro = true;
                    StartNewGame();
                } else if (mTitleState == TitleState.Continue)
                {
                    // Load an existing game
                    mFileIndex = 1;
                    LoadGameState();
                }
            }
        } else if (option3Rect.contains(x, y))
        {
            pressedOption = 2;
            if (mQueuedTitleScreenPressConfirm)
            {
                playSound(SoundEffect.Select.ordinal());

                try
                {
                    sleep(200);
                } catch (InterruptedException e)
                {
                }

                mQueuedTitleScreenPressConfirm = false;
                pressedOption = -1;
                mQueuedTitleScreenPress = new Point();

                if (mTitleState == TitleState.Initial)
                {
                    // Buy full game
                    SendShowMarketplaceMessage();
                }
                else if (mTitleState == TitleState.New)
                {
                    // Start a new game
                    mFileIndex = 2;
                    mGameMode = GameMode.Normal;
                    mShowIntro = true;
                    StartNewGame();
                }
                else if (mTitleState == TitleState.Continue)
                {
                    // Load an existing game
                    mFileIndex = 2;
                    LoadGameState();
                }
            }
        } else
        {
            // Releasing outside the buttons cancels the confirmation.
            mQueuedTitleScreenPressConfirm = false;
        }

        // Buttons are centred horizontally, and the text is centred on the same middle point.
        int buttonxoffset = mCanvasTargetWidth / 2 - mButtonImageWidthHalf;
        p.setTextAlign(Paint.Align.CENTER);
        if (mTitleState == TitleState.Initial)
        {
            canvas.drawBitmap(pressedOption == 0 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset - 55, null);
            canvas.drawText("New Game", mCanvasTargetWidth / 2, yoffset - ydelta, p);
            canvas.drawBitmap(pressedOption == 1 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 45, null);
            canvas.drawText("Continue", mCanvasTargetWidth / 2, yoffset + 100 - ydelta, p);
            canvas.drawBitmap(pressedOption == 2 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 145, null);
            p.setTextSize(34.0f / mCanvasScaleY);
            canvas.drawText("Buy Full Game", mCanvasTargetWidth / 2, yoffset + 200 - ydelta, p);
            p.setTextSize(40.0f / mCanvasScaleY);
        } else if (mTitleState == TitleState.New || mTitleState == TitleState.Continue)
        {
            canvas.drawBitmap(pressedOption == 0 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset - 55, null);
            canvas.drawText("File 1", mCanvasTargetWidth / 2, yoffset - ydelta, p);
            canvas.drawBitmap(pressedOption == 1 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 45, null);
            canvas.drawText("File 2", mCanvasTargetWidth / 2, yoffset + 100 - ydelta, p);
            canvas.drawBitmap(pressedOption == 2 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 145, null);
            canvas.drawText("File 3", mCanvasTargetWidth / 2, yoffset + 200 - ydelta, p);
        } else
        {
            canvas.drawBitmap(pressedOption == 0 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset - 55, null);
            canvas.drawText("Normal", mCanvasTargetWidth / 2, yoffset - ydelta, p);
            canvas.drawBitmap(pressedOption == 1 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 45, null);
            canvas.drawText("Hardcore", mCanvasTargetWidth / 2, yoffset + 100 - ydelta, p);
        }

        // Clear pending dialog
        mDialogText.clear();
    }

    private String GetFormattedGameTime()
    {
        // Splits the played seconds into hours, minutes and seconds. 3725 seconds gives "1:02:05".
        Integer s = (int)mHero.timePlayed % 60, m = ((int)(mHero.timePlayed / 60.0f)) % 60, h = (int)(mHero.timePlayed / 3600.0);
        String time = "";
        time += h.toString() + ":";
        if (m < 10) time += "0";
        time += m.toString() + ":";
        if (s < 10) time += "0";
        time += s.toString();
        return time;
    }

    /**
     * Draws the inventory overlay over the frozen cave. It shows the status bar, a status panel
     * with level, time, experience, the stats and location, and an item grid with the gear owned,
     * sword pieces, fangs and one egg icon.
     */
    private void DrawInventory(Canvas canvas, float delta)
    {
        canvas.save();
        // The translucent black fill darkens the cave behind the panels.
        canvas.drawColor(0x55000000);

        // Draw the status bar at the top of the screen.
        DrawStatusBar(canvas, delta);

        Paint paint = new Paint();
        paint.setTextSize(26.0f);

        // Draw status column
        int yPos = mStatusBarSize.y + 60;
        Rect src = new Rect(0, 0, mStatusWindowImageSize.x, mStatusWindowImageSize.y);
        Rect dest = new Rect(20, yPos - 20, mCanvasTargetWidth - 20, mCanvasTargetHeight / 2 + 40);
        canvas.drawBitmap(mStatusWindowImage, src, dest, null);
        paint.setColor(0xFFE2C285);
        canvas.drawText("STATUS", 60, yPos - 10, paint);
        paint.setColor(0xFFFFFFFF);
        yPos += 40;
        if (mHero.level != sInvLastLevel)
        {
            sInvLastLevel = mHero.level;
            sInvLevel = "Level: " + mHero.level;
        }
        canvas.drawText(sInvLevel, 50, yPos, paint);
        canvas.drawText("Time: " + GetFormattedGameTime(), mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.exp != sInvLastExp)
        {
            sInvLastExp = mHero.exp;
            sInvExp = "Exp: " + mHero.exp;
        }
        canvas.drawText(sInvExp, 50, yPos, paint);
        // Experience still needed for the next level, from the same table UpdateHeroLevel uses.
        int next = GetXpForLevel(mHero.level + 1) - mHero.exp;
        if (next != sInvLastNext)
        {
            sInvLastNext = next;
            sInvNext = "Next In: " + next;
        }
        canvas.drawText(sInvNext, mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.attack != sInvLastAttack)
        {
            sInvLastAttack = mHero.attack;
            sInvAttack = "Attack: " + mHero.attack;
        }
        canvas.drawText(sInvAttack, 50, yPos, paint);
        if (mHero.defense != sInvLastDefense)
        {
            sInvLastDefense = mHero.defense;
            sInvDefense = "Defense: " + mHero.defense;
        }
        canvas.drawText(sInvDefense, mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.kills != sInvLastKills)
        {
            sInvLastKills = mHero.kills;
            sInvKills = "Kills: " + mHero.kills;
        }
        canvas.drawText(sInvKills, 50, yPos, paint);
        if (mHero.deaths != sInvLastDeaths)
        {
            sInvLastDeaths = mHero.deaths;
            sInvDeaths = "Deaths: " + mHero.deaths;
        }
        canvas.drawText(sInvDeaths, mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.potionStrength != sInvLastPotionStr)
        {
            sInvLastPotionStr = mHero.potionStrength;
            sInvPotionStr = "Potion Strength: " + (mHero.potionStrength * 100);
        }
        canvas.drawText(sInvPotionStr, 50, yPos, paint);
        yPos += 50;
        if (IsInTown())
        {
            // Tile coordinates come from dividing pixel position by tile size and truncating. Cave
            // index 'n' is labeled Town; any other index for which IsInTown() is true is labeled
            // Overworld.
            canvas.drawText(sInvLocation + (mMap.mCurCaveIndex == 'n' ? "Town" : "Overworld") + " (" + (int)(mHero.x / mMap.TILEWIDTH) + ", " + (int)(mHero.y / mMap.TILEHEIGHT) + ")", 50, yPos, paint);
        }
        else if (mMap.mCurCaveIndex == 'j')
        {
            canvas.drawText(sInvLocation + "Goblin Den (" + (int)(mHero.x / mMap.TILEWIDTH) + ", " + (int)(mHero.y / mMap.TILEHEIGHT) + ")", 50, yPos, paint);
        } else
        {
            // Indexes randomCaveDepth with randomCaveIndex, so that index must be in range
            // whenever the hero is outside town and outside cave 'j'.
            canvas.drawText(sInvLocation + "Floor " + mHero.randomCaveDepth[mHero.randomCaveIndex] + " (" + (int)(mHero.x / mMap.TILEWIDTH) + ", " + (int)(mHero.y / mMap.TILEHEIGHT) + ")", 50, yPos, paint);
        }

        // Only Hardcore shows the running score.
        if (mGameMode == GameMode.Hardcore)
        {
            yPos += 50;
            canvas.drawText(sInvScore + CalcHardcoreScore(), 50, yPos, paint);
        }

        // Draw inventory box
        yPos = mCanvasTargetHeight / 2 + 70;
        dest = new Rect(20, yPos, mCanvasTargetWidth - 20, mCanvasTargetHeight - 20);
        canvas.drawBitmap(mStatusWindowImage, src, dest, null);
        paint.setColor(0xFFE2C285);
        canvas.drawText("ITEMS", 60, yPos + 10, paint);
        paint.setColor(0xFFFFFFFF);

        // Item icons are 110 pixels apart, so columns sit at 50, 160, 270 and 380. The next would
        // reach 490, which wraps to a new row 100 pixels lower.
        int xSpacing = (mCanvasTargetWidth - 100) / 4;
        int ySpacing = 100;
        int xPos = 50;
        yPos += 50;
        if (mHero.hasAmulet)
        {
            canvas.drawBitmap(mAmuletImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasPickaxe)
        {
            canvas.drawBitmap(mPickaxeImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasCrystal)
        {
            canvas.drawBitmap(mCrystalImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasCloak)
        {
            canvas.drawBitmap(mCloakImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasFlippers)
        {
            canvas.drawBitmap(mFlippersImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasRing)
        {
            canvas.drawBitmap(mRingImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasBoots)
        {
            canvas.drawBitmap(mBootsImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasHammer)
        {
            canvas.drawBitmap(mHammerImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.swordPieces > 0)
        {
            // One image per sword piece count. Four or more use the complete sword.
            switch (mHero.swordPieces)
            {
                case 1:
                    canvas.drawBitmap(mDragonSwordImage1, xPos, yPos, paint);
                    break;
                case 2:
                    canvas.drawBitmap(mDragonSwordImage2, xPos, yPos, paint);
                    break;
                case 3:
                    canvas.drawBitmap(mDragonSwordImage3, xPos, yPos, paint);
                    break;
                default:
                    canvas.drawBitmap(mDragonSwordImage4, xPos, yPos, paint);
                    break;
            }
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        // With more than one fang, the count is printed next to the icon.
        if (mHero.fangs > 0)
        {
            canvas.drawBitmap(mFangImage, xPos, yPos, paint);
            if (mHero.fangs > 1)
            {
                canvas.drawText("x " + mHero.fangs, xSpacing / 2 + xPos, yPos + 50, paint);
            }
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        // A single egg icon is shown for the first carried egg
        for (int i = 0; i < MAX_EGGS; i++)
        {
            if (mHero.eggState[i] == EggState.Carried)
            {
                canvas.drawBitmap(mEggImage, xPos, yPos, paint);
                xPos += xSpacing;
                if (xPos >= mCanvasTargetWidth - 100)
                {
                    xPos = 50;
                    yPos += ySpacing;
                }
                break;
            }
        }

        canvas.restore();
    }

    /**
     * Wraps text to fit the dialog box and adds it as one page. Each character's width is measured
     * at size 29. When a line reaches 440 pixels, or at an explicit newline, a newline is placed
     * at the last space or newline. Existing line breaks are kept.
     */
    public void ShowDialog(String text)
    {
        // Account for newlines explicitly present in the text,
        // but also create new lines if necessary using spaces.
        // Add the result to the list of queued dialog text.
        if (text.length() > sLetterWidths.length) sLetterWidths = new float[text.length()];
        // Widths from a longer earlier text would remain past the end, so the whole array is
        // zeroed first.
        Arrays.fill(sLetterWidths, 0.0f);
        Paint paint = new Paint();
        paint.setTextSize(29.0f);
        paint.getTextWidths(text, sLetterWidths);
        int begin = 0, lastWhitespacePos = 0;
        // The usable width is the target width less 100 pixels.
        float lineWidth = 0, maxLineWidth = mCanvasTargetWidth - 100;
        String finalText = "";
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Spaces and newlines are the only break points. A word longer than a line is not
            // split.
            if (c == ' ' || c == '\n')
            {
                lastWhitespacePos = i;
            }
            lineWidth += sLetterWidths[i];
            if (lineWidth >= maxLineWidth || c == '\n')
            {
                // Append portion from text[begin] to text[lastWhitespacePos] and add a newline
                finalText += text.substring(begin, lastWhitespacePos) + "\n";
                // The next line starts after the whitespace character, which is dropped.
                begin = lastWhitespacePos + 1;
                // A wrap carries the overflow into the next line; the characters after
                // lastWhitespacePos are not counted again, so the next line's width only
                // approximates its real width. An explicit newline starts the next line empty.
                lineWidth = c == '\n' ? 0 : lineWidth - maxLineWidth;
            }
        }
        // Whatever follows the last break becomes the final line.
        finalText += text.substring(begin);

        mDialogText.add(finalText);
    }

    /**
     * Shows a nest's label in cave 'n': "<name> egg..." for a placed egg, or "Baby <name>" for a
     * hatched one. Nests with no egg or only a carried one show nothing.
     */
    public void ShowMonsterEggDialog(char monsterType)
    {
        EggState state = mHero.eggState[monsterType - 'a'];
        if (state == EggState.Hatched || state == EggState.Placed)
        {
            String name = "";
            switch (monsterType)
            {
                case 'a':
                    name = "Cave Bat";
                    break;
                case 'b':
                    name = "Goblin";
                    break;
                case 'c':
                    name = "Demon";
                    break;
                case 'd':
                    name = "Wasp";
                    break;
                case 'e':
                    name = "Troll";
                    break;
                case 'f':
                    name = "Octopus";
                    break;
                case 'g':
                    name = "War Wyvern";
                    break;
                case 'h':
                    name = "Cyclops";
                    break;
                case 'i':
                    name = "Smoke";
                    break;
                case 'j':
                    name = "Snake";
                    break;
                case 'k':
                    name = "Spider";
                    break;
                case 'l':
                    name = "Panther";
                    break;
                case 'm':
                    name = "Stone Golem";
                    break;
                case 'n':
                    name = "Ghost";
                    break;
                case 'o':
                    name = "Infected";
                    break;
                case 'q':
                    name = "Lava Bat";
                    break;
                case 'r':
                    name = "Frost Bat";
                    break;
                case 's':
                    name = "Ice Golem";
                    break;
                case 't':
                    name = "Blizzard";
                    break;
                case 'u':
                    name = "Blood Worm";
                    break;
                case 'v':
                    name = "Viper";
                    break;
                case 'w':
                    name = "Wraithling";
                    break;
                case 'x':
                    name = "Shade";
                    break;
                case 'y':
                    name = "Armadillo";
                    break;
                case 'z':
                    name = "Dark Entity";
                    break;
            }
            ShowDialog(state == EggState.Placed ? (name + " egg...") : ("Baby " + name));
        }
    }

    public void ShowToast(String text)
    {
        // Single slot. run() sends it on the next frame, and a later call before then replaces it.
        mQueuedToast = text;
    }

    public void HandleTitleScreenPress(float x, float y)
    {
        synchronized (mSurfaceHolder)
        {
            // Stores the press in target coordinates under the lock, so the next DrawTitle sees a
            // whole position.
            mQueuedTitleScreenPress = new Point((int)(x / mCanvasScaleX), (int)(y / mCanvasScaleY));
        }
    }

    public void HandleTitleScreenRelease()
    {
        synchronized (mSurfaceHolder)
        {
            // DrawTitle acts on this release only if the stored press is on a button.
            mQueuedTitleScreenPressConfirm = true;
        }
    }

	/**
	 * Handles a touch during play, taking real surface coordinates. A fade ignores it. On the last
	 * dialog page it hits the yes/no buttons, or waits for the release to close the page. On
	 * earlier pages it skips one. Otherwise a touch on the potion icon queues a potion, and any
	 * other touch queues a walk target.
	 */
	public void QueueHeroPathfinding(float x, float y) {
		// Touches come in surface pixels and are converted to the 540 by 922 target space.
		x /= mCanvasScaleX;
		y /= mCanvasScaleY;

		if (mTransitionEffect == TransitionEffect.None) {
			if (mDialogText.size() == 1) {
				// The last dialog page may carry a yes/no confirmation
				if (mActiveConfirmation != ConfirmType.None) {
					int buttonWidth = mButtonBlueImage.getWidth();
					int buttonHeight = mButtonBlueImage.getHeight();

					int confirm_x = mCanvasTargetWidth - buttonWidth;
					int confirm_yes_y = mCanvasTargetHeight / 2 - buttonHeight;
					int confirm_no_y = mCanvasTargetHeight / 2 + 10;

					// Same rectangles as DrawDialog's buttons: flush with the right edge, yes
					// above the middle line and no 10 pixels below it.
					if (x > confirm_x && x < confirm_x + buttonWidth
							&& y > confirm_yes_y
							&& y < confirm_yes_y + buttonHeight) {
						playSound(SoundEffect.Select.ordinal());
						if (mActiveConfirmation == ConfirmType.Trainer) {
							mUpgradeDefenseAfterDialog = true;
						} else if (mActiveConfirmation == ConfirmType.Blacksmith){
							mUpgradeAttackAfterDialog = true;
						}
						mActiveConfirmation = ConfirmType.None;
						// YES stores the upgrade for when the page closes and skips the page at
						// once.
						mQueuedSkipDialog = true;
					} else if (x > confirm_x && x < confirm_x + buttonWidth
							&& y > confirm_no_y
							&& y < confirm_no_y + buttonHeight) {
						playSound(SoundEffect.Select.ordinal());
						mActiveConfirmation = ConfirmType.None;
						// NO closes the page when the touch is released, without an upgrade.
						mDialogWaitingForTouchRelease = true;
					}
				} else {
					mDialogWaitingForTouchRelease = true;
				}
			} else if (mDialogText.size() > 0) {
				mQueuedSkipDialog = true;
			} else {
				// The potion zone runs from y 0 to the icon height plus 20, and from x 254 to 254
				// + icon width + 30.
				if (y < mStatusBarPotionImage.getHeight() + 10 + 10) {
					int statusWidth = (mCanvasTargetWidth - 10) / 6;
					int potion_left_x = (statusWidth * 3) - 10;
					int potion_right_x = potion_left_x
							+ (mStatusBarPotionImageSize.x) + 10 + 10 + 10;

					if (x >= potion_left_x && x <= potion_right_x) {
						mQueuedUsePotion = true;
					}
				}

				// A potion tap does not also send the hero walking.
				if (!mQueuedUsePotion) {
					mQueuedPathfindingPos.x = x;
					mQueuedPathfindingPos.y = y;
					mQueuedPathfinding = true;
				}
			}
		}
	}
	
	/**
	 * Drag version of QueueHeroPathfinding. While any dialog is open it does nothing, and it never
	 * queues a potion. A drag over the potion icon is ignored, and anywhere else updates the walk
	 * target.
	 */
	public void RequeueHeroPathfinding(float x, float y) {
		x /= mCanvasScaleX;
		y /= mCanvasScaleY;

		if (mTransitionEffect == TransitionEffect.None) {
			if (mDialogText.size() > 0) {
				return;
			}
			if (y < mStatusBarPotionImage.getHeight() + 10 + 10) {
				int statusWidth = (mCanvasTargetWidth - 10) / 6;
				int potion_left_x = (statusWidth * 3) - 10;
				int potion_right_x = potion_left_x
						+ (mStatusBarPotionImageSize.x) + 10 + 10 + 10;

				if (x >= potion_left_x && x <= potion_right_x) {
					return;
				}
			}

			mQueuedPathfindingPos.x = x;
			mQueuedPathfindingPos.y = y;
			mQueuedPathfinding = true;
		}
	}

	/**
	 * Called when the touch ends. It drops any pending walk target, re-arms the vortex, and turns
	 * a waiting last-page touch into a page skip.
	 */
	public void ClearHeroPathfinding() {
		mQueuedPathfinding = false;
		mQueuedPathfindingPos.x = -1;
		mQueuedPathfindingPos.y = -1;
		mVortexPendingRelease = false;

		if (mDialogWaitingForTouchRelease) {
			mDialogWaitingForTouchRelease = false;
			mQueuedSkipDialog = true;
		}
	}

	public void WarpToTown() {
		// Ignored during a fade. UpdateHero decides whether monsters are too close.
		if (mTransitionEffect == TransitionEffect.None) {
			mQueuedWarpToTown = true;
		}
	}

	public void EnableDebugMode() {
		// Clears the recorded worst frame time.
		mMaxFrameDelta = 0.0f;
		boolean allowed = false;
		if (allowed) {
			DEBUGMODE = true;
			mHero.state = Sprite.State.Alive;
			mHero.gold = 99999;
			mHero.hasFlippers = true;
			mHero.hasPickaxe = true;
			mHero.hasHammer = true;
			mHero.hasBoots = true;
			mHero.hasRing = true;
			mHero.hasCrystal = true;
			mHero.hasCloak = true;
			mHero.hasAmulet = true;
			mHero.attack = 554;
			mHero.defense = 553;
			mHero.swordPieces = 4;
			mHero.potionStrength = 5;
			mHero.exp = GetXpForLevel(69);
			UpdateHeroLevel();
			mHero.health = mHero.healthMax;
			DEBUGMODE = true;
		}
	}

	// Asks the parent activity to show the marketplace; this has to go
	// through the handler
	public void SendShowMarketplaceMessage() {
		// Clears the request first, so it is sent once. The message carries an empty "market"
		// entry in its Bundle.
		mQueuedShowMarketplace = false;
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("market", "");
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * Reads the integer after the first occurrence of tag, between the next '=' and the next ','.
	 * A missing tag or separator gives 0. The first occurrence is used, so a tag that is a prefix
	 * of another (mHero.attack and mHero.attackUpgrades, mHero.eggState1 and mHero.eggState10)
	 * must be written first, which SaveGameState's order ensures. The value must be a plain
	 * decimal integer.
	 */
	int ParseTag(String fileText, String tag) {
		int ret = 0;

		int index = fileText.indexOf(tag);
		if (index == -1)
			return ret;

		// Both separators are searched from the tag's position, so the '=' and ',' belong to this
		// entry.
		int startindex = fileText.indexOf('=', index);
		if (startindex == -1)
			return ret;

		int lastindex = fileText.indexOf(',', index);
		if (lastindex == -1)
			return ret;

		String valuestring = fileText.substring(startindex + 1, lastindex);

		ret = Integer.valueOf(valuestring);

		return ret;
	}

	/**
	 * Loads the chosen slot into a freshly reset game. It reads one buffer from the file, calls
	 * StartNewGame, overwrites the fields from their tags, and queues a transition that rebuilds
	 * the saved map at the saved position. A missing file shows a toast and returns false. Loading
	 * a dead Normal-mode hero also reminds the player to visit the cleric.
	 */
	private boolean LoadGameState() {
		boolean retval = true;

		try {
			FileInputStream fis = mContext.openFileInput("demosavegame"
					+ mFileIndex);

			// Only what a single read returns is parsed.
			byte[] buf = new byte[4096];
			int bytes_read = fis.read(buf);

			String filetext = "";

			for (int i = 0; i < bytes_read; ++i) {
				// Each byte becomes one character, which matches SaveGameState's one byte per
				// character.
				filetext += (char) (buf[i]);
			}

			// Reset the game before applying the saved values
			StartNewGame();

			// Restoring the seed means random floors are rebuilt as they were when saved.
			mDungeonSeed = ParseTag(filetext, "mDungeonSeed");

			mHero.x = ParseTag(filetext, "mHero.x");
			mHero.y = ParseTag(filetext, "mHero.y");
			mHero.exp = ParseTag(filetext, "mHero.exp");
			mHero.gold = ParseTag(filetext, "mHero.gold");
			mHero.level = ParseTag(filetext, "mHero.level");
			mHero.timePlayed = ParseTag(filetext, "mHero.timePlayed");
			mHero.health = ParseTag(filetext, "mHero.health");
			mHero.healthMax = ParseTag(filetext, "mHero.healthMax");
			mHero.attack = ParseTag(filetext, "mHero.attack");
			mHero.attackUpgrades = ParseTag(filetext, "mHero.attackUpgrades");
			mHero.defense = ParseTag(filetext, "mHero.defense");
			mHero.defenseUpgrades = ParseTag(filetext, "mHero.defenseUpgrades");
			mHero.potions = ParseTag(filetext, "mHero.potions");
			// States are stored as enum ordinals, so the order of Sprite.State must not change
			// between saving and loading.
			mHero.state = Sprite.State.values()[ParseTag(filetext,
					"mHero.state")];
			mHero.killedDragon = ParseTag(filetext, "mHero.killedDragon") == 1;
			mHero.randomCaveIndex = ParseTag(filetext,
					"mHero.randomCaveIndex");
			mHero.hasAmulet = ParseTag(filetext, "mHero.hasAmulet") == 1;
			mHero.fangs = ParseTag(filetext, "mHero.fangs");
			mHero.potionStrength = ParseTag(filetext,
					"mHero.potionStrength");
			mHero.deaths = ParseTag(filetext, "mHero.deaths");
			mHero.kills = ParseTag(filetext, "mHero.kills");
			mHero.poisonTime = ParseTag(filetext, "mHero.poisonTime");
			mHero.curseTime = ParseTag(filetext, "mHero.curseTime");
			mHero.finishedIntro = ParseTag(filetext, "mHero.finishedIntro") == 1;

			for (int i = 0; i < NUM_DUNGEONS; ++i) {
				mHero.randomCaveDepth[i] = ParseTag(filetext,
						"mHero.randomCaveDepth" + i);
			}

			for (int i = 0; i < NUM_DUNGEONS; ++i) {
				mHero.randomCaveDoorUnlocked[i] = ParseTag(filetext,
						"mHero.randomCaveDoorUnlocked" + i);
			}

			for (int i = 0; i < NUM_DUNGEONS; ++i) {
				mHero.randomCaveBossKilled[i] = ParseTag(filetext,
						"mHero.randomCaveBossKilled" + i) == 1;
			}

			// 'n' is checked below to choose between the town and cave transitions.
			mMap.mCurCaveIndex = ParseTag(filetext, "mMap.mCurCaveIndex");
			// The cave index was written as its numeric code. 110, the code for 'n', chooses the
			// town transition below.
			mReviveCost = ParseTag(filetext,
						"mReviveCost");
			mBlacksmithNeeds = ParseTag(filetext,
						"mBlacksmithNeeds");
			mTrainerNeeds = ParseTag(filetext,
						"mTrainerNeeds");
			// Restoring the vortex lets the town port at (17, 6) keep working after a reload.
			mVortexEnd.x = ParseTag(filetext,
					"mVortexEnd.x");
			mVortexEnd.y = ParseTag(filetext,
					"mVortexEnd.y");

			// Egg states are ordinals as well, one tag per slot.
			for (int i = 0; i < MAX_EGGS; ++i) {
				mHero.eggState[i] = EggState.values()[ParseTag(filetext,
						"mHero.eggState" + i)];
			}

			// Conversations already had are not repeated after a reload.
			mHero.hasTalkedToBlackSmith = ParseTag(filetext, "mHero.hasTalkedToBlackSmith") == 1;
			mHero.hasTalkedToTrainer = ParseTag(filetext, "mHero.hasTalkedToTrainer") == 1;
			mHero.hasTalkedToWarpAmulet = ParseTag(filetext, "mHero.hasTalkedToWarpAmulet") == 1;

			// Cave index 'n' is the town
			if (mMap.mCurCaveIndex == 'n')
				QueueTransition(TransitionState.ActualTown);
			else
				QueueTransition(TransitionState.Cave);

			// The queued transition, not this method, loads the map.
			fis.close();
		} catch (IOException e) {
			// No Save file exists yet
			ShowToast("Data for File " + (mFileIndex + 1) + " does not exist.");
			// The game has already been reset by StartNewGame only if the file opened, so a
			// missing file leaves the title screen as it was.
			retval = false;
		}

		// Remind a dead hero in normal mode where to get revived
		if (retval && mHero.state == Sprite.State.Dead && mGameMode==GameMode.Normal) {
			ShowToast("Return to CLERIC in TOWN to REVIVE");
		}

		return retval;
	}

	/**
	 * Writes comma-terminated key=value pairs. Every value needs its trailing comma because
	 * ParseTag stops at the next comma.
	 */
	private boolean SaveGameState() {
		// Returns false only when writing fails.
		boolean retval = true;

		// Don't save on the title
		if (mState == GameState.Title) {
			return retval;
		}

		try {
			FileOutputStream fos;
			// MODE_PRIVATE replaces any earlier contents of the slot.
			fos = mContext.openFileOutput("demosavegame" + mFileIndex,
					Context.MODE_PRIVATE);

			String serialized = "";
			serialized += "mState=" + mState.ordinal() + ",";
			serialized += "mDungeonSeed=" + mDungeonSeed + ",";
			// Positions, play time, poison and curse are saved as whole numbers, so a poison time
			// of 3.7 seconds loads as 3.
			serialized += "mHero.x=" + (int) mHero.x + ",";
			serialized += "mHero.y=" + (int) mHero.y + ",";
			serialized += "mHero.exp=" + mHero.exp + ",";
			serialized += "mHero.gold=" + mHero.gold + ",";
			serialized += "mHero.level=" + mHero.level + ",";
			serialized += "mHero.timePlayed=" + (int) mHero.timePlayed + ",";
			serialized += "mHero.health=" + mHero.health + ",";
			serialized += "mHero.healthMax=" + mHero.healthMax + ",";
			serialized += "mHero.attack=" + mHero.attack + ",";
			serialized += "mHero.attackUpgrades=" + mHero.attackUpgrades + ",";
			serialized += "mHero.defense=" + mHero.defense + ",";
			serialized += "mHero.defenseUpgrades=" + mHero.defenseUpgrades + ",";
			serialized += "mHero.potions=" + mHero.potions + ",";
			serialized += "mHero.state=" + (mHero.state.ordinal()) + ",";
			serialized += "mHero.killedDragon=" + (mHero.killedDragon ? 1 : 0) + ",";
			serialized += "mHero.randomCaveIndex=" + mHero.randomCaveIndex + ",";
			serialized += "mHero.hasAmulet=" + (mHero.hasAmulet ? 1 : 0) + ",";
			serialized += "mHero.fangs=" + mHero.fangs + ",";
			serialized += "mHero.potionStrength=" + mHero.potionStrength + ",";
			serialized += "mHero.deaths=" + mHero.deaths + ",";
			serialized += "mHero.kills=" + mHero.kills + ",";
			serialized += "mHero.poisonTime=" + (int) mHero.poisonTime + ",";
			serialized += "mHero.curseTime=" + (int) mHero.curseTime + ",";
			serialized += "mHero.finishedIntro=" + (mHero.finishedIntro ? 1 : 0) + ",";

			for (int i = 0; i < NUM_DUNGEONS; ++i) {
				serialized += "mHero.randomCaveDepth" + i + "="
						+ mHero.randomCaveDepth[i] + ",";
			}

			for (int i = 0; i < NUM_DUNGEONS; ++i) {
				serialized += "mHero.randomCaveDoorUnlocked" + i + "="
						+ mHero.randomCaveDoorUnlocked[i] + ",";
			}

			for (int i = 0; i < NUM_DUNGEONS; ++i) {
				serialized += "mHero.randomCaveBossKilled" + i + "="
						+ (mHero.randomCaveBossKilled[i] ? 1 : 0) + ",";
			}

			// Written as the field's numeric value, which ParseTag reads back.
			serialized += "mMap.mCurCaveIndex=" + mMap.mCurCaveIndex + ",";
			serialized += "mReviveCost=" + mReviveCost + ",";
			serialized += "mBlacksmithNeeds=" + mBlacksmithNeeds + ",";
			serialized += "mTrainerNeeds=" + mTrainerNeeds + ",";
			serialized += "mVortexEnd.x=" + mVortexEnd.x + ",";
			serialized += "mVortexEnd.y=" + mVortexEnd.y + ",";

			for (int i = 0; i < MAX_EGGS; ++i) {
				serialized += "mHero.eggState" + i + "="
						+ mHero.eggState[i].ordinal() + ",";
			}

			serialized += "mHero.hasTalkedToBlackSmith=" + (mHero.hasTalkedToBlackSmith ? 1 : 0) + ",";
			serialized += "mHero.hasTalkedToTrainer=" + (mHero.hasTalkedToTrainer ? 1 : 0) + ",";
			serialized += "mHero.hasTalkedToWarpAmulet=" + (mHero.hasTalkedToWarpAmulet ? 1 : 0) + ",";

			// Each character is written as one byte, keeping only its low 8 bits, which
			// LoadGameState reverses.
			for (int i = 0; i < serialized.length(); ++i) {
				byte b = (byte) serialized.charAt(i);
				fos.write(b);
			}

			fos.close();
		} catch (IOException e) {
			retval = false;
		}

		return retval;
	}
    /**
     * Player state shared by nearly all game methods: stats, gear flags, the current path and
     * queued event, dungeon progress arrays, status timers, key position and egg states. Many of
     * these values are written and read by SaveGameState and LoadGameState.
     */
    public class Hero extends Sprite {
        public Hero() {
            x = 189; y = 315;
            // Starting stats for a new character. StartNewGame then moves the hero and replaces
            // the progress arrays.
            level = 1; attack = 1; attackUpgrades = 0; defense = 0; defenseUpgrades = 0; healthMax = 40; health = healthMax; speed = 220; treasuresFound = 0;
            path = new ArrayList<Integer>();
            timePlayed = 0.0f;
            pathFinishedEvent = GameEvent.None;
            isAttacking = false;
            warpReturnX = -1.0f; warpReturnY = -1.0f; warpReturnCave = -1;
            randomCaveDepth = new int[NUM_DUNGEONS];
            randomCaveDoorUnlocked = new int[NUM_DUNGEONS];
            randomCaveBossKilled = new boolean[NUM_DUNGEONS];
            lairKingSwayed = new boolean[NUM_DUNGEONS];
            // A placeholder until ChangeCave or ChangeCaveRandom sizes it for the first room.
            hasSeenTile = new boolean[1];
            randomCaveIndex = 0;
            potions = 0; fangs = 0; potionStrength = 1;
            playthroughCount = 1;
            deaths = 0; kills = 0;
            poisonTime = 0.0f; fireTime = 0.0f; curseTime = 0.0f;
            carryingKey = false;
            curLair = 0;
            // Every egg slot starts as not owned.
            eggState = new EggState[MAX_EGGS];
            for (int i = 0; i < eggState.length; i++) {
                eggState[i] = EggState.NotOwned;
            }
            hasTalkedToBlackSmith = false;
            hasTalkedToTrainer = false;
            hasTalkedToWarpAmulet = false;
        }

        public boolean finishedIntro;
        public int attackUpgrades, defenseUpgrades;
        public boolean hasSword, hasArmor, hasAmulet, hasLantern, hasRing, hasCloak, hasCompass,
                hasHammer, hasPickaxe, hasFlippers, hasBoots, hasCrystal;
        public int treasuresFound;
        /**
         * Row-major tile offsets still to walk. Element 0 is the next tile, and the last is the
         * destination shown by the target marker.
         */
        public ArrayList<Integer> path;
        public float timePlayed;
        /**
         * Conversation to run when the path runs out. UpdateHero calls HandlePathFinishedEvent
         * once the path is empty.
         */
        public GameEvent pathFinishedEvent;
        /**
         * Current and target pixel position of the carried key, which trails one tile behind the
         * hero.
         */
        public float keyx, keyy, keydestx, keydesty;
        public boolean isAttacking;
        public boolean killedDragon;
        public int swordPieces;
        /**
         * Where the hero warped out from, recorded by UpdateHero and cleared between playthroughs.
         */
        public float warpReturnX;
        public float warpReturnY;
        public int warpReturnCave;
        /**
         * Current floor of each dungeon, starting at 1. A value of 0 sends the hero back to the
         * overworld.
         */
        public int[] randomCaveDepth;
        /**
         * Deepest floor of each dungeon whose door has been opened. Floors at or above it have no
         * door, and their minimap is revealed.
         */
        public int[] randomCaveDoorUnlocked;
        public boolean[] randomCaveBossKilled;
        /**
         * One flag per lair, indexed by curLair. It keeps a lair's king inactive and stops item
         * drops in that lair.
         */
        public boolean[] lairKingSwayed;
        /**
         * Explored flags for the current room in row-major order, drawn by the minimap.
         */
        public boolean[] hasSeenTile;
        /**
         * Dungeon the hero is in or entered last, 0 to 9, taken from the digit of the entrance
         * tile.
         */
        public int randomCaveIndex;
        public int potions;
        /**
         * Potion strength times 100 is the amount of health each potion restores.
         */
        public int fangs, potionStrength;
        /**
         * Starts at 1. Each new playthrough raises monster levels, monster attack, gold and score.
         */
        public int playthroughCount;
        public int deaths;
        public int kills;
        /**
         * Seconds left for each status effect. UpdateHero applies only one of them per frame, in
         * the order poison, curse, fire.
         */
        public float poisonTime;
        public float fireTime;
        public float curseTime;
        public boolean carryingKey;
        public int curLair;
        /**
         * One entry per egg slot, indexed by letter minus 'a' or by MonsterType ordinal.
         */
        public EggState[] eggState;
        public boolean hasTalkedToBlackSmith;
        public boolean hasTalkedToTrainer;
        public boolean hasTalkedToWarpAmulet;
    }

    /**
     * A map enemy, town hatchling or boss, with its type, display name, visibility and label
     * timer. Its constructor scales the base stats by level and playthrough and reads the current
     * hero, so mHero must exist before any Monster is built.
     */
    public class Monster extends Sprite {
        Monster() {
            type = MonsterType.Demon;
        }

        /**
         * Stats scale with level: health is base times level, experience base times level to the
         * power 0.7, gold base times level to the power 0.8. Attack is the base at level 1,
         * otherwise level times base times 0.85, rounded. A level-5 goblin on the first
         * playthrough gets 15 health, 3 experience, 4 gold and attack round(8.5) = 9.
         */
        Monster(MonsterType t, Context c, int frameID0, int frameID1, String n, int lv, int maxHealth, int exp, int gold, float attackStrength) {
            type = t;
            level = lv;
            healthMax = maxHealth * lv;
            expWorth = Math.round(exp * (float)Math.pow(lv, 0.7f));
            goldWorth = Math.round(gold * (float)Math.pow(lv, 0.8f));
            if (lv == 1)
                attack = (int)attackStrength;
            else
                attack = Math.round(lv * attackStrength * 0.85f);

            // On later playthroughs attack is multiplied by 1.1 per extra playthrough, truncated,
            // and gold uses the 0.7 power instead.
            if (mHero.playthroughCount > 1) {
                attack = (int)(attack * ((mHero.playthroughCount - 1) * 1.1f));
                goldWorth = Math.round(gold * (float)Math.pow(lv, 0.7f));
            }

            // The level is part of the name. The egg name is taken after its last space, so "Lv. 5
            // Goblin" gives "Goblin".
            name = "Lv. " + lv + " " + n;
            speed = 80;
            labelTime = 0.0f;
            labelBounds = new Rect();

            Paint p = new Paint();
            p.setTextSize(20);
            // The label is measured once at size 20, and DrawLabel uses the measurement for the
            // label's position and health bar width.
            p.getTextBounds(name, 0, name.length(), labelBounds);

            LoadFrame(c, 0, frameID0, 1.0f, 1.0f);
            LoadFrame(c, 1, frameID1, 1.0f, 1.0f);
        }

        /**
         * Draws the monster's name with a shadow and a health bar beneath it. The label goes above
         * the monster when its bottom edge is above the hero's top, and below it otherwise. It
         * fades out during its last half second, or with the death timer while dying.
         */
        public void DrawLabel(Canvas c, int xpos, int ypos) {
            if (labelTime > 0.0f) {
                int alpha = 0xFF;
                if (state == Sprite.State.Dying)
                    alpha = (int)(damageFlashTime * 255);
                else if (labelTime <= 0.5f)     //fade out instead of instantly disappearing
                    alpha = (int)((labelTime / 0.5f) * 255);
                // The alpha is moved into the colour's top byte. A labelTime of 0.25 gives 127, so
                // 0x7F000000.
                alpha <<= 24;

                Paint p = new Paint();
                p.setTextSize(20);

                float labelY;
                if (y + height - mViewportY < mHero.y - mViewportY)
                    labelY = y - labelBounds.bottom - 25;
                else
                    labelY = y + height + 20;

                p.setColor(0x000000 + alpha);
                c.drawText(name, x + 2 - mViewportX, labelY + 2 - mViewportY, p);
                p.setColor(0xFFFFFF + alpha);
                c.drawText(name, x - mViewportX, labelY - mViewportY, p);
                p.setStrokeWidth(2);
                p.setColor(0x333333 + alpha);
                c.drawLine(x - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, x + labelBounds.right - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, p);
                p.setColor(0xFF0000 + alpha);
                // The red bar covers health / healthMax of the label width, drawn over a dark
                // full-width bar.
                c.drawLine(x - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, x + labelBounds.right * ((float)health / healthMax) - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, p);
            }
        }

        MonsterType type;
        String name;
        /**
         * Set each frame in DrawCave from the distance fade, and read by the label loop.
         */
        boolean visible;
        /**
         * Seconds the name label stays up. It is set to 1 on contact and counts down in
         * UpdateMonsters.
         */
        float labelTime;
        Rect labelBounds;
    }
}
