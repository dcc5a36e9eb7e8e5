/*
 * Base class for the bridge tests. Before each test it clears the database and the session flag,
 * starts Backend on the test data file, points the app's saved server URL at it, installs a
 * WorkManager that runs work synchronously, builds MainActivity and takes NativeBridge from the
 * WebView's JavaScript interfaces. After each test it stops the server and clears any ApiConfig
 * override. Subclasses use the helpers to sign in, parse replies, drain the main looper and read
 * unique work.
 */
package com.example.app

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.backend.Backend
import com.example.shared.api.ApiConfig
import com.example.shared.db.VinePlusDb
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the backend stand-in on the test data file and the app as MainActivity wires it. */
abstract class BridgeTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var backend: Backend
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var bridge: NativeBridge

    /**
     * The URL preference is written before the activity is built so the app starts against this
     * backend. WorkManager is initialized before setup so any work scheduled during startup runs
     * on the synchronous executor.
     */
    @Before fun startApp() {
        VinePlusDb.reset()
        NativeBridge.sessionActive = false
        backend = Backend(File("src/test/resources/backend/data.json")).start()
        app.getSharedPreferences("vp_server_config", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The WebView is expected to be the first child of the content view.
        val web = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(web).getJavascriptInterface("NativeBridge") as NativeBridge
    }

    @After fun stopBackend() {
        backend.stop()
        // Clears runtime overrides such as the one DataJobsTest sets for its proxy.
        ApiConfig.resetToDefault()
    }

    protected fun json(s: String) = JSONObject(s)
    protected fun signIn() = json(bridge.login("08030000001", "1234"))
    protected fun signInAndPull() { signIn(); bridge.triggerBootstrap() }
    /**
     * Runs tasks posted to the main looper, which callbacks and broadcasts need before their
     * results can be read.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
    protected fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
}
