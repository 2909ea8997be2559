/*
 * Tests the profile screens: login and logout, editing nickname and address through input dialogs,
 * account cancellation with and without bound devices, feedback, and the about and web pages. Each
 * test logs in through openProfile, acts on the views and then checks both what is shown and the
 * server dump, plus the stored authorization value after logout or cancellation. dialogMessage and
 * user are shared with other tests: dialogMessage reads the text of the latest dialog, and user
 * finds a server user by phone.
 */
package com.pelsavio.xfj;

import static com.pelsavio.xfj.StartAndLoginTest.click;
import static com.pelsavio.xfj.StartAndLoginTest.smsLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsavio.common.utils.SPUtil;
import com.pelsavio.xfj.profile.AboutActivity;
import com.pelsavio.xfj.profile.EditProfileActivity;
import com.pelsavio.xfj.profile.LoginActivity;
import com.pelsavio.xfj.profile.ProfileActivity;
import com.pelsavio.xfj.profile.SuggestActivity;
import com.pelsavio.xfj.ui.LaunchActivity;
import com.pelsavio.xfj.ui.web.WebActivity;

import org.junit.Test;
import org.ralvanix.di.hybrid.route.RouteKeys;
import org.ralvanix.di.ui.common.DiCommonItem;
import org.ralvanix.di.ui.input.InputItemLayout;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Profile and logout, edit profile and cancel the account, feedback, the web pages. */
public class ProfileTest extends AppTestBase {

    /**
     * Casts without checking, so an id whose view is not a TextView throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the confirm dialog shown last. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView content = d == null ? null : d.findViewById(R.id.tv_content);
        // Returns "" when there is no dialog or no content view, so callers can compare with
        // equals, even inside wait conditions, without a null check.
        return content == null ? "" : content.getText().toString();
    }

    /** Opens the edit dialog of a row, types the value and confirms. */
    static void editRow(Activity a, int row, String value) {
        // Assumes the row's click opens a dialog at once, so the latest dialog is the one just
        // opened.
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((InputItemLayout) d.findViewById(R.id.editText)).getEditText().setText(value);
        d.findViewById(R.id.confirm).performClick();
    }

    static JsonObject user(String tel) {
        for (JsonElement u : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("users")) {
            // Returns the first user with this phone, or null when none exists; the cancellation
            // test relies on that null.
            if (tel.equals(u.getAsJsonObject().get("tel").getAsString())) return u.getAsJsonObject();
        }
        return null;
    }

    static ProfileActivity openProfile(String tel) {
        smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Waiting for the phone text ensures the profile has loaded the user before the test reads
        // other fields.
        waitFor("the user's phone", () -> tel.equals(text(profile, R.id.profile_phone)));
        return profile;
    }

    @Test
    public void profileShowsTheUserAndLogoutReturnsToLogin() throws Exception {
        ProfileActivity profile = openProfile("13900000101");
        assertEquals(user("13900000101").get("nickname").getAsString(), text(profile, R.id.profile_username));

        click(profile, R.id.profile_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        // Logging out leaves an empty stored authorization.
        assertEquals("", SPUtil.INSTANCE.getString("authorization"));
    }

    @Test
    public void aNicknameChangeShowsOnReturnAndTheEditsAreChecked() throws Exception {
        ProfileActivity profile = openProfile("13900000102");
        click(profile, R.id.ll_profile);
        EditProfileActivity edit = open(nextStarted(profile));
        waitFor("the phone row", () -> "13900000102".equals(((DiCommonItem) edit.findViewById(R.id.profile_tel)).getRightText()));

        // An empty nickname and a two-character one are refused; the four-character name then
        // passes the 3 to 15 rule.
        editRow(edit, R.id.profile_username, "");
        assertEquals("昵称不能为空", dialogMessage());
        editRow(edit, R.id.profile_username, "ab");
        assertEquals("昵称长度只能3-15个字符", dialogMessage());
        editRow(edit, R.id.profile_username, "小明同学");
        // The profile activity updates its own view while the edit screen is still open.
        waitFor("the new nickname on the profile", () -> "小明同学".equals(text(profile, R.id.profile_username)));
        assertEquals("小明同学", user("13900000102").get("nickname").getAsString());

        editRow(edit, R.id.profile_address, "");
        assertEquals("地址不能为空", dialogMessage());
        editRow(edit, R.id.profile_address, "杭州市西湖区");
        waitFor("the address row", () -> "杭州市西湖区".equals(((DiCommonItem) edit.findViewById(R.id.profile_address)).getRightText()));
        assertEquals("杭州市西湖区", user("13900000102").get("address").getAsString());

        // Back on the profile, the caller is told to refresh.
        profile.onBackPressed();
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("isRefresh", false));
    }

    @Test
    public void cancellingTheAccountIsRefusedWhileADeviceIsBound() throws Exception {
        // Binding one device to this phone before login makes the refusal name a count of 1.
        server.addDevice("13900000103", "02", "JHQ-600", "客厅");
        ProfileActivity profile = openProfile("13900000103");
        click(profile, R.id.ll_profile);
        EditProfileActivity edit = open(nextStarted(profile));
        click(edit, R.id.profile_cancellation);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor("the refusal", () -> dialogMessage().equals("该用户下有绑定设备1个"));
        // The refused cancellation leaves the user on the server.
        assertTrue(user("13900000103") != null);
    }

    @Test
    public void cancellingTheAccountWithoutDevicesRemovesItAndOpensLogin() throws Exception {
        ProfileActivity profile = openProfile("13900000104");
        click(profile, R.id.ll_profile);
        EditProfileActivity edit = open(nextStarted(profile));
        click(edit, R.id.profile_cancellation);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        // The user is gone from the server dump and the stored authorization is empty.
        assertEquals(null, user("13900000104"));
        assertEquals("", SPUtil.INSTANCE.getString("authorization"));
    }

    @Test
    public void feedbackAboutADeviceIsAccepted() throws Exception {
        String deviceId = server.addDevice("13900000105", "02", "JHQ-600", "卧室");
        ProfileActivity profile = openProfile("13900000105");
        click(profile, R.id.profile_suggest);
        SuggestActivity suggest = open(nextStarted(profile));
        EditText content = suggest.findViewById(R.id.issue_content);
        Button commit = suggest.findViewById(R.id.issue_commit);

        // A new char array is all '\0', so replacing gives 141 copies of 字, one over the 140
        // limit; the warning dialog appears and commit is disabled.
        content.setText(new String(new char[141]).replace('\0', '字'));
        assertEquals("字数不能超过140", dialogMessage());
        assertFalse(commit.isEnabled());

        // The spinner lists the single device bound above before the real feedback is typed.
        waitFor("the device list", () -> ((android.widget.Spinner) suggest.findViewById(R.id.issue_spinner_device)).getCount() == 1);
        content.setText("滤网提醒不准");
        // The six characters typed give a counter of 6/140.
        assertEquals("6/140", text(suggest, R.id.issue_content_length));
        commit.performClick();
        waitFor("the answer", () -> "反馈成功".equals(dialogMessage()));
        JsonObject saved = JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("suggestions")
                .get(0).getAsJsonObject();
        assertEquals("滤网提醒不准", saved.get("suggestion").getAsString());
        assertEquals(deviceId, saved.get("deviceId").getAsString());
        // The saved suggestion carries the chosen device and type "00".
        assertEquals("00", saved.get("suggestionType").getAsString());
    }

    @Test
    public void aboutOpensThePrivacyPageInTheWebContainer() throws Exception {
        // From the start, so the app config (with the page addresses) is stored.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        open(nextStarted(launch));
        ProfileActivity profile = openProfile("13900000106");
        click(profile, R.id.profile_about);
        AboutActivity about = open(nextStarted(profile));
        // Only the prefix of the version line is fixed.
        assertTrue(text(about, R.id.tv_version).startsWith("版本：V2.2.6"));

        click(about, R.id.about_privacy);
        // The privacy address must point at the server's page from the stored config.
        Intent page = nextStarted(about);
        assertEquals(server.baseUrl() + "/page/privacy.html", page.getStringExtra(RouteKeys.URL.name()));
        WebActivity web = open(page);
        assertEquals("隐私政策", web.getTitleView().getText().toString());
        assertEquals(server.baseUrl() + "/page/privacy.html", shadowOf(web.getWebView()).getLastLoadedUrl());

        // The help page of the profile comes from the config that the profile loads.
        Intent[] next = new Intent[1];
        // The help address arrives with config the profile loads later, so the wait clicks again
        // until an activity is started. The one-slot array lets the lambda hand the intent out.
        waitFor("the config", () -> {
            click(profile, R.id.profile_issues);
            return (next[0] = shadowOf(profile).getNextStartedActivity()) != null;
        });
        WebActivity help = open(next[0]);
        assertEquals(server.baseUrl() + "/page/help.html", shadowOf(help.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void aPdfAddressOpensThroughTheInstructionsPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(RouteKeys.URL.name(), server.baseUrl() + "/pdf/EH-Z-7G650.pdf").putExtra("title", "说明书");
        WebView view = ((WebActivity) open(intent)).getWebView();
        // Opening the asset fails the test at once if instructions.html is not packaged.
        RuntimeEnvironment.getApplication().getAssets().open("instructions.html").close();
        // The PDF address is appended after "?" to the local instructions page, which is loaded
        // instead of the PDF itself.
        assertEquals("file:///android_asset/instructions.html?" + server.baseUrl() + "/pdf/EH-Z-7G650.pdf",
                shadowOf(view).getLastLoadedUrl());
    }
}
