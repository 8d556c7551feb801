/*
 * The app's start: the activity's context follows the in-app language, a new launch lets the
 * update prompt ask again, and the content is the main screen. It also holds the VPN permission
 * round trip, which needs an activity.
 */
package com.example.myvpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreate (language change, rotation) brings saved state and keeps a "Later" answer.
        if (savedInstanceState == null) UpdatePrompt.policy.onNewLaunch()
        setContent { MainScreen(this) }
    }

    /** Starts the VPN, first asking the system for the VPN permission when it has not been given. */
    fun startVpn() {
        val consent = VpnService.prepare(this)
        if (consent == null) MyVpnService.start(this) else startActivityForResult(consent, REQUEST_VPN_CONSENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) MyVpnService.start(this)
    }

    private companion object {
        const val REQUEST_VPN_CONSENT = 1
    }
}
