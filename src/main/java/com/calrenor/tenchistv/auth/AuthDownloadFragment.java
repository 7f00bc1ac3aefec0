/*
 * Decides at startup between updating the app and signing in. onCreateView starts
 * VersionCheckTask, which reads a version number from the website. If that number is greater than
 * the installed version name, startDownload saves the APK to external storage while a repeating
 * timer copies downloadProgress and progressText onto the screen; the task then hands the file to
 * the package installer and finishes the activity. Otherwise, or if the download fails, autoLogin
 * sends the saved credentials through LoginTask, which opens MainActivity on success or adds
 * LoginFragment for a manual sign-in. Failed requests are reported between steps as the plain
 * string "error".
 */
package com.calrenor.tenchistv.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.ReportService;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AuthDownloadFragment extends Fragment {

    private View rootView;

    /**
     * Shared singleton whose preferences hold the saved "id" and "pwd", and whose account receives
     * the profile fields after a successful login.
     */
    AppState appState = AppState.getInstance();

    /**
     * Appended to AppUrls.websiteUrl to form the address of the plain-text remote version number.
     */
    private String remoteName = "tenchistv";
    /**
     * Used both as the download path under AppUrls.websiteUrl and as the local file name inside
     * folderName on external storage.
     */
    private String apkFileName = "tenchistv.apk";
    private String folderName = "Android";

    private LinearLayout progressLayout;
    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * Written by DownloadTask on its background thread and read by the timer on the UI thread; it
     * ranges from 0 to 10000 to match the progress bar's maximum.
     */
    private int downloadProgress;
    /**
     * Kilobytes received so far as text, for example "500KB", shown by the timer under the bar.
     */
    private String progressText = "";

    /**
     * Opens the system installer for the downloaded APK. From Android N it uses a content URI from
     * FileProvider with read permission; older versions get a plain file URI.
     */
    private void installApk(File file) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getActivity(), ".fileprovider3", file);
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);

    }

    /**
     * Reads the credentials saved by an earlier successful login. When none were saved, both are
     * empty strings and are sent as they are, so the server's answer decides whether the sign-in
     * screen appears.
     */
    private void autoLogin() {

        String id = appState.preferences.getString("id", "");
        String pwd = appState.preferences.getString("pwd", "");

        new LoginTask().execute(new String[]{id, pwd, "check"});
    }

    /**
     * Raw AsyncTask: its params are the email, password and mode, doInBackground casts them to
     * String[], and onPostExecute casts the result back to String.
     */
    private class LoginTask extends AsyncTask {

        String email = "";
        String password = "";
        String mode = "";

        /**
         * Sends the credentials and device details as headers of a GET request flagged
         * "automatic". It returns the whole response body joined without line breaks, or "error"
         * on any exception. The connection manager is shut down in finally, so each call's client
         * is released whether or not the request succeeded.
         */
        protected String login(String... params) {

            email = params[0];
            password = params[1];
            mode = params[2];

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(AppUrls.apiUrl + "/api/auth/login");
            request.setHeader("flag", "automatic");
            request.setHeader("email", email);
            request.setHeader("password", password);
            request.setHeader("serial", AppInfo.getDeviceSerial(getContext()));
            request.setHeader("ip", appState.ipAddress);
            request.setHeader("mac", AppInfo.getMacAddress());
            request.setHeader("type", "tv");
            request.setHeader("version", AppInfo.getVersionName(getActivity()));

            try {

                HttpResponse response = httpclient.execute(request);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line);
                }
                return builder.toString();

            } catch (Exception e) {
                return "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

        }

        protected void onLoginResult(String result) {

            super.onPostExecute(result);

            // Anything other than a JSON object with result "success" and every field read below
            // leads to the sign-in screen; a missing key makes getString throw and lands in the
            // catch.
            if (!result.equals("error")) {
                try {

                    JSONObject object = new JSONObject(result);
                    String loginResult = object.getString("result");
                    // status and message are read only so that a reply missing them throws and is
                    // routed to openSignUp.
                    object.getString("status");
                    object.getString("message");

                    if (loginResult.equals("success")) {

                        appState.account.setUserId(object.getString("user_id"));
                        appState.account.setFirstName(object.getString("first_name"));
                        appState.account.setLastName(object.getString("last_name"));
                        appState.account.setUsername(object.getString("username"));
                        appState.account.setEmail(object.getString("email"));

                        String uid = object.getString("login_uid");
                        appState.account.setLoginUid(uid);

                        // The credentials are saved again so the next start can sign in
                        // automatically.
                        SharedPreferences.Editor editor = appState.preferences.edit();
                        editor.putString("id", email);
                        editor.putString("pwd", password);
                        editor.commit();

                        // ReportService is started here, before MainActivity opens.
                        Intent serviceIntent = new Intent(getActivity(), ReportService.class);
                        getActivity().startService(serviceIntent);

                        openMainActivity();
                    } else {

                        // A rejected login wipes the saved credentials so the next start does not
                        // send them again.
                        SharedPreferences.Editor editor = appState.preferences.edit();
                        editor.putString("id", "");
                        editor.putString("pwd", "");
                        editor.commit();

                        openSignUp();

                    }

                } catch (Exception err) {
                    openSignUp();
                }
            } else {
                openSignUp();
            }
        }

        protected Object doInBackground(Object[] params) {
            return login((String[]) params);
        }

        protected void onCancelled() {
        }

        protected void onPostExecute(Object result) {
            onLoginResult((String) result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Skips the transaction once the fragment is detached, because getFragmentManager and
     * getContext then have no host to work with.
     */
    private void openSignUp() {
        if (!isAdded()) {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // LoginFragment is added on top in authFrameLayout rather than replacing this fragment,
        // and is tagged with the sign-up label string.
        LoginFragment singUpFragment = new LoginFragment();
        fragmentTransaction.add(R.id.authFrameLayout, singUpFragment, getContext().getResources().getString(R.string.lbl_sign_up));
        // Allowed even after the activity's state is saved, which can happen because this runs
        // whenever the network reply arrives.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void openMainActivity() {

        // Passes "flag_init" set to "1" to MainActivity, then finishes the auth activity so Back
        // does not return to it.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("flag_init", "1");

        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        rootView = inflater.inflate(R.layout.fragment_auth_download, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        progressLayout = (LinearLayout) rootView.findViewById(R.id.progressLayout);
        statusText = (TextView) rootView.findViewById(R.id.updateTextView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.updateProgress);

        // The version check starts as soon as the view exists; progressLayout keeps its layout
        // default until an update is found.
        VersionCheckTask versionCheck = new VersionCheckTask();
        versionCheck.execute();

        return rootView;
    }

    private class VersionCheckTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return this.fetchRemoteVersion();

        }

        @Override
        protected void onPostExecute(String result) {
            this.onVersionChecked(result);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Reads the whole response, trims it and returns it, for example "1.3"; any failure to
         * connect or read returns "error".
         */
        protected String fetchRemoteVersion() {

            try {

                String targetURL = AppUrls.websiteUrl + remoteName;

                URL updateURL = new URL(targetURL);
                HttpURLConnection connection = (HttpURLConnection) updateURL.openConnection();

                StringBuilder builder = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }

                return builder.toString().trim();

            } catch (Exception e) {
                return "error";
            }
        }

        protected void onVersionChecked(String result) {

            // The reply can arrive after the fragment is detached, when getActivity would be null.
            if (!isAdded()) {
                return;
            }

            // Both versions are compared as floats. For example, installed "1.2" against remote
            // "1.3" gives 1.2 < 1.3 and starts an update, while an equal or lower remote number,
            // or "error", goes straight to autoLogin.
            float versionCode = Float.parseFloat(AppInfo.getVersionName(getActivity()));

            boolean update = false;

            if (result.equals("error")) {

            } else {

                float remoteCode = Float.parseFloat(result);

                if (versionCode < remoteCode) {
                    update = true;
                }
            }

            if (update) {

                progressLayout.setVisibility(View.VISIBLE);
                startDownload();

            } else {

                autoLogin();

            }
        }
    }

    /**
     * Downloads the APK on a background thread, then installs it and closes the activity.
     * errorCode stays 0 on success, becomes 1 when the file cannot be opened, and 2 for any other
     * failure.
     */
    public class DownloadTask extends AsyncTask<String, Object, Void> {

        private Context context;
        int errorCode = 0;

        protected Void doInBackground(String... params) {

            try {

                URL url = new URL(params[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                // Content length from the response header, used as the divisor for the progress
                // value.
                int lenghtOfFile = httpURLConnection.getContentLength();
                File SDCardRoot = Environment.getExternalStorageDirectory();
                File dirsFolder = new File(SDCardRoot, folderName);
                dirsFolder.mkdirs();
                File file = new File(dirsFolder, apkFileName);
                // Any earlier copy is deleted before writing, so a leftover APK is replaced.
                if (file.exists())
                    file.delete();
                try (FileOutputStream fileOutput = new FileOutputStream(file);
                     InputStream inputStream = httpURLConnection.getInputStream()) {
                    // Reads in 1024-byte chunks. After each chunk only the shared fields are
                    // updated, and the timer shows them; for example, 512000 of 1024000 bytes
                    // gives 5000 and "500KB".
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    int total = 0;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                        total += bufferLength;
                        // Progress is scaled to 0..10000 to match the progress bar's maximum
                        downloadProgress = Math.round((float) total / lenghtOfFile * 10000);
                        progressText = String.valueOf(total / 1024) + "KB";
                    }
                    fileOutput.flush();
                }

                // Points to the same path the download was written to.
                File outputFile = new File(SDCardRoot, folderName + "/" + apkFileName);
                installApk(outputFile);

                getActivity().finish();

            } catch (FileNotFoundException e) {
                errorCode = 1;
                Log.e(File.class.getSimpleName(), "FileNotFoundException! " + e);
            } catch (Exception e) {
                errorCode = 2;
                Log.e("UpdateAPP", "Exception " + e);
            }

            return null;
        }

        public void onPreExecute() {
        }

        public void onPostExecute(Void result) {

            onDownloadResult(result);

        }

        public void onDownloadResult(Void result) {

            // Only a failed download falls back to the automatic login; on success the activity
            // has already been asked to finish, so nothing runs here.
            if (errorCode != 0 && isAdded()) {
                autoLogin();
            }
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }

    /**
     * Resets the shared progress fields and shows the bar before starting the task, so the first
     * timer tick shows zero rather than a value from an earlier run.
     */
    public void startDownload() {

        DownloadTask downloadTask = new DownloadTask();

        downloadProgress = 0;
        progressText = "";

        // 10000 steps give the bar a resolution of a hundredth of a percent, matching the scale
        // used in DownloadTask.
        progressBar.setMax(10000);
        progressBar.setProgress(downloadProgress);
        progressBar.setVisibility(View.VISIBLE);

        downloadTask.setContext(getContext());
        downloadTask.execute(AppUrls.websiteUrl + apkFileName);

        startProgressTimer();
    }

    // Refreshes the progress display every second and restarts itself when finished, until the view is destroyed
    public void startProgressTimer() {

        // Runs for three seconds with a tick every second, so the display refreshes about once a
        // second.
        CountDownTimer timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {

                progressBar.setProgress(downloadProgress);
                statusText.setText(progressText);
            }

            @Override
            public void onFinish() {

                // getView is null once the view is destroyed, which ends the chain of timers.
                if (getView() != null) {
                    startProgressTimer();
                }
            }
        };

        timer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
