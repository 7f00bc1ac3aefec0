/*
 * Exercises the manual login screen that the launch reaches when no saved login exists. Before
 * each test, the screen's fields and button are looked up once. The tests then type, click or
 * press remote keys, and count the Backend's login calls flagged "manual" to tell local refusals
 * from backend ones.
 */
package com.calrenor.tenchistv.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import standin.Backend;

public class LoginFragmentTest extends HostTest {

    View screen;
    EditText mail, password;
    TextView button;

    @Before
    public void openLoginScreen() throws Exception {
        host.start(host.launchIntent());
        // With no saved credentials, the launch flow ends on this screen.
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
        screen = shown(LoginFragment.class).getView();
        mail = (EditText) screen.findViewById(R.id.mailInput);
        password = (EditText) screen.findViewById(R.id.pwdInput);
        button = (TextView) screen.findViewById(R.id.btnLogin);
    }

    /**
     * Automatic logins from the launch are left out, so only the button's submissions count.
     */
    int manualLogins() {
        return (int) Backend.calls("/api/auth/login").stream().filter(c -> "manual".equals(c.get("flag"))).count();
    }

    @Test
    public void typedCredentialsLogInAndOpenTheMainScreen() throws Exception {
        mail.setText("ben@tenchis.example");
        password.setText("ben123");
        button.performClick();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, Duration.ofSeconds(10)));
        assertEquals("1", host.top().getIntent().getStringExtra("flag_init"));
        assertEquals("ben@tenchis.example", preferences().getString("id", null));
        assertEquals("ben123", preferences().getString("pwd", null));
        assertEquals(1, manualLogins());
        // The closed login screen's status text no longer blinks.
        TextView status = (TextView) screen.findViewById(R.id.statusAlarmTextView);
        int shown = status.getVisibility();
        // The status text's visibility must stay unchanged for 3 seconds of host time; until
        // returning false means it never changed.
        assertFalse(host.until(() -> status.getVisibility() != shown, Duration.ofSeconds(3)));
    }

    @Test
    public void anEmptyFieldIsRefusedHereAndAWrongPasswordByTheBackend() throws Exception {
        // With the password empty, the screen refuses locally and no login call is made.
        mail.setText("ben@tenchis.example");
        button.performClick();
        host.step(500);
        TextView status = (TextView) screen.findViewById(R.id.statusAlarmTextView);
        assertEquals("Invalid Email or Password.", status.getText().toString());
        assertEquals(0, manualLogins());

        // A filled but wrong password reaches the Backend, which makes one manual call and returns
        // its own message.
        password.setText("nope");
        button.performClick();
        assertTrue(host.until(() -> status.getText().toString().equals("Wrong email or password"), Duration.ofSeconds(10)));
        assertEquals(1, manualLogins());

        // With the Backend stopped, the same click yields "Login failed." instead.
        Backend.stop();
        button.performClick();
        assertTrue(host.until(() -> status.getText().toString().equals("Login failed."), Duration.ofSeconds(10)));
    }

    @Test
    public void theDpadMovesBetweenFieldsAndButtonAndEnterSubmits() throws Exception {
        assertTrue(mail.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(password.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(mail.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // A second down leaves the password field. The button is a TextView, so focus rests on the
        // screen's view, and the button shows its selected background.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(screen.hasFocus());
        assertEquals(R.drawable.auth_btn_bg_selected, shadowOf(button.getBackground()).getCreatedFromResId());
        // Up returns to the password field and restores the plain button background.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(password.hasFocus());
        assertEquals(R.drawable.auth_btn_bg, shadowOf(button.getBackground()).getCreatedFromResId());

        mail.setText("ana@tenchis.example");
        password.setText("ana123");
        // Down moves to the button, and Enter there submits the typed login.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof MainActivity, Duration.ofSeconds(10)));
    }
}
