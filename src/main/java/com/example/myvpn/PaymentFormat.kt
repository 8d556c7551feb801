/*
 * Formats payment-screen text: it splits payment options into rows and builds localized time-left
 * strings from plural resources. Hours are added once three or fewer days remain.
 */
package com.example.myvpn

import android.content.Context

/** Разбивает способы оплаты на ряды по [perRow] штук. */
fun <T> paymentOptionRows(options: List<T>, perRow: Int = 2): List<List<T>> = options.chunked(perRow)

/**
 * The Long is narrowed with toInt and used both to pick the plural form and as the format
 * argument.
 */
fun daysText(context: Context, days: Long): String =
    context.resources.getQuantityString(R.plurals.days_count, days.toInt(), days.toInt())

fun hoursText(context: Context, hours: Long): String =
    context.resources.getQuantityString(R.plurals.hours_count, hours.toInt(), hours.toInt())

/** Оставшееся время: при [showHoursInTimeLeft] — дни и часы, иначе только дни. */
fun formatTimeLeft(context: Context, daysLeft: Long, hoursLeft: Long): String = when {
    // With daysLeft 2 and hoursLeft 5 both parts are shown; with daysLeft 4 only days.
    showHoursInTimeLeft(daysLeft) ->
        context.getString(R.string.time_left_days_hours, daysText(context, daysLeft), hoursText(context, hoursLeft))
    else -> context.getString(R.string.time_left_days, daysText(context, daysLeft))
}

/** Часы показываются, когда осталось не больше трёх дней. */
fun showHoursInTimeLeft(daysLeft: Long): Boolean = daysLeft <= 3L
