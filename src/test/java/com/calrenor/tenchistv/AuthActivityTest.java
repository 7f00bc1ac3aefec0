/*
 * Drives AuthActivity from launch through permissions, the network check and the address lookup,
 * up to the update check and login screens. Each test starts a fresh app in host, sometimes with a
 * permission denied, no active network or the Backend stopped. It then steps host time or polls
 * with until, and checks the fragments shown, the intents started and the AppState fields.
 */
package com.calrenor.tenchistv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.calrenor.tenchistv.auth.AuthDownloadFragment;
import com.calrenor.tenchistv.auth.LoginFragment;
import com.calrenor.tenchistv.auth.NetworkCheckFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;
import java.util.Arrays;

import standin.Backend;
import standin.Host;

public class AuthActivityTest extends HostTest {

    @Test
    public void missingPermissionIsAskedForAgainUntilGrantedThenTheAppRestarts() throws Exception {
        // Only the last permission in AppState's list is refused, so the request still asks for
        // the whole list.
        String[] asked = AppState.getInstance().permissions;
        shadowOf(host.app).denyPermissions(asked[asked.length - 1]);
        // As after a refusal that was not for good, the system would let the app ask again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[asked.length - 1], true);
        AuthActivity activity = host.start(host.launchIntent());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks with request code 200, before any fragment exists, and after setting
        // up all 8 item-list slots.
        assertEquals(200, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);
        assertEquals(8, AppState.getInstance().itemLists.size());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // Answering with a refusal makes the activity ask again, seen as a new request object for
        // the same names.
        host.answerPermissions(activity, false);
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(request, again);
        assertArrayEquals(asked, again.requestedPermissions);

        host.answerPermissions(activity, true);
        host.step(Host.STEP_MS);
        // The first started intent that names a component is the one the activity started itself
        // after the grant. It restarts AuthActivity with CLEAR_TOP.
        Intent restart = host.startedActivities.stream().filter(i -> i.getComponent() != null).findFirst().get();
        assertEquals(AuthActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aPermissionRefusedForGoodEndsTheAsking() throws Exception {
        String[] asked = AppState.getInstance().permissions;
        // No rationale flag is set for this permission, so its refusal counts as final.
        shadowOf(host.app).denyPermissions("android.permission.READ_PHONE_STATE");
        AuthActivity activity = host.start(host.launchIntent());
        // The system answers at once: the install-time permissions granted, the refused one denied.
        int[] results = new int[asked.length];
        results[Arrays.asList(asked).indexOf("android.permission.READ_PHONE_STATE")] = PackageManager.PERMISSION_DENIED;
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        host.step(Host.STEP_MS);
        // The counts stay at one, so no restart and no second activity follow the final refusal.
        assertEquals(1, host.startedActivities.size());
        assertEquals(1, host.running.size());
    }

    @Test
    public void withEveryPermissionTheNetworkCheckStoresTheAddressAndTheUpdateCheckFollows() throws Exception {
        AuthActivity activity = host.start(host.launchIntent());
        NetworkCheckFragment check = (NetworkCheckFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(R.id.authFrameLayout, check.getId());
        // until advances host time and polls the condition for up to 10 seconds.
        assertTrue(host.until(() -> shown(AuthDownloadFragment.class) != null, Duration.ofSeconds(10)));
        assertEquals("127.0.0.1", AppState.getInstance().ipAddress);
        // With a network present, the no-network sign stays hidden.
        assertEquals(View.INVISIBLE, check.getView().findViewById(R.id.signImageView).getVisibility());
    }

    @Test
    public void sentToTheBackgroundDuringTheAddressLookupTheSignInGoesOn() throws Exception {
        host.start(host.launchIntent());
        ActivityController<?> auth = host.running.get(0);
        // Stopping the activity while the lookup runs must not halt the flow. After a restart, the
        // login screen that opened meanwhile is resumed.
        auth.pause().stop();
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
        auth.restart().resume();
        host.step(Host.STEP_MS);
        assertTrue(shown(LoginFragment.class).isResumed());
    }

    @Test
    public void withoutANetworkOnlyTheSignShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the flow stops at the check with its sign
        // visible and the address left empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        AuthActivity activity = host.start(host.launchIntent());
        host.step(2000);
        NetworkCheckFragment check = shown(NetworkCheckFragment.class);
        assertEquals(View.VISIBLE, check.getView().findViewById(R.id.signImageView).getVisibility());
        assertNull(shown(AuthDownloadFragment.class));
        assertEquals("", AppState.getInstance().ipAddress);
    }

    @Test
    public void aFailedAddressLookupStillGoesOn() throws Exception {
        // With the Backend down, the lookup fails, yet the update check and then login still open,
        // and the address stays "".
        Backend.stop();
        host.start(host.launchIntent());
        assertTrue(host.until(() -> shown(AuthDownloadFragment.class) != null, Duration.ofSeconds(10)));
        assertEquals("", AppState.getInstance().ipAddress);
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
    }
}
