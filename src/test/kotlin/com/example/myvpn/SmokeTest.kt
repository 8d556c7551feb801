package com.example.myvpn

import com.example.myvpn.host.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun tariffsFromServer() {
        val context = RuntimeEnvironment.getApplication()
        ApiServer().use { server ->
            server.pointApp(context)
            val plans = runBlocking { ApiClient.getTariffs(context) }.getOrThrow()
            assertEquals(listOf("plan_1", "plan_3", "plan_5"), plans.map { it.id })
            assertEquals(listOf(30, 90, 365), TariffPeriods.available(plans[0]))
        }
    }
}
