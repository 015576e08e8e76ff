/*
 * Creates video thumbnails and compresses videos for Dart on the "video_utils" channel. Thumbnails
 * are made synchronously from a file path and written as JPEG. Compression runs a transcoder in a
 * background task and sends progress back over the same channel as "VideoCompressProgress" calls.
 * When transcoding throws, or the device runs a version older than Android 5.0, the source file is
 * copied unchanged instead. The activity reference kept by the attach callbacks supplies the
 * content resolver used to open the source video.
 */
package nl.zalvavel.videoutils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class VideoUtilsPlugin extends FlutterActivity implements FlutterPlugin, MethodCallHandler, ActivityAware {

  private static final String TAG = VideoUtilsPlugin.class.getName();

  private MethodChannel channel;
  private Activity activity;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "video_utils");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("createThumbnail")) {
      String videoPath = call.argument("videoPath");
      String thumbnailPath = call.argument("thumbnailPath");

      // Returns null when no frame can be extracted, and that case is answered with notImplemented
      // rather than with an error.
      Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
              MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

      if (thumbnail != null) {
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(new File(thumbnailPath));

          // Quality is 75 out of 100. The boolean result of compress is not checked, so success is
          // reported once the stream has opened.
          thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, out);

        } catch (IOException e) {
          // If the output file cannot be opened, the call ends with an error reply. The early
          // return skips the success reply below, while the finally block still closes the stream.
          Log.e(TAG, e.getMessage(), e);
          result.error("error", e.getMessage(), null);
          return;
        } finally {
          try {
            if (out != null) {
              out.close();
            }
          } catch (IOException ignore) {
          }
        }

        result.success(thumbnailPath);
      } else {
        result.notImplemented();
      }
    } else if (call.method.equals("compressVideo")) {
      String sourceVideo = call.argument("sourceVideo");
      String targetVideo = call.argument("targetVideo");
      // The argument is unboxed from Boolean to boolean and passed to the transcoder unchanged.
      boolean highQuality = call.argument("highQuality");
      Log.d(TAG, "Compress video from " + sourceVideo + " to " + targetVideo);

      // The reply to Dart is sent by resizeVideo when the work finishes, not here.
      resizeVideo(sourceVideo, targetVideo, result, highQuality);
    }
  }

  private void resizeVideo(String url, final String target, final Result result, boolean highQuality) {
    // The path becomes a file URI so that the activity's content resolver can open it both for
    // transcoding and for the copy fallback.
    final Uri videoUri = Uri.fromFile(new File(url));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      new AsyncTask<Void, Integer, Long>() {

        // Set on the background thread and read in onPostExecute; AsyncTask orders these two
        // steps, so a value set in doInBackground is visible there.
        public boolean transcodingFailed = false;

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... args) {
          // Try-with-resources closes the descriptor whether transcoding returns or throws.
          try (ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(videoUri, "r")) {
            new ExtractDecodeEditEncodeMux().transcodeVideo(descriptor.getFileDescriptor(), target,
                    new ExtractDecodeEditEncodeMux.ProgressListener() {
                      @Override
                      public void progress(int progress) {
                        // publishProgress passes each value to onProgressUpdate on the main
                        // thread, where the channel is invoked.
                        publishProgress(progress);
                      }
                    }
                    , highQuality
            );

          } catch (Throwable t) {
            // Any Throwable is caught, so the task always reaches onPostExecute and replies; a
            // failure only triggers the copy fallback there.
            Log.e(TAG, "doInBackground - transcodingFailed: " + t.getMessage(), t);
            transcodingFailed = true;
          }

          // The returned value is passed to onPostExecute but is used only by the super call.
          return 0L;
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
          super.onProgressUpdate(progress);
          Log.d(TAG, "VideoCompressProgress: " + progress[0]);
          // Dart receives a map with a single entry, for example {"progress": 42} for a published
          // value of 42.
          Map<String, Integer> arguments = Collections.singletonMap("progress", progress[0]);
          channel.invokeMethod("VideoCompressProgress", arguments);
        }

        @Override
        protected void onPostExecute(Long bytes) {
          super.onPostExecute(bytes);
          if (transcodingFailed) {
            // Copies the original file to the target, so a failed transcode still leaves the
            // source's contents at the target when an activity is attached.
            copyVideo(videoUri, new File(target));
          }

          // A final value of 1000 is sent in both the success case and the fallback case, just
          // before the single success reply. Compression never answers with an error.
          Map<String, Integer> arguments = Collections.singletonMap("progress", 1000);
          channel.invokeMethod("VideoCompressProgress", arguments);

          result.success(null);
        }
      }.execute();
    } else {
      // Below Android 5.0 no transcoding takes place, and the source is copied synchronously on
      // the calling thread.
      copyVideo(videoUri, new File(target));

      result.success(null);
    }
  }

  /**
   * Does nothing without an attached activity, and logs IO errors instead of reporting them.
   */
  private void copyVideo(Uri videoUri, File target) {
    try {
      if (activity != null) {
        // Copy the original
        try (InputStream in = activity.getContentResolver().openInputStream(videoUri)) {
          FileHelper.copyFile(in, target);
        }
      }
    } catch (IOException e1) {
      Log.d(TAG, "resizeVideo: " + e1.getMessage());
    }
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  /**
   * The old activity reference stays in place until the reattach callback replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // With the activity cleared, copyVideo does nothing.
    activity = null;
  }
}
