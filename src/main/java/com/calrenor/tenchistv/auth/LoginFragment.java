/*
 * Presents the manual sign-in screen, driven mainly by a remote's D-pad. Focus moves from the
 * email field to the password field and then to the root view, which stands in for the login
 * button. The fragment itself is the root view's key listener: it submits on Enter, centre or A,
 * or sends focus back up. A submission runs LoginRequestTask, which stores the profile in AppState
 * and opens MainActivity on success, or puts a message in statusText on failure. The device serial
 * for the request header is read only once AppState's permissions are granted, and statusText
 * blinks through a self-rescheduling background thread for as long as the view exists.
 */
package com.calrenor.tenchistv.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnKeyListener {

    private View rootView;

    AppState appState = AppState.getInstance();

    /**
     * Stays empty until the permissions are granted, so a login sent before then carries an empty
     * serial header.
     */
    private String deviceSerial = "";

    private EditText emailInput;
    private EditText passwordInput;

    /**
     * A TextView used as a button; its background switches to the selected drawable when focus
     * moves down onto the root view.
     */
    private TextView loginButton;
    private TextView statusText;

    /**
     * Same raw-AsyncTask pattern as the automatic login: a String[] of email, password and mode
     * goes in, and the response body or "error" comes out.
     */
    private class LoginRequestTask extends AsyncTask {

        String email = "";
        String password = "";

        /**
         * Sends the typed credentials with the flag "manual" and the serial captured earlier,
         * reading only params 0 and 1. The body is joined without line breaks, and the client is
         * shut down in finally.
         */
        protected String login(String... params) {

            email = params[0];
            password = params[1];

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(AppUrls.apiUrl + "/api/auth/login");
            request.setHeader("flag", "manual");
            request.setHeader("email", email);
            request.setHeader("password", password);
            request.setHeader("serial",deviceSerial);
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

            // result must be "success" for the profile to be stored; any other value clears the
            // saved credentials and shows the server's message.
            if (!result.equals("error")) {
                try {

                    JSONObject object = new JSONObject(result);
                    String loginResult = object.getString("result");
                    object.getString("status");
                    // The server's message is kept so it can be shown when the login is rejected.
                    final String msg = object.getString("message");

                    if (loginResult.equals("success")) {

                        appState.account.setUserId(object.getString("user_id"));
                        appState.account.setFirstName(object.getString("first_name"));
                        appState.account.setLastName(object.getString("last_name"));
                        appState.account.setUsername(object.getString("username"));
                        appState.account.setEmail(object.getString("email"));

                        String uid = object.getString("login_uid");
                        appState.account.setLoginUid(uid);

                        // Saving the pair lets the automatic login on the next start reuse it.
                        SharedPreferences.Editor editor = appState.preferences.edit();
                        editor.putString("id", email);
                        editor.putString("pwd", password);
                        editor.commit();

                        openMainActivity();
                    } else {

                        SharedPreferences.Editor editor = appState.preferences.edit();
                        editor.putString("id", "");
                        editor.putString("pwd", "");
                        editor.commit();

                        showStatus(true, msg);
                    }

                } catch (Exception err) {
                    // Unparseable replies and missing fields get a fixed message instead of the
                    // server's.
                    showStatus(true, "Login failed.");
                }
            } else {
                showStatus(true, "Login failed.");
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
     * Returns true without checking below Android M, and also when the context or the array is
     * null. Otherwise it returns false as soon as one permission is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        rootView = inflater.inflate(R.layout.fragment_auth_login, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(this);

        // Request code 200 is matched in onRequestPermissionsResult, which reads the serial once
        // the grant arrives.
        if (!hasPermissions(getContext(), appState.permissions)) {
            ActivityCompat.requestPermissions(getActivity(), appState.permissions, 200);
        } else {
            deviceSerial = AppInfo.getDeviceSerial(getContext());
        }

        emailInput = (EditText) rootView.findViewById(R.id.mailInput);

        InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm1.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);

        // Down, channel down or A on the email field moves to the password field; other keys fall
        // through to normal editing.
        emailInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) || (keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
                        moveFocus(emailInput, passwordInput);
                        return true;
                    }
                }
                return false;
            }
        });

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action advances only when the email is non-empty; returning
                // false leaves other actions to the default handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && !(emailInput.getText().toString()).equals("")) {
                    moveFocus(emailInput, passwordInput);
                    return true;
                }
                return false;
            }
        });

        passwordInput = (EditText) rootView.findViewById(R.id.pwdInput);

        InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);

        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Moving down highlights the button and hands focus to the root view, where
                    // the fragment's own onKey handles the next press.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)) {

                        loginButton.setBackgroundResource(R.drawable.auth_btn_bg_selected);
                        moveFocus(passwordInput, rootView);

                        return true;
                    }

                    if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_CHANNEL_UP)) {
                        moveFocus(passwordInput, emailInput);
                        return true;
                    }

                    // A on the password field submits straight away, moving focus to the button
                    // and hiding the keyboard first.
                    if ((keyCode == KeyEvent.KEYCODE_BUTTON_A)) {

                        moveFocus(passwordInput, loginButton);
                        hideKeyboard();

                        submitLogin();
                        return true;
                    }
                }

                return false;
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when the password is non-empty.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && !(passwordInput.getText().toString()).equals("")) {
                    moveFocus(passwordInput, loginButton);
                    hideKeyboard();

                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        loginButton = (TextView) rootView.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();

                // Both fields must be non-empty; otherwise only the status message changes and no
                // request is sent.
                if (!email.equals("") && !password.equals("")) {
                    submitLogin();
                } else {
                    showStatus(true, "Invalid Email or Password.");
                }
            }
        });

        // The email field gets the first focus.
        moveFocus(rootView, emailInput);

        statusText = (TextView) rootView.findViewById(R.id.statusAlarmTextView);
        // Started once per view creation; each step schedules the next.
        blinkStatus();

        // Starts with an empty, hidden message.
        showStatus(false, "");

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 200: {

                // Only the first result is checked, and a denial asks again at once, so the prompt
                // repeats until it is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    deviceSerial = AppInfo.getDeviceSerial(getContext());

                } else {

                    ActivityCompat.requestPermissions(getActivity(), appState.permissions, 200);
                }

                return;
            }
        }
    }

    /**
     * Used for every focus hop on this screen, including onto rootView, which acts as the button.
     */
    private void moveFocus(View currentView, View targetView) {
        currentView.clearFocus();
        targetView.requestFocus();
    }

    // Toggles the status text's visibility every two seconds, until the fragment's view is destroyed
    private void blinkStatus() {

        // Created on the calling thread, the UI thread in onCreateView, so the posted toggles run
        // where views may be touched.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // An interruption is ignored, so that toggle simply happens early.
                    Thread.sleep(2000);
                } catch (Exception Ex) {
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Once the view is destroyed, the chain stops here without starting
                        // another thread.
                        if (getView() == null) {
                            return;
                        }

                        if (statusText.getVisibility() == View.VISIBLE) {
                            statusText.setVisibility(View.INVISIBLE);
                        } else {
                            statusText.setVisibility(View.VISIBLE);
                        }

                        // Each toggle starts a new thread, so the status text flips visibility
                        // about every two seconds.
                        blinkStatus();
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the keyboard before each request; the mode travels with the credentials as the third
     * parameter.
     */
    private void startLogin(String email, String password, String mode) {

        hideKeyboard();

        new LoginRequestTask().execute(new String[]{email, password, mode});
    }

    private void submitLogin() {
        startLogin(emailInput.getText().toString(), passwordInput.getText().toString(), "login");
    }

    private void hideKeyboard() {

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showStatus(boolean isError, String message) {

        // The message is set while hidden, and the blink loop shows it within about two seconds
        // and keeps it flashing.
        statusText.setVisibility(View.INVISIBLE);

        statusText.setText(message);
    }

    private void openMainActivity() {

        // Same hand-off as the automatic login: "flag_init" is set to "1", then the auth activity
        // closes.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("flag_init", "1");

        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Key listener for the root view, which holds focus while the login button is highlighted.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Up removes the highlight and returns focus to the password field.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                loginButton.setBackgroundResource(R.drawable.auth_btn_bg);

                moveFocus(rootView, passwordInput);

                return true;
            }

            // Down is consumed, since nothing lies below the button.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {

            // Enter, centre or A act on key release, with the same empty-field check as a click on
            // the button.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_BUTTON_A)) {

                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();

                if (!email.equals("") && !password.equals("")) {
                    submitLogin();
                } else {
                    showStatus(true, "Invalid Email or Password.");
                }

                return true;
            }

            // Back and B are consumed on release and do nothing here.
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_B)) {

                return true;
            }
        }

        return false;
    }
}
