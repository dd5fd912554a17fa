// Stand-in for the uni-app runtime (no registry serves it): a component's data from the page.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
