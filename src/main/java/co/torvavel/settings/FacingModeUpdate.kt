/*
 * The user and environment choices of FacingMode, typed as an Update.
 */
package co.torvavel.settings

import kotlinx.serialization.Serializable

@Serializable
enum class FacingModeUpdate : Update<FacingModeUpdate> { user, environment }
