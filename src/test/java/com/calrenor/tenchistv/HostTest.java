package com.calrenor.tenchistv;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenor.tenchistv.main.CategoryFragment;
import com.calrenor.tenchistv.main.DetailFragment;
import com.calrenor.tenchistv.main.MainFragment;
import com.calrenor.tenchistv.main.MovieGridFragment;
import com.calrenor.tenchistv.model.VodItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.Host;

/** A test with the device stand-in (a new app process) and the backend stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public abstract class HostTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        Backend.start();
    }

    @After
    public void stopHost() throws Exception {
        host.close();
        Backend.stop();
    }

    /** Restarts the backend stand-in on a copy of its data with one text replaced. */
    protected void backendData(String text, String replacement) throws Exception {
        Backend.stop();
        Path data = Files.createTempFile("standin", ".txt");
        String rows = new String(Files.readAllBytes(Paths.get("stubs/backend/data.txt")), StandardCharsets.UTF_8);
        Files.write(data, rows.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.toString());
        try {
            Backend.start();
        } finally {
            System.clearProperty("standin.data");
        }
    }

    /** The saved login, in the preferences file the app opens. */
    protected SharedPreferences preferences() {
        return host.app.getSharedPreferences(host.app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Signs in as ana through the launcher with her saved login, until the main menu has its first page. */
    protected MainActivity signIn() throws Exception {
        return signIn("ana@tenchis.example", "ana123");
    }

    protected MainActivity signIn(String email, String password) throws Exception {
        preferences().edit().putString("id", email).putString("pwd", password).commit();
        host.start(host.launchIntent());
        assertTrue(host.until(() -> host.top() instanceof MainActivity && shown(MainFragment.class) != null
                && listed(shown(MainFragment.class).getView(), R.id.itemListView) > 0, Duration.ofSeconds(20)));
        return (MainActivity) host.top();
    }

    /** How many items the RecyclerView with that id in view has, or 0 without an adapter yet. */
    protected static int listed(View view, int id) {
        RecyclerView list = (RecyclerView) view.findViewById(id);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** A remote key press (down, then up) on the activity in front, then a step of host time. */
    protected void press(int... keys) throws Exception {
        for (int key : keys) {
            host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            host.step(Host.STEP_MS);
        }
    }

    /** The screen in front: the last fragment of the front activity that has a view (Glide adds one without). */
    protected Fragment screen() {
        Fragment found = null;
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null) found = f;
        }
        return found;
    }

    /** The text of a TextView on the screen in front. */
    protected String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** The titles the list on screen holds (a list screen's items are the list of its AppState slot). */
    protected static String titles() {
        StringBuilder titles = new StringBuilder();
        for (VodItem item : AppState.getInstance().itemLists.get(AppState.getInstance().level)) {
            titles.append(titles.length() > 0 ? ", " : "").append(item.getTitle());
        }
        return titles.toString();
    }

    /**
     * Presses the keys, the last of which leads to another screen of the type given, until that
     * screen shows and its list, if it has one, has items.
     */
    protected <T extends Fragment> T go(Class<T> next, int... keys) throws Exception {
        Fragment before = screen();
        // A category list shows its own "Recent" row before the loaded ones.
        int rowsBeforeLoad = next == CategoryFragment.class ? 1 : 0;
        press(keys);
        assertTrue("no " + next.getSimpleName(), host.until(() -> {
            T shown = shown(next);
            return shown != null && shown != before && shown.getView() != null
                    && (shown.getView().findViewById(R.id.itemListView) == null || listed(shown.getView(), R.id.itemListView) > rowsBeforeLoad);
        }, Duration.ofSeconds(10)));
        return shown(next);
    }

    /**
     * Signs in, opens main menu entry n (Movies 2, On Demand 6, Catch-up 7), then Enter through its
     * sub-menu and, for Movies, the category down rows down, to the detail of the grid's first item.
     */
    protected void openFilm(int entry, int down) throws Exception {
        signIn();
        for (int i = 0; i < entry; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        if (entry != 6) go(MainFragment.class, KeyEvent.KEYCODE_ENTER);
        if (entry == 2) go(CategoryFragment.class, KeyEvent.KEYCODE_ENTER);
        for (int i = 0; i < down; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        go(MovieGridFragment.class, KeyEvent.KEYCODE_ENTER);
        go(DetailFragment.class, KeyEvent.KEYCODE_ENTER);
    }

    /** The labels of the detail screen's buttons, or none while it is not in front. */
    protected List<String> detailButtons() {
        List<String> labels = new ArrayList<>();
        DetailFragment detail = shown(DetailFragment.class);
        ListView list = detail == null ? null : (ListView) detail.getView().findViewById(R.id.btnListView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            labels.add((String) list.getAdapter().getItem(i));
        }
        return labels;
    }

    /** A private field of the app's object, for what no view shows (its player, its visualizer). */
    protected static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app does next, with System.exit refused (as status) so that it ends the app but not the test run. */
    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action; returns the status the app gave System.exit, or null when it did not call it. */
    protected Integer exitStatus(Action action) throws Exception {
        SecurityManager before = System.getSecurityManager();
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("System.exit(" + code + ")");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            if (status[0] == null) throw e;
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /** The last fragment of that type the activity in front holds, or null. */
    protected <T extends Fragment> T shown(Class<T> type) {
        T found = null;
        if (host.top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) found = type.cast(f);
            }
        }
        return found;
    }
}
