/*
 * Holds one volatile flag. postpone sets it so that shouldAsk returns false, and onNewLaunch
 * clears it. Nothing here stores the flag outside memory.
 */
package com.example.myvpn

/**
 * Состояние запроса на обновление без Android-зависимостей: существует
 * строго в памяти процесса и сбрасывается при новом запуске.
 */
class UpdatePromptPolicy {

    /** Ответ "не обновлять" действует до нового запуска. */
    @Volatile
    private var rejected = false

    /** Диалогу можно показываться: отказа не было. */
    fun shouldAsk(): Boolean = !rejected

    /** Пользователь нажал "позже": окно больше не вернётся. */
    fun postpone() {
        rejected = true
    }

    /** Новый запуск — состояние отказа сбрасывается. */
    fun onNewLaunch() {
        rejected = false
    }
}
