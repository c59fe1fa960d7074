/*
 * Starts a service from the application context, so no activity is needed.
 */
package io.nekohasekai.sfa.ui

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import io.nekohasekai.sfa.Application

internal fun startServiceIntent(intent: Intent) {
    val context: Context = Application.application
    // From API 26, services must be started with startForegroundService, and the service must then
    // call startForeground promptly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.startService(intent)
    }
}
