package com.torvomex.nuevoyo.utils

import android.content.Context
import android.webkit.JavascriptInterface

/** Instantiate the interface and set the context  */
class WebAppInterface(var mContext: Context) {

    /** Show a Alert from the web page */

    @JavascriptInterface
    fun androidAlert(message: String?) {
        // This runs when page JavaScript calls androidAlert on the bound object.
        DialogBox().dialogBox(message, "I get it", "", mContext)
    }
}
