/*
 * Starts activities through a Context and catches any Exception, reporting success as a Boolean
 * instead of throwing.
 */
package com.elmevia.baselib.launch

import android.content.Context
import android.content.Intent

/**
 * The private constructor blocks instances, so callers use the companion methods.
 */
class SafeActivityStarter private constructor() {

    companion object {
        @JvmStatic
        fun tryStartActivity(context: Context, intent: Intent): Boolean {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                return false
            }

            // True only means startActivity returned without throwing.
            return true
        }

        @JvmStatic
        fun tryStartActivities(context: Context, intents: Array<Intent>): Boolean {
            try {
                context.startActivities(intents)
            } catch (e: Exception) {
                // Only Exception is caught, so Errors still propagate.
                return false
            }

            return true
        }
    }
}
