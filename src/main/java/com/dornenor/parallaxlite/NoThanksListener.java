/*
 * Handles the rating dialog's decline button: it sets dontshowagain through the shared apprater
 * editor and commits, so later showRatePrompt calls return at once, then closes the dialog.
 */
package com.dornenor.parallaxlite;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class NoThanksListener implements View.OnClickListener {

	private final SharedPreferences.Editor editor;
	private final Dialog dialog;
	
	NoThanksListener(SharedPreferences.Editor editor, Dialog dialog) {
		this.editor = editor;
		this.dialog = dialog;
	}
	
	public final void onClick(View v) {
		if ( editor != null )
		{
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}
}
