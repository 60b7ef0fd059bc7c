/*
 * Top-level helpers used across screens for input checks, fragment transactions, simple alert
 * dialogs, app state, date and unit conversion, and request parameters. The parameter builders
 * nest: getManufactureParams calls getAppParams, which calls getTokenParams, and each one adds
 * keys to the new table it receives. The date helpers and getValidString catch their own
 * exceptions and return null instead of throwing, so callers must handle a null result.
 */
package com.torvomex.nuevoyo.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.builds.Builds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.regex.Pattern

/**
 * Matches the whole string: a local part of 1 to 256 letters, digits or + . _ % -, then @, then a
 * first domain label that starts with a letter or digit, then one or more dot-separated labels. A
 * domain with no dot after the @ therefore fails.
 */
private val emailRegex : Pattern = Pattern.compile(
        "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+");
/*
|| Activity Extensions
 */

fun Activity.setTransparentStatusBar(){
    // The status bar color setter exists only from Lollipop on; older versions are left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val w = window
        // LAYOUT_STABLE and LAYOUT_FULLSCREEN let content draw under the status bar, which is made
        // transparent on the next line.
        w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        w.statusBarColor = Color.TRANSPARENT
    }
}


/*
|| String extension
 */
fun String.isEmail(): Boolean = emailRegex.matcher(this).matches()

fun checkIfHaveInfo(string: String?):Boolean{
        // Only null and the empty string count as no info; a string of spaces returns true.
        return string != null && string != ""
    }

/*
|| Fragment Manager Extension
 */
fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int){
    // Adds on top of whatever already sits in the frame without removing it, under an unnamed back
    // stack entry, so Back removes just this fragment.
    val fragmentManager =  supportFragmentManager
    val fragmentTransaction = fragmentManager.beginTransaction()
    fragmentTransaction
            .add(frameId, fragment)
            .addToBackStack(null)
            .commit()
}

/**
 * tag is both the fragment tag and the back stack entry name, so the fragment can be found by
 * findFragmentByTag and popped by name.
 */
fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, tag: String){
    val fragmentManager =  supportFragmentManager
    fragmentManager.beginTransaction()
            .replace(frameId, fragment, tag)
            .addToBackStack(tag)
            .commit()
}

/**
 * The block must return the transaction it built; the helper always adds an unnamed back stack
 * entry and commits.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction){
    beginTransaction().func().addToBackStack(null).commit()
}


/*
|| Helper Functions
 */
fun makeDialogWithTitle(context: Context, title: String, message: String, dismiss: Boolean){
    // With dismiss false the accept button finishes the host, so context must then be an Activity
    // or the cast throws.
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
            .setPositiveButton("Aceptar",  { dialog, _ ->

                if (dismiss){
                    dialog.dismiss()
                }else{
                    (context as Activity).finish()
                }
                // User clicked OK button
                Log.d("POPUP","Boton Positivo")
            })

    val dialog = builder.create()
    // Back presses and outside taps do not close it; only the accept button does.
    dialog.setCancelable(false)
    // The button exists only once the dialog is shown, so its color is set in the show listener.
    dialog.setOnShowListener {
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setTextColor(context.resources.getColor(R.color.colorPrimary))
    }

    dialog.show()
}

fun makeDialogWithoutTitle(context: Context, message: String, dismiss: Boolean){
    // Same flow as makeDialogWithTitle without a title; dismiss false again needs an Activity
    // context.
    val builder = AlertDialog.Builder(context)
    builder.setMessage(message)
            .setPositiveButton("Aceptar",  { dialog, _ ->

                if (dismiss){
                    dialog.dismiss()
                } else {
                    (context as Activity).finish()
                }
                // User clicked OK button
                Log.d("POPUP","Boton Positivo")
            })

    val dialog = builder.create()
    dialog.setCancelable(false)
    dialog.setOnShowListener {
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setTextColor(context.resources.getColor(R.color.colorPrimary))
    }

    dialog.show()
}

fun isAppIsInBackground(context: Context): Boolean {
    // Assumes background until a foreground process that lists this package is found.
    var isInBackground = true
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Above API 20 it scans running processes for one at foreground importance whose package list
    // holds this app. Older versions compare the top activity of the single most recent task.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
        val runningProcesses = am.runningAppProcesses
        for (processInfo in runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in processInfo.pkgList) {
                    if (activeProcess == context.packageName) {
                        isInBackground = false
                    }
                }
            }
        }
    } else {
        val taskInfo = am.getRunningTasks(1)
        val componentInfo = taskInfo[0].topActivity
        if (componentInfo!!.packageName == context.packageName) {
            isInBackground = false
        }
    }

    Log.d("the app", "is in background: $isInBackground")
    return isInBackground
}

    fun getValidString(target:String?) :String?{
        try {
            if (target == null || target.isEmpty()) {
                return null
            }

            // Strips characters at or below 0x20 from both ends, walking forward to the first
            // visible character, then backward. Example: two spaces, ab c, a space and a newline
            // (length 8) gives start 2 and end 5, so the result is ab c. An all-blank string
            // pushes startIndex past endIndex, leaving an empty slice, and null is returned.
            var startIndex = 0
            var endIndex = target.length - 1
            var startingPointFound = false

            while (startIndex <= endIndex) {

                val index = if (!startingPointFound) startIndex else endIndex
                val isSpace = target[index].toInt() <= 0x20

                if (!startingPointFound) {
                    if (!isSpace) {
                        startingPointFound = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!isSpace) {
                        break
                    } else {
                        endIndex--
                    }
                }
            }
            val result = target.subSequence(startIndex, endIndex + 1).toString()
            return if (result.isEmpty()) null else result
        } catch (e: Exception) {
            return null
        }

    }


fun convertDate2String(date: Date, withMiliseconds: Boolean): String? {
        var params: String? = null
        try {
            val formater: SimpleDateFormat

            // The short pattern has no seconds, so convertString2Date, which expects milliseconds,
            // returns null for its output. Both patterns use the default locale and time zone.
            if (withMiliseconds) {
                formater = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")
            } else {
                formater = SimpleDateFormat("dd/MM/yyyy HH:mm")
            }
            params = formater.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return params
    }

    fun convertString2Date(dateString: String): Date? {
        var newDate: Date? = null
        try {
            // Any string not in day/month/year hour:minute:second.millisecond form yields null,
            // because the parse error is caught.
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")
            newDate = sdf.parse(dateString)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return newDate
    }

    fun diffDates(date1: Date, date2: Date): Long? {
        var diff: Long? = null
        try {
            // Milliseconds of date1 minus date2: positive when date1 is later, e.g. 90000 for a
            // 90-second gap.
            diff = date1.time - date2.time
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return diff
    }



    fun dpToPx(context: Context, valueInDp: Float): Int {
        val metrics = context.resources.displayMetrics
        // Multiplies by the display density and truncates: 10 dp at density 2.75 gives 27.5,
        // returned as 27.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }


/*
|| Params para servicios.
 */

fun getTokenParams(): Hashtable<String, Any> {
    // A new table is built on each call, so callers can add keys without affecting one another.
    val parameters =  Hashtable<String, Any>()
    parameters["key"] = "YOUR_API_KEY"
    return parameters
}

fun getAppParams(): Hashtable<String, Any> {
    val parameters =  getTokenParams()
    parameters["appid"]      = "YOUR_APP_ID"
    parameters["appversion"] = Builds.appVersionName
    return parameters
}
fun getManufactureParams(): Hashtable<String, Any> {
    val parameters =  getAppParams()
    // Hashtable rejects null values, so missing build fields become empty strings.
    parameters["make"]  = Build.MANUFACTURER?:""
    parameters["model"] = Build.MODEL?:""
    parameters["os"]    = "Android"
    return parameters
}
