/*
 * Posts local notifications and clears them when Dart asks over the "notification" method channel.
 * Attaching to the engine stores the application context and registers this object as the handler.
 * The activity callbacks keep a reference to the current activity, which showNotification uses for
 * its launch intent, its builder and its notification manager. clearNotifications uses the
 * application context instead, so it depends only on engine attachment.
 */
package nl.zalvavel.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class NotificationPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  private Activity activity;
  private MethodChannel channel;
  private Context context;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "notification");
    context = flutterPluginBinding.getApplicationContext();
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    context = null;
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // showNotification needs a non-null message, while the title may be null and is passed through
    // as is; a missing message is answered with notImplemented rather than with an error.
    if (call.method.equals("showNotification")) {
      String title = call.argument("title");
      String message = call.argument("message");
      if (message != null) {
        showNotification(activity, title, message);
        result.success(null);
      } else {
        result.notImplemented();
      }
    } else if (call.method.equals("clearNotifications")) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // cancelAll removes every notification this app has posted, not only the ones created by
      // showNotification.
      notificationManager.cancelAll();
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Tapping the notification relaunches the activity from its own launch intent in a new, cleared
   * task.
   */
  public static void showNotification(Activity activity, String title, String message) {
    // getIntent returns the activity's own intent object, so the action and flags set below also
    // change that intent.
    Intent launchIntent = activity.getIntent();
    launchIntent.setAction(String.valueOf(System.currentTimeMillis())); // Make the intent unique
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_CLEAR_TASK);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
    stackBuilder.addNextIntent(launchIntent);

    // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent is reused with its
    // contents updated.
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
      PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "notify_001")
      .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
      .setSmallIcon(android.R.drawable.stat_notify_chat) //from device resource
      .setContentTitle(title)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setAutoCancel(true)
      .setContentText(message);

    builder.setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    // On Android 8.0 and later the channel is created on every call, and creating a channel whose
    // ID already exists does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "MMR Channel";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel("MMR_CHANNEL", name, importance);
      notificationManager.createNotificationChannel(channel);

      // This replaces the channel ID given to the builder constructor, so on these versions the
      // notification is posted to the channel created just above.
      builder.setChannelId("MMR_CHANNEL");
    }

    int id;
    // The ID is derived from the text, so posting the same message twice replaces the earlier
    // notification instead of adding a new one. For example, two calls with "Done" both use
    // "Done".hashCode(). The title fallback matters only for direct callers, because the channel
    // path never passes a null message.
    if (message != null)
      id = message.hashCode();
    else
      id = title.hashCode();
    notificationManager.notify(id, builder.build());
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
    activity = null;
  }
}
