/*
 * Puts MainFragment in as the whole content of the launcher screen.
 */
package com.obsatia.autoclicker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher screen. It shows MainFragment, the settings screen.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment()).commit();
        }
    }
}
