/*
 * Programmes a record can belong to, each with a display title.
 */
package org.obvivio.field.data

enum class Programme(val title: String) { SM("Shramik Mitra"), EPEP("EPEP"), UPBOCW("UPBOCW") }
