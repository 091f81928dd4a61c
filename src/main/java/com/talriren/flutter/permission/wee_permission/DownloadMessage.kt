/*
 * Packs a download's url, numeric state code and progress into a map.
 */
package com.talriren.flutter.permission.wee_permission

class DownloadMessage(val url: String, val state: DownloadState, val progress: Double) {
    fun toMap(): HashMap<String, Any>{
        return hashMapOf("url" to url, "state" to state.state, "progress" to progress)
    }
}
