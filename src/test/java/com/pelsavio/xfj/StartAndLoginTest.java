/*
 * Drives the launch, SMS-login and password-login screens under Robolectric against the test
 * server that AppTestBase holds. It checks which screen each path starts and what a login leaves
 * in SPUtil. smsLogin is also the login step of StartApp and TimerTest, so a change to how it
 * reaches home changes them too. The tests share the server and SPUtil, so the version test puts
 * the server's versions back in a finally block, and each login uses its own number.
 */
package com.pelsavio.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.common.utils.SPUtil;
import com.pelsavio.xfj.home.HomeActivity;
import com.pelsavio.xfj.profile.LoginActivity;
import com.pelsavio.xfj.profile.PwdLoginActivity;
import com.pelsavio.xfj.ui.LaunchActivity;

import com.pelsavio.common.http.ApiFactory;
import com.pelsavio.xfj.profile.api.AccountApi;

import org.junit.Test;
import org.ralvanix.di.library.restful.DiCallback;
import org.ralvanix.di.library.restful.DiResponse;
import org.robolectric.RuntimeEnvironment;
import org.ralvanix.di.ui.input.InputItemLayout;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (its version check), SMS login (registering a new number), password login, an expired login. */
public class StartAndLoginTest extends AppTestBase {

    /**
     * Sets the text of the EditText inside an InputItemLayout; the cast fails if the id names any
     * other kind of view.
     */
    static void type(android.app.Activity a, int id, String text) {
        ((InputItemLayout) a.findViewById(id)).getEditText().setText(text);
    }

    /**
     * Runs the view's click listener at once on this thread; any work it starts asynchronously
     * still needs a waitFor.
     */
    static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Logs the number in through the login screen, as a new user would, and returns home's intent. */
    static Intent smsLogin(LoginActivity login, String tel) {
        type(login, R.id.mobile, tel);
        click(login, R.id.get_code);
        // The code request is answered asynchronously, so the server holds no code for this number
        // until then; reading it sooner would type null.
        waitFor("the SMS code", () -> server.smsCode(tel) != null);
        type(login, R.id.code, server.smsCode(tel));
        click(login, R.id.cb_switch);
        click(login, R.id.login);
        // Returns home's intent without opening it; callers that need the home screen pass it to
        // open, as StartApp does.
        return nextStarted(login);
    }

    /**
     * With no token stored, the launch screen starts login. After an SMS login, the token and the
     * promptViewPolicy flag are in SPUtil, and a second launch reads that token and starts home
     * instead.
     */
    @Test
    public void firstStartOpensLoginAndSmsLoginReachesHomeWithTheTokenStored() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = nextStarted(launch);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = open(next);

        click(login, R.id.login);
        // An empty number is refused at once with a toast, so this assert needs no wait.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

        Intent home = smsLogin(login, "13800000001");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The token is kept under the key authorization; TimerTest's post sends the same value as
        // its Authorization header.
        assertFalse(SPUtil.INSTANCE.getString("authorization").isEmpty());
        assertTrue(SPUtil.INSTANCE.getBoolean("promptViewPolicy"));

        // A second start goes straight home.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    /**
     * setAppVersions takes the lowest allowed version, then the newest, and the three cases imply
     * an app version of 2.2.6. With 2.0.0 and 2.3.0 the app is allowed but old, so cancel shows;
     * with 2.2.7 as the lowest it falls below it, so only confirm shows.
     */
    @Test
    public void theStartOffersANewerVersionAndForcesOneBelowTheLowestAllowed() throws Exception {
        try {
            server.setAppVersions("2.0.0", "2.3.0");
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            android.app.Dialog optional = upgradeDialog();
            assertEquals(View.VISIBLE, optional.findViewById(R.id.cancel).getVisibility());
            optional.findViewById(R.id.cancel).performClick();
            assertEquals(LoginActivity.class.getName(), nextStarted(launch).getComponent().getClassName());

            server.setAppVersions("2.2.7", "2.3.0");
            // Forgets the first dialog, so upgradeDialog waits for the one this launch shows and
            // cannot return the old one.
            ShadowDialog.reset();
            launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            android.app.Dialog forced = upgradeDialog();
            assertEquals(View.GONE, forced.findViewById(R.id.cancel).getVisibility());
            assertEquals(View.VISIBLE, forced.findViewById(R.id.confirm).getVisibility());
            // A forced dialog ignores back: it stays open and the launch screen starts nothing.
            forced.onBackPressed();
            assertTrue(forced.isShowing());
            assertNull(shadowOf(launch).getNextStartedActivity());

            // Both 2.2 against 2.2.6 and 2.2.6 against itself leave no dialog, so the launch goes
            // straight on to login.
            server.setAppVersions("2.2", "2.2.6"); // a version of two parts, equal to ours so far
            launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            assertEquals(LoginActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
        } finally {
            // Puts back the versions the other tests run with, where no upgrade dialog shows, even
            // when an assert above fails.
            server.setAppVersions("2.0.0", "2.2.6");
        }
    }

    /**
     * Waits until a dialog both exists and is showing, since the version check is answered after
     * setup returns.
     */
    private static android.app.Dialog upgradeDialog() {
        waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The login button stays disabled until the agreement box is ticked. After that, an empty
     * account, an empty password and a wrong password are each refused before the right password
     * reaches home.
     */
    @Test
    public void passwordLoginChecksItsFieldsThenReachesHome() throws Exception {
        server.addUser("13800000002", "secret1");
        PwdLoginActivity pwd = Robolectric.buildActivity(PwdLoginActivity.class).setup().get();
        // The login button waits for the agreement.
        assertFalse(pwd.findViewById(R.id.login).isEnabled());
        click(pwd, R.id.cb_switch_pwd);
        click(pwd, R.id.login);
        // The account check comes before the password check, so the password field is still empty
        // here.
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.mobile, "13800000002");
        click(pwd, R.id.login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // On this screen the field with id code takes the password.
        type(pwd, R.id.code, "wrong");
        click(pwd, R.id.login);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().contains("密码"));
        type(pwd, R.id.code, "secret1");
        click(pwd, R.id.login);
        assertEquals(HomeActivity.class.getName(), nextStarted(pwd).getComponent().getClassName());
        assertFalse(SPUtil.INSTANCE.getString("authorization").isEmpty());
        assertTrue(SPUtil.INSTANCE.getBoolean("promptViewPolicy"));
    }

    /**
     * A 401 answer to any call makes the app drop the token and start login from the application
     * rather than from an activity, so the started intent is read from the application's shadow.
     */
    @Test
    public void anExpiredLoginClearsTheTokenAndOpensLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        smsLogin(login, "13800000003");
        server.expireTokens();
        // Any call with the old token now answers status 401.
        ApiFactory.INSTANCE.create(AccountApi.class).logout().enqueue(new DiCallback<Object>() {
            @Override public void onSuccess(DiResponse<Object> response) { }
            @Override public void onFailed(Throwable throwable) { }
        });
        // The 401 arrives asynchronously, so the test waits for the cleared token before reading
        // the started activity.
        waitFor("the token to be cleared", () -> SPUtil.INSTANCE.getString("authorization").isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
