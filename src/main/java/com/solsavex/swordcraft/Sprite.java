/*
 * A drawable game entity with combat stats, animation frames keyed by frame number, and
 * axis-aligned box collision. Bitmaps are decoded and scaled once per resource id into a static
 * cache shared by every Sprite, so frames that use the same resource share one bitmap. Each draw
 * method shows the frame chosen by SetCurFrame, so that frame must have been loaded first.
 */
package com.solsavex.swordcraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

public class Sprite {
	enum State
	{
		Alive,
		Dying,
		Dead,
		Inactive
	}
	
	private static Map<Integer, Bitmap> imageCache = null;
	
	public int health;
	public int healthMax;
	public int magic;
	public int magicMax;
	public int attack;
	public int defense;
	public int intelligence;
	public int speed;
	public int exp;
	public int expWorth;
	public int gold;
	public int goldWorth;
	public int level;
	public State state;
	public boolean alert;
	public boolean flippedX;

	public float damageFlashTime;
	public float frameTime;
	public float attackDelay;	// Time between attacks
	public float destx, desty;
	public float x, y;
	
	public int width;
	public int height;
	public int curFrame;
	public Map<Integer, Bitmap> images;
	
	public Paint paint;
	public Matrix transform;
	
	public Sprite() {
		if (imageCache == null) {
			imageCache = new HashMap<Integer, Bitmap>();
		}
		
		images = new HashMap<Integer, Bitmap>();
		state = Sprite.State.Alive;
		curFrame = 0;
		
		paint = new Paint();
		transform = new Matrix();
		
		flippedX = false;
	}
	
	/**
	 * The scale is applied only when a resource is first decoded; a later call with the same id
	 * but a different scale reuses the first scaled bitmap. width and height follow the most
	 * recently loaded frame.
	 */
	public void LoadFrame(Context context, int frameNum, int resourceId, float xscale, float yscale) {
		Bitmap image;
		
		if (!imageCache.containsKey(resourceId)) {
			image = BitmapFactory.decodeResource(context.getResources(), resourceId);
			image = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * xscale), (int)(image.getHeight() * yscale), true);
			
			imageCache.put(resourceId, image);
		}

		image = imageCache.get(resourceId);
		images.put(frameNum, image);
		
		this.width = image.getWidth();
		this.height = image.getHeight();
	}
	
	public void SetCurFrame(int frameNum) {
		curFrame = frameNum;
	}

	public Bitmap GetCurFrame() {
		return images.get(curFrame);
	}
	
	public void FlipX(boolean flip) {
		flippedX = flip;
	}
	
	/**
	 * Ignores flippedX and draws at the sprite's own x and y.
	 */
	public void Draw(Canvas canvas) {
		transform.setTranslate(this.x, this.y);
		
		canvas.drawBitmap(this.images.get(curFrame), transform, paint);
	}
	
	public void Draw(Canvas canvas, int xpos, int ypos) {
		if(flippedX) {
			// Scaling x by -1 mirrors the bitmap onto -width..0. Translating by xpos + width moves
			// it back to cover xpos..xpos + width.
			transform.setScale(-1.0f, 1.0f);
			transform.postTranslate(xpos + this.width, ypos);
		}
		else {
			transform.setTranslate(xpos, ypos);
		}
		
		canvas.drawBitmap(this.images.get(curFrame), transform, paint);
	}
	
	public void DrawScaled(Canvas canvas, int xpos, int ypos, float scale) {
		if(flippedX) {
			transform.setScale(-1.0f * scale, 1.0f * scale);
			// The mirrored bitmap is shifted back by its scaled width, so it stays at xpos.
			transform.postTranslate(xpos + this.width * scale, ypos);
		}
		else {
			transform.setScale(scale, scale);
			transform.postTranslate(xpos, ypos);
		}
		
		canvas.drawBitmap(this.images.get(curFrame), transform, paint);
	}
	
	public void DrawRotated(Canvas canvas, int x, int y, float angle) {
		// save and restore keep the rotation about the bitmap's centre from affecting later draws
		// on the same canvas.
		canvas.save();
		canvas.rotate(angle, this.width / 2 + x, this.height / 2 + y);
		canvas.drawBitmap(this.images.get(curFrame), x, y, null);	
		canvas.restore();
	}
	
	public boolean CheckCollision(Sprite other) {
		// Ignore dead sprites so they don't collide
		if (other.state == Sprite.State.Dead) {
			return false;
		}
		
		// The comparisons are strict, so boxes that only share an edge don't collide: with x 0 and
		// width 10 against another sprite at x 10, the test 10 > 10 is false. Only the other
		// sprite's state is checked.
		return (this.x < (other.x + other.width) && (this.x + this.width) > other.x 
			&& this.y < (other.y + other.height) && (this.y + this.height) > other.y);
	}

	public boolean CheckCollision(float otherx, float othery) {
		return (this.x < otherx && (this.x + this.width) > otherx
			&& this.y < othery && (this.y + this.height) > othery);
	}
}
