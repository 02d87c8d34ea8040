package com.solsavex.swordcraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Game loop thread that holds all game state; touch callbacks only set queued flags and positions
 * for the loop to act on.
 */
public class SwordcraftGame extends Thread {

	/**
	 * playSound receives the ordinal, so the order here must match the order in which the sounds
	 * are loaded.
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
		Select,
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
	};

	enum TransitionEffect {
		None, Out, In,
	}

	public enum ConfirmType {
		None, Trainer, Blacksmith,
	}

	public enum GameEvent {
		None,
		TalkToCleric,
		TalkToBlacksmith,
		TalkToTrainer,
		TalkToPrevhero,
		TalkToWiseman,
		TalkToHunter,
		Count,
	}

	public enum GameMode {
		Normal, Hardcore,
	}
	/**
	 * Saved by ordinal, so reordering these values breaks existing save files.
	 */
	public enum GameState {
		Title, Cave, Inventory, None,
	}

	/**
	 * Saved by ordinal per egg, so reordering these values breaks existing save files.
	 */
	public enum EggState {
		NotOwned, Carried, Placed, Hatched
	}
    
	/**
	 * Floating damage text that drifts upward and fades out over one second.
	 */
	public class DamageIndicator {
		public DamageIndicator(float x, float y, String damage, int color) {
			this.x = x;
			this.y = y;
			this.amount = damage;
			this.color = color;
		}

		public float x;
		public float y;
		public final float duration = 1.0f;
		public float time = duration;
		public int alpha = 255;
		public int color;
		public String amount;

		/**
		 * Moves up 10 units per second and fades alpha linearly with the time left, e.g. 0.25s
		 * after spawn alpha is 191. Returns false once the time is used up, so the caller can drop
		 * it.
		 */
		public boolean Update(float elapsed) {
			y -= 10.0f * elapsed;
			time -= elapsed;
			alpha = ((int) (255 * (time / duration)));
			if (time > 0)
				return true;
			return false;
		}
	}

	/**
	 * Handles a touch press in screen pixels. The order of checks matters: an open dialog consumes
	 * the touch first, then the potion button, and only then does the touch become a move target.
	 */
	public void QueueHeroPathfinding(float x, float y) {
		// Converts from screen pixels into canvas target space, the space all hit boxes below use.
		x /= mCanvasScaleX;
		y /= mCanvasScaleY;

		if (mTransitionEffect == TransitionEffect.None) {
			// Size 1 means the last dialog page is showing.
			if (mDialogText.size() == 1) {
				// The last dialog page may carry a yes/no confirmation
				if (mActiveConfirmation != ConfirmType.None) {
					int buttonWidth = mButtonBlueImage.getWidth();
					int buttonHeight = mButtonBlueImage.getHeight();

					// Both buttons sit at the right edge: yes ends just above the vertical centre
					// and no starts 10 units below it.
					int confirm_x = mCanvasTargetWidth - buttonWidth;
					int confirm_yes_y = mCanvasTargetHeight / 2 - buttonHeight;
					int confirm_no_y = mCanvasTargetHeight / 2 + 10;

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
						mQueuedSkipDialog = true;
					} else if (x > confirm_x && x < confirm_x + buttonWidth
							&& y > confirm_no_y
							&& y < confirm_no_y + buttonHeight) {
						playSound(SoundEffect.Select.ordinal());
						mActiveConfirmation = ConfirmType.None;
						// The dialog closes on release, not on this press, so the same touch does
						// not also start a move.
						mDialogWaitingForTouchRelease = true;
					}
				} else {
					mDialogWaitingForTouchRelease = true;
				}
			} else if (mDialogText.size() > 0) {
				mQueuedSkipDialog = true;
			} else {
				// Potion hit box: a status slot is (width - 10) / 6 wide and the box starts 10
				// before slot 3. For example, a width of 810 gives 133 per slot and a left edge of
				// 389.
				if (y < mStatusBarPotionImage.getHeight() + 10 + 10) {
					int statusWidth = (mCanvasTargetWidth - 10) / 6;
					int sword_left_x = (statusWidth * 3) - 10;
					int sword_right_x = sword_left_x
							+ (mStatusBarPotionImageSize.x) + 10 + 10 + 10;

					if (x >= sword_left_x && x <= sword_right_x) {
						mQueuedUsePotion = true;
					}
				}

				if (!mQueuedUsePotion) {
					mQueuedPathfindingPos.x = x;
					mQueuedPathfindingPos.y = y;
					mQueuedPathfinding = true;
				}
			}
		}
	}
	
	/**
	 * Called while the finger drags. It ignores the touch during dialog or over the potion button,
	 * so holding a finger there never turns into a move.
	 */
	public void RequeueHeroPathfinding(float x, float y) {
		x /= mCanvasScaleX;
		y /= mCanvasScaleY;

		if (mTransitionEffect == TransitionEffect.None) {
			if (mDialogText.size() > 0) {
				return;
			}
			if (y < mStatusBarPotionImage.getHeight() + 10 + 5) {
				int statusWidth = (mCanvasTargetWidth - 10) / 6;
				int sword_left_x = (statusWidth * 3) - 10;
				int sword_right_x = sword_left_x
						+ (mStatusBarPotionImageSize.x) + 10 + 10 + 10;

				if (x >= sword_left_x && x <= sword_right_x) {
					return;
				}
			}

			mQueuedPathfindingPos.x = x;
			mQueuedPathfindingPos.y = y;
			mQueuedPathfinding = true;
		}
	}

	/**
	 * Touch release: resets the target to -1, -1 and advances a dialog that was waiting for the
	 * finger to lift.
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
		if (mTransitionEffect == TransitionEffect.None) {
			mQueuedWarpToTown = true;
		}
	}

	public int mBlacksmithNeeds;
	private Bitmap mButtonBlueImage;
	public Hero mHero;
	public MapData mMap;
	public boolean mQueuedWarpToTown;
	public GameState mState;
	private Bitmap mStatusBarPotionImage;
	public Point mStatusBarPotionImageSize;
	public int mTrainerNeeds;
	public boolean mUpgradeAttackAfterDialog;
	public boolean mUpgradeDefenseAfterDialog;
	boolean DEBUGMODE = false;
	public int mCanvasTargetWidth;
	public int mCanvasTargetHeight;
	public float mCanvasScaleX;
	public float mCanvasScaleY;
	public boolean mQueuedPathfinding;
	public boolean mQueuedSkipDialog;
	public boolean mDialogWaitingForTouchRelease;
	public boolean mQueuedUsePotion;
	public PointF mQueuedPathfindingPos;
	public ConfirmType mActiveConfirmation;
	public GameMode mGameMode;
	public int mDungeonSeed;
	public int mFileIndex;
	public ArrayList<String> mDialogText;
	public float mMaxFrameDelta;
	public int mReviveCost;
	public TransitionEffect mTransitionEffect;
	public Point mVortexEnd;
	public boolean mVortexPendingRelease;
	public boolean mQueuedShowMarketplace;
	private Handler mHandler;
	public Context mContext;

	public void EnableDebugMode() {
		// The frame delta cap is always cleared here; the rest only runs when allowed is true.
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
		mQueuedShowMarketplace = false;
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("market", "");
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * Reads an integer saved as "tag=value,". The first occurrence of tag wins, so a key that is a
	 * prefix of another key must be written before it. For example, "mHero.gold=250," gives 250. A
	 * missing tag, '=' or ',' gives 0, and a non-numeric value throws NumberFormatException, which
	 * the IOException handler does not catch.
	 */
	int SerializeTag(String fileText, String tag) {
		int ret = 0;

		int index = fileText.indexOf(tag);
		if (index == -1)
			return ret;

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

	private boolean LoadGameState() {
		boolean retval = true;

		try {
			FileInputStream fis = mContext.openFileInput("demosavegame"
					+ mFileIndex);

			// Only one read of at most 4096 bytes is made, so the save must fit in that size. Each
			// byte maps to one char, so only single-byte characters round-trip.
			byte[] buf = new byte[4096];
			int bytes_read = fis.read(buf);

			String filetext = new String();

			for (int i = 0; i < bytes_read; ++i) {
				filetext += (char) (buf[i]);
			}

			// Reset the game before applying the saved values
			StartNewGame();

			// Any key missing from the file loads as 0, which lets saves without newer keys still
			// load.
			mDungeonSeed = SerializeTag(filetext, "mDungeonSeed");

			mHero.x = SerializeTag(filetext, "mHero.x");
			mHero.y = SerializeTag(filetext, "mHero.y");
			mHero.exp = SerializeTag(filetext, "mHero.exp");
			mHero.gold = SerializeTag(filetext, "mHero.gold");
			mHero.level = SerializeTag(filetext, "mHero.level");
			mHero.timePlayed = SerializeTag(filetext, "mHero.timePlayed");
			mHero.health = SerializeTag(filetext, "mHero.health");
			mHero.healthMax = SerializeTag(filetext, "mHero.healthMax");
			mHero.attack = SerializeTag(filetext, "mHero.attack");
			mHero.attackUpgrades = SerializeTag(filetext, "mHero.attackUpgrades");
			mHero.defense = SerializeTag(filetext, "mHero.defense");
			mHero.defenseUpgrades = SerializeTag(filetext, "mHero.defenseUpgrades");
			mHero.potions = SerializeTag(filetext, "mHero.potions");
			// Stored as an ordinal; a value outside the enum range throws.
			mHero.state = Sprite.State.values()[SerializeTag(filetext,
					"mHero.state")];
			mHero.killedDragon = SerializeTag(filetext, "mHero.killedDragon") == 1;
			mHero.randomCaveIndex = SerializeTag(filetext,
					"mHero.randomCaveIndex");
			mHero.hasAmulet = SerializeTag(filetext, "mHero.hasAmulet") == 1;
			mHero.fangs = SerializeTag(filetext, "mHero.fangs");
			mHero.potionStrength = SerializeTag(filetext,
					"mHero.potionStrength");
			mHero.deaths = SerializeTag(filetext, "mHero.deaths");
			mHero.kills = SerializeTag(filetext, "mHero.kills");
			mHero.poisonTime = SerializeTag(filetext, "mHero.poisonTime");
			mHero.curseTime = SerializeTag(filetext, "mHero.curseTime");
			mHero.finishedIntro = SerializeTag(filetext, "mHero.finishedIntro") == 1 ? true
					: false;

			// The loop bounds 10 and 27 must match the save loops and the array sizes in Hero.
			for (int i = 0; i < 10; ++i) {
				mHero.randomCaveDepth[i] = SerializeTag(filetext,
						"mHero.randomCaveDepth" + i);
			}

			for (int i = 0; i < 10; ++i) {
				mHero.randomCaveDoorUnlocked[i] = SerializeTag(filetext,
						"mHero.randomCaveDoorUnlocked" + i);
			}

			for (int i = 0; i < 10; ++i) {
				mHero.randomCaveBossKilled[i] = SerializeTag(filetext,
						"mHero.randomCaveBossKilled" + i) == 1;
			}

			// 110 is checked below to choose between the town and cave transitions.
			mMap.mCurCaveIndex = SerializeTag(filetext, "mMap.mCurCaveIndex");
			mReviveCost = SerializeTag(filetext,
						"mReviveCost");
			mBlacksmithNeeds = SerializeTag(filetext,
						"mBlacksmithNeeds");
			mTrainerNeeds = SerializeTag(filetext,
						"mTrainerNeeds");
			mVortexEnd.x = SerializeTag(filetext,
					"mVortexEnd.x");
			mVortexEnd.y = SerializeTag(filetext,
					"mVortexEnd.y");

			for (int i = 0; i < 27; ++i) {
				mHero.eggState[i] = EggState.values()[SerializeTag(filetext,
						"mHero.eggState" + i)];
			}

			mHero.hasTalkedToBlackSmith = SerializeTag(filetext, "mHero.hasTalkedToBlackSmith") == 1;
			mHero.hasTalkedToTrainer = SerializeTag(filetext, "mHero.hasTalkedToTrainer") == 1;
			mHero.hasTalkedToWarpAmulet = SerializeTag(filetext, "mHero.hasTalkedToWarpAmulet") == 1;

			// Cave index 110 is the town
			if (mMap.mCurCaveIndex == 110)
				QueueTransition(TransitionState.ActualTown);
			else
				QueueTransition(TransitionState.Cave);

			fis.close();
		} catch (IOException e) {
			// No Save file exists yet
			ShowToast("Data for File " + (mFileIndex + 1) + " does not exist.");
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
	 * SerializeTag stops at the next comma.
	 */
	private boolean SaveGameState() {
		boolean retval = true;

		// Don't save on the title
		if (mState == GameState.Title) {
			return retval;
		}

		try {
			FileOutputStream fos;
			fos = mContext.openFileOutput("demosavegame" + mFileIndex,
					Context.MODE_PRIVATE);

			String serialized = new String();
			serialized += "mState=" + mState.ordinal() + ",";
			serialized += "mDungeonSeed=" + mDungeonSeed + ",";
			// Float fields are truncated to int because the loader only parses integers.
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
			serialized += "mHero.randomCaveIndex=" + mHero.randomCaveIndex + ",";
			serialized += "mHero.hasAmulet=" + (mHero.hasAmulet ? 1 : 0) + ",";
			serialized += "mHero.fangs=" + mHero.fangs + ",";
			serialized += "mHero.potionStrength=" + mHero.potionStrength + ",";
			serialized += "mHero.deaths=" + mHero.deaths + ",";
			serialized += "mHero.kills=" + mHero.kills + ",";
			serialized += "mHero.poisonTime=" + (int) mHero.poisonTime + ",";
			serialized += "mHero.curseTime=" + (int) mHero.curseTime + ",";
			serialized += "mHero.finishedIntro=" + (mHero.finishedIntro ? 1 : 0) + ",";

			for (int i = 0; i < 10; ++i) {
				serialized += "mHero.randomCaveDepth" + i + "="
						+ mHero.randomCaveDepth[i] + ",";
			}

			for (int i = 0; i < 10; ++i) {
				serialized += "mHero.randomCaveDoorUnlocked" + i + "="
						+ mHero.randomCaveDoorUnlocked[i] + ",";
			}

			for (int i = 0; i < 10; ++i) {
				serialized += "mHero.randomCaveBossKilled" + i + "="
						+ (mHero.randomCaveBossKilled[i] ? 1 : 0) + ",";
			}

			serialized += "mMap.mCurCaveIndex=" + mMap.mCurCaveIndex + ",";
			serialized += "mReviveCost=" + mReviveCost + ",";
			serialized += "mBlacksmithNeeds=" + mBlacksmithNeeds + ",";
			serialized += "mTrainerNeeds=" + mTrainerNeeds + ",";
			serialized += "mVortexEnd.x=" + mVortexEnd.x + ",";
			serialized += "mVortexEnd.y=" + mVortexEnd.y + ",";

			for (int i = 0; i < 27; ++i) {
				serialized += "mHero.eggState" + i + "="
						+ mHero.eggState[i].ordinal() + ",";
			}

			serialized += "mHero.hasTalkedToBlackSmith=" + (mHero.hasTalkedToBlackSmith ? 1 : 0) + ",";
			serialized += "mHero.hasTalkedToTrainer=" + (mHero.hasTalkedToTrainer ? 1 : 0) + ",";
			serialized += "mHero.hasTalkedToWarpAmuletr=" + (mHero.hasTalkedToWarpAmulet ? 1 : 0) + ",";

			// Only the low byte of each char is written, matching the byte-to-char read in
			// LoadGameState.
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
}
