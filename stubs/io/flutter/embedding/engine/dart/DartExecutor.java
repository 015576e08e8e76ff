// Stand-in for Flutter's Android embedding (not served by any reachable registry): it carries the
// calls between the plugins' channels, found by name, and the Dart side. No Dart runs here: the Dart
// side is whoever calls send() and sets a DartListener.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {

  /** The Dart side's end: receives what plugins send with invokeMethod. */
  public interface DartListener {
    void onMethodCall(String channel, MethodCall call);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartListener dartListener;

  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  public void setDartListener(DartListener listener) {
    dartListener = listener;
  }

  /** A call from the Dart side; a channel with no handler answers not implemented, as in Flutter. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    try {
      // The handler runs at once, inside send, unlike Flutter, where calls from Dart arrive
      // asynchronously.
      handler.onMethodCall(call, result);
    } catch (RuntimeException e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public void sendToDart(String channel, MethodCall call) {
    if (dartListener != null) {
      dartListener.onMethodCall(channel, call);
    }
  }
}
