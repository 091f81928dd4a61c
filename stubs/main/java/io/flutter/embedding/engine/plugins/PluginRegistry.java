/*
 * Stand-in for Flutter's engine plugin registry (the Flutter engine is a host program that is not
 * served): GeneratedPluginRegistrant adds the app's plugins through it.
 */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  void add(FlutterPlugin plugin);
}
