/*
 * Creates a new note or edits an existing one on a lead passed in through the intent. Saving a
 * lead that has no server id first sends the lead through editLeadsService; the
 * EventEditLeadFinished callback then patches in the returned id and calls sendNote. Each
 * request's result comes back through EventBus on the main thread. A successful note is returned
 * to the caller with setResult, together with the updated lead when the lead was saved in this
 * flow. One progress dialog stays up from the first request until a result arrives.
 */
package com.talmetec.tapclicks.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.events.EventEditLeadFinished;
import com.talmetec.tapclicks.events.EventNewNoteFinished;
import com.talmetec.tapclicks.models.LeadData;
import com.talmetec.tapclicks.models.NoteData;
import com.talmetec.tapclicks.services.Webservices;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNoteActivity extends AppCompatActivity {

    /**
     * Required. onCreate finishes at once when no lead extra is present.
     */
    private LeadData mLead;
    /**
     * Present only when editing; its id and content choose the edit service and prefill the text.
     */
    private NoteData mNote;
    private ProgressDialog dialog;

    private TextView editContent;
    /**
     * Snapshot of the lead's server_feed taken before the lead is saved; it stays null when the
     * lead already had an id.
     */
    private String serverAux;

    public static final String EXTRA_LEAD = "NewNoteActivity.lead";
    public static final String EXTRA_NOTE = "NewNoteActivity.note";

    //EventBus callback
    public void onEventMainThread(EventNewNoteFinished e) {

        // Dismissed for every outcome. When mOk is false, the screen stays open with no message.
        if (dialog.isShowing())
            dialog.dismiss();
        if (e.mOk) {
            // With no data, the activity finishes without setting a result, so the caller gets the
            // platform default, RESULT_CANCELED.
            if (e.mData != null) {

                Properties props = new Properties();
                props.put("app_name", getString(R.string.app_name));
                props.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.EMAIL, null));
                props.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.BASE_URL, null));
                if(mLead.id!=null)
                    props.put("lead_id", mLead.id);
                Analytics.with(this).track(getString(R.string.app_name) + " - Added Note", props);


                // Builds the returned note from the response; the author name comes from
                // first_name in e.mUser, and the timestamps are read as longs.
                NoteData note = new NoteData(e.mData.get("id").getAsString(), e.mData.get("lead_id").getAsString(), e.mData.get("user_id").getAsString(), e.mUser.get("first_name").getAsString(), e.mData.get("content").getAsString(), e.mData.get("can_be_edited").getAsBoolean(),e.mData.get("created_at").getAsLong(),e.mData.get("updated_at").getAsLong());
                Intent i = new Intent();
                i.putExtra(NewNoteActivity.EXTRA_NOTE, note);
                // serverAux is set only when the lead was saved first, so the caller gets the lead
                // with its new id only then.
                if (serverAux != null) {
                    i.putExtra(NewNoteActivity.EXTRA_LEAD, mLead);

                }
                setResult(Activity.RESULT_OK, i);
            }
            finish();
        }
    }

    public void onEventMainThread(EventEditLeadFinished e){
        // The lead-saved event is shared, so only events sourced from a NewNoteActivity are
        // handled here.
        if (e.mActivity instanceof NewNoteActivity){
            if (e.mOk){
                // The new id is written into both mLead.id and the id field of the stored JSON;
                // for example, a feed with "id": null becomes one with "id": "42" when leadId is
                // "42".
                if (e.leadId!=null){
                    mLead.id = e.leadId;
                    try {
                        JSONObject json = new JSONObject(serverAux);
                        json.put("id",e.leadId);
                        mLead.server_feed= json.toString();
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                }
                else {
                    // No id was returned, so the snapshot is put back as the lead's feed.
                    mLead.server_feed = serverAux;
                }
                sendNote();
            }else {
                if (dialog.isShowing())
                    dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("There's a problem");
                builder.setMessage("We couldn't complete this task. Please try again later");
                builder.setPositiveButton("OK",null);
                builder.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_note);

        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            if (extras.containsKey(EXTRA_LEAD))
                mLead = extras.getParcelable(EXTRA_LEAD);
            if (extras.containsKey(EXTRA_NOTE))
                mNote = extras.getParcelable(EXTRA_NOTE);
        }
        // Closes before registering with EventBus.
        if (mLead==null){
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(Utils.getSpannableFont(getTitle().toString(), 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Non-cancelable, so the user cannot dismiss it while a request is pending.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Saving note");
        dialog.setCancelable(false);
        editContent = (TextView) findViewById(R.id.edit_note);


        // Overrides the title set above with "New Note", then switches it to "Edit Note" and
        // prefills the text when a note was passed.
        getSupportActionBar().setTitle(Utils.getSpannableFont("New Note", 1));
        if (mNote!=null){
            getSupportActionBar().setTitle(Utils.getSpannableFont("Edit Note", 1));
            editContent.setText(mNote.content);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The menu supplies the action_save item handled below.
        getMenuInflater().inflate(R.menu.notification_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                // A lead without an id must be saved on the server before a note can be attached
                if (mLead.id==null || mLead.id.equals("null")){
                    if (!dialog.isShowing())
                        dialog.show();
                    serverAux = mLead.server_feed;
                    // The activity is passed both as the context and as the event source that the
                    // instanceof check in the lead callback tests.
                    Webservices.editLeadsService(this,PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN,""),mLead.id,mLead.server_feed,this);
                }
                else
                    sendNote();
        }
        // Both items still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void sendNote(){
        try {
            if (!dialog.isShowing())
                dialog.show();
            JSONObject json = new JSONObject();
            // put with a null value removes the key in org.json. So a new note's body carries no
            // "id", and no body carries "author".
            if (mNote!=null)
                json.put("id",mNote.id);
            else
                json.put("id",null);
            json.put("content",editContent.getText().toString());
            json.put("author",null);
            json.put("lead_id",mLead.id);
            json.put("is_active",true);
            json.put("can_be_edited", true);

            String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN,"");

            // An existing note is sent to the edit service, a new one to the add service; both use
            // the lead's current id.
            if (mNote!=null){
                Webservices.editNoteService(this, token, mLead.id, mNote.id, json.toString());
            }else{
                Webservices.addNoteService(this, token, mLead.id, json.toString());
            }
        } catch (JSONException e1) {
            // Hides the progress dialog, and nothing is sent.
            if (dialog.isShowing())
                dialog.dismiss();
            e1.printStackTrace();
        }
    }
}
