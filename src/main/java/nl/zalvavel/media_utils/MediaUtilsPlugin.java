/*
 * Copies a file named by a "media_utils" call into a folder named after the app under the public
 * Pictures directory, then asks the media scanner to index the copy. "addPhotoToLibrary" and
 * "addVideoToLibrary" take the same path. The path and pending Result are kept in fields, so
 * saveToLibrary can run from onMethodCall or from a granted permission result. saveToLibrary
 * answers null whether the copy succeeds, fails or finds no source file.
 */
package nl.zalvavel.media_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtilsPlugin implements FlutterPlugin, MethodCallHandler, PluginRegistry.RequestPermissionsResultListener, ActivityAware {

  private final static String TAG = MediaUtilsPlugin.class.getName();

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  public MediaUtilsPlugin() {
    Log.d(TAG, "MediaUtilsPlugin.new: " + hashCode());
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "media_utils");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  /**
   * A labelRes of 0 means the label is a plain string in nonLocalizedLabel; otherwise the resource
   * is resolved, which gives the localized name used as the folder name.
   */
  private static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
  }

  private Activity activity;
  private String path;
  private Result result;

  /**
   * A missing source returns quietly without creating dst; the input stream is closed in finally
   * even when the copy throws.
   */
  public static void copyFile(File src, File dst) throws IOException {
    if (!src.exists()) {
      return;
    }
    //create output file if it doesn't exist
    if (!dst.exists()) {
      dst.createNewFile();
    }

    FileInputStream inputStream = new FileInputStream(src);
    try {
      copyFile(inputStream, dst);
    } finally {
      inputStream.close();
    }
  }

  /**
   * Reads in 1 KB chunks until read() returns -1, so a 2500-byte source is written as 1024, 1024
   * and 452 bytes. FileOutputStream truncates dst, and flush and close run in finally.
   */
  public static void copyFile(InputStream in, File dst) throws IOException {
    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dst));

    //buffer size 1K
    byte[] buf = new byte[1024];
    int bytesRead;

    try {
      while ((bytesRead = in.read(buf)) > 0) {
        outputStream.write(buf, 0, bytesRead);
      }
    } finally {
      outputStream.flush();
      outputStream.close();
    }
  }

  /**
   * Needs path, result and activity set by onMethodCall; it always answers the stored Result with
   * null.
   */
  public void saveToLibrary() {
    Log.d(TAG, "saveToLibrary: " + path);
    if (path == null) {
      result.success(null);
      return;
    }
    File file = new File(path);
    if (file.exists()) {
      File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplicationName(activity));
      if (!destDir.exists()) {
        destDir.mkdirs();
      }
      // The source's file name is kept, so saving a second file with the same name overwrites the
      // earlier copy.
      File destFile = new File(destDir, file.getName());
      try {
        copyFile(file, destFile);
        //broadcast the file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(destFile));
        // The scan broadcast makes the copy visible to gallery apps without waiting for a full
        // rescan.
        activity.sendBroadcast(mediaScanIntent);
      } catch (IOException e) {
        // Copy errors are only logged; the caller still gets null below.
        Log.e(TAG, "IOE: " + e.getMessage(), e);
      }
    } else {
      Log.d(TAG, "Source file not found");
    }
    result.success(null);
  }

  private static final int REQUEST_ID = 1;

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    Log.d(TAG, "onMethodCall: " + call.method);
    if (!"addPhotoToLibrary".equals(call.method) && !"addVideoToLibrary".equals(call.method)) {
      result.notImplemented();
    } else {
      this.path = call.argument("path");
      // Stored so onRequestPermissionsResult can answer the same call later.
      this.result = result;

      // With no activity the call is only logged and answered with null.
      if (activity != null) {
        saveToLibrary();
      } else {
        Log.d(TAG, "ignoring call...");
        result.success(null);
      }
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 is handled; a grant reruns saveToLibrary with the stored path, and a
    // denial answers null.
    if (requestCode == REQUEST_ID) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        saveToLibrary();
        return true;
      }
      // result is null if no library call has arrived yet.
      if (result != null) {
        result.success(null);
      }
    }
    return false;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // Registered so permission answers reach this plugin; the activity is needed for the app name
    // and the broadcast.
    binding.addRequestPermissionsResultListener(this);
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() { }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    binding.addRequestPermissionsResultListener(this);
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
  }
}
