package com.example.myvpn

/**
 * Процессный синглтон с общим состоянием запроса на обновление.
 * Живёт только в памяти процесса.
 */
object UpdatePrompt {
    /** Состояние отказа от обновления. */
    val policy = UpdatePromptPolicy()
}
