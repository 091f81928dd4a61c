/*
 * Stand-in for Flutter's JSONMethodCodec (the Flutter engine is a host program that is not served):
 * a channel made with it carries org.json values (a list as JSONArray, a map as JSONObject).
 */
package io.flutter.plugin.common;

import org.json.JSONObject;

public final class JSONMethodCodec {
  public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

  private JSONMethodCodec() {}

  Object encode(Object value) {
    return JSONObject.wrap(value);
  }
}
