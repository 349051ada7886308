/*
 * Shows the intro layout and closes itself when its close button is pressed, going back to the
 * screen that started it.
 */
package com.obsatia.autoclicker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Intro shown on the first open: how to set the app up, and a button that closes it.
 */
public class InitPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_popup);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only ends this activity; nothing is stored here, so whether the intro appears
                // again is decided by whoever starts it.
                finish();
            }
        });
    }
}
