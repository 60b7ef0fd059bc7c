/*
 * Shows web pages inside a WebView, either a URL handed in by the caller or a page picked from a
 * string resource id. The newInstance factories store one of the two in the arguments and onCreate
 * reads them back. onCreateView then sets up the WebView clients according to which one was given
 * and the category from checkType, and prepareUrl builds the address and loads it. On the
 * registration page, every finished load writes the page's first pre element to the console, and
 * onConsoleMessage parses that text as an Affiliation and reports the result to the listener given
 * to setOnResponseListener. goBack lets the host send back presses into the WebView history.
 */
package com.torvomex.nuevoyo.views.fragment.more

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.builds.Builds
import com.torvomex.nuevoyo.data.network.models.response.Affiliation
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.WebAppInterface
import com.torvomex.nuevoyo.utils.makeDialogWithTitle
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity

class WebFragment : Fragment() {

    /**
     * String resource id that picks the page and, for type 1 pages, the title; it is 0 when the
     * fragment was built from a URL (see onCreate).
     */
    private var name: Int? = null
    /**
     * Explicit address from newInstance(url); when it is non-null it takes priority over name in
     * onCreateView, prepareUrl and onActivityCreated.
     */
    private var urlWebView: String? = null
    /**
     * Category from checkType: 1 for static legal and help pages, 2 for pages that get the user
     * query string, 3 for content pages, null for any other id.
     */
    private var type: Int? = null
    private var showMessage: Boolean = false
    private lateinit var webView: WebView
    /**
     * Only read by the registration console handler, so setOnResponseListener must be called
     * before that page reports, or the lateinit access throws.
     */
    private lateinit var listener: ResponseListener
    /**
     * Set in onCreateView only while attached to an activity; prepareUrl reads it whenever the
     * device is online.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Registration outcome: isError false with the card number as message on success, true with
     * the server message otherwise.
     */
    interface ResponseListener {
        fun onResponse(isError: Boolean, message: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only one key is present; getInt gives 0 for a missing name and getString gives null for
        // a missing url, and onCreateView tests that null.
        arguments?.let {
            name = it.getInt(ARG_NAME)
            urlWebView = it.getString(ARG_URL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.layout_webview, container, false)
        webView = rootView.findViewById(R.id.content_web)
        // Page JavaScript can reach WebAppInterface as the global object Android.
        webView.addJavascriptInterface(WebAppInterface(requireContext()), "Android")
        val titleTV = rootView.findViewById<TextView>(R.id.title_tv)
        // First URL of the current navigation on the registration page, compared when loading
        // finishes to spot redirects.
        var pendingUrl = ""
        // Shown before any load starts; it is hidden by onPageFinished or by the offline branch of
        // prepareUrl.
        showProgress(true)
        // URL mode: alerts become dialogs and progress follows page start and finish, then the
        // page loads and the method returns early without calling checkType.
        if(null != urlWebView){
            titleTV.visibility = View.GONE
            webView.webChromeClient = object:WebChromeClient(){
                // Confirming the JsResult right away lets the script go on without waiting for the
                // dialog, and returning true keeps WebView from showing its own alert.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    makeDialogWithTitle(view?.context!!, "Nuevo Yo", message?: "Ha opcurrido un error", true)
                    result!!.confirm()
                    return true
                }
            }

            webView.webViewClient = object:WebViewClient(){
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    Log.e("Load Signup page", description)
                    Toast.makeText(activity, "Error al cargar. Asegúrate de estar conectado a internet.", Toast.LENGTH_SHORT).show()
                }
                override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                    showProgress(true)
                    Log.d("onPageStarted:", url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    Log.d("onPageFinished:", url)
                }
            }
            // Set after the clients and before prepareUrl, so the first page already runs with
            // JavaScript.
            webView.settings.javaScriptEnabled = true
            if (activity!=null)
                sharedPreferences =  SharedPreferences(activity!!.baseContext)
            prepareUrl()

            return rootView
        }

        // checkType returns null for ids outside its lists, and null matches neither test below,
        // so those ids fall to the last branch.
        type = checkType(name!!)
        // Register is type 2 but is matched here by its id; the other type 1 pages take the inner
        // else.
        if(type==1 || name == R.string.register){
            if(name == R.string.register) {
                Log.d("enter", "type == R.string.register")
                titleTV.visibility = View.GONE
                webView.webChromeClient = object: WebChromeClient() {

                    /**
                     * Cuando se realice el proceso de registro se ejecutara esta funcion
                     */
                    override fun onConsoleMessage(cmsg: ConsoleMessage): Boolean {
                        Log.d("onConsoleMessage:", cmsg.message())
                        Log.d("sourceId:", cmsg.sourceId())
                        Log.d("lineNumber:", cmsg.lineNumber().toString())
                        Log.d("messageLevel:", cmsg.messageLevel().toString())
                        // The JSON arrives through the console.log injected in onPageFinished;
                        // only messages containing the cardnumber key count as a result, and
                        // returning true marks every message handled.
                        val result = cmsg.message()
                        if(result.contains("{\"cardnumber\":")){

                            val affiliation = Affiliation()

                            // A parse failure is only printed, and the when below still reports
                            // from whatever state affiliation is left in.
                            try {
                                affiliation.parseData(cmsg.message().toString())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            when {
                                // Error ids 1000 and 1014 both mean success, e.g. 1014 gives
                                // onResponse(false, cardnumber), while 1001 gives onResponse(true,
                                // status.message).
                                affiliation.status.errorid == 1000 || affiliation.status.errorid == 1014 ->
                                    listener.onResponse(false, affiliation.cardnumber.toString())
                                else -> listener.onResponse(true, affiliation.status.message)
                            }

                        }
                        return true
                    }

                    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                        makeDialogWithTitle(view?.context!!, "Nuevo Yo", message?: "Ha opcurrido un error", true)
                        result!!.confirm()
                        return true
                    }

                }
                webView.webViewClient = object: WebViewClient(){
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                        Log.e("Load Signup page", description)
                        Toast.makeText(activity, "Error al cargar. Asegúrate de estar conectado a internet.", Toast.LENGTH_SHORT).show()
                    }
                    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                        showProgress(true)
                        Log.d("onPageStarted:", "entered")
                        // Only the first start after a reset is kept, so starts fired during a
                        // redirect chain don't overwrite it.
                        if (pendingUrl == "") {
                            pendingUrl = url
                        }
                        Log.d("pendingUrl:", pendingUrl)
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        showProgress(false)
                        Log.d("onPageFinished:", "entered")
                        // A finish URL that differs from the recorded start means a redirect;
                        // clearing it lets the next start record a new value.
                        if (url != pendingUrl) {
                            Log.d("onPageFinished", "Detected HTTP redirect $pendingUrl->$url")
                            pendingUrl = ""
                        }
                        // Runs after every finished load and logs the innerHTML of the first pre
                        // element, which onConsoleMessage then parses; a page without a pre sends
                        // no cardnumber result.
                        view.loadUrl("javascript:console.log(document.body.getElementsByTagName('pre')[0].innerHTML);")
                    }

                }
            } else {
                // A plain WebViewClient keeps link navigation inside the WebView; these pages show
                // their title instead of hiding it.
                webView.webViewClient = WebViewClient()
                titleTV.text = context?.resources?.getString(name!!)
            }
        } else {
            // Types 2 other than register, type 3 and unknown ids get the same alert and progress
            // handling as URL mode.
            titleTV.visibility = View.GONE
            webView.webChromeClient = object:WebChromeClient(){
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    makeDialogWithTitle(view?.context!!, "Nuevo Yo", message?: "Ha opcurrido un error", true)
                    result!!.confirm()
                    return true
                }
            }

            webView.webViewClient = object:WebViewClient(){
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    Log.e("Load Signup page", description)
                    Toast.makeText(activity, "Error al cargar. Asegúrate de estar conectado a internet.", Toast.LENGTH_SHORT).show()
                }
                override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                    showProgress(true)
                    Log.d("onPageStarted:", url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    Log.d("onPageFinished:", url)
                }
                }
            }
        webView.settings.javaScriptEnabled = true
        if (activity!=null)
            sharedPreferences =  SharedPreferences(activity!!.baseContext)
        prepareUrl()
        return rootView
    }

    /**
     * Progress is delegated only when the host is EnterCardActivity; with any other host nothing
     * is shown.
     */
    private fun showProgress(showProgress: Boolean) {
        if (activity is EnterCardActivity) {
            (activity as EnterCardActivity).showProgressBar(showProgress)
        }
    }

    /**
     * Offline, nothing loads and a long toast is shown instead, but only while the activity exists
     * and is not finishing.
     */
    private fun prepareUrl(){
        if(Tools.connectedToNetwork()) {
            // Built before the branch, so sharedPreferences must already be set whenever the
            // device is online; it carries the card code, device id and app version.
            val query = "?cardnumber=" + sharedPreferences.cardCode + "&key=YOUR_API_KEY&udid=" + sharedPreferences.id + "&appid=YOUR_APP_ID" + "&appversion=" + Builds.appVersionName
            if (null != urlWebView){
                webView.loadUrl(urlWebView!!)
                Log.d("url-->", urlWebView)
                return
            }
            // Register, ask_educational_session, treatments and app_problems get the query
            // appended, and any unmapped id becomes an empty string that is still passed to
            // loadUrl.
            val url =
                    when(name){
                        R.string.terms_conditions -> "https://webapp.example/webview/terms.html"
                        R.string.register -> Builds.domain+"webview/affiliationnew.php" + query
                        R.string.privacy_notes -> "http://www.legal.example/legal-rights-and-pricacy.html"
                        R.string.educational_content -> "http://content.example/package/content.html"
                        R.string.ask_educational_session -> Builds.domain + "webview/datenew.php" + query
                        R.string.treatments -> Builds.domain+"webview/dosagenew.php" + query
                        R.string.faq -> "https://webapp.example/webview/regularquestions.html"
                        R.string.app_problems -> "https://webapp.example/webview/suportnew.php" + query
                        R.string.b_sw ->  "https://storage.example/campaigns/emailing/ny_sportsworld_responsive.html"
                        R.string.b_lab -> "https://storage.example/campaigns/emailing/ny_anuncio_laboratorio.html"
                        R.string.b_sala_uno -> "https://storage.example/campaigns/emailing/ny_salauno_responsive.html"
                        R.string.b_sugar -> "https://storage.example/campaigns/emailing/ny_anuncio_glucometro.html"
                        R.string.b_dexeryl -> "https://storage.example/campaigns/emailing/ny_anuncio_dexeryl.html"
                        else ->  ""
                    }
            webView.loadUrl(url)
            Log.d("url-->", url)
        } else if (null != activity && !activity!!.isFinishing) {
                // Nothing loads, so the progress shown in onCreateView is taken down here.
                showProgress(false)
                Toast.makeText(activity, "Error al cargar. Asegúrate de estar conectado a internet.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Groups page ids into the categories that onCreateView uses to choose its branch.
     */
    private fun checkType(name: Int): Int?{
        return when (name) {
            R.string.terms_conditions,
            R.string.faq,
            R.string.privacy_notes -> 1
            R.string.register,
            R.string.ask_educational_session,
            R.string.treatments -> 2
            R.string.educational_content,
            R.string.app_problems,
            R.string.b_sw,
            R.string.b_lab,
            R.string.b_sala_uno,
            R.string.b_sugar,
            R.string.b_dexeryl -> 3
            else -> {
                null
            }
        }
    }

    companion object {
        /**
         * The page is chosen later from this string resource id.
         */
        fun newInstance(name: Int) =
                WebFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_NAME, name)
                    }
                }

        /**
         * Only the address is stored, so onCreate leaves name at 0.
         */
        fun newInstance(url: String) =
                WebFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_URL, url)
                    }
                }
    }

    fun setOnResponseListener(callback: ResponseListener){
        listener = callback
    }

    /**
     * Returns true when the WebView consumed the back press by moving back in its history, and
     * false when the host should handle it; it must not be called before onCreateView sets
     * webView.
     */
    fun goBack(): Boolean{
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        }
        else false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // URL mode returns first, so the name lookup below only runs for fragments built from an
        // id.
        if(null != urlWebView) {
            Log.d("Webview", "created -urlWebView" + urlWebView)
            return
        }
        Log.d("Webview","created -name"+resources.getString(name!!))
    }

}

// the fragment initialization parameters
private const val ARG_NAME = "name"
private const val ARG_URL = "url"
