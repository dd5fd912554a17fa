// Stand-in for the uni-app runtime (no registry serves it): the page instance that creates
// components. Events its components fire go to whoever hosts the page.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context) {
    var eventListener: ((String, Map<String, Any>) -> Unit)? = null

    fun fireEvent(type: String, params: Map<String, Any>) {
        eventListener?.invoke(type, params)
    }
}
