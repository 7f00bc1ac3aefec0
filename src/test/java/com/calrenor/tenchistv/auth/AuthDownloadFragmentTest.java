/*
 * Covers the update check that follows the network check, and the automatic login with saved
 * credentials. backendData restarts the Backend with one data row edited to publish a newer
 * version, drop the version row, or drop the APK size. Each test then polls for the screen or
 * intent expected and inspects the downloaded file, the Backend's recorded calls and the saved
 * preferences.
 */
package com.calrenor.tenchistv.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.ReportService;
import com.calrenor.tenchistv.model.Episode;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import standin.Backend;

public class AuthDownloadFragmentTest extends HostTest {

    @Test
    public void aHigherPublishedVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The published 1.5 is above the app's "1.0", so an update is downloaded.
        backendData("site|version=1.0", "site|version=1.5");
        host.start(host.launchIntent());
        assertTrue(host.until(() -> shown(AuthDownloadFragment.class) != null, Duration.ofSeconds(10)));
        View screen = shown(AuthDownloadFragment.class).getView();
        assertTrue(host.until(() -> host.startedActivities.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())),
                Duration.ofSeconds(20)));
        // Extra host time lets the progress view show its final values after the installer intent.
        host.step(1200);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressLayout).getVisibility());
        // 262144 bytes / 1024 = 256, shown as "256KB", matching the file's length below.
        assertEquals("256KB", ((TextView) screen.findViewById(R.id.updateTextView)).getText().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "Android/tenchistv.apk");
        assertEquals(262144, apk.length());
        // The last started intent hands the APK to the installer as a content URI from the file
        // provider.
        Intent install = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(".fileprovider3", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/Android/tenchistv.apk"));
        // An update ends the launch: no login call is made and no activity is left in front.
        assertTrue(Backend.calls("/api/auth/login").isEmpty());
        assertTrue(host.top() == null);
    }

    @Test
    public void aFailedVersionCheckGoesOnToAutoLogin() throws Exception {
        // With the version row removed, the check fails and the flow goes on to an automatic
        // login.
        backendData("site|version=1.0|apk_bytes=262144", "");
        host.start(host.launchIntent());
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
        assertEquals("automatic", Backend.calls("/api/auth/login").get(0).get("flag"));
    }

    @Test
    public void aFailedDownloadGoesOnToAutoLogin() throws Exception {
        // The version row keeps 1.5 but loses apk_bytes, so the download fails and the automatic
        // login follows.
        backendData("site|version=1.0|apk_bytes=262144", "site|version=1.5");
        host.start(host.launchIntent());
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
        assertEquals("automatic", Backend.calls("/api/auth/login").get(0).get("flag"));
    }

    @Test
    public void savedCredentialsTheBackendAcceptsOpenTheMainScreen() throws Exception {
        preferences().edit().putString("id", "ana@tenchis.example").putString("pwd", "ana123").commit();
        host.start(host.launchIntent());
        assertTrue(host.until(() -> host.top() instanceof MainActivity, Duration.ofSeconds(10)));

        // The main screen is opened with flag_init "1", and ReportService is the first service
        // started.
        assertEquals("1", host.top().getIntent().getStringExtra("flag_init"));
        assertEquals(ReportService.class.getName(), host.startedServices.get(0).getComponent().getClassName());
        Episode account = AppState.getInstance().account;
        assertEquals("7", account.getUserId());
        assertEquals("analima", account.getUsername());
        assertEquals("ana@tenchis.example", account.getMail());
        assertTrue(account.getLoginUid().startsWith("L7-"));
        Map<String, String> login = Backend.calls("/api/auth/login").get(0);
        assertEquals("automatic", login.get("flag"));
        // The login call carries the looked-up address, the device type "tv" and the manifest
        // version "1.0".
        assertEquals("127.0.0.1", login.get("ip"));
        assertEquals("tv", login.get("type"));
        assertEquals("1.0", login.get("version"));
        assertEquals("ana@tenchis.example", preferences().getString("id", null));
    }

    @Test
    public void savedCredentialsTheBackendRefusesAreBlankedAndTheLoginScreenShows() throws Exception {
        preferences().edit().putString("id", "ana@tenchis.example").putString("pwd", "wrong").commit();
        host.start(host.launchIntent());
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
        // Refused credentials are overwritten with "", not removed, and ReportService is not
        // started.
        assertEquals("", preferences().getString("id", null));
        assertEquals("", preferences().getString("pwd", null));
        assertTrue(host.startedServices.isEmpty());
    }
}
