/*
 * On Android O and later the navigation bar is painted black at creation. updateNavBarColor
 * switches between a black bar and a white bar that carries the light-navigation-bar flag, so
 * icons on the white bar draw dark.
 */
package com.prinorix.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateNavBarColor(true);
        }
    }

    void updateNavBarColor(boolean isDarkModeOn) {
        // Set the navigation bar color
        getWindow().setNavigationBarColor(isDarkModeOn ? Color.BLACK : Color.WHITE);

        // Only the light case touches the system UI flags; OR-ing keeps any flags already set.
        if (!isDarkModeOn) {
            // Change the icon color to dark when in light mode
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

}
