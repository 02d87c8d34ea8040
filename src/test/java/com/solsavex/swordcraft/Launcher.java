package com.solsavex.swordcraft;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavex.grindfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone's part for SwordcraftActivity under Robolectric: it gives the view a surface
 * (StandInSurfaceHolder) and hands it touches and keys from a script, one command a line:
 *
 *   down X Y | move X Y | up X Y    a touch at surface pixels
 *   key BACK | key MENU | key SEARCH    key down and key up through the activity
 *   wait MS                         let the game run
 *   pause | resume                  the activity's pause and resume
 *   save NAME                       the last frame as target/frames/NAME.png
 *
 * Run it with: mvn test -Dtest=Launcher -Dscript=examples/newgame.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	public ActivityController<SwordcraftActivity> controller;
	public SwordcraftActivity activity;
	public SwordcraftView view;
	public SwordcraftGame game;
	public StandInSurfaceHolder holder = new StandInSurfaceHolder();
	public List<DataSource> musicAsked = new ArrayList<DataSource>();
	public List<Intent> startedActivities = new ArrayList<Intent>();
	private int toastsSeen;
	private long downTime;

	/** Starts the activity and gives its view the surface, as a phone does in one pass. */
	public void start() {
		// Any sound plays: the shadow player needs to know each source it is given, which is
		// named by its offset in the resource package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			musicAsked.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// setup() runs create, start and resume, so the view exists before it is given the
		// surface.
		controller = Robolectric.buildActivity(SwordcraftActivity.class).setup();
		activity = controller.get();
		view = (SwordcraftView) activity.findViewById(R.id.Swordcraft);
		game = view.getGame();
		// Holding the holder keeps these calls between two frames, the same lock copyFrame and
		// waitFor take.
		synchronized (holder) {
			view.surfaceCreated(holder);
			view.surfaceChanged(holder, PixelFormat.RGBA_8888, StandInSurfaceHolder.WIDTH, StandInSurfaceHolder.HEIGHT);
		}
		// Gives the game thread time to start and draw before the script's first command.
		waitMs(200);
	}

	/** The source the media player is given for a raw sound. */
	public DataSource sourceOf(int res) {
		AssetFileDescriptor sound = activity.getResources().openRawResourceFd(res);
		// Built with the same offset naming as in start, so it compares equal to what the game
		// passed to the player.
		return DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getDeclaredLength());
	}

	public void stop() {
		if (!activity.isFinishing()) {
			activity.finish();
		}
		// finish() comes first, since a second BACK may already have finished the activity.
		controller.pause().stop().destroy();
		try {
			// The wait is bounded and an interrupt is ignored, so a game thread that never ends
			// only delays the test.
			game.join(3000);
		} catch (InterruptedException e) {
		}
	}

	public void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// Only a down starts a gesture; move and up reuse its downTime, as a real gesture's
			// events do.
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Each touch is followed by running the main looper, so anything the view posted is
		// handled before the next command.
		idle();
	}

	/** A tap: down, a short hold, up, then time for the game to act on it. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFrames(100);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(300);
	}

	/** A tap on a map tile, at the screen position the viewport gives it now. */
	public void tapTile(int x, int y) {
		// Tiles are 42 pixels and +21 aims at the centre. Tile 5 with viewport 0 gives 231; with
		// viewport 84 it gives 147.
		tap(x * 42 + 21 - game.mViewportX, y * 42 + 21 - game.mViewportY);
	}

	/** Walks the hero to a tile by a tap, until he stands and no transition runs. */
	public boolean walkTo(int x, int y) {
		tapTile(x, y);
		// False if he still walks or a transition still runs after 10 s.
		return waitFor(() -> game.mHero.path.isEmpty() && game.mTransitionEffect == SwordcraftGame.TransitionEffect.None, 10000);
	}

	/** Sets the hero down on a tile between two frames. */
	public void placeHero(int x, int y) {
		synchronized (holder) {
			// The destination is set with the position, so he has nowhere left to walk.
			game.mHero.x = game.mHero.destx = x * 42;
			game.mHero.y = game.mHero.desty = y * 42;
			game.mHero.path.clear();
		}
		waitFrames(100);
	}

	/** Taps through the dialog lines shown, as fast as a player may, until keep are left. */
	public void skipDialogs() {
		skipDialogs(0);
	}

	public void skipDialogs(int keep) {
		// At most 100 taps, so a dialog that never shrinks cannot hang the test.
		for (int taps = 0; game.mDialogText.size() > keep && taps < 100; taps++) {
			touch(MotionEvent.ACTION_DOWN, 270, 461);
			waitMs(40);
			touch(MotionEvent.ACTION_UP, 270, 461);
			waitMs(40);
		}
	}

	/** New Game, then File 1 to 3, until the hero stands in the town. */
	public void newGame(int file) {
		tap(270, 662);
		// File buttons sit 100 pixels apart from 662, so File 3 is at 862.
		tap(270, 662 + 100 * (file - 1));
		// The result is not checked; callers assert on the state they expect.
		waitFor(() -> game.mState == SwordcraftGame.GameState.Cave && game.mTransitionEffect == SwordcraftGame.TransitionEffect.None, 5000);
	}

	public void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** Lets the game thread run, handling its messages on the main thread meanwhile. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The loop body runs at least once, so even wait 0 idles the main looper.
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			idle();
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Lets the game run for ms and on until it has drawn two more frames, so that a slow frame
	 * does not miss a touch held down or a hero set down meanwhile.
	 */
	public void waitFrames(long ms) {
		int posted = holder.framesPosted;
		waitMs(ms);
		waitFor(() -> holder.framesPosted >= posted + 2, 2000);
	}

	/** Waits up to ms for the condition, which the game thread makes true, read between frames. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!Between(condition)) {
			// Checked after the condition, so a condition already true never times out.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			waitMs(20);
		}
		return true;
	}

	private boolean Between(java.util.function.BooleanSupplier condition) {
		synchronized (holder) {
			return condition.getAsBoolean();
		}
	}

	private void idle() {
		// Runs what the game thread posted to the main thread, such as toasts and activity starts.
		shadowOf(Looper.getMainLooper()).idle();
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// toastsSeen keeps each toast from being printed twice. The view is the layout
		// ShadowTextToast builds.
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("toast: " + ((TextView) ((LinearLayout) toasts.get(toastsSeen).getView()).getChildAt(0)).getText());
		}
		Intent started;
		// Each started activity is taken off Robolectric's queue, so it is recorded only once.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + started.getAction() + " " + started.getData());
			startedActivities.add(started);
		}
	}

	public void saveFrame(File file) throws IOException {
		// The file must have a parent directory; the result of mkdirs is not checked.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			holder.copyFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame saved: " + file);
	}

	@Test
	public void run() throws IOException {
		start();
		for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
			// A blank line gives "" and, like an unknown command, is skipped. A missing argument
			// throws.
			String[] words = line.trim().split("\\s+");
			switch (words[0]) {
				case "down": touch(MotionEvent.ACTION_DOWN, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
				case "move": touch(MotionEvent.ACTION_MOVE, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
				case "up": touch(MotionEvent.ACTION_UP, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
				case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1])); break;
				case "wait": waitMs(Long.parseLong(words[1])); break;
				case "pause": controller.pause(); break;
				case "resume": controller.resume(); break;
				case "save": saveFrame(new File("target/frames/" + words[1] + ".png")); break;
				default: break;
			}
			// Stops reading once the script has made the activity finish, such as with BACK twice.
			if (activity.isFinishing()) {
				System.out.println("activity finished");
				break;
			}
		}
		stop();
	}
}
