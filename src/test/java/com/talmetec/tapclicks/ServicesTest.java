/*
 * Robolectric tests of the services screen, which is reached by impersonating a user from the
 * leads list, run against the recording test server that AppTest holds. The first test follows one
 * screen through its chart (the tile picked, the spinner's date ranges and the custom-date
 * dialog), pull-to-refresh and the client filter, and rebuilds the expected tile texts from the
 * server's own rows. The second test covers a card without figures, an overview reply without
 * widgets and a refused client list. Each step waits with waitFor on state read by series and
 * overviewRequests instead of asserting at once.
 */
package com.talmetec.tapclicks;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.fragments.ServicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTest {

    /**
     * Reads the bar chart of the first card. It gives "" while the chart has no data yet,
     * otherwise the entry count and label of its first data set, so a week of daily clicks reads
     * "7 Clicks" and a single custom day reads "1 Clicks".
     */
    private static String series(RecyclerView cards) {
        BarChart chart = row(cards, 0).findViewById(R.id.bar_chart);
        return chart.getData() == null ? "" : chart.getData().getDataSetByIndex(0).getEntryCount() + " " + chart.getData().getDataSetByIndex(0).getLabel();
    }

    /**
     * Counts recorded overview requests whatever their query string. Tests compare it with an
     * earlier count to tell that a refresh really reached the server, which the chart text alone
     * cannot show when it comes back unchanged.
     */
    private int overviewRequests() {
        int count = 0;
        for (String request : server.requests()) {
            if (request.startsWith("GET /server/api/dash/overview")) {
                count++;
            }
        }
        return count;
    }

    /** The services screen that a change of user shows. */
    private static ServicesFragment servicesScreen(final MainActivity main) {
        leadsList(main);
        menu(main, R.id.action_impersonate);
        // Robolectric only records the activity started for a result, so the test hands back
        // RESULT_OK with that same intent and no data. MainActivity is then expected to put a
        // ServicesFragment into its content.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("the services screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ServicesFragment);
        return (ServicesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void cardsTilesRangesFilterAndRefresh() {
        final MainActivity main = signIn();
        final ServicesFragment services = servicesScreen(main);
        final RecyclerView cards = services.getView().findViewById(R.id.services_recycler);
        // Two cards and a first chart of seven Clicks entries mark the default weekly range as
        // loaded.
        waitFor("the week's series", () -> cards.getAdapter().getItemCount() == 2 && series(cards).equals("7 Clicks"));
        assertTrue(texts(row(cards, 0)).contains("Paid Search"));

        // Clicking the second tile in the first card's tile list switches that card's chart to the
        // CTR series.
        row(row(cards, 0).findViewById(R.id.tile_list), 1).performClick();
        waitFor("the CTR series", () -> series(cards).equals("7 CTR"));

        Spinner range = services.getView().findViewById(R.id.services_spinner);
        // Position 1 is the monthly range. The wait checks the exact campaigns request for source
        // 10, with daily grouping, and only the label of the chart, because the number of entries
        // depends on the month.
        range.setSelection(1);
        final String month = DateUtils.getMonthlyDateForAPI();
        waitFor("the month's series", () -> server.requests().contains("GET /server/api/services/10/data/campaigns?fields=clicks&daterange="
                + month + "&timegrouping=daily&widget_request=true") && series(cards).endsWith("Clicks"));
        assertEquals(DateUtils.getMonthlyDateForTextView(), ((TextView) services.getView().findViewById(R.id.textViewRange)).getText().toString());

        // Position 4 opens the CustomDate dialog fragment; the looper is idled so that the dialog
        // exists before it is looked up.
        range.setSelection(4);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog custom = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment)
                services.getChildFragmentManager().findFragmentByTag("CustomDate")).getDialog();
        // Start and end are picked with the same offset, so the range is one day and the chart
        // ends with a single entry.
        pickDay(custom, R.id.btn_start, -3);
        pickDay(custom, R.id.btn_end, -3);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        custom.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the custom day's series", () -> series(cards).equals("1 Clicks"));

        // One refresh must add exactly one overview request.
        final int before = overviewRequests();
        services.onRefresh();
        waitFor("the refreshed cards", () -> overviewRequests() == before + 1 && !series(cards).isEmpty());

        menu(main, R.id.action_filter);
        // The header check below and the client("2") rows used for the expected tiles tie this
        // pick to Bright Homes.
        clientFilter(main, 1);
        // A pull while the filtered cards load is not taken.
        services.onRefresh();
        assertEquals("Viewing: Bright Homes", ((TextView) main.findViewById(R.id.textViewFilter)).getText().toString());
        // The cards sum the last 30 days and compare them with the 30 days before.
        LocalDate today = LocalDate.now();
        // bright covers days 30 through 1 back and before30 covers days 60 through 31, so each
        // window holds 30 days and today is left out of both.
        final double[] bright = paidSearch(today.minusDays(30) + "|" + today.minusDays(1), client("2"));
        double[] before30 = paidSearch(today.minusDays(60) + "|" + today.minusDays(31), client("2"));
        // The change is rounded to a whole percent: with 120 clicks now and 100 before, (120 -
        // 100) / 100 * 100 gives "20%".
        final List<String> tiles = Arrays.asList("Clicks", NumberUtils.shortenFormat(bright[0]),
                Math.round((bright[0] - before30[0]) / before30[0] * 100) + "%", "CTR", ctr(bright));
        // before + 2 means the filter's load added one overview request and the pull made during
        // it added none. subList(1, 6) skips the row's first text and compares the next five.
        waitFor("the client's cards", () -> overviewRequests() == before + 2 && texts(row(cards, 0)).subList(1, 6).equals(tiles));
        assertEquals(2, cards.getAdapter().getItemCount());

        // Without clicks in the 30 days before, no change is shown for clicks and CTR.
        for (JsonElement row : server.data().getAsJsonObject("sources").getAsJsonArray("10")) {
            long ago = row.getAsJsonObject().get("days_ago").getAsLong();
            if (client("2").test(row.getAsJsonObject()) && ago > 30 && ago <= 60) {
                row.getAsJsonObject().addProperty("clicks", 0);
            }
        }
        services.onRefresh();
        // Without a change the row holds four texts after the first, because the percent entry is
        // gone.
        final List<String> unchanged = Arrays.asList("Clicks", NumberUtils.shortenFormat(bright[0]), "CTR", ctr(bright));
        waitFor("the cards without a change", () -> overviewRequests() == before + 3 && texts(row(cards, 0)).subList(1, 5).equals(unchanged));
    }

    @Test
    public void unknownCallsEmptyOverviewAndRefusedClients() {
        OverviewTest.noRecentCalls(this);
        final MainActivity main = signIn();
        final ServicesFragment services = servicesScreen(main);
        final RecyclerView cards = services.getView().findViewById(R.id.services_recycler);
        // With the data left by OverviewTest.noRecentCalls, the second card is expected to show
        // "Not available" instead of figures.
        waitFor("both cards", () -> cards.getAdapter().getItemCount() == 2 && texts(row(cards, 1)).contains("Not available"));

        // An overview without widgets leaves pull-to-refresh working.
        server.data().getAsJsonObject("overview").getAsJsonObject("page").getAsJsonObject("layouts").getAsJsonObject("o1")
                .add("widgets", new JsonObject());
        final int before = overviewRequests();
        // The pull is repeated inside the wait because a pull made while the cards still load is
        // dropped. Two more overview requests show that a pull was taken after the reply with
        // empty widgets.
        waitFor("a refresh after the empty overview", () -> {
            services.onRefresh();
            return overviewRequests() >= before + 2;
        });

        // A refused client list closes its progress dialog.
        prefs().putString("user_token", "expired").putBoolean("user_first", false).commit();
        menu(main, R.id.action_filter);
        // FilterActivity is built from the intent that MainActivity tried to start, since
        // Robolectric does not launch it.
        Robolectric.buildActivity(FilterActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        waitFor("the refused clients", () -> !latestDialog().isShowing());
    }
}
