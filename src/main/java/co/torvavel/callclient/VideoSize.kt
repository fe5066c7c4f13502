/*
 * A width and height pair for video, compared by value.
 */
package co.torvavel.callclient

data class VideoSize(val width: Int, val height: Int)
