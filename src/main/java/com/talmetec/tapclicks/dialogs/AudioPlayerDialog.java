/*
 * Plays a lead's call recording inside a dialog. The constructor registers with EventBus and
 * starts a download of the first link in `call_url`. `onEventMainThread` then builds a
 * `MediaPlayer` on `audio.mp3` in the app's files directory, prepares it asynchronously and starts
 * playback. From then on, `mUpdateTimeTask` polls the position every 100 ms to drive the seek bar
 * and time text. `mp`, `isPlaying` and `canPlay` are shared by the play button, seek bar, speaker
 * toggle and share action. The prepared callback touches views, so it depends on `onCreate` having
 * run. Dismissal stops polling, unregisters and releases the player.
 */
package com.talmetec.tapclicks.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.events.EventDownloadFinished;
import com.talmetec.tapclicks.models.LeadData;
import com.talmetec.tapclicks.services.DownloadService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class AudioPlayerDialog extends Dialog implements DialogInterface.OnDismissListener,
    SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

  /**
   * Null until a successful download event arrives. `toggleSpeaker` replaces it with a fresh
   * instance, and `stopPlaying` sets it back to null.
   */
  private MediaPlayer mp;
  private TextView textCurrentTime, textTotalTime;
  private SeekBar seekBar;
  private Handler mHandler = new Handler();
  private ImageView playButton, audioButton;
  private LeadData mData;
  private Activity activity;
  /**
   * Decides whether the play button pauses or starts. The prepared callbacks set it true because
   * they start playback themselves.
   */
  private boolean isPlaying = false;
  /**
   * Set only when a prepare succeeds. Until then, play and share clicks do nothing.
   */
  private boolean canPlay = false;
  /**
   * False means the player uses the voice-call stream, true the music stream. The first player is
   * built on the voice-call stream.
   */
  private boolean isSpeaker = false;

  public AudioPlayerDialog(Activity activity, LeadData data) {
    super(activity);
    this.activity = activity;
    mData = data;
    // Registration comes before the download starts, so the finished event can reach this
    // instance. `onDismiss` undoes it.
    EventBus.getDefault().register(this);

    final String[] urls = Utils.extractLinks(data.call_url);

    // Only the first extracted link is downloaded. With no links, the dialog is dismissed straight
    // from the constructor.
    if (urls.length != 0) {
      DownloadService.downloadAudio(getContext(), urls[0]);
    } else {
      dismiss();
    }
  }

  /**
   * Called by EventBus on the main thread. A failed download is ignored, so the player stays null
   * and the controls stay inert.
   */
  public void onEventMainThread(EventDownloadFinished event) {
    if (event.mOk) {
      mp = new MediaPlayer();
      // Same fixed path that `toggleSpeaker` and `shareFile` read.
      File file = new File(getContext().getFilesDir(), "audio.mp3");

      try {
        mp.setDataSource(file.getAbsolutePath());
        mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mediaPlayer) {
            isPlaying = true;
            mediaPlayer.start();

            canPlay = true;
            int dur = mediaPlayer.getDuration();
            // The seek bar's max is the duration in milliseconds, so a progress value is a
            // position `seekTo` can take directly. For example, a 90000 ms clip gives a max of
            // 90000.
            seekBar.setMax(dur);
            textTotalTime.setText(Utils.milliSecondsToTimer(mediaPlayer.getDuration()));
            playButton.setImageResource(R.drawable.ic_pause);
            updateProgressBar();
          }
        });
        mp.setOnCompletionListener(this);
        mp.prepareAsync();
      } catch (IOException e) {
        // `stopPlaying` resets the controls, so this path relies on the views from `onCreate`.
        stopPlaying();
        e.printStackTrace();
      }

    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_audio);
    TextView nameText  = (TextView) findViewById(R.id.text_name);
    TextView dateText  = (TextView) findViewById(R.id.text_date);
    textCurrentTime    = (TextView) findViewById(R.id.text_time_start);
    textTotalTime      = (TextView) findViewById(R.id.text_time_end);
    seekBar            = (SeekBar)  findViewById(R.id.seek_bar);
    seekBar.setOnSeekBarChangeListener(this);
    playButton         = (ImageView) findViewById(R.id.image_play);
    audioButton        = (ImageView) findViewById(R.id.image_audio);

    if (mData.name != null) {
      nameText.setText(mData.name);
    } else if (mData.formattedPhone != null) {
      nameText.setText(mData.formattedPhone);
    } else {
      nameText.setText(mData.phone);
    }

    if (mData.dateMillis != 0) {
      dateText.setText(DateUtils.getLeadDate(mData.dateMillis));
    } else {
      dateText.setText(mData.date);
    }

   findViewById(R.id.layout_speaker).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleSpeaker();
      }
    });


    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handlePlayBack();
      }
    });

    findViewById(R.id.layout_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (canPlay) {
          shareFile();
        }
      }
    });

    setOnDismissListener(this);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Polling stops before the player is released, so the task does not keep reading a released
    // player.
    mHandler.removeCallbacks(mUpdateTimeTask);
    EventBus.getDefault().unregister(this);
    if (mp != null) {
      mp.release();
    }
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    int dur = player.getDuration();
    // A duration of zero or less is treated as an unplayable file: the player is released, the
    // dialog closes and a toast explains.
    if (dur <= 0) {
      stopPlaying();
      dismiss();
      Toast.makeText(getContext(), "There was a problem playing this audio file", Toast.LENGTH_SHORT).show();
      return;
    }
    // On a normal finish the player is kept. A later `start()` from `handlePlayBack` replays it
    // from the beginning.
    isPlaying = false;
    seekBar.setProgress(0);
    textCurrentTime.setText("0:00");
    mHandler.removeCallbacks(mUpdateTimeTask);
    playButton.setImageResource(R.drawable.ic_play);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // Polling pauses while the thumb is dragged, so the task does not pull it back to the playing
    // position.
    mHandler.removeCallbacks(mUpdateTimeTask);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    mHandler.removeCallbacks(mUpdateTimeTask);
    // Progress is in milliseconds because of the max set on prepare. For example, releasing at
    // 30000 seeks to 30 s, then polling resumes.
    int currentPosition = seekBar.getProgress();
    mp.seekTo(currentPosition);
    updateProgressBar();
  }

  private void stopPlaying() {
    isPlaying = false;
    if (mp != null) {
      mp.release();
    }
    mp = null;
    seekBar.setProgress(0);
    textCurrentTime.setText("0:00");
    textTotalTime.setText("0:00");
    mHandler.removeCallbacks(mUpdateTimeTask);
    playButton.setImageResource(R.drawable.ic_play);
  }

  private void handlePlayBack() {
    if (canPlay) {
      if (!isPlaying) {
        isPlaying = true;
        mp.start();
        updateProgressBar();
        playButton.setImageResource(R.drawable.ic_pause);
      } else {
        isPlaying = false;
        mp.pause();
        playButton.setImageResource(R.drawable.ic_play);
      }
    }
  }

  /**
   * Saves the position, tears down the current player and rebuilds one on the other stream. It
   * then resumes from that position once prepared, which starts playback even if it was paused.
   * Any exception, such as a null player before the download finishes, is caught and only logged.
   */
  private void toggleSpeaker() {
    final File file = new File(getContext().getFilesDir(), "audio.mp3");

    try {
      int position = mp.getCurrentPosition();
      mp.stop();
      if (mp != null) {
        mp.release();
      }
      mp = null;

      mp = new MediaPlayer();
      mp.setDataSource(file.getAbsolutePath());

      if (canPlay && mp != null) {

        if (!isSpeaker) {
          isSpeaker = true;
          audioButton.setImageResource(R.drawable.ic_sound);
          mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
          isSpeaker = false;
          audioButton.setImageResource(R.drawable.ic_speaker);
          mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mediaPlayer) {
            isPlaying = true;
            // Seeking before `start` makes playback continue where it stopped. For example, a
            // player at 42000 ms resumes at 42000 ms on the new stream.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.ic_pause);
            updateProgressBar();
          }
        });

        mp.prepareAsync();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void updateProgressBar() {
    // Only schedules the first tick. The task reposts itself every 100 ms after that.
    mHandler.postDelayed(mUpdateTimeTask, 100);
  }

  // Refreshes the elapsed time and seek position every 100 ms while playing.
  private Runnable mUpdateTimeTask = new Runnable() {
    @Override
    public void run() {
      // If reading the position throws, the repost is skipped, so polling stops until
      // `updateProgressBar` is called again.
      try {
        long currentDuration = mp.getCurrentPosition();

        textCurrentTime.setText(Utils.milliSecondsToTimer(currentDuration));

        seekBar.setProgress((int)currentDuration);
        mHandler.postDelayed(this, 100);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private void shareFile() {
    // Both storage permissions must be granted. If either is missing, both are requested with code
    // 100 and nothing is shared; the user has to tap share again once granted.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    } else {
      final Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);

      final File file = new File(getContext().getFilesDir(), "audio.mp3");
      // If the downloaded file is absent, the tap does nothing.
      if (file.exists()) {
        // The authority must match a `FileProvider` declared in the manifest. It yields a content
        // URI that other apps can read for this private file.
        Uri uri = FileProvider.getUriForFile(activity, "com.talmetec.tapclicks.fileprovider", file);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");

        activity.startActivityForResult(Intent.createChooser(sendIntent, "Share File"), 0);
      }
    }
  }

}
