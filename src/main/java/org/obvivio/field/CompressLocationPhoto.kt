/*
 * Forwards a location photo file to compressedPhoto and returns its nullable result.
 */
package org.obvivio.field

import java.io.File

internal suspend fun compressLocationPhoto(file: File): String? = compressedPhoto(file)
