package com.solsavex.swordcraft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stands in for the surface a phone gives the SurfaceView: every frame the game thread locks is
 * drawn on one 540x922 bitmap, which can be saved as a PNG.
 */
public class StandInSurfaceHolder implements SurfaceHolder {
	public static final int WIDTH = 540;
	public static final int HEIGHT = 922;

	public final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	public volatile int framesPosted;

	@Override
	public Canvas lockCanvas() {
		// Every lock draws onto the same bitmap without clearing it, so anything a frame leaves
		// undrawn keeps the earlier pixels.
		return new Canvas(frame);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// Volatile, so the main thread's waits see each frame the game thread posts.
		framesPosted++;
	}

	/** A copy of the last frame, taken while the game thread is not drawing. */
	public synchronized Bitmap copyFrame() {
		return frame.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, WIDTH, HEIGHT);
	}

	@Override public void addCallback(Callback callback) {}
	@Override public void removeCallback(Callback callback) {}
	@Override public boolean isCreating() { return false; }
	@Override public void setType(int type) {}
	@Override public void setFixedSize(int width, int height) {}
	@Override public void setSizeFromLayout() {}
	@Override public void setFormat(int format) {}
	@Override public void setKeepScreenOn(boolean screenOn) {}
	@Override public Surface getSurface() { return null; }
}
