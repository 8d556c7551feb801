/*
 * Checks the pure rules that the jobs rest on: mirror validation, update offer parsing and
 * verification, tariff periods and discounts, plan names and time left, and language choice and
 * strings. Robolectric is used only for the application's resources and cache directory. Each test
 * feeds crafted inputs and compares them with exact outputs.
 */
package com.example.myvpn

import android.app.Application
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: mirrors, update checks, plans, payment texts and languages. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun mirrorPolicyNormalisesAndGivesEachRejectReason() {
        val result = MirrorPolicy.validate(listOf(
            " HTTPS://M1.Example.org:443/ ", 42, "https://bad host", "http://m2.example.org", "https://u@m2.example.org",
            "https://m2.example.org/api", "https://192.0.2.1", "https://m2.example.org:8443", "https://mirror.local",
            "https://mirror", "https://m1.example.org", "https://m2.example.org", "https://m3.example.org",
            "https://m4.example.org", "https://m5.example.org", "https://m6.example.org",
        ))
        // Accepted mirrors keep input order and number MAX_MIRRORS, m1 to m5 here.
        assertEquals((1..MirrorPolicy.MAX_MIRRORS).map { "https://m$it.example.org" }, result.accepted)
        assertEquals(
            listOf(
                1 to MirrorReject.NOT_STRING, 2 to MirrorReject.MALFORMED, 3 to MirrorReject.NOT_HTTPS,
                4 to MirrorReject.HAS_USERINFO, 5 to MirrorReject.HAS_PATH, 6 to MirrorReject.IP_LITERAL,
                7 to MirrorReject.BAD_PORT, 8 to MirrorReject.LOCAL_NAME, 9 to MirrorReject.NOT_DOMAIN,
                10 to MirrorReject.DUPLICATE, 15 to MirrorReject.TOO_MANY,
            ),
            result.rejected,
        )
    }

    /**
     * The offer has an upper-case 64-character digest and two download URLs, the second plain
     * http.
     */
    private fun offer() = JSONObject().put("update_available", true).put("version_code", 120).put("sha256", "AB".repeat(32))
        .put("download_urls", JSONArray(listOf("https://a.example.org/u.apk", "http://b.example.org/u.apk")))
        .put("download_url", "https://a.example.org/u.apk")

    @Test
    fun updateCheckRejectsBadOffers() {
        // Parsed offer: the version code as the name, no size, a lower-cased digest and only the
        // https URL.
        assertEquals(UpdateInfo("120", 120, null, "ab".repeat(32), listOf("https://a.example.org/u.apk")), UpdateLogic.parseCheck(offer(), 119))
        assertNull(UpdateLogic.parseCheck(offer().put("update_available", false), 119))
        assertNull(UpdateLogic.parseCheck(offer(), 120))
        assertNull(UpdateLogic.parseCheck(offer().put("sha256", "ab"), 119))
        // An offer left with only an http URL is rejected.
        assertNull(UpdateLogic.parseCheck(offer().put("download_urls", JSONArray()).put("download_url", "http://a.example.org/u.apk"), 119))
        assertNull(UpdateLogic.sizeMegabytes(0))
        // 1,572,864 bytes divided by 1,048,576 gives "1.5"; zero bytes gives null.
        assertEquals("1.5", UpdateLogic.sizeMegabytes(1_572_864))
    }

    @Test
    fun updateVerifyReportsFirstFaultAndSettleDeletesRefused() {
        // Expected digest "AB", package "p", installed version 119 and installed signer set {"k"};
        // each call overrides the downloaded values.
        fun verify(sha: String = "ab", pkg: String? = "p", version: Long = 120, signers: Set<String> = setOf("k")) =
            UpdateLogic.verify("AB", sha, "p", pkg, 119, version, setOf("k"), signers)
        // The first failing check wins: the digest is checked before the package and the version,
        // and "ab" matches "AB" regardless of case.
        assertEquals(UpdateVerdict.SHA_MISMATCH, verify(sha = "cd", pkg = "q", version = 1))
        assertEquals(UpdateVerdict.PACKAGE_MISMATCH, verify(pkg = null, version = 1))
        // Version 119 is not newer than 119; it is reported before the empty signer set.
        assertEquals(UpdateVerdict.NOT_NEWER, verify(version = 119, signers = emptySet()))
        // The signer sets must be equal, so an extra signer fails.
        assertEquals(UpdateVerdict.SIGNER_MISMATCH, verify(signers = setOf("k", "other")))
        // Two empty signer sets still count as a mismatch.
        assertEquals(UpdateVerdict.SIGNER_MISMATCH, UpdateLogic.verify("ab", "ab", "p", "p", 119, 120, emptySet(), emptySet()))
        assertEquals(UpdateVerdict.OK, verify())

        val kept = File.createTempFile("update", ".apk", app.cacheDir)
        val refused = File.createTempFile("update", ".apk", app.cacheDir)
        assertTrue(UpdateLogic.settle(kept, UpdateVerdict.OK) && kept.exists())
        // settle deletes the file and returns false for any verdict but OK.
        assertFalse(UpdateLogic.settle(refused, UpdateVerdict.NOT_NEWER) || refused.exists())
    }

    /**
     * 0 days has only a USDT price, 15 only roubles, 30 only a formatted text, 45 and 90 USDT (90
     * with a -5 discount) and 365 no price.
     */
    private val plan = TariffPlan(
        "plan_3", "3", 3, 3.0, 300,
        periodPrices = mapOf(
            0 to PeriodPrice(1.0, 0.0, null, ""),
            15 to PeriodPrice(0.0, 100.0, null, ""),
            30 to PeriodPrice(0.0, 0.0, null, "3 USDT"),
            45 to PeriodPrice(5.4, 0.0, null, ""),
            90 to PeriodPrice(8.0, 0.0, -5, ""),
            365 to PeriodPrice(0.0, 0.0, null, ""),
        ),
    )

    @Test
    fun tariffPeriodsPickPricedPeriodsAndDiscounts() {
        // Periods above zero that have some amount or a formatted text, in ascending order.
        assertEquals(listOf(15, 30, 45, 90), TariffPeriods.available(plan))
        assertEquals(90, TariffPeriods.resolve(plan, 90))
        // An unavailable 365 resolves to the first available period, 15.
        assertEquals(15, TariffPeriods.resolve(plan, 365))
        assertNull(TariffPeriods.resolve(null, 30))
        val other = plan.copy(id = "plan_5")
        assertEquals(other, TariffPeriods.defaultPlan(listOf(plan, other), "plan_5"))
        // An unknown id falls back to the first plan; an empty list gives null.
        assertEquals(plan, TariffPeriods.defaultPlan(listOf(plan, other), "plan_10"))
        assertNull(TariffPeriods.defaultPlan(emptyList(), "plan_5"))
        // Server value (clamped), USDT against 2 rounded months, roubles against half a month, no amount, no period.
        assertEquals(listOf(0, 10, 33, 0, 0), listOf(90, 45, 15, 30, 60).map { TariffPeriods.discountPercent(plan, it) })
    }

    @Test
    fun planNamesAndTimeLeftComeFromResources() {
        // A blank name with no devices gives the generic name, even with a dedicated IP.
        assertEquals("Plan", PlanName.forPlan(app, plan.copy(name = " ", deviceLimit = 0, isDedicatedIp = true)))
        assertEquals("1 device", PlanName.forPlan(app, plan.copy(deviceLimit = 1)))
        assertEquals("3 devices + dedicated channel (IP)", PlanName.forPlan(app, plan.copy(isDedicatedIp = true)))
        assertEquals("3 days 1 hour left", formatTimeLeft(app, 3, 1))
        // At 4 days the hours are no longer shown.
        assertEquals("4 days left", formatTimeLeft(app, 4, 5))
    }

    @Test
    fun languageChoiceAndStrings() {
        assertEquals(AppLocale.Choice("fr", persist = false), AppLocale.choose("fr", true, "en"))
        // A saved "de" with false is not used: the system "RU" is lower-cased and persisted.
        assertEquals(AppLocale.Choice("ru", persist = true), AppLocale.choose("de", false, "RU"))
        // With no saved choice, true gives ru even when the system is en, and false gives en when
        // the system is de.
        assertEquals(AppLocale.Choice("ru", persist = true), AppLocale.choose(null, true, "en"))
        assertEquals(AppLocale.Choice("en", persist = true), AppLocale.choose(null, false, "de"))

        assertEquals("Payer", AppStrings.t("btn_pay", "FR"))
        // The language code is matched regardless of case, and an unknown language gets the
        // Russian text.
        assertEquals("Оплатить", AppStrings.t("btn_pay", "de"))
        // A missing key is returned unchanged.
        assertEquals("no_such_key", AppStrings.t("no_such_key", "en"))
        assertEquals(listOf(true, false), listOf("AR", "en").map { AppStrings.isRtl(it) })
        // For fa, freekassa comes first among the six payment options.
        assertEquals(listOf("freekassa", "usdt", "btc", "eth", "ltc", "xaut"), AppStrings.getPaymentOptions("fa").map { it.first })
    }
}
