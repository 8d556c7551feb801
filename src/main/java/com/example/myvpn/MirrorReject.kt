/*
 * The reasons validate and check give for refusing a mirror candidate.
 */
package com.example.myvpn

/**
 * Что именно не понравилось в кандидате.
 */
enum class MirrorReject {
    NOT_STRING,
    MALFORMED,
    NOT_HTTPS,
    HAS_USERINFO,
    NOT_DOMAIN,
    IP_LITERAL,
    LOCAL_NAME,
    BAD_PORT,
    HAS_PATH,
    DUPLICATE,
    TOO_MANY
}
