package com.elmevia.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens: an AppCompat activity, so that AppCompat dialogs and fragments
 * can be shown over any of them.
 */
public abstract class AbsActivity extends AppCompatActivity {
}
