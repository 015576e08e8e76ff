/*
 * Each test starts the app afresh through a new Host, builds its input files in a temporary
 * folder, and drives a plugin by sending channel calls as Dart would. It then checks both the
 * answers and the side effects that Robolectric's shadows record: notifications, broadcasts,
 * copied files and the calls sent back to Dart. Time-based behaviour is checked by advancing the
 * main looper's clock rather than by waiting.
 */
package nl.zalvavel.myinsights;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import io.flutter.plugin.common.MethodCall;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job of the app, talking to the plugins only through their channels, as Dart does. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Host host;

  /**
   * A new Host per test means a new activity and engine, and an empty list of calls to Dart.
   */
  @Before
  public void startApp() {
    host = new Host();
  }

  /**
   * Takes key, value pairs in order; an odd count throws on the missing value, and no arguments
   * give an empty map.
   */
  private static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      args.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return args;
  }

  /** A silent 8 kHz mono WAV file. */
  private File wav(String name, int milliseconds) throws Exception {
    File file = folder.newFile(name);
    // At 8 kHz there are 8 frames per millisecond, each 2 bytes of 16-bit silence. For example,
    // 1500 ms gives 12000 frames and 24000 bytes, which Host.wavDurationMs reads back as 12000 *
    // 1000 / 8000 = 1500 ms.
    int frames = 8 * milliseconds;
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2 * frames]),
        new AudioFormat(8000, 16, 1, true, false), frames), AudioFileFormat.Type.WAVE, file);
    return file;
  }

  private File file(String name, int size) throws Exception {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      // A repeating 0..250 pattern makes a byte-for-byte comparison of copies meaningful, while
      // the content is no valid media file.
      bytes[i] = (byte) (i % 251);
    }
    return Files.write(folder.getRoot().toPath().resolve(name), bytes).toFile();
  }

  private List<Notification> notifications() {
    return shadowOf(host.activity.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void playsAnAudioFileUntilItEnds() throws Exception {
    File audio = wav("a.wav", 1500);
    assertEquals("success", host.call("audio_utils", "startPlaying", args("path", audio.getPath())).kind);
    assertEquals("playing", host.call("audio_utils", "getState", null).value);

    // Advancing the clock 1400 ms into a 1500 ms file must not yet report the end; the next 200 ms
    // must.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
    assertTrue(host.toDart.isEmpty());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("finishedPlaying", host.toDart.get(0).method);
    assertNull(host.call("audio_utils", "getState", null).value);
  }

  @Test
  public void recordsOnlyWithTheMicPermission() throws Exception {
    String path = new File(folder.getRoot(), "r.m4a").getPath();
    Host.Answer refused = host.call("audio_utils", "startRecording", args("path", path));
    // There is no answer yet, because the call waits for the user's reply to the permission
    // request; the refusal then answers false.
    assertNull(refused.kind);
    host.answerPermission(Manifest.permission.RECORD_AUDIO, false);
    assertEquals(false, refused.value);
    assertNull(host.call("audio_utils", "getState", null).value);

    // That request was already answered, so this only grants the permission, and the next start
    // succeeds without asking.
    host.answerPermission(Manifest.permission.RECORD_AUDIO, true);
    assertEquals(true, host.call("audio_utils", "startRecording", args("path", path)).value);
    assertEquals("recording", host.call("audio_utils", "getState", null).value);
    assertNotEquals(-1d, host.call("audio_utils", "getAmplitude", null).value);
    Map<?, ?> stopped = (Map<?, ?>) host.call("audio_utils", "stop", null).value;
    assertEquals(path, stopped.get("path"));
    assertEquals("audio/m4a", stopped.get("contentType"));
    assertTrue((Long) stopped.get("duration") >= 0);
    assertEquals(-1d, host.call("audio_utils", "getAmplitude", null).value);
  }

  @Test
  public void readsAnAudioFilesDuration() throws Exception {
    File audio = wav("a.wav", 2500);
    Map<?, ?> details = (Map<?, ?>) host.call("audio_utils", "getAudioDetails", args("path", audio.getPath())).value;
    // assertEquals here takes Objects, so 2500 is boxed as an Integer and a Long duration would
    // fail, unlike the Long cast that stop's duration needs.
    assertEquals(2500, details.get("duration"));
    assertEquals(audio.getPath(), details.get("path"));

    String missing = new File(folder.getRoot(), "missing.wav").getPath();
    assertEquals("error", host.call("audio_utils", "getAudioDetails", args("path", missing)).kind);
    assertEquals("error", host.call("audio_utils", "startPlaying", args("path", missing)).kind);
    assertEquals("success", host.call("audio_utils", "startPlaying", args("path", audio.getPath())).kind);
    assertEquals("playing", host.call("audio_utils", "getState", null).value);
    // While a file is playing, asking for the details of even a readable file is expected to fail.
    assertEquals("error", host.call("audio_utils", "getAudioDetails", args("path", audio.getPath())).kind);
  }

  @Test
  public void copiesAPhotoIntoTheAppsPicturesFolder() throws Exception {
    File photo = file("photo.jpg", 3000);
    assertEquals("success", host.call("media_utils", "addPhotoToLibrary", args("path", photo.getPath())).kind);

    // The copy goes into a folder named after the app inside the public Pictures directory,
    // keeping the file's own name.
    File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        host.activity.getString(R.string.app_name));
    File copy = new File(pictures, "photo.jpg");
    assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
    // The first broadcast must ask the media scanner to scan the copy's file URI.
    Intent scan = shadowOf(host.activity.getApplication()).getBroadcastIntents().get(0);
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    assertEquals(Uri.fromFile(copy), scan.getData());

    // A video call with no path, or with a missing file, still answers success and copies nothing.
    assertEquals("success", host.call("media_utils", "addVideoToLibrary", args()).kind);
    String missing = new File(folder.getRoot(), "missing.mp4").getPath();
    assertEquals("success", host.call("media_utils", "addVideoToLibrary", args("path", missing)).kind);
    assertFalse(new File(pictures, "missing.mp4").exists());
  }

  @Test
  public void postsANotificationThatReopensTheApp() throws Exception {
    assertEquals("success", host.call("notification", "showNotification", args("title", "Hi", "message", "News")).kind);

    Notification posted = notifications().get(0);
    assertEquals(1, notifications().size());
    assertEquals("Hi", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("News", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("MMR_CHANNEL", posted.getChannelId());
    // Tapping the notification must open MainActivity, so the pending intent is checked to be an
    // activity intent with that component.
    Intent reopens = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(new ComponentName(host.activity, MainActivity.class), reopens.getComponent());
    assertTrue(shadowOf(posted.contentIntent).isActivityIntent());

    // Without a message the plugin answers not implemented.
    assertEquals("not implemented", host.call("notification", "showNotification", args("title", "Hi")).kind);
  }

  @Test
  public void clearsTheAppsNotifications() throws Exception {
    host.call("notification", "showNotification", args("title", "Hi", "message", "One"));
    host.call("notification", "showNotification", args("title", "Hi", "message", "Two"));
    // Two shows with the same title both stay posted, and one clear call removes them all.
    assertEquals(2, notifications().size());

    assertEquals("success", host.call("notification", "clearNotifications", null).kind);
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void forwardsOnlyOauth2RedirectLinksToDart() {
    String redirect = "nl.zalvavel.myinsights://oauth2redirect?code=42";
    // Only the oauth2redirect host is forwarded: the first link must send nothing to Dart, and the
    // second is passed on as the whole URI string.
    host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nl.zalvavel.myinsights://other?code=1")));
    host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

    assertEquals(1, host.toDart.size());
    assertEquals("onAuthorized", host.toDart.get(0).method);
    assertEquals(redirect, host.toDart.get(0).arguments);
  }

  @Test
  public void writesAJpegThumbnailOfAVideo() throws Exception {
    File video = new File(folder.getRoot(), "v.mp4");
    // Twenty-five black 64x48 frames at 25 fps make a one-second MP4, whose middle frame
    // Host.feedVideo registers at 500,000 us.
    AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 25);
    for (int i = 0; i < 25; i++) {
      encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
    }
    encoder.finish();
    Host.feedVideo(video.getPath());

    String thumbnail = new File(folder.getRoot(), "t.jpg").getPath();
    assertEquals(thumbnail, host.call("video_utils", "createThumbnail", args("videoPath", video.getPath(), "thumbnailPath", thumbnail)).value);
    byte[] jpeg = Files.readAllBytes(new File(thumbnail).toPath());
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);

    String unreadable = file("bad.mp4", 100).getPath();
    // The test expects an unreadable video, never fed to the retriever, to be answered with not
    // implemented.
    assertEquals("not implemented", host.call("video_utils", "createThumbnail", args("videoPath", unreadable, "thumbnailPath", thumbnail)).kind);
  }

  @Test
  public void compressVideoFallsBackToACopy() throws Exception {
    // The source is only the byte pattern, not a playable MP4, yet the target must come out
    // identical and the last call to Dart must report progress 1000 per mille.
    File source = file("s.mp4", 3000);
    File target = new File(folder.getRoot(), "t.mp4");
    Host.Answer answer = host.call("video_utils", "compressVideo",
        args("sourceVideo", source.getPath(), "targetVideo", target.getPath(), "highQuality", true));

    assertEquals("success", answer.kind);
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    MethodCall last = host.toDart.get(host.toDart.size() - 1);
    assertEquals("VideoCompressProgress", last.method);
    assertEquals(1000, ((Map<?, ?>) last.arguments).get("progress"));
  }
}
