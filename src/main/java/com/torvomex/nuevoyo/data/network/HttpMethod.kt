/*
 * NONE matches neither method branch in ConnectionManager, leaving the default GET.
 */
package com.torvomex.nuevoyo.data.network

enum class HttpMethod {
    POST, GET, NONE
}
