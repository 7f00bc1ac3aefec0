package com.calrenor.tenchistv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calrenor.tenchistv.auth.NetworkCheckFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void launcherShowsNetworkCheckInAuthFrame() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(AppState.getInstance().permissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();

        // The IP lookup may already have added the next screen on top: the first one is the check.
        Fragment shown = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof NetworkCheckFragment);
        assertEquals(R.id.authFrameLayout, shown.getId());
        View root = shown.getView();
        assertTrue(root.getParent() == activity.findViewById(R.id.authFrameLayout));
        assertTrue(root.findViewById(R.id.signImageView) != null);
    }
}
