/*
 * Settings screen: it shows the account's name and mail with a masked password, plus a two-entry
 * menu (Logout, Clear history) driven by D-pad keys or clicks. The cursor is clamped into the menu
 * and passed to SettingAdapter, and confirming runs the action for that index. Logout asks the
 * server first, and only on the exact reply "success" does it blank the stored credentials and
 * relaunch the app. Clearing history wipes both local stores and returns to the main screen, as
 * Back does.
 */
package com.calrenor.tenchistv.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.SettingAdapter;
import com.calrenor.tenchistv.database.HistoryDao;
import com.calrenor.tenchistv.database.VodRecentDao;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SettingFragment extends android.support.v4.app.Fragment implements View.OnKeyListener {
	
	/**
	 * Singleton that supplies the account shown here and the preferences that logout clears.
	 */
	AppState 			appState 			= AppState.getInstance();
	private	View 		rootView;
	private TextView 	versionTextView 	= null;
	private TextView	nameTextView		= null;
	private TextView	mailTextView		= null;
	private TextView	pwdTextView			= null;
	private TextView	expireTextView		= null;
	private ListView	btnListView			= null;
	
	/**
	 * Cursor into menuItems. Key presses may push it out of range until refreshSelection clamps
	 * it.
	 */
	private int						selectedIndex 	= 0;
	private ArrayList<String>		menuItems 		= new ArrayList<String>();
	private SettingAdapter			menuAdapter 	= null;
	
	/**
	 * Clamps, then redraws: with two entries, 2 becomes 1 and -1 becomes 0. The upper clamp runs
	 * first, so an empty menu ends at 0 rather than -1.
	 */
	private void refreshSelection() {
		if(selectedIndex >= menuItems.size()) {
			selectedIndex = menuItems.size()-1;
		}
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		menuAdapter.setSelectedIndex(selectedIndex);
		menuAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Indices follow the order entries are added in onCreateView(): 0 is "Logout" and 1 is "Clear history".
	 * Any other index does nothing.
	 */
	private void performSelectedAction() {
		switch(selectedIndex) {
			case 0:
				LogoutTask task = new LogoutTask();
				task.execute();
				break;
			case 1:
				clearHistoryAndReturn();
				break;
		}
	}
	
	/**
	 * The stored id and pwd are blanked with commit, which writes synchronously, before the
	 * process exits. The app is then started again from its launch intent, with the back stack
	 * cleared.
	 */
	private void logout() {
		SharedPreferences.Editor editor = appState.preferences.edit();
		editor.putString("id", "");
		editor.putString("pwd", "");
		editor.commit();
		Intent i = getContext().getPackageManager().getLaunchIntentForPackage( getContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		getActivity().finish();
		System.exit(0);
	}
	
	private void openMainFragment() {
		// Both menuId and level go back to 0 before the main screen is built. Zero matches none of the
		// menuId cases that CategoryFragment switches on.
		appState.menuId	= 0;
		appState.level	= 0;
		MainFragment	targetFragment = new MainFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mainFrameLayout, targetFragment);
		transaction.commit();
	}
	
	/**
	 * Both the recent store and the history store are cleared before returning to the main screen.
	 */
	private void clearHistoryAndReturn() {
		VodRecentDao	recentDao 	= new VodRecentDao(getActivity());
		recentDao.clearRecent();
		HistoryDao		historyDao 	= new HistoryDao(getActivity());
		historyDao.clearHistory();
		openMainFragment();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = inflater.inflate(R.layout.fragment_main_setting, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);
        
		versionTextView = (TextView)rootView.findViewById(R.id.versionTextView);
		versionTextView.setText("v " + AppInfo.getVersionName(getActivity()));
        
        nameTextView = (TextView)rootView.findViewById(R.id.nameTextView);
		nameTextView.setText(appState.account.getName());
        mailTextView = (TextView)rootView.findViewById(R.id.mailTextView);
		mailTextView.setText(appState.account.getMail());
        pwdTextView = (TextView)rootView.findViewById(R.id.pwdTextView);
		pwdTextView.setText("*****");
        expireTextView = (TextView)rootView.findViewById(R.id.expireTextView);
		expireTextView.setText("");

		btnListView = (ListView)rootView.findViewById(R.id.btnListView);
		// This insertion order fixes the indices that performSelectedAction switches on.
		menuItems.add("Logout");
		menuItems.add("Clear history");
		menuAdapter = new SettingAdapter(getContext(), menuItems);
		
		// The list's height is known only after layout. Each row gets a quarter of it (for
		// example, 400 px gives 100 px per row), and the adapter is attached only once those sizes
		// are set.
		btnListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				int itemWidth = btnListView.getWidth();
				int itemHeight = btnListView.getHeight() / 4;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btnListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					btnListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				menuAdapter.setItemSize(itemWidth, itemHeight);
		        btnListView.setAdapter(menuAdapter);
		        refreshSelection();
	        }
        });
		
		// A click moves the cursor to the clicked row and runs that row's action at once.
		btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                performSelectedAction();
            }
        });

        return rootView;
    }

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Cursor moves happen on key down, and refreshSelection keeps the result within the two
        // entries.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            	selectedIndex--;
            	refreshSelection();
            	return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            	selectedIndex++;
            	refreshSelection();
            	return true;
            }
        }
        // Actions fire on key release. Back always returns to the main screen without changing any
        // setting.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            	performSelectedAction();
            	return true;
            }
            if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            	openMainFragment();
            	return true;
            }
        }
        return false;
    }

	private class LogoutTask extends AsyncTask<Void, Void, String> {
		/**
		 * The request runs on the task's background thread. On failure, the exception's message is
		 * returned instead of the body, and onPostExecute acts only on the exact text "success".
		 */
		protected String requestLogout(Void... params) {
	        HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(AppUrls.apiUrl+"/api/auth/logout");
			// Sends appState.account.getLoginUid() in the "status" header to identify the session
			// being ended.
			get.setHeader("status", appState.account.getLoginUid());
	        try {
	        	HttpResponse response = client.execute(get);
	            // Lines are joined without separators because readLine strips line endings, so a
	            // body of "success" followed by a newline still compares equal.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            StringBuilder	builder = new StringBuilder();
	            String line;
	            while ((line = reader.readLine()) != null) {
	                builder.append(line);
	            }
	            reader.close();
	            return builder.toString();
	        } catch (Exception e) {
	        	return e.getMessage();
	        } finally {
	        	// The client's connections are shut down in finally, after both a successful read
	        	// and an exception.
	        	client.getConnectionManager().shutdown();
	        }
	    }
		
		@Override protected String doInBackground(Void... params) {
			return requestLogout(params);
		}
		
		@Override protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Any other result, including an exception message, leaves the user logged in and the
		 * screen unchanged.
		 */
		@Override protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("success".equals(result)) {
				logout();
			}
		}
		
	    @Override protected void onCancelled() {
	    }
	}
}
