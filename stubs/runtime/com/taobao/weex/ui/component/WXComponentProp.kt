// Stand-in for the uni-app runtime (no registry serves it): marks the setter of a page prop.
package com.taobao.weex.ui.component

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WXComponentProp(val name: String)
