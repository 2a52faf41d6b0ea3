package com.sellarel.android;

import android.content.Intent;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    /** The activity is singleTask, so a file shared while it is open comes here; FileUpload reads getIntent. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
