/*
 * Robolectric tests of recording playback. A lead with a recording plays in MainActivity's bottom
 * sheet, whose controls pause, seek, switch to the speaker, share, call, mail and edit. A
 * recording the data marks as not recorded is downloaded but not played. A zero-length clip fails
 * and leaves later play taps ignored. AudioPlayerDialog and WebViewActivity are tested on their
 * own. ShadowMediaPlayer reports durations from the provider set before each test. player() reads
 * the private "mp" field of the activity or dialog by reflection, since the MediaPlayer is not
 * exposed otherwise.
 */
package com.talmetec.tapclicks;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talmetec.tapclicks.activity.DetailLeadActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.activity.WebViewActivity;
import com.talmetec.tapclicks.dialogs.AudioPlayerDialog;
import com.talmetec.tapclicks.models.LeadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTest {

    /**
     * Runs before each test; a 1000 ms clip keeps the seeks to 600 and 300 within its length. The
     * empty-recording test replaces it with 0.
     */
    @Before
    public void decoder() {
        // What a device's decoder would report for the downloaded clip: one second long.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses. A missing field
     * turns into an AssertionError, and null means no player has been created yet.
     */
    private static MediaPlayer player(Object owner) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField("mp");
            field.setAccessible(true);
            return (MediaPlayer) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordingPlaysInTheSheetWithItsControls() {
        final MainActivity main = signIn();
        RecyclerView list = leadsList(main);
        // Row 0 is lead 101, Alice Stone, whose recording is fetched from /recordings/101.mp3.
        row(list, 0).performClick();
        // MainActivity's own player sheet, beside the Leads tab's sheet that has the same ids.
        View sheet = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        final File audio = new File(main.getFilesDir(), "audio.mp3");
        waitFor("the recording", () -> player(main) != null && player(main).isPlaying());
        assertTrue(server.requests().toString(), server.requests().contains("GET /recordings/101.mp3"));
        // The saved file must hold the whole response body: 417 * 38 = 15846 bytes.
        assertEquals(417 * 38, audio.length());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("Alice Stone", ((TextView) sheet.findViewById(R.id.text_title)).getText().toString());

        sheet.findViewById(R.id.image_play).performClick();
        assertFalse(player(main).isPlaying());
        sheet.findViewById(R.id.image_play).performClick();
        assertTrue(player(main).isPlaying());
        SeekBar seek = sheet.findViewById(R.id.seek_bar);
        // setProgress alone does not seek; the stop-tracking callback is invoked by hand, and the
        // looper idled so the seek is applied.
        seek.setProgress(600);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The position may have advanced past 600 while playing, so a 100 ms window is allowed.
        assertTrue(player(main).getCurrentPosition() >= 600 && player(main).getCurrentPosition() < 700);

        MediaPlayer before = player(main);
        sheet.findViewById(R.id.layout_speaker).performClick();
        // The speaker control replaces the MediaPlayer with a new one, which must be playing.
        waitFor("the speaker player", () -> player(main) != before && player(main).isPlaying());

        // Storage permissions are granted first so the share goes ahead instead of requesting
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sheet.findViewById(R.id.layout_share).performClick();
        // The share is wrapped in a chooser; the real intent is its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The clip is shared through the app's FileProvider; /files/audio.mp3 maps to the file in
        // getFilesDir.
        assertEquals("com.talmetec.tapclicks.fileprovider", shared.getAuthority());
        assertEquals("/files/audio.mp3", shared.getPath());

        sheet.findViewById(R.id.button_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the lead's number as a tel: URI.
        assertEquals("tel:5550100100", dial.getDataString());
        sheet.findViewById(R.id.button_email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alice.stone@mail.test", mail.getData().getSchemeSpecificPart());
        sheet.findViewById(R.id.button_edit).performClick();
        assertEquals(DetailLeadActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Row buttons use their own lead's details, not those of the lead in the sheet.
        row(list, 1).findViewById(R.id.image_call).performClick();
        assertEquals("tel:5550100101", shadowOf(main).getNextStartedActivity().getDataString());
        row(list, 1).findViewById(R.id.image_email).performClick();
        Intent rowMail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("brian.reed@mail.test", rowMail.getData().getSchemeSpecificPart());
    }

    @Test
    public void recordingThatNoLeadLinksToIsNotPlayed() {
        final MainActivity main = signIn();
        RecyclerView list = leadsList(main);
        // The lead is marked "Not recorded" after the list has loaded, so only the data the sheet
        // fetches sees the change.
        server.data().getAsJsonArray("leads").get(0).getAsJsonObject().addProperty("call_was_recorded", "Not recorded");
        row(list, 0).performClick();
        final View sheet = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The progress circle turning invisible marks the end of the download attempt.
        waitFor("the refused download", () -> sheet.findViewById(R.id.progress_circular).getVisibility() == View.INVISIBLE);
        assertTrue(server.requests().contains("GET /recordings/101.mp3"));
        assertEquals(View.GONE, sheet.findViewById(R.id.layout_ready).getVisibility());
        // The clip was fetched, yet no player was ever created.
        assertEquals(null, player(main));
    }

    @Test
    public void emptyRecordingStopsAndPlayIsThenIgnored() {
        // A zero-length clip makes playback fail with the toast awaited below.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(0, 0));
        final MainActivity main = signIn();
        row(leadsList(main), 0).performClick();
        View sheet = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        waitFor("the failed playback", () -> "There was a problem playing this audio file".equals(ShadowToast.getTextOfLatestToast()));
        sheet.findViewById(R.id.image_play).performClick();
        // After the failure a play tap creates no new player.
        assertEquals(null, player(main));
    }

    @Test
    public void webViewActivityAndAudioPlayerDialogDoTheirWork() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.EXTRA_URL, "<p>Call summary</p>")).setup().get();
        assertEquals("<p>Call summary</p>", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadData().data);

        final MainActivity main = signIn();
        LeadData lead = new LeadData();
        lead.name = "Alice";
        // The recording URL is built from the fake server's own address.
        lead.call_url = server.url() + "/recordings/101.mp3";
        final AudioPlayerDialog dialog = new AudioPlayerDialog(main, lead);
        dialog.show();
        waitFor("the dialog's recording", () -> player(dialog) != null && player(dialog).isPlaying());
        SeekBar seek = dialog.findViewById(R.id.seek_bar);
        seek.setProgress(300);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(player(dialog).getCurrentPosition() >= 300 && player(dialog).getCurrentPosition() < 400);
        MediaPlayer before = player(dialog);
        dialog.findViewById(R.id.layout_speaker).performClick();
        // Switching to the speaker releases the old player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        assertTrue(((TextView) dialog.findViewById(R.id.text_name)).getText().toString().equals("Alice"));
    }
}
