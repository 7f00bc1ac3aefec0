/*
 * Shows the app version on a guide screen and waits for a back key to go back to the main menu.
 * onCreateView makes the root view focusable and gives it the key listener, and onKey then hands
 * control to openMainFragment. That method resets the shared AppState position and swaps
 * MainFragment into the same frame layout.
 */
package com.calrenor.tenchistv.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;

/**
 * Guide screen (menu 11). It shows only the version text, and back returns to the main menu.
 */
public class GuideFragment extends android.support.v4.app.Fragment implements View.OnKeyListener {

	/**
	 * The process-wide AppState instance; its menuId and level are what the main screen reads to
	 * decide where to start.
	 */
	AppState 			appState 			= AppState.getInstance();
	private	View 		rootView;
	private TextView 	versionTextView 	= null;

	private void openMainFragment() {
		// Both menuId and level go back to 0 before the main screen is built, as SettingFragment does.
		appState.menuId	= 0;
		appState.level	= 0;
		MainFragment	targetFragment = new MainFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mainFrameLayout, targetFragment);
		transaction.commit();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The screen is fixed to landscape whatever orientation the device reports.
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = inflater.inflate(R.layout.fragment_main_guide, container, false);
        // A view only gets key events while it holds focus, so it must be focusable in touch mode
        // and then ask for focus before the listener can hear the remote.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

		versionTextView = (TextView)rootView.findViewById(R.id.versionTextView);
		// getVersionName gives "1.0" for the manifest's name, so the text reads "v 1.0", or "v 0"
		// when the package info cannot be read.
		versionTextView.setText("v " + AppInfo.getVersionName(getActivity()));

        return rootView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key's release acts, so one press opens the main menu once and not on both down
        // and up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            	openMainFragment();
            	return true;
            }
        }
        // Every other key, and the down half of back, is not consumed and goes on to the activity.
        return false;
    }
}
