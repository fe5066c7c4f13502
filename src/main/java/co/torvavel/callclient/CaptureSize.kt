/*
 * A width and height pair for capture, compared by value.
 */
package co.torvavel.callclient

data class CaptureSize(val width: Int, val height: Int)
