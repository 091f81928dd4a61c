/*
 * Predicate that keeps only download tasks whose url differs from the captured url.
 */
package com.talriren.flutter.permission.wee_permission

internal class WeePermissionPluginRemoveDownloadClosure(private val url: String) : (DownloadTask) -> Boolean {
    override fun invoke(it: DownloadTask): Boolean {
        // An exact string match yields false, so the matching task is dropped.
        return it.url != url
    }

}
