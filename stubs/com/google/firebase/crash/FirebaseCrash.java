// Stand-in for Firebase Crash's FirebaseCrash: log, which only writes the message to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
