/*
 * Shows a profile list in a RecyclerView and handles row taps by position: opening the
 * notification list, opening a web page in a Custom Tab, starting an email, or logging out.
 * Logging out cancels any stored scheduled job, records an analytics event, clears the stored
 * login values in the default SharedPreferences, then opens the login screen and finishes the host
 * activity. An options menu item, tapped five times while debug is off, opens a dialog that can
 * turn the debug flag on. touchCounter is the only state kept between calls.
 */
package com.talmetec.tapclicks.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.TapClicksApp;
import com.talmetec.tapclicks.activity.LoginActivity;
import com.talmetec.tapclicks.activity.NotificationListActivity;
import com.talmetec.tapclicks.adapters.ProfileAdapter;
import com.talmetec.tapclicks.custom_views.VerticalSpaceItemDecoration;
import com.talmetec.tapclicks.services.LeadNotificationJob;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ProfileFragment extends Fragment implements ProfileAdapter.OnItemClickListener {

    public static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Counts taps on the debug menu item and goes back to 0 after each fifth tap. It lives only in
     * this instance, so a recreated fragment starts again at 0.
     */
    private int touchCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is never called, so the debug item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        Resources r = getResources();
        // Converts 2 dp to pixels for the current screen density. For example, at density 2.0 this
        // gives 4 px, and the int cast drops any fraction.
        int itemPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        int normalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.profile_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), itemPadding, 0, 1));

        // Passing this as the listener routes the adapter's row taps to onListItemClick.
        ProfileAdapter adapter = new ProfileAdapter(getActivity(), getString(R.string.app_name), getString(R.string.app_version),
                "http://www.unl.edu/careers/images/staff_images/y_u_no_photo_Square.png", this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The debug item is always consumed by returning true, even when the tap does nothing.
        if (item.getItemId() == R.id.action_debug) {
            boolean isDebug = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(Constants.IS_DEBUG, false);
            // Taps are counted only while debug is off, so once the flag is set the dialog never
            // opens again.
            if (!isDebug) {
                touchCounter++;
                // Taps 1 to 4 do nothing; tap 5 opens the dialog and resets the count, so tap 10
                // opens it again if debug is still off.
                if (touchCounter >= 5) {
                    showDebugAlert();
                    touchCounter = 0;
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(int position) {
        // url stays null unless a case sets it. Then the Custom Tab step below is skipped, which
        // is what happens for position 0 and any position not listed.
        String url = null;

        switch (position) {
            case 1:
                Intent i = new Intent(getActivity(), NotificationListActivity.class);
                startActivity(i);
                break;
            case 2:
                url = getString(R.string.text_about_us);
                break;
            case 3:
                url = getString(R.string.text_contact);

                // A contact string that contains "@" is taken as an email address and opens a mail
                // chooser. url is then cleared so no web page opens; any other contact string is
                // opened as a URL below.
                if (url.contains("@")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + url));
                    startActivity(Intent.createChooser(intent, "Send Email"));
                    url = null;
                }
                break;
            case 4:
                url = getString(R.string.text_privacy);
                break;
            case 5:
                // -1 means no job is stored, so cancel is called only for a real id.
                int scheduleId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt(Constants.SCHEDULE_ID, -1);
                if (scheduleId != -1)
                    LeadNotificationJob.cancel(scheduleId);

                // The logout event is recorded before the preferences are cleared, so the email
                // and domain it reads are still present.
                Properties properties = new Properties();
                properties.put("app_name", getString(R.string.app_name));
                properties.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.EMAIL, null));
                properties.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.BASE_URL, null));
                Analytics.with(TapClicksApp.getInstance()).track(getString(R.string.app_name)+" - Logged Out", properties);
                // Clears the stored login values and puts SCHEDULE_ID back to -1, so a later
                // logout will not cancel the same job again. apply() writes in the background.
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                        .putString(Constants.EMAIL, null)
                        .putString(Constants.PASSWORD, null)
                        .putString(Constants.BASE_URL, null)
                        .putString(Constants.TOKEN, null)
                        .putString(Constants.USER_DATA, null)
                        .putString(Constants.WIDGET_ID, null)
                        .putInt(Constants.SCHEDULE_ID, -1)
                        .apply();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                // Finishing the host activity keeps Back from returning to the logged-out profile
                // screen.
                getActivity().finish();
                break;
        }

        // Shared by about, privacy, and non-email contact. It records the page opened, then
        // launches it in a Custom Tab using the primary color.
        if (url != null) {
            Properties properties = new Properties();
            properties.put("app_name", getString(R.string.app_name));
            properties.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.EMAIL, null));
            properties.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.BASE_URL, null));
            properties.put("url", url);
            Analytics.with(TapClicksApp.getInstance()).track(getString(R.string.app_name) + " - Opened Webpage", properties);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
        }
    }

    /**
     * Builds a dialog with a password field. Only an exact match sets IS_DEBUG to true; any other
     * input closes the dialog without a message.
     */
    private void showDebugAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText passwordInput = new EditText(getActivity());
        passwordInput.setHint(R.string.hint_password);
        alert.setTitle("Debug mode");
        alert.setMessage("Enable Dev Mode?");
        alert.setView(passwordInput);

        alert.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String psw = passwordInput.getText().toString();
                // equals is exact and case-sensitive, so extra spaces or a different letter case
                // fail the check.
                if (psw.equals("<debug-password>")) {
                    Toast.makeText(getActivity(), "Enabled Dev Mode", Toast.LENGTH_LONG).show();
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                            .edit().putBoolean(Constants.IS_DEBUG, true).apply();
                }
            }
        });

        // A null listener means Cancel only dismisses the dialog and leaves touchCounter as it was
        // already reset.
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }
}
