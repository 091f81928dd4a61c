/*
 * Stand-in for Flutter's PluginRegistry (the Flutter engine is a host program that is not served).
 */
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
