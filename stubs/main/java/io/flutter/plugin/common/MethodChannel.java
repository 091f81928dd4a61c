/*
 * Stand-in for Flutter's MethodChannel (the Flutter engine is a host program that is not served).
 */
package io.flutter.plugin.common;

/**
 * Forwards handlers and calls to the messenger directly, passing codec-wrapped objects rather than
 * bytes; Result lacks Flutter's error method.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final JSONMethodCodec codec;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this(messenger, name, null);
  }

  public MethodChannel(BinaryMessenger messenger, String name, JSONMethodCodec codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler == null ? null
        : (call, result) -> handler.onMethodCall(new MethodCall(call.method, encode(call.arguments)), result));
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.invokeOnDart(name, new MethodCall(method, encode(arguments)));
  }

  private Object encode(Object arguments) {
    return codec == null ? arguments : codec.encode(arguments);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void notImplemented();
  }
}
