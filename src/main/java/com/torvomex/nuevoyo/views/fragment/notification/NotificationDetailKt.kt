@file:JvmName("NotificationDetailKt")

package com.torvomex.nuevoyo.views.fragment.notification

/**
 * Key shared by newInstance and onCreate. Both must use this same constant.
 */
internal const val ARG_ID = "id"
