/*
 * Runs MainActivity's screens under the Compose ui-test against a local ApiServer. The activity is
 * built by Robolectric, but ComposeContentHost.host is redirected so its content lands in a state
 * shown by the ui-test's single setContent. The original host is put back after each test. Tests
 * tap texts looked up through AppStrings or resources. They then poll, idling the main looper each
 * time, until the server has seen requests or orders, preferences are saved, a toast is shown or
 * some text appears.
 */
package com.example.myvpn

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.compose.ComposeContentHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.myvpn.host.ApiServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test class is created, so restoreHost can put back the host that onScreen
     * replaces.
     */
    private val defaultHost = ComposeContentHost.host

    @After
    fun restoreHost() {
        ComposeContentHost.host = defaultHost
    }

    /**
     * Launches MainActivity against [server], its content shown by the ui-test. One setContent
     * shows whatever the latest activity set, so a recreated or new activity replaces it.
     */
    private fun onScreen(server: ApiServer = ApiServer(), block: ComposeUiTest.(ApiServer, MainActivity) -> Unit) =
        server.use { s ->
            s.pointApp(app)
            runComposeUiTest {
                // The ui-test composes on its own UI thread; a looper there lets the screen toast
                // as it does from Android's main thread.
                runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }
                // Holds the composable the latest activity handed over; key on it rebuilds the
                // whole tree when it changes, so no remembered state carries from an old activity
                // to a new one.
                val content = mutableStateOf<@Composable () -> Unit>({})
                setContent { key(content.value) { content.value() } }
                // The activity hands its content to this state instead of setting it itself; the
                // first argument is ignored.
                ComposeContentHost.host = { _, c -> content.value = c }
                // setup() takes the activity through create, start and resume, so its content has
                // gone through the host hook before the test body runs.
                block(s, Robolectric.buildActivity(MainActivity::class.java).setup().get())
            }
        }

    /**
     * Unlike an assertion, returns false when no node matches; substring matches part of a text.
     */
    private fun ComposeUiTest.has(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text], first scrolled into view when it is in the subscription tab's column. */
    private fun ComposeUiTest.click(text: String, scroll: Boolean = false) =
        onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /**
     * Each poll idles the main looper, so work posted there (toasts, coroutines resuming on the
     * main thread) can move on; the wait gives up after 15 seconds.
     */
    private fun ComposeUiTest.waitFor(condition: () -> Boolean) =
        waitUntil(timeoutMillis = 15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun startShowsTitleAndTabsAndChecksForUpdate() = onScreen { s, _ ->
        listOf("app_title", "tab_accelerator", "tab_subscription").forEach { onNodeWithText(AppStrings.t(it)).assertExists() }
        // The startup update check must reach the server as a GET on the check path.
        waitFor { s.requests.any { it.startsWith("GET /api/v1/updates/check") } }
    }

    @Test
    fun typedCodeIsSentAndRefusalToasted() = onScreen { _, activity ->
        click(AppStrings.t("tab_subscription"))
        // The only text field on the subscription tab takes the code.
        onNode(hasSetTextAction()).performTextInput("GIFT-2024")
        click(activity.getString(R.string.btn_activate), scroll = true)
        waitFor { ShadowToast.getTextOfLatestToast() == "Activation code not found or already used" }
        // After the refusal the activate button is enabled again.
        onNodeWithText(activity.getString(R.string.btn_activate)).assertIsEnabled()
    }

    @Test
    fun googleSignInStoresToken() = onScreen { s, activity ->
        // The activity's context is its own, locale-wrapped one, with its own AccountManager.
        shadowOf(AccountManager.get(activity)).addAccount(Account("user@gmail.com", "com.google"))
        click(AppStrings.t("tab_subscription"))
        click(activity.getString(R.string.btn_google_sign_in), scroll = true)
        // Polls the stored token from the application context, though the account was added
        // through the activity's own one.
        waitFor { ApiClient.getDeviceToken(app) != null }
        assertEquals(s.devices.values.single().token, ApiClient.getDeviceToken(app))
    }

    @Test
    fun payOpensPaymentPageAndPaidOrderRefreshesSubscription() = onScreen { s, activity ->
        click(AppStrings.t("tab_subscription"))
        // Uses the plural resource for three devices; it shows once the tariffs have loaded.
        val plan = activity.resources.getQuantityString(R.plurals.plan_devices_count, 3, 3)
        waitFor { has(plan) }
        click(plan, scroll = true)
        click(activity.getString(R.string.period_days, 90), scroll = true)
        click(AppStrings.t("btn_pay"), scroll = true)
        waitFor { s.orders.isNotEmpty() }
        val order = s.orders.values.single()
        // The order must be for the picked plan and the picked 90-day period.
        assertEquals("plan_3" to 90, order.planId to order.days)
        waitFor { has(activity.getString(R.string.payment_pending)) }
        assertEquals("${s.url}/pay/${order.id}", shadowOf(app).nextStartedActivity.dataString)
        order.paid = true
        // Marking the order paid lets the pending check finish and the subscription line for three
        // devices appear.
        waitFor { has("3 devices: ", substring = true) }
    }

    @Test
    fun connectAsksForConsentThenStartsTheService() = onScreen { _, activity ->
        click(activity.getString(R.string.vpn_connect))
        // Connect first starts a consent activity for a result; only after RESULT_OK is delivered
        // does MyVpnService get started.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(MyVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun pickedLanguageChangesTexts() = onScreen { _, _ ->
        click("🇷🇺 Русский")
        click("🇬🇧 English")
        // After the Russian entry and then English are tapped, the English title and Connect label
        // are on screen.
        waitFor { has("Connection Accelerator & Router") }
        onNodeWithText("Connect").assertExists()
    }

    @Test
    fun arabicLaysOutRightToLeft() = onScreen { _, _ ->
        click("🇷🇺 Русский")
        click("🇸🇦 العربية")
        waitFor { has(AppStrings.t("app_title", "ar")) }
        // Reads each tab's left edge in root coordinates; texts are looked up for the current
        // language.
        val left = { key: String -> onNodeWithText(AppStrings.t(key)).fetchSemanticsNode().boundsInRoot.left }
        // Right to left, the first tab, accelerator, sits to the right of the subscription tab.
        assertTrue(left("tab_accelerator") > left("tab_subscription"))
    }

    @Test
    fun pickedAppIsSaved() {
        // An installed package labelled Notes must appear in the screen's app list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.notes"; nonLocalizedLabel = "Notes" }
        })
        onScreen { _, _ ->
            waitFor { has("Notes") }
            click("Notes")
            val prefs = app.getSharedPreferences(AppLocale.PREFS_NAME, Context.MODE_PRIVATE)
            // Tapping the entry saves its package name as the only one in the selected-apps set.
            waitFor { prefs.getStringSet(MyVpnService.KEY_SELECTED_APPS, null) == setOf("org.example.notes") }
        }
    }

    @Test
    fun laterHidesOfferedUpdateUntilNextLaunch() {
        // The server offers update-signer.apk as version code 120.
        val update = ApiServer.Update(File(System.getProperty("update.dir"), "update-signer.apk"), 120, "1.1.8")
        onScreen(ApiServer(update)) { s, activity ->
            val title = activity.getString(R.string.update_title)
            waitFor { has(title) }
            click(activity.getString(R.string.update_btn_later))
            waitFor { !has(title) }
            // A recreate is the same launch: the startup check runs again but the dialog stays away.
            activity.recreate()
            // recreate runs the startup check again, so the server sees two check requests.
            waitFor { s.requests.count { it.startsWith("GET /api/v1/updates/check") } == 2 }
            // The sleep and idle give a dialog time to appear if the second check were to show it;
            // it must stay hidden.
            Thread.sleep(500)
            waitForIdle()
            assertFalse(has(title))
            // A newly built activity counts as a new launch, so the offer is shown again.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { has(title) }
        }
    }
}
