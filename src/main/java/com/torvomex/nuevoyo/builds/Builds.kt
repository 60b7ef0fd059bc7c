/*
 * Builds reports build facts through companion-only getters: a display name for the release, the
 * server base address and this package's name and version. Each getter recomputes its value on
 * every access. The version and package getters go through AppDelegate.instance, so they need
 * Application.onCreate to have run first.
 */
package com.torvomex.nuevoyo.builds

import android.content.pm.PackageManager

import com.torvomex.nuevoyo.app.AppDelegate
import com.torvomex.nuevoyo.data.storage.StorageManager

class Builds {
    companion object {
        fun releaseName(): String {
            // With the subject fixed at "prod", this always returns "Producción".
            return when ("prod") {
                "prod" -> "Producción"
                "dev" -> "Desarrollo"
                "qa" -> "QA"
                else -> "?"
            }
        }

        val domain: String get() {
            // Here the key is always "urlProd", so a stored address under that key overrides the
            // built-in default.
            val key = when ("prod") {
                "prod" -> "urlProd"
                "dev", "qa" -> "urlDev"
                else -> null
            }

            val domain = StorageManager.getInstance().recoverString(key, null)

            // Used when nothing is stored under the key.
            return domain ?: "https://app-server.example/"
        }

        val appVersionName: String
            get() {
                val context = AppDelegate.instance.applicationContext
                val pm = context.packageManager

                // If the package manager cannot find this package, the name comes back empty.
                return try {
                    val info = pm.getPackageInfo(context.packageName, 0)
                    info.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    ""
                }
            }

        val appVersionCode: Int
            get() {
                val context = AppDelegate.instance.applicationContext
                val pm = context.packageManager

                return try {
                    val pi = pm.getPackageInfo(context.packageName, 0)
                    pi.versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    // A failed lookup reports version code 0.
                    0
                }
            }

        val packageName: String
            get() = AppDelegate.instance.applicationContext.packageName
    }
}
