/*
 * Base screen for activities that receive data-source callbacks, with helpers to draw content
 * under a transparent status bar and to toggle a progress overlay.
 */
package com.torvomex.nuevoyo.views.base

import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.network.NetworkResponse
import com.torvomex.nuevoyo.data.network.OperationData
import com.torvomex.nuevoyo.data.network.models.Model

abstract class BaseActivity : AppCompatActivity(), DataSourceDelegate {

    /**
     * Must be assigned, usually in the subclass onCreate, before showProgressBar runs, or reading
     * it throws UninitializedPropertyAccessException.
     */
    lateinit var progressFrame : FrameLayout

    override fun processDataResponse(data: OperationData, response: NetworkResponse?, model: Model?, s: String?) {
        super.processDataResponse(data, response, model, s)

    }


    /**
     * Only acts on API 21 and above; the flags let the layout extend under the status bar.
     */
    fun hideStatusBar(){
        if (Build.VERSION.SDK_INT >= 21) {
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.getDecorView().setSystemUiVisibility(flags)
            val window = this.window
            window.setStatusBarColor(Color.TRANSPARENT)
        }
    }

    fun showProgressBar(show : Boolean){
        Log.d("enter", "showProgressBar"+show)

        if (show){
            progressFrame.visibility = View.VISIBLE
        }else{
            progressFrame.visibility = View.GONE
        }

    }
}
