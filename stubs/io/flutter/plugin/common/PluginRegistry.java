// Stand-in for Flutter's Android embedding (not served by any reachable registry): the listener types that plugins add.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }

  interface NewIntentListener {
    boolean onNewIntent(Intent intent);
  }
}
