// Stand-in for Flutter's Android embedding (not served by any reachable registry): a named channel
// between a plugin and the Dart side, carried by the engine's DartExecutor.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
  private final DartExecutor messenger;
  private final String name;

  public MethodChannel(DartExecutor messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler);
  }

  /** Sends a call from the plugin to the Dart side. */
  public void invokeMethod(String method, Object arguments) {
    // The call goes over unencoded here; Flutter encodes it with the channel's codec.
    messenger.sendToDart(name, new MethodCall(method, arguments));
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
