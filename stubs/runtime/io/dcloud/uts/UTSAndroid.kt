// Stand-in for the uni-app runtime (no registry serves it): its collections, and the Android
// helpers for the page's activity and system permissions.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }
}

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }

object UTSAndroid {
    /** The activity of the page, set by the host when it opens the page. */
    var activity: Activity? = null

    /**
     * The permission dialog: the host's user answers it and the host grants what was allowed.
     */
    var permissionDialog: (Activity, List<String>) -> Unit = { _, _ -> }

    fun getUniActivity(): Activity? = activity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Answers after the dialog: success with the granted ones when all were, else fail with the denied. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit,
    ) {
        Handler(Looper.getMainLooper()).post {
            permissionDialog(activity, permissions)
            val denied = UTSArray<String>()
            permissions.filterTo(denied) {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (denied.isEmpty()) success(true, permissions) else fail(false, denied)
        }
    }
}
