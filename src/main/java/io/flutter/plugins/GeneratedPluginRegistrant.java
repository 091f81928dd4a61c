package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine. FlutterActivity finds this class by name.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.talriren.flutter.permission.wee_permission.WeePermissionPlugin());
    flutterEngine.getPlugins().add(new com.talriren.flutterpdftoimage.flutter_pdf_to_image.FlutterPdfToImagePlugin());
    flutterEngine.getPlugins().add(new com.talriren.flutter.collapsible_banner.collapsible_banner.CollapsibleBannerPlugin());
  }
}
