package com.torvomex.nuevoyo

import android.os.Looper
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.Backend
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.torvomex.nuevoyo.app.AppDelegate
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkResponse
import com.torvomex.nuevoyo.data.network.OperationData
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.util.Hashtable

/**
 * Does the host's part for each test: a fresh application with Firebase initialized, the
 * process-wide singletons pointed at it, and the backend stand-in on loopback with the settings
 * that point the app at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: AppDelegate
    lateinit var backend: Backend
    lateinit var prefs: SharedPreferences

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication() as AppDelegate
        FirebaseApp.clearInstancesForTest()
        // Firebase's token store is kept for the process too.
        FirebaseInstanceId::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
            .filter { it.type.name.startsWith("com.google.firebase.iid") }.forEach { it.isAccessible = true; it.set(null, null) }
        FirebaseApp.initializeApp(app)
        // So is the broadcast manager, with the receivers of earlier tests' screens.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // StorageManager and Tools keep the first application's preferences for the process.
        val storage = StorageManager.getInstance()
        StorageManager::class.java.getDeclaredField("preferences\$delegate").apply { isAccessible = true }
            .set(storage, lazyOf(PreferenceManager.getDefaultSharedPreferences(app)))
        SharedPreferences::class.java.getDeclaredField("preferences").apply { isAccessible = true }
            .set(Tools.sharedPreferences, app.getSharedPreferences("nuevoyo_user", 0))
        backend = Backend().start()
        storage.persistString("urlProd", backend.baseUrl)
        storage.persistString("urlPass", backend.passUrl)
        prefs = SharedPreferences(app)
    }

    @After
    fun stopHost() = backend.stop()

    /** What the app's data layer answered one request. */
    class Answer : DataSourceDelegate {
        @Volatile var done = false
        var success = false
        var fromCache = false
        var model: Model? = null
        var code: Int? = null
        var message: String? = null
        var processed: Model? = null

        override fun processDataResponse(operation: OperationData, response: NetworkResponse?, model: Model?, date: String?) {
            processed = model
        }

        override fun onSuccessfulResponse(operationId: Int, model: Model?, date: String?, isFromCache: Boolean) {
            this.model = model; fromCache = isFromCache; success = true; done = true
        }

        override fun onErroneousResponse(operationId: Int, model: Model?, resultCode: Int?, errorMessage: String?) {
            this.model = model; code = resultCode; message = errorMessage; done = true
        }
    }

    /** Sends one operation through DataSourceManager and waits for its answer. */
    fun request(operation: Int, params: Map<String, Any>, options: DataSourceOptions = DataSourceOptions.ForceDownload): Answer {
        val answer = Answer()
        DataSourceManager.instance.getServerData(operation, Hashtable(params), answer, options)
        waitUntil { answer.done }
        return answer
    }

    /** Runs the main looper until the app's background requests have answered. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
