/*
 * A mutable pair of optional texts, both null by default.
 */
package com.torvomex.nuevoyo.models

data class KeyValue(
        var key: String? = null,
        var value: String? = null
)
