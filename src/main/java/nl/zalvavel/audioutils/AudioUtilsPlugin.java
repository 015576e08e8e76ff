/*
 * Connects a Flutter method channel named "audio_utils" to Android's MediaPlayer and
 * MediaRecorder, so Dart can play a file, record from the microphone, poll amplitude and state,
 * and read a file's duration. One player and one recorder live in fields shared by all calls, and
 * stop() releases both; it is reached from the "stop" call, from playback completion and from the
 * duration lookup. Recording needs the RECORD_AUDIO permission, so startRecording stores its work
 * as a continuation. The continuation runs at once when the permission is held, or later from
 * onRequestPermissionsResult. An activity must be attached before play or record calls, because
 * the player's data source and the permission checks use it.
 */
package nl.zalvavel.audioutils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioUtilsPlugin implements FlutterPlugin, MethodCallHandler, PluginRegistry.RequestPermissionsResultListener, ActivityAware {

  private final static String TAG = AudioUtilsPlugin.class.getName();
  /**
   * Request code matched in onRequestPermissionsResult, so only this plugin's microphone request
   * resumes the pending continuation.
   */
  private static final int AUDIO_REQUEST_ID = 987456745;

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private MediaPlayer mediaPlayer;
  /**
   * True only between a successful mediaRecorder.start() and stop(); getAmplitude and getState
   * test it together with the recorder null check.
   */
  private boolean recording;

  /**
   * Set by startRecording and cleared as soon as it runs; it carries the pending Result, so a
   * later permission answer can still complete the call.
   */
  private Runnable micPermissionContinuation;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The name "audio_utils" is what the Dart side must use to reach this handler.
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "audio_utils");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  /**
   * Does nothing when a player already exists, so the new uri and listener are dropped until
   * stop() releases it. prepare() is synchronous, so the prepared listener fires during this call.
   * Returns false, and keeps no player, when the file cannot be opened.
   */
  private boolean initPlayer(Uri uri, MediaPlayer.OnPreparedListener preparedListener) {
    if (mediaPlayer == null) {
      try {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setDataSource(activity, uri);
        mediaPlayer.prepare();
      } catch (IOException e) {
        Log.e(TAG, e.getMessage(), e);
        mediaPlayer.release();
        mediaPlayer = null;
        return false;
      }
    }
    return true;
  }

  /**
   * Playback starts inside the prepared listener, which initPlayer fires during prepare(), so play
   * has begun or been given up before this returns.
   */
  private boolean startPlaying(Uri uri, MediaPlayer.OnCompletionListener completionListener) {
    return initPlayer(uri, new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        // If start() did not leave the player playing, the completion listener is called at once,
        // so the caller still gets its finished signal and the player is released.
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.setOnCompletionListener(completionListener);
        } else {
          completionListener.onCompletion(mediaPlayer);
        }
      }
    });
  }

  private Activity activity;
  private MediaRecorder mediaRecorder;
  private String file;
  private String contentType;

  /**
   * Wall-clock milliseconds taken before the permission check, so a duration measured from it
   * includes any time the permission dialog was shown.
   */
  private long start;

  /**
   * Result is answered only inside the continuation: true when recording started or was already
   * running, false when the mic permission is denied or the recorder cannot be prepared.
   */
  private void startRecording(final Result result) {
    Log.i(TAG,"startRecording 1");
    start = System.currentTimeMillis();
    micPermissionContinuation = new Runnable() {
      @Override
      public void run() {
        micPermissionContinuation = null;

        // Checked again because the continuation also runs from onRequestPermissionsResult,
        // whether the user granted or denied.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          Log.i(TAG,"no mic permission");
          result.success(false);
          return;
        }

        // With a recorder already present, the call only answers true and keeps the existing
        // output file and format.
        if (mediaRecorder == null) {

          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          mediaRecorder = new MediaRecorder();
          mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
          mediaRecorder.setOutputFile(file);

          // API 11 and later record AAC in MPEG-4, tagged "audio/m4a"; older devices use AMR_NB in
          // 3GP. contentType outlives stop() and is reported by later "stop" and "getAudioDetails"
          // calls.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            contentType = "audio/m4a";
          } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            contentType = "audio/amr";
          }


          try {
            mediaRecorder.prepare();
          } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // Released and nulled so the next startRecording builds a fresh recorder instead of
            // reusing a failed one.
            mediaRecorder.release();
            mediaRecorder = null;
            result.success(false);
            return;
          }

          mediaRecorder.start();
          recording = true;
        }

        result.success(true);
      }
    };

    // Without the permission the request is shown and the method returns with Result still
    // pending; onRequestPermissionsResult completes it.
    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_ID);
      return;
    }

    micPermissionContinuation.run();

    Log.i(TAG,"startRecording 2");
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("startPlaying")) {
      String path = call.argument("path");
      boolean opened = startPlaying(Uri.fromFile(new File(path)),
              new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  // Reports the end of playback to Dart, then releases the player so a later
                  // startPlaying can open a new file.
                  channel.invokeMethod("finishedPlaying", null);
                  stop();
                }
              });
      if (opened) {
        result.success(null);
      } else {
        result.error("error", "cannot open " + path, null);
      }

    } else if(call.method.equals("startRecording")) {
      // Kept in a field: used as the recorder's output file and reported as "path" by "stop".
      file = call.argument("path");
      startRecording(result);

    } else if (call.method.equals("getAmplitude")) {
      if (mediaRecorder == null || !recording) {
        result.success(-1d);
      } else {
        // getMaxAmplitude gives the peak since the previous call, up to 32767; dividing by 40000
        // maps 20000 to 0.5 and the maximum to about 0.82.
        result.success((double)(this.mediaRecorder.getMaxAmplitude())/40000);
      }

    } else if (call.method.equals("getState")) {
      // The player is tested first, so a playing player reports "playing" even while a recorder is
      // running.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        result.success("playing");
      } else if (mediaRecorder != null && recording) {
        result.success("recording");
      } else {
        result.success(null);
      }
    } else if (call.method.equals("stop")) {

      Map<String,Object> output = new HashMap<>();

      // The recorder wins when both exist. Its duration is wall-clock time, e.g. start 1000 and
      // now 4500 give 3500 ms; the player's comes from getDuration().
      if (mediaRecorder != null) {
        long now = System.currentTimeMillis();
        if (start > 0) {
          output.put("duration", now - start);
        }

      } else if (mediaPlayer != null) {
        output.put("duration", mediaPlayer.getDuration());
      }
      // The last recording path is reported even when only playback was stopped.
      output.put("path", file);
      if (contentType != null) {
        output.put("contentType", contentType);
      }

      // Runs after the map is built, because getDuration() needs the player before it is released.
      stop();
      result.success(output);
    } else if (call.method.equals("getAudioDetails")) {
      final String path = call.argument("path");
      // Uses the shared player to read the duration and releases it afterwards; an error is
      // answered while a player is already open or when the file cannot be opened.
      if (mediaPlayer != null) {
        result.error("error", "a player is already open", null);
        return;
      }
      boolean opened = initPlayer(Uri.fromFile(new File(path)), new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          Map<String,Object> output = new HashMap<String,Object>();
          output.put("duration", mediaPlayer.getDuration());
          output.put("path", path);
          // contentType here is the one left by the last recording, not read from this file.
          if (contentType != null) {
            output.put("contentType", contentType);
          }
          stop();
          result.success(output);
        }
      });
      if (!opened) {
        result.error("error", "cannot open " + path, null);
      }
    } else {
      result.notImplemented();
    }
  }

  /**
   * Safe to call with nothing open; both fields end null, so the next play or record call builds
   * new objects.
   */
  private void stop() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }

    if (mediaRecorder != null) {
      if (recording) {
        // Cleared before stop() so the flag is false even if stop() throws.
        recording = false;
        try {
          // MediaRecorder.stop() can throw a RuntimeException; it is only logged so release()
          // still runs.
          mediaRecorder.stop();
        } catch (RuntimeException e) {
          Log.e(TAG, "stop: " + e.getMessage(), e);
        }
      }
      mediaRecorder.release();
      mediaRecorder = null;
      recording = false;
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The continuation runs for a grant or a denial and answers the pending Result itself; true is
    // returned only when the first result is granted.
    if (requestCode == AUDIO_REQUEST_ID) {
      if (micPermissionContinuation != null) {
        micPermissionContinuation.run();
      }
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // Registered here so permission answers for this activity reach onRequestPermissionsResult.
    binding.addRequestPermissionsResultListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // After a configuration change the new activity replaces the old one and the listener is
    // registered on it.
    activity = binding.getActivity();
    binding.addRequestPermissionsResultListener(this);
  }

  @Override
  public void onDetachedFromActivity() {
    // Nulled so no call uses a detached activity.
    activity = null;
  }

}
