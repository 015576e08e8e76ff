package nl.zalvavel.myinsights;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the tests and the start command's example: it starts the app's
 * MainActivity, is the Dart side of its channels, answers permission requests as the user, and
 * feeds Robolectric's media shadows what the phone would decode from the real files.
 */
class Host {
  /**
   * setup() runs onCreate, so the plugins are attached before any call.
   */
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  /** The calls that the plugins sent to the Dart side, in order. */
  final List<MethodCall> toDart = new ArrayList<>();
  boolean print;
  private ShadowActivity.PermissionsRequest answeredRequest;

  Host() {
    // The phone's player reads a WAV file's real duration.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
        (int) wavDurationMs(new File(Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath())), 0));
    // Everything the plugins send to Dart ends up in toDart.
    activity.getFlutterEngine().getDartExecutor().setDartListener((channel, call) -> {
      toDart.add(call);
      if (print) {
        System.out.println("to Dart: " + channel + " " + call.method + " " + call.arguments);
      }
    });
  }

  /**
   * Sends a call as the Dart side does, once the main looper has run what is pending, and lets the
   * phone run until it is answered, 3 s at most.
   */
  Answer call(String channel, String method, Map<String, Object> arguments) throws InterruptedException {
    Answer answer = new Answer(channel + " " + method);
    if (print) {
      System.out.println("call: " + answer.name + " " + arguments);
    }
    // Pending main-thread work runs first, so the call sees the results of earlier steps.
    shadowOf(getMainLooper()).idle();
    activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), answer);
    // 300 passes of 10 ms make the 3 s. kind stays null if no answer came, as when a permission
    // prompt is still open.
    for (int i = 0; i < 300 && answer.kind == null; i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (print && answer.kind == null) {
      System.out.println("no answer yet: " + answer.name);
    }
    return answer;
  }

  /** The user grants or refuses a permission; a pending request gets the answer. */
  void answerPermission(String permission, boolean grant) {
    if (grant) {
      // The permission changes first, so the plugin's later checks see it.
      shadowOf(activity.getApplication()).grantPermissions(permission);
    } else {
      shadowOf(activity.getApplication()).denyPermissions(permission);
    }
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Each request is answered only once. A later answer only sets the permission.
    if (request != null && request != answeredRequest) {
      answeredRequest = request;
      int[] results = new int[request.requestedPermissions.length];
      // Every permission in the request gets the same result.
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
  }

  static long wavDurationMs(File file) {
    try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
      // Example: 12000 frames at 8000 frames per second give 1500 ms.
      return (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
    } catch (Exception e) {
      // The phone's player answers a file that it cannot open or decode with an IOException.
      return Host.<RuntimeException>rethrow(new IOException("The phone cannot play " + file, e));
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Exception> long rethrow(Exception e) throws E {
    throw (E) e;
  }

  /** The phone's retriever reads an MP4's size, duration and middle frame, decoded with JCodec. */
  static void feedVideo(String path) throws Exception {
    File file = new File(path);
    FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
    // The track's duration is in seconds, so 1.0 s gives 1000 ms.
    long durationMs = (long) (grab.getVideoTrack().getMeta().getTotalDuration() * 1000);
    // Seeks to the middle: 1000 ms gives 0.5 s.
    grab.seekToSecondPrecise(durationMs / 2000.0);
    BufferedImage frame = AWTUtil.toBufferedImage(grab.getNativeFrame());
    int width = frame.getWidth();
    int height = frame.getHeight();
    // The retriever shadow looks its data up by this exact string.
    String key = file.getAbsolutePath();
    ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
    ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
    ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    // The frame time is in microseconds: 1000 ms gives 500000 µs. getRGB gives packed ARGB ints,
    // matching ARGB_8888.
    ShadowMediaMetadataRetriever.addFrame(key, durationMs * 1000 / 2, Bitmap.createBitmap(
        frame.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888));
  }

  /** The Dart side's view of one call's answer. */
  class Answer implements MethodChannel.Result {
    final String name;
    /**
     * Null until the call is answered.
     */
    String kind;
    Object value;

    Answer(String name) {
      this.name = name;
    }

    @Override
    public void success(Object result) {
      answer("success", result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      // The error's details are dropped; only the code and message are kept.
      answer("error", errorCode + ": " + errorMessage);
    }

    @Override
    public void notImplemented() {
      answer("not implemented", null);
    }

    private void answer(String kind, Object value) {
      this.kind = kind;
      this.value = value;
      if (print) {
        System.out.println("answer: " + name + " " + kind + (value == null ? "" : " " + value));
      }
    }
  }
}
