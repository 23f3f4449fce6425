/*
 * Signs in, opens the impersonation screen from the Leads menu and checks both outcomes of picking
 * a user. When the pick is accepted, the screen finishes, a banner appears, preferences record
 * impersonating and the user type, and Leads loads that user's rows until the banner is tapped.
 * When it is refused, a toast appears and the screen, preferences and title stay unchanged.
 * openUsers fills main, opened and screen, and these must be set before showsLeads, impersonating
 * or select run.
 */
package com.talmetec.tapclicks;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talmetec.tapclicks.activity.ImpersonateActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.fragments.ServicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImpersonationTest extends AppTest {

    private MainActivity main;
    private Intent opened;
    /**
     * The controller is kept so the test can take the screen through pause, stop and destroy
     * itself.
     */
    private org.robolectric.android.controller.ActivityController<ImpersonateActivity> screen;

    private ImpersonateActivity openUsers() {
        main = signIn();
        leadsList(main);
        menu(main, R.id.action_impersonate);
        // The started intent is kept so the screen is built from it and the result goes back to
        // main under the same intent.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(ImpersonateActivity.class, opened).setup();
        final ImpersonateActivity users = screen.get();
        final RecyclerView list = users.findViewById(R.id.filter_recycler);
        // Both user rows must be bound before the list is returned.
        waitFor("the users", () -> list.getAdapter().getItemCount() == 2);
        return users;
    }

    private boolean impersonating() {
        return PreferenceManager.getDefaultSharedPreferences(main).getBoolean("impersonating", false);
    }

    @Test
    public void impersonateThenLeaveFromTheBanner() {
        final ImpersonateActivity users = openUsers();
        RecyclerView list = users.findViewById(R.id.filter_recycler);
        assertEquals("[agent, Bob Agent (bob@reporting.test)]", texts(row(list, 0)).toString());
        row(list, 0).performClick();
        waitFor("the impersonation", () -> users.isFinishing());
        // The screen is torn down by hand, and its result code and intent are passed to main
        // through receiveResult.
        screen.pause().stop().destroy();
        shadowOf(main).receiveResult(opened, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());

        final TextView banner = main.findViewById(R.id.textViewUser);
        assertEquals("Viewing as Bob Agent (bob@reporting.test)", banner.getText().toString());
        assertTrue(impersonating());
        assertEquals("agent", PreferenceManager.getDefaultSharedPreferences(main).getString("current_user_type", null));
        assertEquals(main.getString(R.string.title_services), main.getSupportActionBar().getTitle().toString());
        // After impersonation, main must show the services title and a ServicesFragment in the
        // content area.
        waitFor("the services screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ServicesFragment);

        select(R.id.action_leads);
        // Bob's Leads list must show 3 rows, the first named Olga Berg.
        waitFor("Bob's leads", () -> showsLeads(3, "Olga Berg"));

        // Tapping the banner must hide it and clear the impersonating flag.
        banner.performClick();
        waitFor("the return", () -> banner.getVisibility() == android.view.View.GONE);
        assertFalse(impersonating());
        waitFor("the services screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ServicesFragment);
        select(R.id.action_profile);
        select(R.id.action_leads);
        waitFor("Anna's leads", () -> showsLeads(10, "Alice Stone"));
        // Once Anna's 10 leads have loaded, the request count is recorded. Leaving the tab and
        // returning must add no request.
        int requests = server.requests().size();
        select(R.id.action_profile);
        select(R.id.action_leads);
        assertEquals("a later visit loads nothing", requests, server.requests().size());
    }

    /** Whether the Leads tab is on screen with that many rows, the first one named so. */
    private boolean showsLeads(int count, String first) {
        android.support.v4.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        // The fragment may not be created yet or may lack a view, and false then lets the wait
        // keep checking.
        if (!(shown instanceof com.talmetec.tapclicks.fragments.LeadsFragment) || shown.getView() == null) {
            return false;
        }
        RecyclerView leads = shown.getView().findViewById(R.id.services_recycler);
        return leads.getAdapter().getItemCount() == count && texts(row(leads, 0)).contains(first);
    }

    @Test
    public void refusedImpersonationLeavesEverythingAsItWas() {
        final ImpersonateActivity users = openUsers();
        // Account 1 is made a superadmin after the list has loaded. Clicking its row must then end
        // in the refusal toast.
        server.data().getAsJsonArray("accounts").get(1).getAsJsonObject().addProperty("type", "superadmin");
        RecyclerView list = users.findViewById(R.id.filter_recycler);
        row(list, 1).performClick();
        waitFor("the refusal", () -> "You can't view the app as this user".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(users.isFinishing());
        assertFalse(impersonating());
        assertFalse(main.findViewById(R.id.textViewUser).isShown());
        // The title must still be Leads, the tab open before the menu was used.
        assertEquals(main.getString(R.string.title_leads), main.getSupportActionBar().getTitle().toString());
    }

    private void select(int item) {
        // Delegates to the shared helper with this test's main activity.
        DashboardsTest.select(main, item);
    }
}
