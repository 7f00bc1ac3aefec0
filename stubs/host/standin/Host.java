/*
 * Stand-in for the device, used by the start (AppStart) and the tests: a new app process under
 * Robolectric that does the system's part and no more. It starts the activities and services the
 * app asks the system to start, keeps their intents, finishes what the app finishes, and runs the
 * main looper and the app's background work in steps of host time.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calrenor.tenchistv.AppState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host implements AutoCloseable {

    public static final int STEP_MS = 100;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** Every activity and service intent the app started, in order. */
    public final List<Intent> startedActivities = new ArrayList<>(), startedServices = new ArrayList<>();

    /** A new process: the app's process-wide state starts anew, with every permission the manifest asks for granted. */
    public Host() throws Exception {
        Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    public <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        @SuppressWarnings("unchecked") T activity = (T) controller.get();
        return activity;
    }

    public Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The system's permission dialog: answers the activity's pending request, granting or refusing all it names. */
    public void answerPermissions(Activity activity, boolean grant) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(names);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The activity in front, or null once all have finished. */
    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** One step: main-looper time and real time for background work, then what the app asked for. */
    public void step(int ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            startedActivities.add(next);
            if (next.getComponent() == null) {
                System.out.println("[host] no activity here handles " + next);
            } else {
                start(next);
            }
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            startedServices.add(next);
            services.add(Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Service.class), next).create().startCommand(0, 1));
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            if (running.get(i).get().isFinishing()) running.remove(i).pause().stop().destroy();
        }
    }

    /** Steps until done holds, for at most the given host time; returns whether it holds. */
    public boolean until(BooleanSupplier done, Duration atMost) throws Exception {
        for (long waited = 0; !done.getAsBoolean(); waited += STEP_MS) {
            if (waited >= atMost.toMillis()) return false;
            step(STEP_MS);
        }
        return true;
    }

    @Override
    public void close() {
        for (ActivityController<? extends Activity> c : running) c.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services) s.destroy();
        running.clear();
        services.clear();
    }
}
