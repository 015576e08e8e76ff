/*
 * Reads the script one line at a time and treats each non-blank line as a single step. A step is a
 * channel call sent as Dart would send it, a permission answer, an incoming link, or a wait on the
 * main looper. After the last step it prints every posted notification and every file under the
 * public Pictures folder, so the run's effects show in the output.
 */
package nl.zalvavel.myinsights;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app under Robolectric and plays the host (the Dart side,
 * the user and the phone) from a script of JSON lines, named by -Dexample.script. A plain
 * "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

  @Test
  public void run() throws Exception {
    Host host = new Host();
    host.print = true;
    // Without the example.script property, getProperty gives null and Paths.get throws, so the run
    // fails before any step.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script")))) {
      if (line.trim().isEmpty()) {
        continue;
      }
      JSONObject step = new JSONObject(line);
      if (step.has("channel")) {
        Map<String, Object> arguments = new HashMap<>();
        JSONObject args = step.optJSONObject("args");
        // A step without args sends an empty map, not null.
        for (Iterator<String> keys = args == null ? null : args.keys(); keys != null && keys.hasNext(); ) {
          String key = keys.next();
          arguments.put(key, args.get(key));
        }
        if ("createThumbnail".equals(step.getString("method"))) {
          try {
            // The retriever has to be fed before the call. If JCodec cannot read the file, the
            // call is still sent and the plugin meets a retriever that was never fed.
            Host.feedVideo((String) arguments.get("videoPath"));
          } catch (Exception e) {
            System.out.println("the phone cannot decode " + arguments.get("videoPath") + ": " + e);
          }
        }
        host.call(step.getString("channel"), step.getString("method"), arguments);
      } else if (step.has("grant") || step.has("deny")) {
        // The key's value names the permission, e.g. {"deny": "android.permission.RECORD_AUDIO"};
        // optString falls back to the deny value when grant is absent.
        host.answerPermission(step.optString("grant", step.optString("deny")), step.has("grant"));
      } else if (step.has("intent")) {
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("intent"))));
      } else if (step.has("wait")) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(step.getLong("wait")));
      }
    }

    NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    Path pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toPath();
    try (Stream<Path> files = Files.exists(pictures) ? Files.walk(pictures) : Stream.empty()) {
      files.filter(Files::isRegularFile).forEach(file ->
          System.out.println("picture: " + pictures.relativize(file) + " " + file.toFile().length() + " bytes"));
    }
  }
}
