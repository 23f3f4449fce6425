/*
 * Robolectric test of the overview dashboard: a ViewPager with four date-range pages of cards.
 * Each card holds a bar chart and a row of tiles that switch the chart's series. Tapping a card
 * opens a detail screen with a range spinner. series() condenses a chart into "entry count +
 * label", so a wait can compare whole series by one string. page() locates a page's list once its
 * fragment has a view. noRecentCalls edits the fake server data before sign-in, so the second card
 * of the week page has nothing to show.
 */
package com.talmetec.tapclicks;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.talmetec.tapclicks.activity.DetailOverviewActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.models.OverviewData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest extends AppTest {

    /** The bars of the first card on a page: the number of entries and the series' label. */
    private static String series(View card) {
        // Returns "" when the chart has no data; the wait at 414 relies on this to see a series
        // that was refused.
        BarChart chart = card.findViewById(R.id.bar_chart);
        if (chart.getData() == null) {
            return "";
        }
        return chart.getData().getDataSetByIndex(0).getEntryCount() + " " + chart.getData().getDataSetByIndex(0).getLabel();
    }

    private static RecyclerView page(MainActivity main, int position) {
        final Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("ServicesTabsFragment");
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // which is how a page is found without the adapter.
        final String tag = "android:switcher:" + R.id.viewpager + ":" + position;
        // Pages are created lazily, so both the fragment and its view must exist before the list
        // can be read.
        waitFor("page " + position, () -> tabs.getChildFragmentManager().findFragmentByTag(tag) != null
                && tabs.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return tabs.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.services_recycler);
    }

    /** No calls are known for the last 30 days, while the 30 days before have them. */
    static void noRecentCalls(AppTest test) {
        for (com.google.gson.JsonElement row : test.server.data().getAsJsonObject("sources").getAsJsonArray("10")) {
            if (row.getAsJsonObject().get("days_ago").getAsLong() <= 30) {
                row.getAsJsonObject().add("calls", com.google.gson.JsonNull.INSTANCE);
            }
        }
    }

    @Test
    public void pagesCardsTilesAndDetail() {
        noRecentCalls(this);
        final MainActivity main = signIn();
        DashboardsTest.select(main, R.id.action_overview);
        assertEquals(main.getString(R.string.title_overview), main.getSupportActionBar().getTitle().toString());
        final ViewPager pager = main.findViewById(R.id.viewpager);
        // Four pages, the last (index 3) titled "Yesterday".
        waitFor("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals("Yesterday", pager.getAdapter().getPageTitle(3).toString());

        final RecyclerView week = page(main, 2);
        // Page 2 charts one bar per day of its range: 7 entries labelled Clicks.
        waitFor("the week's clicks", () -> series(row(week, 0)).equals("7 Clicks"));
        assertTrue(texts(row(week, 0)).contains("CTR"));
        pager.setCurrentItem(0);
        final RecyclerView pastMonth = page(main, 0);
        // The past month's chart has one entry per day of its API range, counted inclusively by
        // daysIn.
        waitFor("the past month's clicks", () -> series(row(pastMonth, 0)).equals(daysIn(DateUtils.getPastMonthDateForAPI()) + " Clicks"));
        // Loading another page leaves the week card's series untouched.
        assertEquals("7 Clicks", series(row(week, 0)));
        // The week's second card has no recent calls after noRecentCalls, so it shows "Not
        // available".
        assertTrue(texts(row(week, 1)).contains("Not available"));

        // A tile whose series is refused keeps the card's own series.
        String token = pref("user_token");
        // Replacing the stored token makes the next series request fail; the original is kept in
        // token and restored at 418.
        prefs().putString("user_token", "expired").commit();
        RecyclerView tiles = row(week, 0).findViewById(R.id.tile_list);
        row(tiles, 1).performClick();
        // The refused CTR tile empties the chart, yet the card opened next still carries its own 7
        // values.
        waitFor("the refused CTR series", () -> series(row(week, 0)).isEmpty());
        row(week, 0).performClick();
        OverviewData card = shadowOf(main).getNextStartedActivity().getParcelableExtra("DetailOverviewActivity.data");
        assertEquals(7, card.vertical_value.size());
        prefs().putString("user_token", token).commit();

        row(row(week, 0).findViewById(R.id.tile_list), 2).performClick();
        // Tile 2 loads the Cost series over the same 7 days.
        waitFor("the cost series", () -> series(row(week, 0)).equals("7 Cost"));

        row(week, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The detail is told which tile was active (2), so it opens on the Cost series.
        assertEquals(2, detail.getIntExtra(DetailOverviewActivity.EXTRA_TILE, -1));
        final DetailOverviewActivity screen = Robolectric.buildActivity(DetailOverviewActivity.class, detail).setup().get();
        final RecyclerView chart = screen.findViewById(R.id.services_recycler);
        waitFor("the weekly detail", () -> chart.getAdapter() != null && series(row(chart, 0)).equals("7 Cost"));
        ((Spinner) screen.findViewById(R.id.services_spinner)).setSelection(0);
        final String month = DateUtils.getMonthlyDateForAPI();
        waitFor("the monthly detail", () -> series(row(chart, 0)).equals(daysIn(month) + " Cost"));
    }

    private static int daysIn(String range) {
        // The range is "start|end" in ISO dates; the pipe is escaped because split takes a regex.
        // Both ends count: from the 1st to the 7th of a month, DAYS.between is 6, plus 1 gives 7.
        String[] days = range.split("\\|");
        return (int) java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(days[0]), java.time.LocalDate.parse(days[1])) + 1;
    }
}
