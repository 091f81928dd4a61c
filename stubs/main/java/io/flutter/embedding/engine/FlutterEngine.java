/*
 * Stand-in for Flutter's FlutterEngine (the Flutter engine is a host program that is not served).
 * It holds the DartExecutor whose messenger carries the platform channels, and attaches each plugin
 * added to it: to the engine, and to the activity when the plugin is ActivityAware.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterEngine {
  private final Context applicationContext;
  private final DartExecutor dartExecutor = new DartExecutor();
  private ActivityPluginBinding activityPluginBinding;

  public FlutterEngine(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugin -> {
      plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.getBinaryMessenger()));
      if (plugin instanceof ActivityAware && activityPluginBinding != null) {
        ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
      }
    };
  }

  public void attachToActivity(Activity activity) {
    activityPluginBinding = new ActivityPluginBinding(activity);
  }

  public ActivityPluginBinding getActivityPluginBinding() {
    return activityPluginBinding;
  }
}
