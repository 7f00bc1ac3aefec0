package com.calrenor.tenchistv;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class TempActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_activity);


        // Shows a PlayerFragment in the layout's mainFrameLayout container, created fresh unless a
        // saved state brings the earlier one back.
        if (savedInstanceState != null) return;
        PlayerFragment fragment = new PlayerFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.mainFrameLayout, fragment, "");
        fragmentTransaction.commit();

    }
}
