package com.solsavex.swordcraft;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for a phone's text toast below SDK 30: its view is a LinearLayout whose first child
 * is the TextView, which SwordcraftView centres. Robolectric's own toast has no view.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// Robolectric's makeText still records the toast, so getTextOfLatestToast and
		// shownToastCount keep working.
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout layout = new LinearLayout(context);
		TextView textView = new TextView(context);
		textView.setText(text);
		layout.addView(textView);
		// The text is the layout's first child, which Launcher reads back when it prints toasts.
		toast.setView(layout);
		return toast;
	}
}
