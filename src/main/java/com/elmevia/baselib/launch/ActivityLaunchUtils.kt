/*
 * Static helpers, callable from Java through @JvmStatic, that report whether the device counts as
 * low-RAM and hand activity launches to SafeActivityStarter, which turns a thrown launch exception
 * into a false result.
 */
package com.elmevia.baselib.launch

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.support.v4.app.ActivityManagerCompat

class ActivityLaunchUtils {

    companion object {

        @JvmStatic
        fun isLowRamDevice(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // The compat wrapper lets this check run across API levels.
            return ActivityManagerCompat.isLowRamDevice(am)
        }

        @JvmStatic
        fun tryStartActivity(context: Context, intent: Intent): Boolean {
            return SafeActivityStarter.tryStartActivity(context, intent)
        }

        @JvmStatic
        fun tryStartActivities(context: Context, intents: Array<Intent>): Boolean {
            return SafeActivityStarter.tryStartActivities(context, intents)
        }
    }
}
