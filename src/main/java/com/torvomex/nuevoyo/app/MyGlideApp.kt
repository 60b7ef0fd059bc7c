/*
 * Registers an app-wide Glide module so Glide builds its generated API.
 */
package com.torvomex.nuevoyo.app

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideApp : AppGlideModule()
