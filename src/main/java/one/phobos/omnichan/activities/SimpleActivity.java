package one.phobos.omnichan.activities;

import android.support.v7.app.AppCompatActivity;

/*
* Empty activity.
*/
public final class SimpleActivity extends AppCompatActivity {}
