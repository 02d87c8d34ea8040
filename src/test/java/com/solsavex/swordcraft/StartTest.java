/*
 * Checks the game just after start: the first frames draw the title menu with its three button
 * labels lit, the title music plays once without looping, and a new surface size releases the
 * player and plays the title music again on a new one. Each test drives its own Launcher and stops
 * it afterwards, which finishes the activity and joins the game thread.
 */
package com.solsavex.swordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;

import com.solsavex.grindfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private final Launcher phone = new Launcher();

	@After
	public void stopGame() {
		phone.stop();
	}

	@Test
	public void startDrawsTheTitleMenuAndAsksForTheTitleMusic() {
		phone.start();
		// More than two posted frames means the game thread has drawn past its first frame.
		assertTrue(phone.waitFor(() -> phone.holder.framesPosted > 2, 3000));

		assertEquals(SwordcraftGame.GameState.Title, phone.game.mState);
		Bitmap frame = phone.holder.copyFrame();
		// The three buttons are drawn 100 pixels apart, each with its label in light text
		for (int top = 627; top <= 827; top += 100) {
			assertTrue("label on the button at " + top, LabelPixels(frame, top) > 100);
		}
		assertEquals(phone.sourceOf(R.raw.title), phone.musicAsked.get(phone.musicAsked.size() - 1));
		assertTrue(phone.game.mMediaPlayer.isPlaying());
		assertFalse(phone.game.mMediaPlayer.isLooping());
	}

	@Test
	public void aNewSurfaceSizeReleasesTheOldPlayerAndPlaysTheTitleAgain() {
		phone.start();
		MediaPlayer first = phone.game.mMediaPlayer;
		synchronized (phone.holder) {
			phone.view.surfaceChanged(phone.holder, PixelFormat.RGBA_8888, 540, 960);
		}
		// END is the state the shadow player reports after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(phone.game.mMediaPlayer.isPlaying());
		assertEquals(phone.sourceOf(R.raw.title), phone.musicAsked.get(phone.musicAsked.size() - 1));
	}

	/**
	 * Counts pixels in the band x 95 to 444, y top to top+79, whose red is over 200 and green over
	 * 160, blue ignored; 0xFFF0D0A0 has red 240 and green 208, so it counts.
	 */
	static int LabelPixels(Bitmap frame, int top) {
		int count = 0;
		for (int y = top; y < top + 80; y++) {
			for (int x = 95; x < 445; x++) {
				int pixel = frame.getPixel(x, y);
				if (((pixel >> 16) & 0xFF) > 200 && ((pixel >> 8) & 0xFF) > 160) {
					count++;
				}
			}
		}
		return count;
	}
}
