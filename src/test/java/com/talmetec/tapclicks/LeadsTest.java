/*
 * Robolectric tests of the leads list on the main screen: the first page and paging,
 * pull-to-refresh, a tab without a screen, search, and two filter screens. The fake server keeps a
 * log of requests as "METHOD path" strings. Tests read that log to see which query a load sent and
 * whether a filter save was posted. Because loads finish asynchronously, the tests wait on adapter
 * item counts, and sometimes on the latest request, before asserting rows. Filter screens are
 * built from the intent the main screen started for a result, and their results are delivered back
 * with receiveResult, which is what triggers the filtered reload.
 */
package com.talmetec.tapclicks;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.FilterLeadsActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.models.ClientModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest extends AppTest {

    /**
     * Counts only list fetches. The "?" in the prefix excludes any other path under
     * /server/api/leads, so a refresh can be shown to add exactly one request.
     */
    private static int leadRequests(List<String> requests) {
        int count = 0;
        for (String request : requests) {
            if (request.startsWith("GET /server/api/leads?")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void listShowsRowsPagesRefreshesAndTabsToast() {
        MainActivity main = signIn();
        final RecyclerView list = leadsList(main);
        // The first page holds 10 leads; row 0 shows the name first, then status and quality among
        // its texts.
        assertEquals(10, list.getAdapter().getItemCount());
        List<String> first = texts(row(list, 0));
        assertEquals("Alice Stone", first.get(0));
        assertTrue(first.contains("New"));
        assertTrue(first.contains("High quality"));

        // Only asking for row 9, the last of the first page, is done here; the wait below shows
        // this alone brings in the second page.
        row(list, 9);
        // 10 rows from the first page plus 4 from the second give 14.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 14);
        // The second page's request must carry "page=1,10", the last one logged at that moment.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("page=1,10"));
        assertEquals("Kara Wade", texts(row(list, 10)).get(0));
        assertEquals("Noah Kent", texts(row(list, 13)).get(0));

        // Counted before the refresh so the wait can compare against it, whatever the earlier page
        // loads added.
        int before = leadRequests(server.requests());
        ((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh)).setRefreshing(true);
        main.getSupportFragmentManager().findFragmentByTag("LeadsFragment");
        ((com.talmetec.tapclicks.fragments.LeadsFragment) main.getSupportFragmentManager().findFragmentByTag("LeadsFragment")).onRefresh();
        // A refresh replaces the paged rows: one more request and the count drops from 14 back to
        // 10.
        waitFor("the reload", () -> leadRequests(server.requests()) == before + 1 && list.getAdapter().getItemCount() == 10);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab index 2 has no screen; selecting it only shows this toast.
        assertEquals("Not implemented yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchSendsQueryAndShowsMatchesOrEmptyCell() {
        MainActivity main = signIn();
        final RecyclerView list = leadsList(main);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Submitting (true) sends the query; the request carries it URL-encoded, with the space as
        // %20.
        search.setQuery("brian reed", true);
        waitFor("the matches", () -> list.getAdapter().getItemCount() == 1 && server.requests().get(server.requests().size() - 1).contains("&q=brian%20reed"));
        assertEquals("Brian Reed", texts(row(list, 0)).get(0));

        search.setQuery("nobody", true);
        // With no matches, row 0 is an empty cell showing the empty_leads string instead of a
        // lead.
        waitFor("the empty cell", () -> texts(row(list, 0)).contains(main.getString(R.string.empty_leads)));
    }

    @Test
    public void leadFilterReturnsChoiceAndReloadsWithIt() {
        MainActivity main = signIn();
        final RecyclerView list = leadsList(main);
        menu(main, R.id.action_filter);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FilterLeadsActivity.class.getName(), open.getComponent().getClassName());

        final FilterLeadsActivity filter = Robolectric.buildActivity(FilterLeadsActivity.class, open).setup().get();
        RecyclerView rows = filter.findViewById(R.id.recyclerView);
        // Row 4 holds the date choice and starts at "Last 30 days".
        assertTrue(texts(row(rows, 4)).contains("Last 30 days"));
        row(rows, 2).performClick();
        // Option 3 on the row 2 picker is the status that the result reports as "In Contact".
        pick(3);
        row(rows, 0).performClick();
        // The client list comes from the server, so its dialog is awaited until it shows "Coastal
        // Autos" before picking.
        waitFor("the client list", () -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains("Coastal Autos"));
        pick(3);
        // Row 5 saves; the filter is posted to savefilters before the screen finishes.
        row(rows, 5).performClick();
        waitFor("the saved client", () -> filter.isFinishing());
        assertTrue(server.requests().contains("POST /server/api/dash/dashboardfilters/savefilters"));

        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Option 3 in the client dialog is client id 3, Coastal Autos, returned as a parcelable
        // ClientModel.
        assertEquals(3, ((ClientModel) result.getParcelableExtra(FilterLeadsActivity.EXTRA_CLIENT)).getId());
        assertEquals("In Contact", result.getStringExtra(FilterLeadsActivity.EXTRA_STATUS));
        assertEquals(DateUtils.getLast30DaysForAPI(), result.getStringExtra(FilterLeadsActivity.EXTRA_DATE));
        // Quality was never chosen, so no quality extra is put at all, not even an empty one.
        assertFalse(result.hasExtra(FilterLeadsActivity.EXTRA_QUALITY));

        shadowOf(main).receiveResult(open, Activity.RESULT_OK, result);
        // The reload must end with the status parameter and return only Chloe Hart for this
        // client.
        waitFor("the client's leads", () -> server.requests().get(server.requests().size() - 1).endsWith("&status=In%20Contact")
                && list.getAdapter().getItemCount() == 1 && "Chloe Hart".equals(texts(row(list, 0)).get(0)));
        assertEquals("Coastal Autos", ((TextView) main.findViewById(R.id.textViewFilter)).getText().toString());

        menu(main, R.id.action_filter);
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        final FilterLeadsActivity reopened = Robolectric.buildActivity(FilterLeadsActivity.class, again).setup().get();
        // Reopening the filter shows the previous client and status, so the choice persists
        // between visits.
        List<String> shown = texts(reopened.findViewById(R.id.recyclerView));
        assertTrue(shown.contains("Coastal Autos"));
        assertTrue(shown.contains("In Contact"));
        row(reopened.findViewById(R.id.recyclerView), 0).performClick();
        // Option 0 clears the client; the reload then widens back to 2 rows.
        pick(0);
        row(reopened.findViewById(R.id.recyclerView), 5).performClick();
        waitFor("the cleared client", () -> reopened.isFinishing());
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, shadowOf(reopened).getResultIntent());
        waitFor("every client's leads", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void clientFilterIsSavedOnServerShownAndReset() {
        final MainActivity main = signIn();
        final RecyclerView list = leadsList(main);
        main.findViewById(R.id.toolbar).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, open).setup().get();
        final RecyclerView clients = filter.findViewById(R.id.filter_recycler);
        // Three clients are loaded when the screen opens.
        waitFor("the clients", () -> clients.getAdapter().getItemCount() == 3);
        ((TextView) filter.findViewById(R.id.text_autocomplete)).setText("coast");
        // "coast" matches "Coastal Autos", so the search ignores case and matches part of a name.
        waitFor("the search", () -> clients.getAdapter().getItemCount() == 1);
        ((TextView) filter.findViewById(R.id.text_autocomplete)).setText("");
        waitFor("all clients", () -> clients.getAdapter().getItemCount() == 3);
        // Row 0 is Acme Dental, the name the banner later shows after "Viewing: ".
        row(clients, 0).performClick();
        menu(filter, R.id.action_apply);
        waitFor("the saved filter", () -> filter.isFinishing());
        assertTrue(server.requests().contains("POST /server/api/dash/dashboardfilters/savefilters"));

        shadowOf(main).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        TextView banner = main.findViewById(R.id.textViewFilter);
        assertEquals("Viewing: Acme Dental", banner.getText().toString());
        waitFor("the client's leads", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Daniel Cole", texts(row(list, 1)).get(0));

        main.findViewById(R.id.toolbar).performClick();
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        int clientRequests = server.requests().size();
        FilterActivity reset = Robolectric.buildActivity(FilterActivity.class, again).setup().get();
        // Reopening sends no request, so the client list is not fetched a second time.
        assertEquals(clientRequests, server.requests().size());
        menu(reset, R.id.action_reset);
        waitFor("the reset", () -> reset.isFinishing());
        shadowOf(main).receiveResult(again, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        // Reset hides the banner, and the reload returns to the full first page of 10.
        assertFalse(banner.isShown());
        waitFor("every lead", () -> list.getAdapter().getItemCount() == 10);
    }
}
