/*
 * Hosts the main screens. It goes full screen with the display kept on, loads the stored search
 * history into shared state, and attaches a first fragment chosen by the launching intent.
 */
package com.calrenor.tenchistv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.calrenor.tenchistv.database.HistoryDao;
import com.calrenor.tenchistv.main.DetailFragment;
import com.calrenor.tenchistv.main.MainFragment;

public class MainActivity extends FragmentActivity {
    AppState state = AppState.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Stops the screen from sleeping while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The history is loaded before the fragment is attached, so the fragment can read it from
        // AppState.
        HistoryDao dao = new HistoryDao(this);
        state.searchHistory = dao.getHistory();

        // The launching intent must carry a flag_init string: "1" opens MainFragment, and any
        // other value opens DetailFragment.
        String param = getIntent().getStringExtra("flag_init");
        Fragment fragment;
        if (param.equals("1")) {
            fragment = new MainFragment();
        } else {
            fragment = new DetailFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.mainFrameLayout, fragment, "");
        fragmentTransaction.commit();
    }

    // Every key release is consumed here.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return true;
    }

}
