/*
 * Numeric download states. The int, not the name, goes into messages.
 */
package com.talriren.flutter.permission.wee_permission

enum class DownloadState(val state: Int) {
    PROGRESS(1),
    DONE(2),
    ERROR(3),
}
