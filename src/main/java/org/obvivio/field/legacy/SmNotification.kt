package org.obvivio.field.legacy

data class SmNotification(val id: String, val type: String, val title: String, val message: String, val date: String, val status: String)
