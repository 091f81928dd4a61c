package com.talriren.flutter.permission.wee_permission;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
