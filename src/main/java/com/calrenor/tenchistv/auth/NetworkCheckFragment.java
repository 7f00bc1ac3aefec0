/*
 * Once the view is created, the fragment locks the activity to landscape, inflates its layout and
 * asks ConnectivityManager for the active network. If there is none, it only shows the sign image
 * and goes no further. If there is one, it starts IpTask, which fetches a JSON body from the ipify
 * service on a background thread. Back on the main thread, the task stores the "ip" field in the
 * shared AppState singleton and then adds AuthDownloadFragment to authFrameLayout, so each started
 * task triggers one hand-over.
 */
package com.calrenor.tenchistv.auth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Landing screen of the auth flow. It checks connectivity, records the device's public IP in
 * appState.ipAddress, and then hands over to AuthDownloadFragment.
 */
public class NetworkCheckFragment extends Fragment {

    private View rootView;
    AppState appState = AppState.getInstance();
    /**
     * Null until onCreateView finds the view, and checkConnection dereferences it, so
     * checkConnection must not run before that lookup.
     */
    ImageView signImage = null;

    // Looks up the device's public IP address, then shows the auth fragment
    private class IpTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Reads the whole response line by line and joins the lines with "\n". Any exception,
            // from opening the connection to reading the body, becomes the sentinel string
            // "error", which onIpReceived tests before parsing.
            try {
                URL url = new URL("https://api.ipify.org/?format=json");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                return sb.toString().trim();
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(String message) {
            onIpReceived(message);
        }

        protected void onIpReceived(String result) {
            super.onPostExecute(result);
            // If the lookup or the JSON parse fails, appState.ipAddress keeps its earlier value. The
            // auth fragment is shown in both cases.
            if (!result.equals("error")) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    appState.ipAddress = jObj.getString("ip");
                } catch (Exception e) {
                }
            }
            showAuthFragment();
        }
    }

    private void showAuthFragment(){
        // The request can finish after this fragment has been removed, and then there is no
        // attached manager to commit through.
        if (!isAdded()) {
            return;
        }
        Fragment fragment = new AuthDownloadFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // add rather than replace, so whatever already sits in authFrameLayout stays under the new
        // fragment; the tag is empty.
        ft.add(R.id.authFrameLayout, fragment, "");
        // The commit can arrive after the activity has saved its state, when a plain commit would
        // throw IllegalStateException; this variant accepts that the transaction may be lost on
        // restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = inflater.inflate(R.layout.fragment_auth_network, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        signImage = (ImageView) rootView.findViewById(R.id.signImageView);
        signImage.setVisibility(View.INVISIBLE);

        // Runs on every onCreateView, so each re-creation of the view starts a fresh check and,
        // with a network, another lookup and hand-over.
        checkConnection();
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void checkConnection(){
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null){
            signImage.setVisibility(View.VISIBLE);
        }else{
            signImage.setVisibility(View.INVISIBLE);
            // An AsyncTask instance can execute only once, so each check builds a new one.
            new IpTask().execute();
        }
    }
}
