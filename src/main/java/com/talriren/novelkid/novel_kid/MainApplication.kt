package com.talriren.novelkid.novel_kid

import android.app.Application
import androidx.work.Configuration

/**
 * The app's Application. As a Configuration.Provider it lets WorkManager.getInstance initialize
 * WorkManager on first use, which FlutterPdfToImagePlugin's renders need.
 */
class MainApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
