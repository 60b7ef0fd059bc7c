/*
 * Selects how a data request treats stored copies versus the network.
 */
package com.torvomex.nuevoyo.data

enum class DataSourceOptions {
    Normal,
    ForceDownload,
    ForceCache
}
