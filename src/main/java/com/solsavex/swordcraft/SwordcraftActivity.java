/*
 * Hosts the game view in a portrait window without a title bar and forwards touch, key and
 * lifecycle events to it. Touch down, move and up set, update and clear a touch position. Pause,
 * resume and destroy pause, unpause and end the game.
 */
package com.solsavex.swordcraft;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.solsavex.grindfree.R;

public class SwordcraftActivity extends Activity {
	private SwordcraftView mSwordcraftView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		mSwordcraftView = (SwordcraftView) findViewById(R.id.Swordcraft);
		mSwordcraftView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mSwordcraftView.SetTouchPosition(event.getX(), event.getY());
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					mSwordcraftView.ClearTouchPosition();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					mSwordcraftView.UpdateTouchPosition(event.getX(), event.getY());
				}
				
				// Returning true consumes the gesture, so the move and up events of the same touch
				// keep arriving here.
				return true;
			}
		});

		mSwordcraftView.SetParentActivity(this);
	}
	
    @Override
    protected void onPause() {
        mSwordcraftView.getGame().pause();
        super.onPause();
    }
 
    @Override
    protected void onResume() {
    	mSwordcraftView.getGame().unpause();
        super.onResume();
    }
 
    @Override
    protected void onDestroy() {
        mSwordcraftView.getGame().setExiting();
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Menu is handled here and is not passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	this.mSwordcraftView.OnMenuPressed();
        }
        else {
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		// When the view handles Back, the default handling, which closes the activity, is
        		// skipped. Otherwise it runs below, as it does after the second Back on the title
        		// screen.
        		if(this.mSwordcraftView.OnBackPressed()) {
        			return handled;
        		}
        	}
        	else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        		// Search opens the store page and then still falls through to the default
        		// handling.
        		ShowMarketplace();
        	}
        	
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
        
    public void ShowMarketplace() {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=com.solsavex.grind"));
    	try {
    		startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		// No app store on this device: the page can't be opened, and the game goes on.
    	}
    }
}
