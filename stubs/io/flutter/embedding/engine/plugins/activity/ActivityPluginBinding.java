// Stand-in for Flutter's Android embedding (not served by any reachable registry): the running
// activity, and the listeners that plugins add to hear its new intents and permission answers.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * In Flutter this is an interface, not a class.
 */
public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
  private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.add(listener);
  }

  /**
   * Listener return values are ignored here; Flutter's engine dispatch returns whether any
   * listener consumed the result.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
      listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  public void onNewIntent(Intent intent) {
    for (PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
      listener.onNewIntent(intent);
    }
  }
}
