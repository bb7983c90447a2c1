/*
 * Keeps a start counter in private preferences named "rate" and shows a rating dialog once, when
 * the stored count reaches exactly RATE_AT. The dialog's positive button opens the store page for
 * this package, and sharedManager returns a single shared instance.
 */
package com.welbelix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's starts and asks once, at the RATE_AT-th, for a rating.
 */
public class RateManager {
    public static final int RATE_AT = 5;
    private static final String KEY_COUNT = "start_count";
    private static RateManager manager;

    public static synchronized RateManager sharedManager() {
        if (manager == null) {
            manager = new RateManager();
        }
        return manager;
    }

    public void updateRate(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("rate", Activity.MODE_PRIVATE);
        // The counter grows on every call and is saved with apply. Because the check is !=
        // RATE_AT, going from 4 to 5 shows the dialog, while 5 to 6 and every later call return
        // here.
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count != RATE_AT) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("喜欢这个应用吗？给个好评吧")
                .setPositiveButton("去评分", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target comes from getPackageName(), so the page always follows the
                        // installed package.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("不了", null)
                .show();
    }
}
