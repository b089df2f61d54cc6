/*
 * Decides on each showRatePrompt call whether to show a rating dialog, using a launch counter and
 * a first-launch time kept in the private "apprater" preferences, and shares the app through a
 * chooser. The dialog needs at least three counted calls and three days since the first, and even
 * then appears on only about a fifth of calls. Its four buttons get listeners built around the
 * same editor, and every button except remind-later sets "dontshowagain", which ends all later
 * prompting.
 */
package com.dornenor.parallaxlite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public final class AppRater {

	/**
	 * Each call that gets past the dontshowagain check counts as one launch; the dialog is built
	 * in code rather than from a layout.
	 */
	public static void showRatePrompt(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if ( prefs.getBoolean("dontshowagain", false) ) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		
		// Get date of first launch
		long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means the time was never stored, so the first counted call starts the waiting
		// period at the current time.
		if ( date_firstlaunch == 0 )
		{
			date_firstlaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstlaunch);
		}
		
		// Wait at least 3 days before opening
		/*
		 * 86400000 milliseconds = 1 day
		 * 259200000 milliseconds = 3 days
		 * 604800000 milliseconds = 7 days
		 */
		if ( launch_count >= 3 )
		{
			// With a first launch at time T, this passes only from T plus 72 hours on, and only
			// once the counter has reached 3.
			if ( System.currentTimeMillis() >= date_firstlaunch + 3 * DateUtils.DAY_IN_MILLIS )
			{
				//Show rating dialog on about 20% of access attempts (if it has been 3 days)
				Random rand = new Random();
				rand.setSeed(System.currentTimeMillis());

				int x = rand.nextInt(500);

				// nextInt(500) yields 0 to 499; the 101 values from 250 to 350 give about a 20
				// percent chance on each qualifying call.
				if ( x <= 350 && x >= 250 )
				{
					Dialog dialog = new Dialog(context);
					dialog.setTitle(context.getString(R.string.rate) + " Parallax Live Wallpaper");
					
					LinearLayout ll = new LinearLayout(context);
					ll.setOrientation(LinearLayout.VERTICAL);
					
					TextView tv = new TextView(context);
					tv.setText(context.getString(R.string.ifyouenjoy) + " Parallax Live Wallpaper" +
							   context.getString(R.string.pleaserate) + "\n" +
							   context.getString(R.string.pleasegoogleplus) + "\n" + 
							   context.getString(R.string.thanksforsupport));
					tv.setWidth(240);
					tv.setPadding(4, 0, 4, 10);
					ll.addView(tv);
					
					Button b1 = new Button(context);
					b1.setText(context.getString(R.string.rate) + " Parallax Live Wallpaper");
					b1.setOnClickListener(new RateNowListener(editor,context,dialog));
					ll.addView(b1);
					
                    Button b2 = new Button(context);
                    b2.setText(R.string.remindlater);
                    b2.setOnClickListener(new RemindLaterListener(editor,dialog));
                    ll.addView(b2);
                    
                    Button b3 = new Button(context);
                    b3.setText(R.string.nothanks);
                    b3.setOnClickListener(new NoThanksListener(editor,dialog));
                    ll.addView(b3);

                    Button b4 = new Button(context);
                    b4.setText(R.string.str_sharebutton);
                    b4.setOnClickListener(new ShareListener(editor,context,dialog));
                    ll.addView(b4);

                    dialog.setContentView(ll);
					dialog.show();
				}
			}
		}
		
		// Runs whether or not the dialog was shown, saving the new count and first-launch time;
		// show does not wait for the user, so a button listener commits later through this same
		// editor.
		editor.commit();
	}
	
	/**
	 * Sends plain text made of the share text plus a store link built from this package's name,
	 * and lets the user pick the receiving app from a chooser titled with str_sharetype.
	 */
	public static void shareApp(final Context context) {
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide what to do with it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        String packageName = context.getPackageName();
        String link = "https://play.google.com/store/apps/details?id=" + packageName;
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.str_sharetext) + "\n\n" + link);
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.str_sharetype)));
	}
}
