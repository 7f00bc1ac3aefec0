/*
 * Prepares shared state and gates app startup on runtime permissions. onCreate resets the eight
 * item lists and opens the preferences store. It then either asks for the whole permission set or,
 * when all are held, shows the network check fragment. Once everything is granted, the result
 * handler restarts the app through its launch intent, so the next onCreate passes the check and
 * shows the fragment. Request code 200 ties the request to its result.
 */
package com.calrenor.tenchistv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.calrenor.tenchistv.auth.NetworkCheckFragment;
import com.calrenor.tenchistv.model.VodItem;

import java.util.ArrayList;

public class AuthActivity extends AppCompatActivity {
    AppState state = AppState.getInstance();

    /**
     * Returns false at the first permission not granted. Below API 23, or with a null context or
     * list, it returns true without checking, since runtime grants exist only from API 23.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds the fragment without putting the transaction on the back stack.
     */
    private void showFragment() {
        NetworkCheckFragment fragment = new NetworkCheckFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.authFrameLayout, fragment, "");
        fragmentTransaction.commit();
    }

    /**
     * Relaunches this package's launcher activity; CLEAR_TOP drops any activities above an
     * existing copy of it in the task.
     */
    private void restartApp() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Runs full screen with the soft keyboard kept hidden.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Gives the shared state eight empty lists, the same count as the eight-slot arrays in
        // AppState.
        state.itemLists.clear();
        for (Integer num = 0; num < 8; num++) {
            ArrayList<VodItem> list = new ArrayList<VodItem>();
            state.itemLists.add(list);
        }
        // The store is named after the app_name string resource and is private to the app.
        state.preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        // Returning here leaves the screen empty until the grant result arrives and triggers a
        // restart.
        if (!hasPermissions(this, state.permissions)) {
            ActivityCompat.requestPermissions(this, state.permissions, 200);
            return;
        }
        // A saved state brings back the fragments shown before.
        if (savedInstanceState == null) showFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                // The app restarts once every permission is granted. Otherwise the same permission
                // set is requested again, unless each refused one was refused for good.
                if (grantResults.length > 0 && hasPermissions(this, state.permissions)) {
                    restartApp();
                } else {
                    for (String permission : state.permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            ActivityCompat.requestPermissions(this, state.permissions, 200);
                            break;
                        }
                    }
                }
                break;
        }
    }
}
