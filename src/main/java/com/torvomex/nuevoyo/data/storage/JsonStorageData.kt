/*
 * Pairs a stored JSON string with the date it was saved.
 */
package com.torvomex.nuevoyo.data.storage

import java.util.Date

class JsonStorageData(
    var storageDate: Date? = null,
    var jsonString: String? = null )
