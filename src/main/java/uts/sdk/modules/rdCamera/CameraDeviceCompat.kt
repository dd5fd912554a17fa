/*
 * Reports, once at class load, whether the device's manufacturer or brand matches any of three
 * vendor names, ignoring case.
 */
package uts.sdk.modules.rdCamera

import android.os.Build

internal object CameraDeviceCompat {
	private fun isXiaomiFamily(value: String): Boolean {
		return value.equals("xiaomi", ignoreCase = true) ||
			value.equals("redmi", ignoreCase = true) ||
			value.equals("poco", ignoreCase = true)
	}

	val isXiaomiFamily: Boolean = isXiaomiFamily(Build.MANUFACTURER) || isXiaomiFamily(Build.BRAND)
}
