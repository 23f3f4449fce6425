/*
 * Drives the signed-in app's Dashboards tab against AppTest's server. It opens the Sales dashboard
 * and checks that each card draws its own widget reply, and that ranges, sections, filters and
 * popups send the expected requests. It also checks that edited server data still renders: null
 * figures, missing titles and unlisted pages. Static helpers walk view trees, and
 * ImpersonationTest reuses select. asked scans every recorded request for a substring. Tests that
 * edit server.data() do so before signing in, so the first fetches already see the change.
 */
package com.talmetec.tapclicks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.dialogs.WebViewDialog;
import com.talmetec.tapclicks.events.EventServicesDashboardFinished;
import com.talmetec.tapclicks.models.ClientModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardsTest extends AppTest {

    /**
     * Setting the selected item fires the navigation listener. Idling the main looper then lets
     * work queued by the switch run before the caller inspects the screen.
     */
    static void select(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        ShadowLooper.idleMainLooper();
    }

    /** The data sets a card's chart holds, or -1 when it has no chart. */
    static int dataSets(View view) {
        // The search is depth-first and checks a view before its children. A Chart answers for its
        // whole subtree and gives 0 when it has no data yet, so a waiting check keeps waiting
        // rather than seeing -1. For a group, the first child subtree that holds a chart decides,
        // so a card with two charts reports only the first.
        if (view instanceof Chart) {
            com.github.mikephil.charting.data.ChartData<?> data = ((Chart<?>) view).getData();
            return data == null ? 0 : data.getDataSetCount();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int found = dataSets(((ViewGroup) view).getChildAt(i));
                // -1 means no chart in that subtree, so the search moves to the next sibling. A 0
                // from an empty chart stops the search.
                if (found != -1) {
                    return found;
                }
            }
        }
        return -1;
    }

    /** The first shown view with the id. */
    static View visible(View view, int id) {
        // isShown also requires every ancestor to be visible, so hidden views that carry the same
        // id are skipped. A matching parent is returned before its children are searched.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * This is a plain substring match over all recorded requests, so a part such as
     * "fields=clicks,cost&daterange=" matches any range. Order and repeat count are not checked.
     */
    private boolean asked(String part) {
        for (String request : server.requests()) {
            if (request.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the Dashboards tab on the starting dashboard, then switches to Sales. */
    private RecyclerView openSales(final MainActivity main) {
        // The tab first opens the dashboard titled Marketing. The dashboard menu lists a heading
        // and then Sales and Marketing, and pick(0) is expected to land on Sales, the first entry
        // after the heading.
        select(main, R.id.action_dashboards);
        waitFor("the starting dashboard", () -> main.getSupportActionBar().getTitle().toString().equals("Marketing"));
        menu(main, R.id.action_dashboard_menu);
        assertEquals("[Select a dashboard to view., Sales, Marketing]", dialogTexts().toString());
        pick(0);
        final RecyclerView cards = main.findViewById(R.id.services_recycler);
        // Waiting for both the title and 13 cards keeps the method from returning while the
        // earlier dashboard's cards are still bound.
        waitFor("Sales", () -> main.getSupportActionBar().getTitle().toString().equals("Sales") && cards.getAdapter().getItemCount() == 13);
        return cards;
    }

    @Test
    public void everyWidgetTypeIsDrawnFromItsOwnReply() {
        MainActivity main = signIn();
        final RecyclerView cards = openSales(main);
        // This is the expected data-set count for each card index; for example, card 2 must reach
        // 30 and card 6 must reach 2. The -1 entries mark cards that are checked by text or
        // request instead, and the sets[i] > 0 test skips them.
        final int[] sets = {1, 1, 30, 1, 1, 1, 2, -1, 3, -1, -1, 1, -1};
        for (int i = 0; i < sets.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int card = i;
            if (sets[i] > 0) {
                waitFor("card " + i, () -> dataSets(row(cards, card)) == sets[card]);
            }
        }
        waitFor("the grid", () -> texts(row(cards, 7)).contains("Search Brand"));
        // The grid card must have asked for table data sorted by clicks descending and grouped by
        // campaign_id. Another card must have asked for the clicks and cost fields with a date
        // range.
        assertTrue(asked("datatable=true&sort=-clicks&groupby=campaign_id"));
        assertTrue(asked("fields=clicks,cost&daterange="));
        // Seven texts in card 9 signal that the big-number card has filled in.
        waitFor("the big numbers", () -> texts(row(cards, 9)).size() == 7);
        waitFor("the media text", () -> asked("/server/api/dash/widgets/w11/data"));
        waitFor("the gauge", () -> texts(row(cards, 11)).contains("Per Cost"));
        assertEquals("[Calls by state]", texts(row(cards, 12)).toString());

        // Only the pie card's title, its first text, is checked.
        List<String> pie = texts(row(cards, 4));
        assertEquals("Clicks by device", pie.get(0));
    }

    @Test
    public void sectionsRangesFilterPopupAndCallbackCell() {
        final MainActivity main = signIn();
        final RecyclerView cards = openSales(main);

        waitFor("the grid", () -> texts(row(cards, 7)).contains("Search Brand"));
        // visible finds the shown grid button inside card 7. The WebViewDialog it opens is then
        // looked up by the tag "Dialog" in the dashboards fragment's fragment manager.
        visible(row(cards, 7), R.id.button_grid).performClick();
        ShadowLooper.idleMainLooper();
        WebViewDialog report = (WebViewDialog) main.getSupportFragmentManager().findFragmentByTag("DashboardsFragment").getFragmentManager()
                .findFragmentByTag("Dialog");
        String markup = shadowOf((WebView) report.getDialog().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // Expected clicks are recomputed from the server's paid-search rows for the past month,
        // filtered to campaign 1. They are then cut to a whole number before being matched in the
        // markup.
        double[] brand = paidSearch(DateUtils.getPastMonthDateForAPI(), row -> row.get("campaign_id").getAsString().equals("1"));
        assertTrue(markup, markup.startsWith("<h3>Search Brand</h3>") && markup.contains("Clicks: " + (long) brand[0] + "<br>"));

        // Tapping the first card's image must open a popup titled Campaigns.
        row(cards, 0).findViewById(R.id.service_image).performClick();
        TextView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text_popup);
        assertEquals("Campaigns", popup.getText().toString());

        Spinner range = main.findViewById(R.id.services_spinner);
        // Spinner position 2 must send the weekly range with daily grouping for widget w1.
        // Position 4 opens the CustomDate dialog in the dashboards fragment's child manager.
        range.setSelection(2);
        waitFor("the week's data", () -> asked("daterange=" + DateUtils.getWeeklyDateForAPI() + "&timegrouping=daily&widget_request=w1"));
        range.setSelection(4);
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment dashboards = main.getSupportFragmentManager().findFragmentByTag("DashboardsFragment");
        android.support.v7.app.AlertDialog custom = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment)
                dashboards.getChildFragmentManager().findFragmentByTag("CustomDate")).getDialog();
        // A start three days back and an end five days back put the start after the end. The
        // positive button must then leave the dialog open with an "Invalid range" error shown.
        pickDay(custom, R.id.btn_start, -3);
        pickDay(custom, R.id.btn_end, -5);
        ShadowLooper.idleMainLooper();
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView error = custom.findViewById(R.id.textError);
        assertTrue(custom.isShowing() && error.isShown());
        assertEquals("Invalid range", error.getText().toString());
        // The start is picked after the end, on the same day.
        pickDay(custom, R.id.btn_start, -5);
        ShadowLooper.idleMainLooper();
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With both ends five days back the range covers one day, and the w1 request must carry
        // getCustomRange of that day.
        final String customRange = DateUtils.getCustomRange(shifted(-5), shifted(-5));
        waitFor("the custom range's data", () -> asked("daterange=" + customRange + "&timegrouping=daily&widget_request=w1"));

        menu(main, R.id.action_section_menu);
        assertEquals("[Select a section to view., Performance, Calls]", dialogTexts().toString());
        // pick(1) is expected to choose Calls. Its single card must request weekly grouping for
        // w21 while keeping the custom range chosen above.
        pick(1);
        waitFor("the Calls section", () -> cards.getAdapter().getItemCount() == 1 && dataSets(row(cards, 0)) == 1);
        assertTrue(asked("fields=calls&daterange=" + customRange + "&timegrouping=weekly&widget_request=w21"));

        menu(main, R.id.action_filter);
        Intent filter = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        // Requests are counted before the result is delivered, so the reload check looks only at
        // requests made after it.
        int before = server.requests().size();
        // Delivering the result directly acts as FilterActivity returning client 1. The banner
        // must then name that client, and dashboard 1 must be fetched again with all=true.
        shadowOf(main).receiveResult(filter, Activity.RESULT_OK, new Intent()
                .putExtra(FilterActivity.EXTRA_TYPE, 0).putExtra(FilterActivity.EXTRA_MODEL, new ClientModel(1, "Acme Dental")));
        assertEquals("Viewing: Acme Dental", ((TextView) main.findViewById(R.id.textViewFilter)).getText().toString());
        waitFor("the reloaded dashboard", () -> server.requests().subList(before, server.requests().size()).contains("GET /server/api/dash/1?all=true"));
    }

    @Test
    public void savedClientNarrowsTheFiguresUntilReset() {
        final MainActivity main = signIn();
        final RecyclerView cards = openSales(main);
        // Card 9 must first show the all-rows click total in shortened form and the CTR that ctr
        // computes for those rows.
        String month = DateUtils.getPastMonthDateForAPI();
        final double[] all = paidSearch(month, row -> true);
        waitFor("the totals", () -> texts(row(cards, 9)).contains(ctr(all)));
        final List<String> totals = texts(row(cards, 9));
        assertTrue(totals.contains(NumberUtils.shortenFormat(all[0])));

        menu(main, R.id.action_filter);
        // clientFilter(main, 2) is expected to pick Coastal Autos. Its figures are recomputed from
        // the rows that client("3") accepts.
        clientFilter(main, 2);
        assertEquals("Viewing: Coastal Autos", ((TextView) main.findViewById(R.id.textViewFilter)).getText().toString());
        final double[] coastal = paidSearch(month, client("3"));
        waitFor("the client's figures", () -> texts(row(cards, 9)).containsAll(Arrays.asList(NumberUtils.shortenFormat(coastal[0]), ctr(coastal))));

        menu(main, R.id.action_filter);
        // Passing -1 is expected to clear the client. Comparing the whole list with equals
        // requires card 9 to return to exactly the earlier totals.
        clientFilter(main, -1);
        waitFor("the totals again", () -> texts(row(cards, 9)).equals(totals));
    }

    /**
     * Walks dashboard 1 down to the metadata of the widget with this id in layout s1. Gson returns
     * the stored objects, so edits made to the result change what the server sends. A missing key
     * yields null, and the next step then throws NullPointerException.
     */
    private JsonObject widget(String id) {
        return server.data().getAsJsonObject("dashboards").getAsJsonObject("1").getAsJsonObject("page").getAsJsonObject("layouts")
                .getAsJsonObject("s1").getAsJsonObject("widgets").getAsJsonObject(id).getAsJsonObject("metadata");
    }

    @Test
    public void nullFiguresManyDevicesAndAnUnsortedGridAreDrawn() {
        // Counts the days from the first day of the past-month range to today. Source rows store
        // days_ago, so rows with this value fall on the range's first day, and their clicks become
        // JSON null.
        long day = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(DateUtils.getPastMonthDateForAPI().split("\\|")[0]), java.time.LocalDate.now());
        JsonArray rows = server.data().getAsJsonObject("sources").getAsJsonArray("10");
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            // A distinct device_id on every row gives as many devices as there are rows.
            row.addProperty("device_id", "d" + i);
            if (row.get("days_ago").getAsLong() == day) {
                row.add("clicks", JsonNull.INSTANCE);
            }
        }
        for (JsonElement row : server.data().getAsJsonObject("sources").getAsJsonArray("11")) {
            if (row.getAsJsonObject().get("source_name").getAsString().equals("Organic")) {
                row.getAsJsonObject().add("visits", JsonNull.INSTANCE);
            }
        }
        // With sort_by null and an empty grouped list, the grid request must end in "sort=-" with
        // nothing after it.
        widget("w8").add("sort_by", JsonNull.INSTANCE);
        widget("w8").getAsJsonObject("data_columns").add("grouped", new JsonArray());

        final RecyclerView cards = openSales(signIn());
        // Cards 0, 2, 4 and 5 must still draw at least one data set despite the null figures.
        for (final int card : new int[]{0, 2, 4, 5}) {
            waitFor("card " + card, () -> dataSets(row(cards, card)) > 0);
        }
        waitFor("the unsorted grid", () -> texts(row(cards, 7)).contains("Search Brand")
                && server.requests().stream().anyMatch(request -> request.endsWith("widget_request=w8&datatable=true&sort=-")));
    }

    @Test
    public void unlistedHomeDashboardUntitledSectionAndALateReply() throws Exception {
        // With every page unlisted and account 0's homePage set to 1, the tab must open straight
        // on Sales with 13 cards, without going through the dashboard menu.
        for (JsonElement page : server.data().getAsJsonArray("pages")) {
            page.getAsJsonObject().addProperty("can_be_listed", false);
        }
        server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("homePage", 1);
        // With s1's title removed, the section menu is expected to list only Calls, so pick(0)
        // chooses it.
        server.data().getAsJsonObject("dashboards").getAsJsonObject("1").getAsJsonObject("page").getAsJsonObject("layouts")
                .getAsJsonObject("s1").remove("title");
        final MainActivity main = signIn();
        select(main, R.id.action_dashboards);
        final RecyclerView cards = main.findViewById(R.id.services_recycler);
        waitFor("the home dashboard", () -> main.getSupportActionBar().getTitle().toString().equals("Sales") && cards.getAdapter().getItemCount() == 13);

        menu(main, R.id.action_section_menu);
        assertEquals("[Select a section to view., Calls]", dialogTexts().toString());
        pick(0);
        waitFor("the Calls section", () -> cards.getAdapter().getItemCount() == 1 && dataSets(row(cards, 0)) == 1);
        Chart<?> calls = (Chart<?>) visible(row(cards, 0), R.id.bar_chart);
        // The Calls chart's entry count is recorded before the late reply arrives.
        int weeks = calls.getData().getDataSetByIndex(0).getEntryCount();

        // A reply that the Performance section's first card asked for comes in late.
        EventServicesDashboardFinished late = new EventServicesDashboardFinished();
        // The event reports success for dashboard 1 with one row of calls. After it is posted, the
        // Calls chart must keep its earlier entry count.
        late.mOk = true;
        late.dashboardId = "1";
        late.mData = new org.json.JSONArray().put(new org.json.JSONObject().put("calls", 9).put("formatted_log_date", "Jan 01, 2026"));
        EventBus.getDefault().post(late);
        ShadowLooper.idleMainLooper();
        assertEquals(weeks, ((Chart<?>) visible(row(cards, 0), R.id.bar_chart)).getData().getDataSetByIndex(0).getEntryCount());
    }

    private static Calendar shifted(int days) {
        // Calendar.add rolls across month and year ends, and negative days go back from now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }
}
