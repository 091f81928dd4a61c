/*
 * Stand-in for Flutter's ActivityPluginBinding (the Flutter engine is a host program that is not
 * served): the activity a plugin is attached to, and the permission-result listeners it added.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.add(listener);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (RequestPermissionsResultListener listener : listeners) {
      listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
