/*
 * Forwards redirect URIs delivered to the activity on to Dart. Every call from Dart is answered
 * with notImplemented, and the "open_id" channel is used only to call "onAuthorized" from native
 * code. A new-intent listener is registered on activity attach and on reattach. It inspects each
 * incoming intent and sends the data URI string when the URI's host is "oauth2redirect".
 */
package nl.zalvavel.open_id;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

public class OpenIdPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    private static final String TAG = OpenIdPlugin.class.getName();

    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Log.i(TAG, "onAttachedToEngine");
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "open_id");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // All calls from Dart are rejected; the channel exists for the outgoing onAuthorized call.
        result.notImplemented();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.i(TAG, "onDetachedFromEngine");
        channel.setMethodCallHandler(null);
    }

    /**
     * A null binding is ignored, and each call with a non-null binding adds one more listener to
     * that binding.
     */
    private void registerListener(ActivityPluginBinding binding) {
        if (binding != null) {
            // Only intents delivered to an activity that is already running reach this listener;
            // the intent that first started the activity is not examined here.
            PluginRegistry.NewIntentListener intentListener = new PluginRegistry.NewIntentListener() {
                @Override
                public boolean onNewIntent(Intent intent) {
                    Log.i(TAG, "onNewIntent");
                    Uri data = null;
                    if (intent != null) {
                        String action = intent.getAction();
                        data = intent.getData();
                        if (data != null) {
                            Log.i(TAG, "onNewIntent: " + action + " / " + data + " / " + data.getHost());

                            // Only the host is compared, so the scheme, path and query are not
                            // checked, and the full URI string, including any query, is sent to
                            // Dart.
                            if ("oauth2redirect".equals(data.getHost())) {
                                Log.i(TAG, "calling onAuthorized");
                                channel.invokeMethod("onAuthorized", data.toString());
                                Log.i(TAG, "called onAuthorized");
                            } else {
                                Log.i(TAG, "ignored");
                            }
                        }
                    } else {
                        Log.i(TAG, "No intent");
                    }
                    // Returning false marks the intent as not consumed, so other new-intent
                    // listeners still receive it even after a redirect has been forwarded.
                    return false;
                }
            };
            binding.addOnNewIntentListener(intentListener);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.i(TAG, "onAttachedToActivity: " + binding);
        registerListener(binding);
    }

    /**
     * Nothing is unregistered on any detach, so listeners added earlier stay on their bindings.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.i(TAG, "onDetachedFromActivityForConfigChanges");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges: " + binding);
        registerListener(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        Log.i(TAG, "onDetachedFromActivity");
    }
}
