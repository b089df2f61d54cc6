/*
 * Handles the rating dialog's rate button: it sets dontshowagain and commits through the editor
 * shared with AppRater, opens a market details URI for this package, then dismisses the dialog.
 */
package com.dornenor.parallaxlite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateNowListener implements View.OnClickListener {
	private final SharedPreferences.Editor editor;
	private final Context context;
	private final Dialog dialog;
	
	RateNowListener(SharedPreferences.Editor editor, Context context, Dialog dialog) {
		this.editor = editor;
		this.context = context;
		this.dialog = dialog;
	}
	
	public final void onClick(View v) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		final String appPackageName = context.getPackageName();
		// The URI is built from the running package's name, so it opens the store entry for
		// whichever package is running.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		dialog.dismiss();
	}
}
