/*
 * Lets the user pick one client from a searchable list and applies it as a data filter on the
 * server. The client list comes from a network call while GET_CLIENTS is unset, with the reply
 * arriving as EventClientsFinished; otherwise it comes from JSON cached under USER_CLIENTS. Both
 * paths fill mClients, which the text watcher filters by name into the sorted ClientAdapter.
 * Tapping a client fills the text box and records selectedModel, and the apply or reset menu item
 * calls filterData. The EventFilterFinished reply returns the choice in EXTRA_TYPE and
 * EXTRA_MODEL; the same extras, when passed in, preload an existing filter.
 */
package com.talmetec.tapclicks.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.adapters.ClientAdapter;
import com.talmetec.tapclicks.events.EventClientsFinished;
import com.talmetec.tapclicks.events.EventFilterFinished;
import com.talmetec.tapclicks.models.ClientModel;
import com.talmetec.tapclicks.services.Webservices;
import com.github.quarenia.sortedlistadapter.SortedListAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends AppCompatActivity implements ClientAdapter.Listener {
    public static final String EXTRA_TYPE = "FilterActivity.type";
    public static final String EXTRA_MODEL = "FilterActivity.model";

    /**
     * Sorts clients by ascending id; for ids 3 and 7, 3 - 7 = -4 and signum gives -1, so 3 sorts
     * first.
     */
    private static final Comparator<ClientModel> COMPARATOR = new SortedListAdapter.ComparatorBuilder<ClientModel>()
            .setOrderForModel(ClientModel.class, new Comparator<ClientModel>() {
                @Override
                public int compare(ClientModel a, ClientModel b) {
                    return Integer.signum(a.getId() - b.getId());
                }
            }).build();

    private ClientAdapter mAdapter;
    /**
     * mClients holds every loaded client, and mModels is the list that searches filter from; once
     * loading ends, both fields point to the same list object.
     */
    private List<ClientModel> mClients;
    private List<ClientModel> mModels;
    private ProgressDialog dialog;

    private EditText autoCompleteTextView;
    private RecyclerView filterRecycler;
    private ImageButton clearButton;

    private ClientModel selectedModel;
    /**
     * Counts finished client downloads; finishSetup hides the dialog and marks the cache only when
     * the count is exactly 1.
     */
    private int completedLists = 0;
    /**
     * Returned as EXTRA_TYPE; it changes only when read from the launching intent.
     */
    private int type = 0;
    /**
     * isFiltered means the screen opened with an existing filter; isFirst lets the first
     * clear-button press after such a launch be ignored.
     */
    private boolean isFiltered = false, isFirst = true;

    /**
     * Parses each object's int "key" and string "value" into a ClientModel, shows the list, caches
     * the raw array under USER_CLIENTS, and lets finishSetup mark the cache as present. A
     * JSONException partway through keeps the clients parsed so far in mClients but skips the
     * cache write and finishSetup.
     */
    public void onEventMainThread(EventClientsFinished event) {
        if (event.mOk) {
            try {
                for (int i = 0; i < event.mData.length(); i++) {
                    JSONObject client = event.mData.getJSONObject(i);
                    mClients.add(new ClientModel(client.getInt("key"), client.getString("value")));
                }

                mModels = mClients;
                mAdapter.edit().replaceAll(mModels).commit();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(Constants.USER_CLIENTS, event.mData.toString()).apply();
                completedLists++;
                finishSetup();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (dialog.isShowing()) {
            // A failed list leaves the screen usable; the next launch asks again.
            dialog.dismiss();
        }
    }

    /**
     * Reply to filterData. On success, the result carries the type and client only when a client
     * is selected, so after a reset the result intent has no extras.
     */
    public void onEventMainThread(EventFilterFinished event) {
        if (event.mOk) {
            Intent intent = new Intent();
            if (selectedModel != null) {
                intent.putExtra(EXTRA_TYPE, type);
                intent.putExtra(EXTRA_MODEL, selectedModel);
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        EventBus.getDefault().register(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Utils.getSpannableFont(getTitle().toString(), 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage("Fetching filter data");
        dialog.setCancelable(false);

        mModels = new ArrayList<>();
        mClients = new ArrayList<>();

        autoCompleteTextView = (EditText) findViewById(R.id.text_autocomplete);
        filterRecycler = (RecyclerView) findViewById(R.id.filter_recycler);
        clearButton = (ImageButton) findViewById(R.id.clear_button);

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is visible only while the box contains text.
                if (editable.toString().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                // Each change re-filters the full mModels list rather than the previous result, so
                // deleting characters widens the matches again.
                List<ClientModel> filteredModelList = filter(mModels, editable.toString());
                mAdapter.edit().replaceAll(filteredModelList).commit();
            }
        });

        mAdapter = new ClientAdapter(this, COMPARATOR, this);
        filterRecycler.setLayoutManager(new LinearLayoutManager(this));
        filterRecycler.setAdapter(mAdapter);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelection();
            }
        });

        // Only launches where GET_CLIENTS is unset download the list; later launches rebuild it
        // from the cached JSON array.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(Constants.GET_CLIENTS, false)) {
            dialog.show();
            Webservices.getClients(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString(Constants.TOKEN, ""));
        } else {
            try {
                String clients = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString(Constants.USER_CLIENTS, "");
                JSONArray clientsArray = new JSONArray(clients);
                for (int i = 0; i < clientsArray.length(); i++) {
                    JSONObject client = clientsArray.getJSONObject(i);
                    mClients.add(new ClientModel(client.getInt("key"), client.getString("value")));
                }
                // The client hint appears only once a list has been loaded, on either path.
                autoCompleteTextView.setHint(R.string.hint_client);
                mModels = mClients;
                mAdapter.edit().replaceAll(mModels).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Both extras must be present. Setting the saved client's name runs the text watcher,
            // which needs mAdapter and therefore relies on the adapter having been created above,
            // and narrows the list to matching names.
            if (bundle.containsKey(EXTRA_MODEL) && bundle.containsKey(EXTRA_TYPE)) {
                type = bundle.getInt(EXTRA_TYPE);
                selectedModel = bundle.getParcelable(EXTRA_MODEL);
                autoCompleteTextView.setText(selectedModel.getName());
                isFiltered = true;
                // Rebuilds the menu so that the reset item appears for the preloaded filter.
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        // Apply is shown only while a client is selected, and reset only when the screen opened
        // with a filter.
        if (selectedModel == null) {
            menu.findItem(R.id.action_apply).setVisible(false);
        }
        if (isFiltered) {
            menu.findItem(R.id.action_reset).setVisible(true);
        } else {
            menu.findItem(R.id.action_reset).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String authToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN, "");

        switch (item.getItemId()) {
            // Clears the selection and sends empty ids, so a successful reply finishes with a
            // result intent that has no extras.
            case R.id.action_reset:
                selectedModel = null;
                Webservices.filterData(this, authToken, "", "", "");
                break;
            case R.id.action_apply:
                if (selectedModel != null) {
                    Webservices.filterData(this, authToken, String.valueOf(selectedModel.getId()), "", "");
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(null)
                            .setMessage("Select a client, group or cluster")
                            .setPositiveButton("OK", null)
                            .show();

                    selectedModel = null;
                    Webservices.filterData(this, authToken, "", "", "");
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Setting the text runs the watcher, which narrows the list to names containing the clicked
     * name; rebuilding the menu makes apply visible.
     */
    @Override
    public void onClientClicked(ClientModel model) {
        autoCompleteTextView.setText(model.getName());
        selectedModel = model;
        invalidateOptionsMenu();
    }

    private void resetSelection() {
        // After a launch with a filter, the first clear press only flips isFirst and leaves the
        // text and the selection; every later press clears both and hides apply.
        if (isFiltered && isFirst) {
            isFirst = false;
        } else {
            autoCompleteTextView.setText("");
            selectedModel = null;
            invalidateOptionsMenu();
        }
    }

    /**
     * Runs after the client download. When the count reaches 1 it dismisses the dialog and sets
     * GET_CLIENTS so that later launches use the cache. It then shows the full client list,
     * ignoring any text already typed in the box.
     */
    private void finishSetup() {
        if (completedLists == 1) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean(Constants.GET_CLIENTS, true).apply();
        }

        mModels = mClients;
        autoCompleteTextView.setHint(R.string.hint_client);
        mAdapter.edit().replaceAll(mModels).commit();
    }

    /**
     * Case-insensitive substring match on the name that keeps the input order; the query "ac", for
     * example, keeps "Acme" and "Tract". An empty query keeps every model, because every string
     * contains "".
     */
    private static List<ClientModel> filter(List<ClientModel> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<ClientModel> filteredModelList = new ArrayList<>();
        for (ClientModel model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }
}
