/*
 * On create, asks the User Messaging Platform for updated consent info and, if a form is
 * available, loads it. loadForm shows the form only while the consent status is REQUIRED and loads
 * it again after each dismissal, so the form comes back until the status changes. Separately, a
 * "novel_kid_channel" method channel is registered on the Flutter engine with this activity as its
 * handler.
 */
package com.talriren.novelkid.novel_kid

import android.os.Bundle
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.talriren.flutter.collapsible_banner.collapsible_banner.CollapsibleBannerActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class
MainActivity: CollapsibleBannerActivity(), MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    private var consentForm: ConsentForm? = null
    private lateinit var consentInformation: ConsentInformation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Marks the user as not under the age of consent for this request.
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // Both callbacks run asynchronously. loadForm is reached only on success with an available
        // form, and on failure the app goes on without a form.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                if (consentInformation.isConsentFormAvailable) {
                    loadForm()
                }
            },
            {
                // Errors are ignored.
            }
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel is created when the engine is configured, apart from the consent flow in
        // onCreate.
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "novel_kid_channel"
        )

        channel.setMethodCallHandler(this);
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }

    private fun loadForm() {
        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(
            this,
            {
                this.consentForm = it
                // The status is read again on every load, so once consent is no longer required
                // the reload loop ends without showing the form.
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm!!.show(
                        this
                    ) { // Handle dismissal by reloading form.
                        // Each dismissal starts a fresh load, and whether the form shows again
                        // depends on the status check above.
                        loadForm()
                    }
                }
            },
            {
                // Errors are ignored.
            }
        )
    }
}
