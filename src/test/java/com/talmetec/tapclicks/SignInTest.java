/*
 * Robolectric tests of LoginActivity, driven through its form. They cover a full sign-in against
 * the test server, the field checks that run before any request, a wrong password, an account
 * without the leads module and the debug account picker. Two tests post EventVersionFinished and
 * EventUserDataFinished straight onto the EventBus, one failing and one succeeding, in either
 * order. They show that a failure of either result keeps MainActivity from opening, whichever
 * arrives first. open and submit are the shared steps, and most tests end by asserting that no
 * activity was started.
 */
package com.talmetec.tapclicks;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talmetec.tapclicks.activity.LoginActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.events.EventUserDataFinished;
import com.talmetec.tapclicks.events.EventVersionFinished;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    /**
     * setup takes the activity through create, start and resume, so its views exist and are shown
     * before a test touches them.
     */
    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The domain field is left as the activity filled it, so the server used is whatever the
     * activity prefilled.
     */
    private void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_edit)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.signin_button).performClick();
    }

    @Test
    public void formSignInReachesMainActivity() {
        // The server is set through Constants, and the account's data lacks a last name.
        prefs().remove("user_url").commit();
        // With user_url removed, the domain field has to take the server address from Constants,
        // which the assertion below checks.
        Constants.setBaseUrl(org.robolectric.RuntimeEnvironment.getApplication(), server.url());
        // Without lastName, sign-in must still finish and store the user data holding the first
        // name.
        server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().remove("lastName");
        final LoginActivity login = open();
        assertEquals(server.url(), ((EditText) login.findViewById(R.id.domain_edit)).getText().toString());
        submit(login, EMAIL, PASSWORD);
        waitFor("MainActivity", () -> started(login) != null);

        Intent main = started(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra(MainActivity.EXTRA_DASHBOARD_ID, -1));
        // Token, cookie, user data and the mobileversions request must all be in place once
        // MainActivity has been started.
        assertNotNull(pref("user_token"));
        assertNotNull(pref("user_cookie"));
        assertTrue(pref("user_data").contains("Anna"));
        assertTrue(server.requests().contains("GET /server/api/mobileversions"));
    }

    @Test
    public void fieldChecksStopBeforeAnyRequest() {
        LoginActivity login = open();
        TextView error = login.findViewById(R.id.error_text);
        submit(login, "", PASSWORD);
        assertEquals(login.getString(R.string.error_no_mail), error.getText().toString());
        submit(login, "anna-at-reporting", PASSWORD);
        assertEquals(login.getString(R.string.error_wrong_email), error.getText().toString());
        submit(login, EMAIL, "");
        assertEquals(login.getString(R.string.error_no_password), error.getText().toString());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wrongPasswordShowsErrorAndSignInButton() {
        final LoginActivity login = open();
        submit(login, EMAIL, "not-the-password");
        waitFor("the error alert", () -> ShadowDialog.getLatestDialog() != null);

        assertTrue(dialogTexts().contains("Error"));
        assertTrue(dialogTexts().contains("Incorrect Login Credentials"));
        // After the failure the sign-in button is visible again and nothing has been started.
        assertTrue(login.findViewById(R.id.signin_button).isShown());
        assertNull(started(login));
    }

    @Test
    public void unlistedVersionShowsAlertAndNoMainActivity() {
        // Replaces the live_versions list of the second mobileversions entry, so the app's version
        // is no longer listed.
        JsonArray versions = JsonParser.parseString("[\"7.\"]").getAsJsonArray();
        server.data().getAsJsonArray("mobileversions").get(1).getAsJsonObject().add("live_versions", versions);
        final LoginActivity login = open();
        submit(login, EMAIL, PASSWORD);
        // Three recorded requests and a dialog mark both replies as handled. The user data is
        // stored even though the version check fails.
        waitFor("both replies", () -> server.requests().size() == 3 && ShadowDialog.getLatestDialog() != null);
        waitFor("user data stored", () -> pref("user_data") != null);

        assertTrue(dialogTexts().contains("Unsuported version"));
        assertNull(started(login));
    }

    @Test
    public void versionFailureFirstNeverOpensMain() {
        LoginActivity login = open();
        EventVersionFinished version = new EventVersionFinished();
        version.mOk = false;
        EventBus.getDefault().post(version);
        EventUserDataFinished user = new EventUserDataFinished();
        user.mOk = true;
        user.mData = JsonParser.parseString("{\"firstName\":\"Anna\",\"lastName\":\"Admin\",\"userId\":\"11\",\"userEmail\":\""
                + EMAIL + "\",\"availableModules\":[\"leads_management\"]}").getAsJsonObject();
        EventBus.getDefault().post(user);

        assertTrue(dialogTexts().contains("Unsuported version"));
        assertNull(started(login));
    }

    @Test
    public void failedUserDataShowsAnErrorAndKeepsTheAccount() {
        prefs().putString("user_mail", EMAIL).commit();
        LoginActivity login = open();
        EventUserDataFinished user = new EventUserDataFinished();
        user.mOk = false;
        EventBus.getDefault().post(user);
        EventVersionFinished version = new EventVersionFinished();
        version.mOk = true;
        // The list holds the first two characters of app_version, so an app version "3.1.0" gives
        // ["3."]. The version check is expected to accept it, leaving only the user data failing.
        version.versions = new java.util.ArrayList<>(java.util.Arrays.asList(login.getString(R.string.app_version).substring(0, 2)));
        EventBus.getDefault().post(version);

        assertTrue(dialogTexts().contains("Error"));
        assertTrue(login.findViewById(R.id.signin_button).isShown());
        // The stored mail survives the failure, so the form keeps the account.
        assertEquals(EMAIL, pref("user_mail"));
        assertNull(started(login));
    }

    @Test
    public void accountWithoutLeadsModuleIsRefused() {
        final LoginActivity login = open();
        submit(login, "carl@reporting.test", "carl-pass-2");
        // The refusal is complete only once the dialog shows and both the token and the mail are
        // gone from the preferences.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && pref("user_token") == null && pref("user_mail") == null);

        assertTrue(dialogTexts().get(0).startsWith("Carl does not currently have the Leads Module activated"));
        assertNull(pref("user_password"));
        assertNull(started(login));
    }

    @Test
    public void debugPickerSignsInToThePickedDomain() {
        final LoginActivity login = open();
        // Five clicks on the debug button open the password dialog, which appears once the looper
        // is idled.
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.debug_button).performClick();
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog password = (android.support.v7.app.AlertDialog) latestDialog();
        ((EditText) password.findViewById(R.id.edit_debug)).setText("DEBUG_PASSWORD_PLACEHOLDER");
        password.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A different latest dialog means the password was accepted and the account list opened.
        waitFor("the account list", () -> latestDialog() != password);

        android.support.v7.app.AlertDialog accounts = (android.support.v7.app.AlertDialog) latestDialog();
        assertTrue(dialogTexts().contains("Client A - Production"));
        // Picking row 1 fills the email and domain fields and starts a sign-in to that domain.
        accounts.getListView().performItemClick(null, 1, 1);
        assertEquals("user1@vendor.example", ((EditText) login.findViewById(R.id.email_edit)).getText().toString());
        assertEquals("reporting.client-a.example", ((EditText) login.findViewById(R.id.domain_edit)).getText().toString());
        waitFor("the refusal", () -> latestDialog() != accounts);

        assertTrue(dialogTexts().contains("Error"));
        assertTrue(server.requests().isEmpty());
        assertEquals("https://reporting.client-a.example", pref("user_url"));
    }
}
