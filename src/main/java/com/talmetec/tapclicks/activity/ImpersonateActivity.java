/*
 * Shows a progress dialog while the user list loads, fills a sorted adapter from the JSON reply,
 * and on a tap records the chosen user and asks the server to switch. The EventBus replies drive
 * the rest. The list event fills the rows; the impersonation event either saves preferences and
 * closes with RESULT_OK, or clears the choice. The one dialog made in onCreate serves both
 * requests, so it must exist before either reply arrives.
 */
package com.talmetec.tapclicks.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.quarenia.sortedlistadapter.SortedListAdapter;
import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.adapters.ImpersonateAdapter;
import com.talmetec.tapclicks.events.EventImpersonateFinished;
import com.talmetec.tapclicks.events.EventImpersonateUserListFinished;
import com.talmetec.tapclicks.models.ImpersonateUserModel;
import com.talmetec.tapclicks.services.Webservices;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Lists the users an admin may view the app as. A tap asks the server to impersonate that user;
 * on success the user is stored as "current_user" with "impersonating" set and RESULT_OK returned.
 */
public class ImpersonateActivity extends AppCompatActivity implements ImpersonateAdapter.Listener {

    /**
     * Orders users by type, then by the text shown for them.
     */
    private static final Comparator<ImpersonateUserModel> COMPARATOR = new SortedListAdapter.ComparatorBuilder<ImpersonateUserModel>()
            .setOrderForModel(ImpersonateUserModel.class, new Comparator<ImpersonateUserModel>() {
                @Override
                public int compare(ImpersonateUserModel a, ImpersonateUserModel b) {
                    // Type is compared first so users of one type sit together, then the shown
                    // text, which starts with the first name; String.compareTo is case-sensitive,
                    // so "bob" sorts after "Zed".
                    int byType = a.getType().compareTo(b.getType());
                    return byType != 0 ? byType : a.getShownData().compareTo(b.getShownData());
                }
            }).build();

    private ImpersonateAdapter mAdapter;
    private ProgressDialog dialog;
    private ImpersonateUserModel selectedUser;

    public void onEventMainThread(EventImpersonateUserListFinished event) {
        // Dismissed whatever the outcome, so a failed load does not leave the screen blocked.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (event.mOk) {
            List<ImpersonateUserModel> users = new ArrayList<>();
            try {
                for (int i = 0; i < event.mData.length(); i++) {
                    JSONObject user = event.mData.getJSONObject(i);
                    // The shown text is first name, last name, then email in brackets; for example
                    // A, B and C give "A B (C)".
                    users.add(new ImpersonateUserModel(user.getString("id"),
                            user.getString("first_name") + " " + user.getString("last_name") + " (" + user.getString("email") + ")",
                            user.getString("user_type")));
                }
            } catch (JSONException e) {
                // A missing field ends parsing, and the users read before it are still shown.
                e.printStackTrace();
            }
            // replaceAll swaps in the whole list, so a second reply does not duplicate rows.
            mAdapter.edit().replaceAll(users).commit();
        } else {
            Toast.makeText(this, "The users could not be loaded", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reply to the impersonation this screen asked for; other replies are not this screen's.
     */
    public void onEventMainThread(EventImpersonateFinished event) {
        // selectedUser is set only in onUserClicked, so null means this screen asked for no
        // switch.
        if (selectedUser == null) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (event.mOk) {
            // The stored current user is the display text, not the id, and the type is saved
            // beside it.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean(Constants.IS_IMPERSONATING, true)
                    .putString(Constants.CURRENT_USER, selectedUser.getShownData())
                    .putString(Constants.IMPERSONATING_USER_TYPE, selectedUser.getType())
                    .apply();
            setResult(RESULT_OK);
            finish();
        } else {
            // Cleared so that further replies are ignored until the next tap.
            selectedUser = null;
            Toast.makeText(this, event.mMessage != null ? event.mMessage : "Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impersonate);
        EventBus.getDefault().register(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Utils.getSpannableFont(getTitle().toString(), 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage("Fetching users");
        dialog.setCancelable(false);

        mAdapter = new ImpersonateAdapter(this, COMPARATOR, this);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.filter_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(mAdapter);

        // Shown before the request, and not cancelable, so the list cannot be used while it loads.
        dialog.show();
        Webservices.getImpersonateUsers(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN, ""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserClicked(ImpersonateUserModel model) {
        selectedUser = model;
        // The same dialog is reused with a new message and stays until the
        // EventImpersonateFinished reply.
        dialog.setMessage("Switching user");
        dialog.show();
        Webservices.requestImpersonateUser(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN, ""), model.getId(), null);
    }
}
