/*
 * Handles the share button: it marks the prompt as never to be shown again, commits, opens the
 * share chooser through AppRater.shareApp and dismisses the dialog, so sharing ends prompting just
 * as rating does.
 */
package com.dornenor.parallaxlite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

final class ShareListener implements View.OnClickListener {
    private final SharedPreferences.Editor editor;
    private final Context context;
    private final Dialog dialog;

    ShareListener(SharedPreferences.Editor editor, Context context, Dialog dialog) {
        this.editor = editor;
        this.context = context;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }

        AppRater.shareApp(context);

        dialog.dismiss();
    }
}
