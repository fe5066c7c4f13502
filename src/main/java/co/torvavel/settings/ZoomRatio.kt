/*
 * Serializable, optional zoom ratio that is itself an Update of ZoomRatio.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
data class ZoomRatio(
    var zoomRatio: Double? = null,
) : Update<ZoomRatio>
