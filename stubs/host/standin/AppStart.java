/*
 * The start, not a test: runs the app under Robolectric, its host here, on a 960x540 landscape TV
 * screen against the stand-in backend (stubs/backend). It does the host's part and no more: grants
 * the permissions the manifest asks for, starts the activity, starts what the app asks the system to
 * start (activities, services), and runs the main looper and the app's background work until the
 * screen settles. Each screen the app shows is printed (its visible texts) and saved as a PNG under
 * target/start/.
 *   mvn -B test -Dtest=AppStart#launcher     from the launcher activity, AuthActivity
 *   mvn -B test -Dtest=AppStart#radio        TempActivity, the radio player
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrenor.tenchistv.TempActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppStart {

    static final int SETTLED_STEPS = 30, MAX_STEPS = 900;

    @Test
    public void launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void radio() throws Exception {
        run(new Intent(RuntimeEnvironment.getApplication(), TempActivity.class));
    }

    void run(Intent first) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        Backend.start();
        try (Host host = new Host()) {
            host.start(first);
            String shown = null, seen = null, name = null;
            int same = 0, screens = 0;
            for (int step = 0; step < MAX_STEPS && same < SETTLED_STEPS; step++) {
                host.step(Host.STEP_MS);
                Activity top = host.top();
                if (top == null) break;
                String screen = describe(top);
                same = screen.equals(seen) ? same + 1 : 0;
                seen = screen;
                // A screen counts once it has stood still for two steps; its picture is taken again
                // every second while it stands, as images load.
                if (same == 2 && !screen.equals(shown)) {
                    shown = screen;
                    name = String.format("%02d-%s", ++screens, top.getClass().getSimpleName());
                    System.out.println("== screen " + name + "\n" + screen);
                }
                if (same % 10 == 2 && screen.equals(shown)) save(top, new File(dir, name + ".png"));
            }
            System.out.println("== calls to the stand-in");
            synchronized (Backend.calls) {
                for (Map<String, String> call : Backend.calls) System.out.println(call);
            }
        } finally {
            Backend.stop();
        }
    }

    /** The activity, its fragments and the texts that show, one a line. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) sb.append(' ').append(f.getClass().getSimpleName());
            }
        }
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
