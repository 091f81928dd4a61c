/*
 * Stand-in for Flutter's DartExecutor (the Flutter engine is a host program that is not served):
 * it hands out the messenger that joins the platform channels to the Dart side.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
