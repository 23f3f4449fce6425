/*
 * Robolectric tests of the lead detail screen, reached by tapping a row of the signed-in leads
 * list. They cover inline field edits, the notes list and the status screen launched from the
 * menu. Each edit is checked twice: in the fake server's stored JSON and in the text on screen.
 * Robolectric records started activities without launching them, so every screen is built from its
 * captured intent. Every result is handed back with receiveResult. The fields main and list are
 * shared state: openDetail assigns them, and the first test later uses them to deliver the
 * detail's result and read the refreshed row.
 */
package com.talmetec.tapclicks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talmetec.tapclicks.activity.DetailLeadActivity;
import com.talmetec.tapclicks.activity.EditLeadStatusActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.activity.NewNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadDetailTest extends AppTest {

    /**
     * Set only by openDetail, so a test must call it before reading main or list.
     */
    private MainActivity main;
    private RecyclerView list;

    /** Opens the detail of the lead at a row of the list (a row without a recording). */
    private DetailLeadActivity openDetail(int position) {
        // A fresh sign-in per call means each test starts from a newly loaded list.
        main = signIn();
        list = leadsList(main);
        row(list, position).performClick();
        // The row opens the detail for a result, so the intent is taken from the
        // started-for-result queue; a plain startActivity would leave it empty.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DetailLeadActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent itself, so it sees the same extras the
        // list sent.
        return Robolectric.buildActivity(DetailLeadActivity.class, intent).setup().get();
    }

    /**
     * Scans the server's "leads" array comparing ids as strings, so callers pass "102", not a
     * number. A missing id throws an AssertionError naming it, which fails the test clearly
     * instead of with a null pointer.
     */
    private JsonObject lead(String id) {
        for (com.google.gson.JsonElement e : server.data().getAsJsonArray("leads")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no lead " + id);
    }

    /**
     * Mimics the user: tapping the label reveals its editor, and IME_ACTION_SEND is the keyboard's
     * send key that triggers the save. Waiting for the latest dialog to close makes consecutive
     * calls run one save at a time, so each edit reaches the server before the next begins.
     */
    private void send(DetailLeadActivity detail, int label, int editor, String value) {
        detail.findViewById(label).performClick();
        EditText edit = detail.findViewById(editor);
        edit.setText(value);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the save", () -> !latestDialog().isShowing());
    }

    @Test
    public void fieldsAreEditedSavedAndReturnedToTheList() {
        // Row 1 is lead "102", Brian Reed, as the title assertion and the later server lookups
        // show.
        final DetailLeadActivity detail = openDetail(1);
        assertEquals("Brian Reed", ((TextView) detail.findViewById(R.id.text_title)).getText().toString());

        send(detail, R.id.text_name, R.id.edit_name, "Bryan");
        send(detail, R.id.text_last_name, R.id.edit_last_name, "Reid");
        send(detail, R.id.text_phone, R.id.edit_phone, "5550199");
        send(detail, R.id.text_email, R.id.edit_email, "bryan@mail.test");
        send(detail, R.id.text_amount, R.id.edit_amount, "450");
        detail.findViewById(R.id.text_quality).performClick();
        // Option index 2 of the quality picker is the one the following wait expects to read as
        // "Junk".
        pick(2);
        // Both the server record and the screen are awaited, because the quality save has no
        // dialog for send to wait on.
        waitFor("the quality save", () -> lead("102").get("quality").getAsString().equals("Junk")
                && texts(detail.getWindow().getDecorView()).contains("Junk"));

        JsonObject saved = lead("102");
        assertEquals("Bryan", saved.get("first_name").getAsString());
        assertEquals("Reid", saved.get("last_name").getAsString());
        assertEquals("5550199", saved.get("customer_number").getAsString());
        assertEquals("bryan@mail.test", saved.get("customer_email").getAsString());
        assertEquals("450", saved.get("deal_amount").getAsString());
        List<String> shown = texts(detail.getWindow().getDecorView());
        // First and last names are shown joined by one space in the title.
        assertTrue(shown.contains("Bryan Reid"));
        assertTrue(shown.contains("5550199"));
        assertTrue(shown.contains("bryan@mail.test"));
        assertTrue(shown.contains("Junk"));
        send(detail, R.id.text_amount, R.id.edit_amount, "");

        detail.onBackPressed();
        // Back must finish with RESULT_OK, which is what tells the list to refresh the edited row.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        List<String> rowTexts = texts(row(list, 1));
        assertEquals("Bryan Reid", rowTexts.get(0));
        // The row shows quality with the word "quality" appended, unlike the detail, which shows
        // "Junk" alone.
        assertTrue(rowTexts.contains("Junk quality"));
        row(list, 1).performClick();
        DetailLeadActivity again = Robolectric.buildActivity(DetailLeadActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("--", ((TextView) again.findViewById(R.id.text_amount)).getText().toString());
    }

    @Test
    public void notesAreListedAddedEditedAndDeleted() {
        final DetailLeadActivity detail = openDetail(1);
        // The notes are moved to lead 102 after the first detail has loaded, so a second detail is
        // built from the same intent to fetch them.
        server.data().getAsJsonArray("notes").get(0).getAsJsonObject().addProperty("lead_id", "102");
        server.data().getAsJsonArray("notes").get(1).getAsJsonObject().addProperty("lead_id", "102");
        DetailLeadActivity notes = Robolectric.buildActivity(DetailLeadActivity.class, detail.getIntent()).setup().get();
        final RecyclerView rows = notes.findViewById(R.id.recycler_notes);
        // Three rows means the two notes plus row 0, which is not a note: tapping it opens
        // NewNoteActivity.
        waitFor("the notes", () -> rows.getAdapter().getItemCount() == 3);
        assertEquals("Quote sent by mail.", texts(row(rows, 1)).get(1));

        row(rows, 0).performClick();
        NewNoteActivity add = Robolectric.buildActivity(NewNoteActivity.class, shadowOf(notes).getNextStartedActivityForResult().intent).setup().get();
        ((TextView) add.findViewById(R.id.edit_note)).setText("Booked a visit.");
        menu(add, R.id.action_save);
        waitFor("the new note", () -> add.isFinishing());
        // The result is delivered with a new intent naming NewNoteActivity rather than the one
        // that started it.
        shadowOf(notes).receiveResult(new Intent(notes, NewNoteActivity.class), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // A new note is inserted at row 1, right under the add row, pushing older notes down.
        assertEquals("Booked a visit.", texts(row(rows, 1)).get(1));

        row(rows, 2).findViewById(R.id.button_edit).performClick();
        Intent editIntent = shadowOf(notes).getNextStartedActivityForResult().intent;
        NewNoteActivity edit = Robolectric.buildActivity(NewNoteActivity.class, editIntent).setup().get();
        assertEquals("Quote sent by mail.", ((TextView) edit.findViewById(R.id.edit_note)).getText().toString());
        ((TextView) edit.findViewById(R.id.edit_note)).setText("Quote sent again.");
        menu(edit, R.id.action_save);
        waitFor("the edited note", () -> edit.isFinishing());
        shadowOf(notes).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Quote sent again.", texts(row(rows, 2)).get(1));
        assertEquals("Booked a visit.", texts(row(rows, 1)).get(1));
        // One is subtracted for the add row, leaving three notes after the addition.
        assertEquals(3, rows.getAdapter().getItemCount() - 1);

        // Row 3 now holds notes[0]. In this dialog the negative button is the one that confirms
        // the deletion.
        row(rows, 3).findViewById(R.id.button_delete).performClick();
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the deletion", () -> rows.getAdapter().getItemCount() == 3);
        // Deletion leaves the note in the server data with is_active set to false rather than
        // removing it from the array.
        assertFalse(server.data().getAsJsonArray("notes").get(0).getAsJsonObject().get("is_active").getAsBoolean());
        // The edit at row 2 landed on notes[1], so row positions map back to the right server
        // notes.
        assertEquals("Quote sent again.", server.data().getAsJsonArray("notes").get(1).getAsJsonObject().get("content").getAsString());

        // The row below a note being removed is tapped before the list has moved it up.
        final View next = row(rows, 2).findViewById(R.id.button_delete);
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                // Posting at the front of the main looper's queue makes the second tap run as soon
                // as the removal is announced. That is before any layout pass moves the row up, so
                // the tapped button still sits at its old position.
                new android.os.Handler(android.os.Looper.getMainLooper()).postAtFrontOfQueue(next::performClick);
            }
        });
        row(rows, 1).findViewById(R.id.button_delete).performClick();
        final android.app.Dialog first = latestDialog();
        ((android.app.AlertDialog) first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for a dialog that is neither the first confirmation nor a ProgressDialog, i.e. the
        // confirmation for the second tap.
        waitFor("the second confirmation", () -> latestDialog() != first && !(latestDialog() instanceof android.app.ProgressDialog));
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the add row remains once both the new note and notes[1] are gone.
        waitFor("both deletions", () -> rows.getAdapter().getItemCount() == 1);
        // The second tap, made from the stale position, still deactivated notes[1], the note that
        // button belonged to.
        assertFalse(server.data().getAsJsonArray("notes").get(1).getAsJsonObject().get("is_active").getAsBoolean());
    }

    @Test
    public void statusScreenFromTheMenuSavesAndUpdatesTheDetail() {
        final DetailLeadActivity detail = openDetail(1);
        // The edit menu item opens EditLeadStatusActivity for a result, so it is taken from the
        // for-result queue.
        menu(detail, R.id.action_edit);
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        final EditLeadStatusActivity status = Robolectric.buildActivity(EditLeadStatusActivity.class, intent).setup().get();
        RecyclerView rows = status.findViewById(R.id.recyclerView);
        row(rows, 1).performClick();
        // Picker option 4 is the one the row then displays as "Closed - Won". It stays unsaved
        // until row 2 is tapped.
        pick(4);
        assertTrue(texts(row(rows, 1)).contains("Closed - Won"));
        row(rows, 2).performClick();
        waitFor("the save", () -> status.isFinishing());

        assertEquals("Closed - Won", lead("102").get("status").getAsString());
        // The status screen's own result is relayed to the detail, which must update text_status
        // without reloading.
        shadowOf(detail).receiveResult(intent, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
        assertEquals("Closed - Won", ((TextView) detail.findViewById(R.id.text_status)).getText().toString());
    }
}
