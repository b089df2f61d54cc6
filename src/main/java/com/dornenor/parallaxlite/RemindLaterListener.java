/*
 * Handles the remind-later button: resetting launch_count to 0 and date_firstlaunch to now makes
 * showRatePrompt wait again for three counted calls and three days.
 */
package com.dornenor.parallaxlite;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RemindLaterListener implements View.OnClickListener {

	private final SharedPreferences.Editor editor;
	private final Dialog dialog;
	
	RemindLaterListener(SharedPreferences.Editor editor, Dialog dialog) {
		this.editor = editor;
		this.dialog = dialog;
	}
	
	public final void onClick(View v) {
		if ( editor != null )
		{
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.putLong("launch_count", 0);
			editor.commit();
		}
		dialog.dismiss();
	}
}
