// Stand-in for the uni-app runtime (no registry serves it): the base of a native view component.
// The host creates the component, calls initComponentHostView for its view and then the NV…
// lifecycle; props reach the watchers through $componentWatchDispatch.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance?,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>?,
) {
    var `$el`: T? = null
        private set

    val `$androidContext`: Context?
        get() = instance?.context

    private val watchers = HashMap<String, MutableList<(Any?) -> Unit>>()

    fun initComponentHostView(): T = NVLoad().also { `$el` = it }

    fun fireEvent(type: String, params: Map<String, Any>) {
        instance?.fireEvent(type, params)
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add { value -> callback(value as V) }
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        watchers[name]?.forEach { it(value) }
    }

    open fun `$init`() {}
    abstract fun NVLoad(): T
    open fun NVBeforeLoad() {}
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
    open fun unmounted() {}
}
