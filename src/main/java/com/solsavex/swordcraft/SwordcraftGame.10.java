package com.solsavex.swordcraft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// manages the state of the game and updates animations etc. each frame
public class SwordcraftGame extends Thread {
	boolean DEBUGMODE = false;
					
	public int mCanvasTargetWidth;		// horizontal resolution for the canvas
	public int mCanvasTargetHeight;		// vertical resolution for the canvas

	public float mGlowFactor;			// used for animating the tile glow and the target graphic
	public float mAnimatedTileTime;		// loops from 0 to 1 and used for animating map tiles
	public float mTorchTime;			// time since the last torch flicker
	public float mTorchAlpha;			// current alpha of the torch glow
	public float mTargetTorchAlpha;		// target alpha of the torch glow
	public boolean mDrawTorchlight;		// is the torchlight being drawn this frame?
	public float mTorchImageHalfWidth;	// used to center the torch on the player sprite
	public float mTorchImageHalfHeight;	// used to center the torch on the player sprite
	
	public ArrayList<Monster> mMonsters;			// the monsters currently lurking in the cave, if any
	public ArrayList<DamageIndicator> mDamageIndicators;	// the damage numbers floating up from monsters and the hero, if any
	
	static String sStatusBarAttack;		// last attack setting displayed on the status bar
	static String sStatusBarDefense;		// last defense setting displayed on the status bar
	static String sStatusBarGold;		// last gold amount displayed on the status bar
	static String sStatusBarHealth;		// last health info string displayed on the status bar
	static String sStatusBarPotions;		// last potion count displayed on the status bar
	static int sStatusBarLastHealth = -1;	 	// hero's last health level while in the cave, used for determining when to rebuild the health text
	static int sStatusBarLastGold = -1;			// hero's last gold count while in the cave, used for determining when to rebuild the gold text
	static int sStatusBarLastPotions = -1;		// hero's last potion count while in the cave, used for determining when to rebuild the potion text
	static int sStatusBarLastAttack = -1;		// hero's last attack setting while in the cave, used for determining when to rebuild the attack text
	static int sStatusBarLastDefense = -1;		// hero's last defense setting while in the cave, used for determining when to rebuild the defense text
	static float sMaxHealth = -1;				// hero's maximum health level, used to determine width of health bar fill
	static Rect sHealthBarBounds = new Rect();	// bounds of the maximum health level text
	public Point mStatusBarSize;						// size of the status bar
	public Point mStatusBarHealthImageSize;				// size of the health bar image

	public float mFrametime;			// last frame's length
	public float mMaxFrameDelta;		// longest frame delta, shown in debug mode
	
	public float mViewportX;			// x position of the screen's origin, in world coordinates
	public float mViewportY;			// y position of the screen's origin, in world coordinates
	
	public Hero mHero;					// the hero sprite
											
	public MapData mMap;						// the cave map
	
	private Bitmap mTargetImage;			// target graphic that appears on the cursor when the player sets a destination
	private Bitmap mStatusBarHealthImage;	// health bar image
	private Bitmap mStatusBarGoldImage;		// gold bar image
	private Bitmap mStatusBarPotionImage;	// potion bar image
	private Bitmap mStatusBarAttackImage;	// attack bar image
	private Bitmap mStatusBarDefenseImage;	// defense bar image
	private Bitmap mTorchlightImage;		// torchlight image
	private Bitmap mTorchlightLowHealthImage;	// torchlight image that gets bloodstained when player's health falls low
	private Bitmap mKeyImage;				// key image that appears when the player has the key
	private Bitmap mHeroDeadImage;			// graphic that appears when the player dies
	public enum MonsterType { Cavebat, Goblin, Demon, Flamewasp, Troll, Heatslime, Warwyvern, Mantorok, Smoke, Snake, Spider, Spikedcat, Stonegolem, Ghost, Infected, Dragon, Lavabat, Icebat, Icegolem, Blizzard, Bloodworm, Viper, Wraith, Shade, Armadillo, DarkEntity, Lichking, DragonSubBoss, KingIndex, KingTroll, KingSpider, KingOctopus, KingDemon, KingGoblin, Count };
	
	// damage numbers that float up and fade out
	public class DamageIndicator {
		public float x, y;				// current position in the world when the thread draws this indicator
		public final float duration = 1.0f;	// number of seconds this label lasts for
		public float time = duration;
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
		 * Moves the label up 10 units per second and fades alpha linearly from 255 to 0 over the
		 * duration; returns false once expired so the caller removes it.
		 */
		public boolean Update(float delta) {
			y -= delta * 10.0f;
			time -= delta;
			alpha = (int)(255 * (time / duration));
			return time > 0;
		}
	}
	
	// draw the map tiles from the hero's perspective, with torchlight radiating from the hero
	private void DrawMapTiles(Canvas canvas) {	
		Paint p = new Paint();
		
		float glowFactor = (float)Math.sin(mGlowFactor * 1.5f);
		int herox = (int)(mHero.x / mMap.TILEWIDTH);
		int heroy = (int)(mHero.y / mMap.TILEHEIGHT);
		int radius = (mMap.mCurCave.tileSet == Caves.TileSet.DarkCave || mMap.mCurCaveIndex == 108) ? 2 : 4; // radius to draw in tiles, around the hero
		for(int y = heroy - radius; y <= heroy + radius; y++) {
			for(int x = herox - radius; x <= herox + radius; x++) {
				// draw torchlight around the hero
				if(!mDrawTorchlight) {
					// Chebyshev distance gives square rings of light: tiles within 1 are full,
					// then dimmer bands further out.
					float herodist = Math.max(Math.abs(x - herox), Math.abs(y - heroy));
					
					int alpha = 0;
					if(mMap.mCurCave.tileSet == Caves.TileSet.DarkCave) {
						// In dark caves, the second assignment overrides the first, so distance <
						// 2 ends up 150 rather than 255, and distance 2 is 150 too.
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
					
					// When alpha is 0 the paint keeps the previous tile's alpha instead of going
					// transparent.
					if(alpha > 0) {
						p.setAlpha(alpha);
					}
				}

				float xpos = mMap.TILEWIDTH * x;
				float ypos = mMap.TILEHEIGHT * y;
				
				char tile = mMap.tileAt(xpos, ypos);
				DrawMapTile(tile, canvas, xpos - (int)mViewportX, ypos - (int)mViewportY, p);		
						
				// Tiles drawn in cave 97, and '?' tiles, are not recorded as seen for the minimap.
				if(mMap.mCurCaveIndex != 97 && tile != '?') {
					// The index has no bounds check, so it relies on the drawing radius around the
					// hero staying inside the room.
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
		
		// The hero and monsters are updated before the viewport is computed, so this frame is
		// drawn from their new positions.
		UpdateHero(delta);
		UpdateMonsters(delta);

		// center the viewport on the hero (accounting for the edges of the cave if the room's dimensions are greater than the viewport)
		float mapResX = mMap.mCurCave.roomWidth * mMap.TILEWIDTH;
		float screenMidX = (float)mCanvasTargetWidth * 0.5f;
		mViewportX = mHero.x - screenMidX;
		// The viewport is clamped to the far edge first and to 0 afterwards, so a room narrower
		// than the canvas ends up pinned at 0.
		if(mViewportX > mapResX - mCanvasTargetWidth) {
			mViewportX = mapResX - mCanvasTargetWidth;
		}
		if(mViewportX < 0) {
			mViewportX = 0;
		}
		
		float mapResY = mMap.mCurCave.roomHeight * mMap.TILEHEIGHT;
		// Subtracting the status bar height shifts the hero's screen center downward so the bar
		// does not cover the hero.
		float screenMidY = ((float)mCanvasTargetHeight * 0.5f) - mStatusBarSize.y;
		mViewportY = mHero.y - screenMidY;
		if(mViewportY > mapResY - mCanvasTargetHeight) {
			mViewportY = mapResY - mCanvasTargetHeight;
		}
		if(mViewportY < 0) {
			mViewportY = 0;
		}	
		
		mAnimatedTileTime += delta;
		if(mAnimatedTileTime > 1.0f) {
			mAnimatedTileTime = 0.0f;
		}				
		
		mGlowFactor += delta;	
		mTorchTime += delta;
		
		canvas.drawColor(Color.BLACK); // fill in the parts of the framebuffer that are outside the map area with black
		
		// draw the map tiles from the hero's perspective
		if(mMap.mCurCave.monsterTypes == "p") { // DrawMapTiles
			DrawMapTiles(canvas);
		} else { // raycast
			RaycastDrawMapTiles(canvas);
		}
		
		// draw torchlight
		if(mDrawTorchlight) {
			// Torch alpha moves toward its target at 200 per second; once it gets there, a new
			// random target between 200 and 255 is picked every 0.2 seconds, which produces the
			// flicker.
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
				// mTorchTime was already advanced above, so while it is settled it grows at twice
				// the frame rate.
				mTorchTime += delta;
				if(mTorchTime > 0.2f) {
					mTorchTime = 0.0f;
					mTargetTorchAlpha = (float)Math.random() * 55.0f + 200.0f;
				}
			}
			
			Paint p = new Paint();
			p.setAlpha((int)mTorchAlpha);
			
			canvas.drawBitmap(IsLowHealth() ? mTorchlightLowHealthImage : mTorchlightImage, (mHero.x + (0.5f * mHero.width))- mTorchImageHalfWidth - mViewportX, (mHero.y + (0.5f * mHero.height)) - mTorchImageHalfHeight - mViewportY, p);
			
		}
		
		// draw target graphic where the player most recently touched the screen
		if(!mHero.path.isEmpty() && !mHero.isAttacking) {
			int index = mHero.path.get(mHero.path.size() - 1);
			// Path entries are flat tile indices: column = index % roomWidth, row = index /
			// roomWidth.
			float xpos = mMap.TILEWIDTH * (index % mMap.mCurCave.roomWidth) - mViewportX;
			float ypos = mMap.TILEHEIGHT * (index / mMap.mCurCave.roomWidth) - mViewportY;
			
			// make the target graphic bounce a little
			ypos += Math.sin(mGlowFactor * 17.0f) * 5.0;
			canvas.drawBitmap(mTargetImage, xpos, ypos, null);
		}
		
		for(Monster monster : mMonsters) {
			if(monster.state == Sprite.State.Dead) {
				monster.visible = false;
			} else if(monster.state == Sprite.State.Dying) {
				PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
				monster.paint.setColorFilter(filter);
				monster.paint.setAlpha((int)(monster.damageFlashTime * 255));
				monster.Draw(canvas, (int)(monster.x - mViewportX), (int)(monster.y - mViewportY));
				monster.paint.setColorFilter(null);
			} else if(monster.damageFlashTime <= 0) {				
				// This is the squared distance in world units, with no square root; at a
				// multiplier of 0.004, alpha reaches 0 near a distance of about 252 units, and at
				// 0.009 near about 168.
				float dist = (Math.abs(monster.x - mHero.x) * Math.abs(monster.x - mHero.x)) + (Math.abs(monster.y - mHero.y) * Math.abs(monster.y - mHero.y));
				int monsteralpha = 255 - (int)(0.004f * dist);
				// In cave 108, only monsters whose type comes before KingIndex get the shorter
				// visibility range, so the king types listed after it keep the normal one.
				if(mMap.mCurCave.tileSet == Caves.TileSet.DarkCave || (mMap.mCurCaveIndex == 108 && monster.type.ordinal() <  MonsterType.KingIndex.ordinal())) {
					monsteralpha = 255 - (int)(0.009f * dist);
				}
				monster.visible = monsteralpha > 0;

				if(monster.visible) {
					if(monsteralpha > 255) {
						monsteralpha = 255;
					}
					
					monster.paint.setAlpha(monsteralpha);

					// Wraiths are drawn only when the hero has the ring, or when in town.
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
			if(mHero.carryingKey) {
				canvas.drawBitmap(mKeyImage, mHero.keyx - mViewportX, mHero.keyy - mViewportY, null);
			}
			
			if(mHero.state == Sprite.State.Alive) {
				mHero.Draw(canvas, (int)(mHero.x - mViewportX), (int)(mHero.y - mViewportY));
			} else {
				canvas.drawBitmap(mHeroDeadImage, mHero.x - mViewportX, mHero.y - mViewportY, null);
			}
		}
		
		// Labels are drawn in a second pass, after the hero, so they stay on top of all sprites.
		for(Monster monster : mMonsters) {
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
					// The shadow copy is drawn first in black, offset by 2 pixels, with only the
					// alpha byte set; the colored text then goes on top with the same alpha in the
					// high byte.
					paint.setColor(d.alpha << 24);
					canvas.drawText("" + d.amount, d.x - mViewportX + 2, d.y - mViewportY + 2, paint);
					// Adding alpha << 24 to the color only forms a correct ARGB value if the
					// stored color has a zero alpha byte.
					paint.setColor((d.alpha << 24) + d.color);
					canvas.drawText("" + d.amount, d.x - mViewportX, d.y - mViewportY, paint);
				} else {
					// Removal goes through the iterator so the list can shrink while it is being
					// walked.
					indicatorIterator.remove();
				}
			}
		}
		
		// draw stuff that's relative to the screen by this point (centered on the viewport)
		DrawStatusBar(canvas, delta);
		DrawMiniMap(canvas);
		
		// The red low-health overlay only appears when torchlight is off; with torchlight on, the
		// bloodstained torch image is used instead.
		if(!mDrawTorchlight && IsLowHealth()) {
			Paint p = new Paint();
			p.setColor(0x44990000);
			canvas.drawRect(0, 0, mCanvasTargetWidth, mCanvasTargetHeight, p);
		}

		// The flag is set before the dialogs are queued, so this warning plays only once for each
		// hero.
		if(IsLowHealth() && mHero.hasTalkedToWarpAmulet == false && mHero.hasAmulet == true) {
			mHero.hasTalkedToWarpAmulet = true;
			
			ShowDialog("The WARP AMULET in your pocket vibrates...");
			ShowDialog("ELDER: Careful boy, you're almost a goner! Remember the trick I told you about the WARP AMULET...");
			ShowDialog("ELDER: Press the BACK button TWICE to escape the dungeon and return to its entrance at FULL HEALTH.");
			ShowDialog("ELDER: Oh, um, it might be a little finicky around monsters... bad vibes from them and all...");
			ShowDialog("ELDER: So you'll need to run a safe distance away from any enemies for it to work!");
			ShowDialog("ELDER: Get out while you still can!");
		}
		
		canvas.restore();
	}
	
	// draw the status bar: health bar, icons and stats
	private void DrawStatusBar(Canvas canvas, float delta) {
		// Five icons are spaced across the width; gold is placed at 1.65 spacings rather than 1,
		// presumably to leave room for the wider health text.
		int spacing = (mCanvasTargetWidth - 10) / 6;
		int w = mStatusBarHealthImageSize.x;
		int x = 5;
		int y = 10;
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
		canvas.drawLine(
				(float)mStatusBarHealthImageSize.x+x,
				(float)mStatusBarHealthImageSize.y+y-3,
				(float)mStatusBarHealthImageSize.x+x+sHealthBarBounds.right*((float)mHero.health/(float)mHero.healthMax), 
				(float)mStatusBarHealthImageSize.y+y-3, paint);
		
		paint.setColor(0xbb725b20);
		canvas.drawLine(
				(float)mStatusBarHealthImageSize.x+x+(float)sHealthBarBounds.right*((float)mHero.health/(float)mHero.healthMax),
				(float)mStatusBarHealthImageSize.y+y-3,
				(float)mStatusBarHealthImageSize.x+x+sHealthBarBounds.right, 
				(float)mStatusBarHealthImageSize.y+y-3,
				paint);
		
		paint.setAlpha(200);
		
		canvas.drawBitmap(mStatusBarHealthImage, x + (spacing * 0), y, paint);
		canvas.drawBitmap(mStatusBarGoldImage, x + (spacing * 1.65f), y, paint);
		canvas.drawBitmap(mStatusBarPotionImage, x + (spacing * 3), y, paint);
		canvas.drawBitmap(mStatusBarAttackImage, x + (spacing * 4), y, paint);
		canvas.drawBitmap(mStatusBarDefenseImage, x + (spacing * 5), y, paint);
		
		// The label strings are rebuilt only when a value changes. The caches are static, so they
		// persist across game instances.
		if(mHero.health != sStatusBarLastHealth) {
			sStatusBarLastHealth = mHero.health;
			// This text is rebuilt only when health changes, so a change in healthMax alone leaves
			// the old max showing.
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
		
		y = 40;

		paint.setColor(Color.BLACK);
		// A black copy offset by 2 pixels is drawn first as a drop shadow.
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
			// In debug mode the defense slot shows frame time and the largest frame delta instead.
			canvas.drawText((int)mFrametime + "|" + (int)mMaxFrameDelta, x + (spacing * 5) + w, y, paint);
		} else {
			canvas.drawText(sStatusBarDefense, x + (spacing * 5) + w, y, paint);
		}
	}
	
	// texture for the minimap
	// 2x2 pixels for each tile
	static int sMiniMapWidth = 1;
	static int sMiniMapHeight = 1;
	static int[] sMiniMapColorData = new int[sMiniMapWidth * sMiniMapHeight * 4];
	
	private void ResetMiniMap() {		
		// pixel bitmap, 2x2 pixels per tile
		sMiniMapWidth = mMap.mCurCave.roomWidth;
		sMiniMapHeight = mMap.mCurCave.roomHeight;
		sMiniMapColorData = new int[sMiniMapWidth * sMiniMapHeight * 4];		
	}
	
	// draw the minimap of the tiles seen so far, or of the whole cave once the map is unlocked
	private void DrawMiniMap(Canvas canvas) {
		if(IsInTown()) {
			return;
		}
		
		// The buffer is sized per room, so it is reallocated only when the room dimensions change
		// and is otherwise cleared and reused each frame.
		if(mMap.mCurCave.roomWidth != sMiniMapWidth || mMap.mCurCave.roomHeight != sMiniMapHeight) {
			ResetMiniMap();
		} else { // already created - clear it
			Arrays.fill(sMiniMapColorData, 0);
		}
		
		int offset, wstart, hstart, color;
		int heromapx, heromapy;
		int doubleRoomWidth = mMap.mCurCave.roomWidth * 2;
		
		float startx = mCanvasTargetWidth - doubleRoomWidth - 8;
		float starty = mStatusBarSize.y + 20;
		
		char tile;
		heromapx = (int)(mHero.x) / mMap.TILEWIDTH;
		heromapy = (int)(mHero.y) / mMap.TILEHEIGHT;

		// The whole map is revealed only in debug mode, or in cave 114 once the current random
		// cave's unlocked door count has reached its depth.
		boolean mapUnlocked = DEBUGMODE || (mMap.mCurCaveIndex == 114 && mHero.randomCaveDoorUnlocked[mHero.randomCaveIndex] >= mHero.randomCaveDepth[mHero.randomCaveIndex]);
		
		for(int y = 0; y < mMap.mCurCave.roomHeight; y++) {
			// Each tile covers two pixels in two bitmap rows, so one map row advances the buffer
			// by roomWidth * 4 entries; for a 30-wide room that is 120 entries, and a tile at
			// column x starts at entry offset + 2x.
			offset = y * mMap.mCurCave.roomWidth * 4; // offset to 2x2 bitmap row
			for(int x = 0; x < mMap.mCurCave.roomWidth; x++) {
				// Colors come from layer 0 of the map string, indexed row-major.
				tile = mMap.mCurCave.map[0].charAt(y * mMap.mCurCave.roomWidth + x);
				
				int color2;
				// Tiles the hero has not yet seen stay transparent unless the map is unlocked.
				if((IsInTown() == true)|| ((mapUnlocked == false) && (mHero.hasSeenTile[y * mMap.mCurCave.roomWidth + x] == false))) {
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
				
				sMiniMapColorData[(int)offset] = color2;
				sMiniMapColorData[(int)offset + 1] = color2;
				// The second pixel row of this tile sits one bitmap row further on, which is
				// doubleRoomWidth entries, the stride passed to drawBitmap below.
				sMiniMapColorData[(int)offset + doubleRoomWidth] = color2;
				sMiniMapColorData[(int)offset + doubleRoomWidth + 1] = color2;					

				offset += 2;
			}
		}
		
		color = 0xccffffff; // show current position as white
		// Same 2x2 layout as the tile loop: a hero at tile (3, 2) in a 30-wide room starts at 2 *
		// 120 + 3 * 2 = 246.
		offset = heromapy * 4 * (mMap.mCurCave.roomWidth) + (heromapx*2);
		sMiniMapColorData[(int)offset] = (int)color;
		sMiniMapColorData[(int)offset + 1] = (int)color;
		sMiniMapColorData[(int)offset + doubleRoomWidth] = (int)color;
		sMiniMapColorData[(int)offset + doubleRoomWidth + 1] = (int)color;	
		
		// show living monsters near the hero, or all of them once the map is unlocked
		for(Monster monster : mMonsters) {
			if(monster.state == Sprite.State.Alive) {
				// Without the unlocked map, only monsters within 5.5 tiles on both axes show up,
				// which roughly matches the torchlight radius drawn around the hero.
				if((mapUnlocked == true) || ((Math.abs(mHero.x - monster.x) < 5.5f * mMap.TILEWIDTH) && ((Math.abs(mHero.y - monster.y) < 5.5f * mMap.TILEHEIGHT)))) {
					wstart = (int)monster.x / mMap.TILEWIDTH;
					hstart = (int)monster.y / mMap.TILEHEIGHT;				
	
					color = 0xffff0000; // monster position
					offset = hstart * 4 * (mMap.mCurCave.roomWidth) + (wstart*2);
					sMiniMapColorData[(int)offset] = (int)color;
					sMiniMapColorData[(int)offset + 1] = (int)color;
					sMiniMapColorData[(int)offset + doubleRoomWidth] = (int)color;
					sMiniMapColorData[(int)offset + doubleRoomWidth + 1] = (int)color;	
				}
			}
		}
		
		// Stride and width are both doubleRoomWidth, so the buffer must hold exactly (roomWidth *
		// 2) * (roomHeight * 2) colors, which is what ResetMiniMap allocates.
		canvas.drawBitmap(sMiniMapColorData, 0, doubleRoomWidth, startx, starty, doubleRoomWidth, mMap.mCurCave.roomHeight * 2, true, null);
	}
}
