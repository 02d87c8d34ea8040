/*
 * A SurfaceView that hands its surface to the SwordcraftGame thread and turns touches and hardware
 * keys into game actions based on the current game state. The game reports back through mHandler,
 * which shows toasts or opens the store page. Back and warp requests need two presses within 3000
 * ms: the first records the time and shows a toast, the second acts.
 */
package com.solsavex.swordcraft;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// The main View in which the game will run
class SwordcraftView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Starting at -1 makes the first press always count as a first press, since the current time
	 * minus -1 is far above 3000.
	 */
	private long mBackPressTime = -1;
	private long mSearchPressTime = -1;
	private boolean mQuitting = false;
	
	private Context mContext;
	private Handler mHandler;

	private SwordcraftGame mGame;
	private SwordcraftActivity mParentActivity;
	private Toast mToast;
	
	public SwordcraftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        // The handler is bound to the thread that constructs the view, so game messages are
        // handled there. A message with a "market" key opens the store. Any other message must
        // carry a "text" string, which is shown briefly, or for longer when it contains "REVIVE".
        mHandler = new Handler() {
        	@Override
            public void handleMessage(Message message) {
        		Bundle data = message.getData();
        		
        		if (data.containsKey("market")) {
        			mParentActivity.ShowMarketplace();
        		}
        		else {
	    			String text = message.getData().getString("text");
	    			mToast = Toast.makeText(mContext, text, text.indexOf("REVIVE") == -1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);

	    			// Center text
	    			LinearLayout layout = (LinearLayout)mToast.getView();
	    			TextView tv = (TextView)layout.getChildAt(0);
	    			tv.setGravity(Gravity.CENTER_HORIZONTAL);

	    			// Position at the bottom of the screen
	    			mToast.setGravity(Gravity.BOTTOM, 0, 0);
	    			mToast.show();
        		}
            }
        };
        
        mGame = new SwordcraftGame(holder, context, mHandler);
        setFocusable(true);
	}

	public SwordcraftGame getGame() {
		return this.mGame;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) {
        	mGame.pause();
        }
        else {
        	mGame.unpause();
        }
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mGame.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mGame.mSurfaceHolder = holder;
		mGame.mContext = mContext;
		
		mGame.setRunning(true);

		// A Thread can be started only once, so when the surface is created again only the running
		// flag is set.
		if(mGame.getState() == Thread.State.NEW) {
			mGame.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mGame.setRunning(false);
	}
	
	public void SetTouchPosition(float x, float y) {
		// Show debug mode
		if (y < 60 && x < 20) {
			mGame.EnableDebugMode();
		}
		// If we're in-game, path our player
		else if (mGame.mState == SwordcraftGame.GameState.Cave) {
			mGame.QueueHeroPathfinding(x, y);
		}
		else if (mGame.mState == SwordcraftGame.GameState.Title) {
			mGame.HandleTitleScreenPress(x, y);
		}
	}
	
	public void UpdateTouchPosition(float x, float y) {
		if (mGame.mState == SwordcraftGame.GameState.Cave) {
			mGame.RequeueHeroPathfinding(x, y);
		}
	}
	
	public void ClearTouchPosition() {
		// Releasing a touch while the inventory is open closes it.
		if (mGame.mState == SwordcraftGame.GameState.Title) {
			mGame.HandleTitleScreenRelease();
		}
		else if (mGame.mState == SwordcraftGame.GameState.Inventory) {
			mGame.ToggleInventory();
		}
		else {
			mGame.ClearHeroPathfinding();
		}
	}
	
	public void OnMenuPressed() {
		// Menu only opens the inventory and never closes it.
		if (mGame.mState != SwordcraftGame.GameState.Inventory) {
			mGame.ToggleInventory();
		}
	}
	
	public boolean OnBackPressed() {
		boolean backPressHandled = true;

		// While quitting or during a transition, Back is swallowed: true is returned and nothing
		// else happens.
		if(!mQuitting && mGame.mTransitionEffect == SwordcraftGame.TransitionEffect.None) {
			if (mGame.mState == SwordcraftGame.GameState.Inventory) {
				mGame.ToggleInventory();
			}
			else if (mGame.mState == SwordcraftGame.GameState.Cave && !mGame.IsInTown() && mGame.mHero.hasAmulet) {
				OnSearchPressed();
			}
			else if (mGame.mState == SwordcraftGame.GameState.Title) {
				if (mGame.mTitleState == SwordcraftGame.TitleState.Initial) {
					long time = System.currentTimeMillis();
					// A second Back within 3000 ms on the initial title screen returns false, so
					// the activity applies its default Back handling.
					if ((time - mBackPressTime) < 3000) {
						mQuitting = true;
						backPressHandled = false;
					}
					else {
						mBackPressTime = System.currentTimeMillis();

						mToast = Toast.makeText(mContext, "Press BACK again to QUIT", Toast.LENGTH_LONG);
		    			LinearLayout layout = (LinearLayout)mToast.getView();
		    			TextView tv = (TextView)layout.getChildAt(0);
		    			tv.setGravity(Gravity.CENTER_HORIZONTAL);

		    			mToast.setGravity(Gravity.BOTTOM, 0, 0);
		    			mToast.show();
					}
				}
				// Back to initial screen
				else {
					mGame.mTitleState = SwordcraftGame.TitleState.Initial;
				}
			}
			else {
				long time = System.currentTimeMillis();

				// Elsewhere, a second Back within 3000 ms queues a transition to the title screen.
				if ((time - mBackPressTime) < 3000) {
					mGame.QueueTransition(SwordcraftGame.TransitionState.Title);
				}
				else {
					mBackPressTime = System.currentTimeMillis();

					mToast = Toast.makeText(mContext, "Press BACK again to return to TITLE SCREEN", Toast.LENGTH_SHORT);
	    			LinearLayout layout = (LinearLayout)mToast.getView();
	    			TextView tv = (TextView)layout.getChildAt(0);
	    			tv.setGravity(Gravity.CENTER_HORIZONTAL);

	    			mToast.setGravity(Gravity.BOTTOM, 0, 0);
	    			mToast.show();
				}
			}
		}
		
		return backPressHandled;
	}
	
	public void OnSearchPressed() {
		// Warping is also allowed without the amulet when the cave's monsterTypes is exactly "p".
		// It has its own press timer, separate from the Back timer.
		boolean available = mGame.mHero.hasAmulet || mGame.mMap.mCurCave.monsterTypes.equals("p");
		
		if (available) {
			long time = System.currentTimeMillis();

			if ((time - mSearchPressTime) < 3000) {
				mGame.WarpToTown();
			}
			else {
				mSearchPressTime = System.currentTimeMillis();
				mToast = Toast.makeText(mContext, "Press BACK again to WARP", Toast.LENGTH_SHORT);
				LinearLayout layout = (LinearLayout)mToast.getView();
				TextView tv = (TextView)layout.getChildAt(0);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				mToast.setGravity(Gravity.BOTTOM, 0, 0);
    			mToast.show();
			}	
		}
	}

	public void SetParentActivity(SwordcraftActivity parent) {
		mParentActivity = parent;
	}
}
