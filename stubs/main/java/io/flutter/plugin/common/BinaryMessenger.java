/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program that is not served).
 * It joins the app's platform channels to the Dart side, and is also the Dart side's door: from
 * outside the app (the example, a test) one calls a method on a named channel and gets its reply,
 * listens on an event channel, and receives what the platform invokes on a channel. Everything
 * runs on the caller's thread, the main thread, as Flutter's platform channels do.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    streamHandlers.put(channel, handler);
  }

  void invokeOnDart(String channel, MethodCall call) {
    MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
    if (handler != null) handler.onMethodCall(call, null);
  }

  /** The Dart side calls a method; a channel with no handler answers notImplemented. */
  public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), result);
  }

  /** The Dart side listens on an event channel; events reaches what its sink sends. */
  public void listenFromDart(String channel, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(null, events);
  }

  /** The Dart side's handler of what the platform invokes on a channel. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** Whether a channel has a handler on the platform side. */
  public boolean isLive(String channel) {
    return handlers.get(channel) != null || streamHandlers.get(channel) != null;
  }
}
