package com.example.myvpn

/**
 * Безопасное join потока с коротким таймаутом для cleanup.
 */
fun joinThreadBriefly(thread: Thread) {
    try {
        // Waits at most 500 ms; if the thread is still running, cleanup goes on.
        thread.join(500L)
    } catch (_: InterruptedException) {
        // Поток прерван - продолжаем cleanup
    }
}
