// Stand-in for the uni-app runtime (no registry serves it): the parent container of a component.
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
