/*
 * Holds one notification as a mutable data class whose nullable properties all default to null.
 */
package com.torvomex.nuevoyo.models

data class Notification(
        var id: Int? = null,
        var title: String? = null,
        var description: String? = null,
        var mediaUrl: String? = null,
        var isReaded: Boolean? = null,
        var createdAt: String? = null,
        var notificationType: Int? = null,
        var family: String? = null
)
