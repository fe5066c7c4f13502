/*
 * Kinds of camera error, serialized by their lowercase names.
 */
package co.torvavel.event

import kotlinx.serialization.Serializable

@Serializable
enum class CamErrorType { permissions, notFound, constraints, inUse, unknown }
