/*
 * Result of UpdateLogic.verify. Any value other than OK makes settle delete the archive.
 */
package com.example.myvpn

/**
 * Итог сверки скачанного архива: ровно одна причина на каждый отказ.
 */
enum class UpdateVerdict {
    OK,
    SHA_MISMATCH,
    PACKAGE_MISMATCH,
    NOT_NEWER,
    SIGNER_MISMATCH
}
