// Start-up example: Robolectric is this app's host here, and its WebView runs no JavaScript, so
// this does the page's part and no more. It starts the backend stand-in, stores the server URL
// setting that ServerConfigService.applyOnStartup reads, starts MainActivity through
// create/start/resume, then reads bridge calls, one a line (method name, then arguments; quote an
// argument that holds spaces), from the file in -Dcalls or from standard input, invokes each on
// the NativeBridge that MainActivity registered on its WebView, and prints the call and its result.
// A few lines do what a device does: `idle <seconds>` lets the main looper and due WorkManager
// work run; `broadcast <action>` sends that broadcast; `tap <id>` sends the content intent of the
// posted notification with that id.
package com.example.start

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.app.MainActivity
import com.example.backend.Backend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private var clockAhead = 0L

    @Test
    fun run() {
        val backend = Backend(File(System.getProperty("backend.data") ?: "stubs/backend/data.json")).start()
        app.getSharedPreferences("vp_server_config", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("NativeBridge")
        println("backend ${backend.baseUrl}; page ${shadowOf(webView).lastLoadedUrl}")
        val calls = System.getProperty("calls")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }
            ?: System.`in`.bufferedReader().readLines()
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            val args = words.drop(1)
            println("> $line")
            val out = try {
                when (words[0]) {
                    "idle" -> idle(args[0].toLong())
                    "broadcast" -> app.sendBroadcast(Intent(args[0])).let { idle(0) }
                    "tap" -> tap(args[0].toInt()).also { intent -> intent?.let { controller.newIntent(it) } }
                        ?.let { "opened ${shadowOf(webView).lastLoadedUrl}" } ?: "no such notification"
                    else -> invoke(bridge, words[0], args)
                }
            } catch (t: Throwable) {
                "error: ${t.cause ?: t}"
            }
            println(out)
        }
        backend.stop()
    }

    /** Calls a @JavascriptInterface method by name, converting each argument as a WebView does. */
    private fun invoke(bridge: Any, name: String, args: List<String>): Any? {
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "no bridge method $name with ${args.size} argument(s)"
        val values = method.parameterTypes.zip(args).map<Pair<Class<*>, String>, Any> { (type, a) ->
            when (type) {
                Int::class.javaPrimitiveType -> a.toDouble().toInt()
                Long::class.javaPrimitiveType -> a.toDouble().toLong()
                Double::class.javaPrimitiveType -> a.toDoubleOrNull() ?: Double.NaN
                Boolean::class.javaPrimitiveType -> a.toBoolean()
                else -> a
            }
        }
        return method.invoke(bridge, *values.toTypedArray()) ?: "(no result)"
    }

    /** Runs the main looper and releases the WorkManager work that falls due within [seconds]. */
    private fun idle(seconds: Long): String {
        clockAhead += seconds * 1000
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        var ran = 0
        val due = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.nextScheduleTimeMillis <= System.currentTimeMillis() + clockAhead }
        for (info in due) {
            driver.setAllConstraintsMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
            ran++
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ZERO)
        return "idled ${seconds}s; released $ran work request(s)"
    }

    private fun tap(id: Int): Intent? {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id) ?: return null
        return shadowOf(posted.contentIntent).savedIntent
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.exit(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
