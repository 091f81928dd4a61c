/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program that is not served).
 * It creates its FlutterEngine in onCreate, attaches it to this activity, and calls
 * configureFlutterEngine, whose base registers the app's plugins through
 * io.flutter.plugins.GeneratedPluginRegistrant, found by name as Flutter does. It is a
 * LifecycleOwner, and hands permission results to the listeners that plugins added.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
  private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Moves the lifecycle along with this activity's own callbacks.
    ReportFragment.injectIfNeededIn(this);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not register the app's plugins", e);
    }
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    flutterEngine.getActivityPluginBinding().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
