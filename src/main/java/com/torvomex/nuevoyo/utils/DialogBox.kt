package com.torvomex.nuevoyo.utils

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * An alert with the given message and buttons. A page's script calls it off the main thread, so
 * the dialog is posted to the main thread. An empty button text leaves that button out.
 */
class DialogBox {
    fun dialogBox(message: String?, positiveText: String, negativeText: String, context: Context) {
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText) { dialog, _ -> dialog.dismiss() }
                .setNegativeButton(negativeText) { dialog, _ -> dialog.cancel() }
                .show()
        }
    }
}
