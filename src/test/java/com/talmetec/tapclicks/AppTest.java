/*
 * Base class for the app's Robolectric tests. Before each test it starts a new StandInServer and
 * stores its URL as user_url; after each it stops the server and clears EventBus's default
 * instance. The helpers drive Robolectric's shadows: waitFor runs the main looper while network
 * replies arrive, signIn turns LoginActivity's auto-login into a running MainActivity, and the
 * rest click rows, menu items and dialogs or read the visible texts. paidSearch and ctr compute
 * from the server's seeded data what the app is expected to display.
 */
package com.talmetec.tapclicks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.LoginActivity;
import com.talmetec.tapclicks.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: a stand-in server of their own, the setting that points the app at
 * it, and ways to wait for replies and to read the screen.
 */
public abstract class AppTest {

    /**
     * Credentials that signIn stores for LoginActivity's auto-login; the server must accept
     * exactly this pair.
     */
    public static final String EMAIL = "anna@reporting.test";
    public static final String PASSWORD = "anna-pass-1";

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Granted at install on a device; Robolectric grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        server = new StandInServer().begin();
        // commit writes before any activity starts, so the app sends every request to this
        // server's URL.
        prefs().putString("user_url", server.url()).commit();
    }

    /** Stops the server and forgets the screens of this test, which stay registered otherwise. */
    @After
    public void stopServer() throws Exception {
        server.stop();
        // Setting the static field to null makes the next EventBus.getDefault() create a new bus
        // with no subscribers.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    protected static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Runs the main looper until the condition holds; the network replies come in meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds of wall-clock time and fails the test with the given
        // description.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Each pass runs main-looper work due within the next 10 ms, then sleeps 10 ms so that
            // background threads can post their replies.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One final full idle runs whatever the change that met the condition has queued.
        ShadowLooper.idleMainLooper();
    }

    /** The next activity that the given one started, or null. */
    protected static Intent started(Activity activity) {
        // peek leaves the intent queued, so waitFor can poll it and signIn can read it again
        // afterwards.
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** Signs in with the stored credentials (the app's auto-login) and opens MainActivity. */
    protected MainActivity signIn() {
        // commit writes synchronously, so the credentials are in place when LoginActivity is built
        // on the next line.
        prefs().putString("user_mail", EMAIL).putString("user_password", PASSWORD).commit();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("MainActivity to be started", () -> started(login) != null);
        Intent intent = started(login);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The intent LoginActivity started is replayed into a new MainActivity, which the calling
        // test then drives.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Runs the client filter screen that an activity has just opened: picks the client at a
     * position of its list (or, with -1, resets the filter), then hands its result back.
     */
    protected static void clientFilter(Activity opener, int position) {
        // Takes the activity's pending start-for-result off the queue, so each call handles
        // exactly one opened filter screen.
        Intent open = shadowOf(opener).getNextStartedActivityForResult().intent;
        final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, open).setup().get();
        if (position < 0) {
            menu(filter, R.id.action_reset);
        } else {
            final RecyclerView clients = filter.findViewById(R.id.filter_recycler);
            // Waits until exactly three clients are listed before clicking the row at the given
            // position.
            waitFor("the clients", () -> clients.getAdapter().getItemCount() == 3);
            row(clients, position).performClick();
            menu(filter, R.id.action_apply);
        }
        waitFor("the saved filter", filter::isFinishing);
        // Robolectric does not route results between activities, so the filter's result code and
        // intent are delivered to the opener here.
        shadowOf(opener).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** Clicks and impressions of the seeded Paid Search rows on the days of a "start|end" range that pass a test. */
    protected double[] paidSearch(String range, Predicate<JsonObject> which) {
        // Splits the range into start at index 0 and end at index 1; both are ISO day strings, and
        // compared as text they sort in date order.
        String[] days = range.split("\\|");
        double[] sums = new double[2];
        for (JsonElement e : server.data().getAsJsonObject("sources").getAsJsonArray("10")) {
            JsonObject row = e.getAsJsonObject();
            // Each row's days_ago becomes the day it falls on, counted back from today; days equal
            // to either end of the range are included.
            String day = LocalDate.now().minusDays(row.get("days_ago").getAsLong()).toString();
            if (day.compareTo(days[0]) >= 0 && day.compareTo(days[1]) <= 0 && which.test(row)) {
                sums[0] += row.get("clicks").getAsDouble();
                sums[1] += row.get("impressions").getAsDouble();
            }
        }
        return sums;
    }

    /** The CTR of such sums as the app shows it: clicks over impressions, as a percentage. */
    protected static String ctr(double[] sums) {
        // Rounds to hundredths of a percent before shortening: 37 clicks over 1200 impressions
        // gives 370000 / 1200 = 308.33, which rounds to 308, then 3.08 goes to shortenFormat and
        // gets a % sign.
        return NumberUtils.shortenFormat(Math.round(sums[0] * 10000 / sums[1]) / 100.0) + "%";
    }

    protected static Predicate<JsonObject> client(String id) {
        return row -> row.get("client_id").getAsString().equals(id);
    }

    /** The leads list of MainActivity's Leads tab, once its first page is shown. */
    protected static RecyclerView leadsList(MainActivity main) {
        final RecyclerView list = main.findViewById(R.id.services_recycler);
        // Waits for more than one item, so a list holding a single item does not yet count as
        // loaded.
        waitFor("the leads", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return list;
    }

    /** The row at a position, scrolled into view (again while a reload has fewer rows). */
    protected static View row(final RecyclerView list, final int position) {
        // Scrolls on every poll because a reload can drop the holder again;
        // findViewHolderForAdapterPosition stays null until the row is laid out.
        waitFor("row " + position, () -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the app's menu item on an activity (and its fragments). */
    protected static void menu(Activity activity, int id) {
        // clickMenuItem runs the activity's menu handling, and the idle lets work posted by that
        // handling finish.
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Every text shown in a view tree, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all its children, and an empty TextView adds
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** Picks an item of the latest list dialog. */
    protected static void pick(int position) {
        Dialog dialog = latestDialog();
        // Accepts either AlertDialog class; any other kind of dialog fails the cast.
        android.widget.ListView items = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        // Clicking by position with no view fires the list's item listener the way a real tap
        // does.
        items.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Picks a day, some days from today, with a date button of the custom range dialog. */
    protected static void pickDay(Dialog custom, int button, int days) {
        custom.findViewById(button).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) latestDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        // days counts from today, so 0 picks today and -7 a week ago; the picker's positive button
        // then applies the date.
        day.add(java.util.Calendar.DATE, days);
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DATE));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static List<String> dialogTexts() {
        return texts(latestDialog().getWindow().getDecorView());
    }
}
