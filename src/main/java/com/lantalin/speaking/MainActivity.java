/*
 * On first creation only, fills the window's content area with Main_Fragment.newInstance(0); after
 * a recreation the saved fragment is restored instead.
 */
package com.lantalin.speaking;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, Main_Fragment.newInstance(0)).commit();
        }
    }
}
