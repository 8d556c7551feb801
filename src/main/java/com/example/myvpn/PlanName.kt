/*
 * Builds a plan's display name. build holds the decision and takes its texts as lambdas, and
 * forPlan supplies those lambdas from Android string and plural resources.
 */
package com.example.myvpn

import android.content.Context

/**
 * Отображаемое имя тарифа.
 *
 * Тариф без лимита устройств (deviceLimit <= 0) называется по [build]'s `serverName`;
 * иначе — «N устройств», а с выделенным IP — с пометкой о выделенном канале.
 */
object PlanName {

    /** Чистая функция, без Context. */
    fun build(
        deviceLimit: Int,
        isDedicatedIp: Boolean,
        serverName: String,
        devicesText: (Int) -> String,
        withDedicated: (String) -> String
    ): String {
        // A limit of zero or below ignores isDedicatedIp. For 3 devices with a dedicated IP,
        // withDedicated wraps the devicesText result.
        if (deviceLimit <= 0) return serverName
        val devices = devicesText(deviceLimit)
        return if (isDedicatedIp) withDedicated(devices) else devices
    }

    /**
     * A blank plan name is replaced by the default-name resource before build sees it.
     */
    fun forPlan(context: Context, plan: TariffPlan): String =
        build(
            deviceLimit = plan.deviceLimit,
            isDedicatedIp = plan.isDedicatedIp,
            serverName = plan.name.ifBlank { context.getString(R.string.plan_default_name) },
            devicesText = { n -> context.resources.getQuantityString(R.plurals.plan_devices_count, n, n) },
            withDedicated = { d -> context.getString(R.string.plan_name_with_ip, d, context.getString(R.string.plan_dedicated_channel)) }
        )
}
