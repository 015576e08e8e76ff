/*
 * Adds five of the app's plugins to the Flutter engine while it is being configured, one new
 * instance each. Configuration runs before the engine attaches to the activity, so every plugin is
 * registered in time to receive activity callbacks and calls from Dart.
 */
package nl.zalvavel.myinsights;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import nl.zalvavel.audioutils.AudioUtilsPlugin;
import nl.zalvavel.media_utils.MediaUtilsPlugin;
import nl.zalvavel.notification.NotificationPlugin;
import nl.zalvavel.open_id.OpenIdPlugin;
import nl.zalvavel.videoutils.VideoUtilsPlugin;

/**
 * The activity that Android launches; it adds the app's own plugins to its Flutter engine.
 */
public class MainActivity extends FlutterActivity {

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new AudioUtilsPlugin());
    flutterEngine.getPlugins().add(new MediaUtilsPlugin());
    flutterEngine.getPlugins().add(new NotificationPlugin());
    flutterEngine.getPlugins().add(new OpenIdPlugin());
    flutterEngine.getPlugins().add(new VideoUtilsPlugin());
  }
}
