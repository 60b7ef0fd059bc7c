/*
 * Groups purchase fields; every one, discount included, is a nullable String defaulting to null.
 */
package com.torvomex.nuevoyo.models

data class Purchase(
        var itemsku: String? = null,
        var itemname: String? = null,
        var presentation: String? = null,
        var connectionname: String? = null,
        var connectionid: String? = null,
        var discount: String? = null
)
