package com.example.myvpn

import java.net.URI

/**
 * Правила, по которым принимаются адреса зеркал API: только публичный домен
 * со схемой `https`, без userinfo, пути, запроса, якоря, чужого порта,
 * IP-литерала и локальных имён.
 *
 * [check] решает судьбу одного кандидата, [validate] — всего списка.
 */
object MirrorPolicy {

    // Сколько зеркал принимается самое большее.
    const val MAX_MIRRORS = 5

    // RFC 1123 лейбл: буквы/цифры/дефис, не начинается и не кончается дефисом.
    private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")

    /**
     * Зоны, которые [LABEL] пропустил бы, хотя это не публичный домен.
     * `.test` и `.invalid` зарезервированы RFC 6761.
     */
    private val LOCAL_SUFFIXES = listOf(
        ".localhost", ".local", ".localdomain", ".internal", ".intranet", ".lan", ".home",
        ".corp", ".private", ".home.arpa", ".test", ".invalid", ".example"
    )

    /**
     * Rejections keep the candidate's original index, non-strings included, so reasons map back to
     * input positions.
     */
    fun validate(candidates: List<Any?>): MirrorValidation {
        val accepted = ArrayList<String>()
        val rejected = ArrayList<Pair<Int, MirrorReject>>()
        candidates.forEachIndexed { i, c ->
            when {
                c !is String -> rejected += i to MirrorReject.NOT_STRING
                else -> {
                    val (host, reason) = check(c)
                    when {
                        // check returns a reason with every null host.
                        host == null -> rejected += i to reason!!
                        host in accepted -> rejected += i to MirrorReject.DUPLICATE
                        accepted.size >= MAX_MIRRORS -> rejected += i to MirrorReject.TOO_MANY
                        else -> accepted += host
                    }
                }
            }
        }
        return MirrorValidation(accepted, rejected)
    }

    /**
     * Решение по одному кандидату: либо нормализованный адрес `https://host`
     * и `null`, либо `null` и причина отказа.
     */
    internal fun check(raw: String): Pair<String?, MirrorReject?> {
        val uri = try {
            URI(raw.trim())
        } catch (e: Exception) {
            return null to MirrorReject.MALFORMED
        }
        // A relative URI has a null scheme, and the null-receiver equals returns false, so it ends
        // as NOT_HTTPS.
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            return null to MirrorReject.NOT_HTTPS
        }
        // `user@host` не принимаем.
        if (uri.rawUserInfo != null) return null to MirrorReject.HAS_USERINFO
        // Зеркало — только авторитет: без пути (кроме "/"), запроса и якоря.
        if ((uri.rawQuery != null) || (uri.rawFragment != null) || (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/")) {
            return null to MirrorReject.HAS_PATH
        }
        // URI leaves host null when the authority isn't a valid server name, for example one with
        // an underscore.
        val host = uri.host?.lowercase() ?: return null to MirrorReject.MALFORMED
        if (":" in host || host.startsWith("[")) return null to MirrorReject.IP_LITERAL
        // Допускается только порт по умолчанию или явный 443.
        if (uri.port != -1 && uri.port != 443) return null to MirrorReject.BAD_PORT
        if (host == "localhost" || LOCAL_SUFFIXES.any { host.endsWith(it) }) {
            return null to MirrorReject.LOCAL_NAME
        }
        val labels = host.split('.')
        // A bare name such as "mirror" fails here. A trailing dot yields an empty last label,
        // which LABEL rejects.
        if (labels.size < 2 || labels.any { !LABEL.matches(it) }) {
            return null to MirrorReject.NOT_DOMAIN
        }
        // Последний лейбл из одних цифр или в hex-форме — это IP, а не домен.
        val last = labels.last()
        if (last.all { it.isDigit() } || last.startsWith("0x")) {
            return null to MirrorReject.IP_LITERAL
        }
        return "https://$host" to null
    }
}
