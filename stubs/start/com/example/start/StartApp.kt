// Start-up example: Robolectric is this app's host here, and its WebView runs no JavaScript, so
// this does the page's part and the device's, and no more. It starts the backend stand-in, stores
// the server URL setting that ServerConfigService.applyOnStartup reads, starts MainActivity through
// create/start/resume, then reads bridge calls, one a line (method name, then arguments; quote an
// argument that holds spaces), from the file in -Dcalls or from standard input, invokes each on
// the NativeBridge that MainActivity registered on its WebView, and prints the call and its result.
// `$name` in an argument stands for the value of the key `name` in the latest result that held it.
// A few lines do what a device does: `idle <seconds>` lets the main looper and due WorkManager
// work run; `run <unique work name>` releases the request enqueued under that name; `broadcast
// <action>` sends that broadcast; `tap <id>` sends the content intent of the posted notification
// with that id; `allow` and `deny` answer the latest permission request; `location <latitude>
// <longitude> <accuracy>` gives the GPS provider that fix. After each line, the services the app
// started run as Android runs them, with the audio files under filesDir/audio known to the player.
// The device has one calendar the user can write to, with id 1.
package com.example.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.CalendarContract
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
import javax.sound.sampled.AudioSystem
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private var clockAhead = 0L
    private val values = mutableMapOf<String, String>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun run() {
        val backend = Backend(File(System.getProperty("backend.data") ?: "stubs/backend/data.json")).start()
        app.getSharedPreferences("vp_server_config", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app.contentResolver).setCursor(CalendarContract.Calendars.CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getLong(columnIndex: Int) = 1L
            override fun close() {}
        })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("NativeBridge")
        println("backend ${backend.baseUrl}; page ${shadowOf(webView).lastLoadedUrl}")
        val calls = System.getProperty("calls")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }
            ?: System.`in`.bufferedReader().readLines()
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            val args = words.drop(1).map { a -> a.replace(Regex("\\$(\\w+)")) { values[it.groupValues[1]] ?: it.value } }
            println("> $line")
            val out = try {
                when (words[0]) {
                    "idle" -> idle(args[0].toLong())
                    "run" -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(args[0]).get()
                        .firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                        ?.let { release(it); "ran ${args[0]}" } ?: "no such work"
                    "broadcast" -> app.sendBroadcast(Intent(args[0])).let { idle(0) }
                    "allow", "deny" -> answer(controller.get(), webView, words[0] == "allow")
                    "location" -> Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = args[0].toDouble(); longitude = args[1].toDouble(); accuracy = args[2].toFloat(); time = System.currentTimeMillis()
                    }.also { shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(it) }.let { "gps fix $it" }
                    "tap" -> shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(args[0].toInt())?.let { n ->
                        controller.newIntent(shadowOf(n.contentIntent).savedIntent)
                        "tapped \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\"; page ${shadowOf(webView).lastLoadedUrl}"
                    } ?: "no such notification"
                    else -> invoke(bridge, words[0], args)
                }
            } catch (t: Throwable) {
                "error: ${t.cause ?: t}"
            }
            println(out)
            remember(out)
            runServices()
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
        var ran = 0
        val due = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.nextScheduleTimeMillis <= System.currentTimeMillis() + clockAhead }
        for (info in due) {
            // A release before this one may have cancelled or replaced this request.
            if (wm.getWorkInfoById(info.id).get()?.state != WorkInfo.State.ENQUEUED) continue
            if (runCatching { release(info) }.isSuccess) ran++
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ZERO)
        return "idled ${seconds}s; released $ran work request(s)"
    }

    /** Lets an enqueued request run now, as the device does when its time and constraints come. */
    private fun release(info: WorkInfo) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(info.id)
        if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
    }

    /** Answers the latest permission request as the system dialog does, once the app's request has run. */
    private fun answer(activity: MainActivity, webView: WebView, grant: Boolean): String {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val asked = shadowOf(activity).lastRequestedPermission ?: return "no permission request"
        val permissions = asked.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val page = shadowOf(webView).lastEvaluatedJavascript
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system hands the dialog's answer back as an activity result, which also ends the request.
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val event = shadowOf(webView).lastEvaluatedJavascript.takeIf { it != page }?.let { "; page: $it" } ?: ""
        return "request ${asked.requestCode} ${if (grant) "granted" else "denied"}: ${permissions.joinToString()}$event"
    }

    /** Keeps every key of a JSON result with its value, for `$name` in later lines. */
    private fun remember(value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { k -> value.get(k).let { if (it is JSONObject || it is JSONArray) remember(it) else values[k] = it.toString() } }
            is JSONArray -> for (i in 0 until value.length()) remember(value.get(i))
            is String -> if (value.startsWith("{") || value.startsWith("[")) runCatching { JSONTokener(value).nextValue() }.onSuccess(::remember)
        }
    }

    /** Creates each started service when it is not running and hands it the intents started since. */
    private fun runServices() {
        File(app.filesDir, "audio").walk().filter { it.isFile }.forEach { f ->
            runCatching { AudioSystem.getAudioInputStream(f).use { (it.frameLength * 1000 / it.format.frameRate).toInt() } }
                .onSuccess { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(it, 0)) }
        }
        while (true) {
            services.values.removeAll { s -> shadowOf(s.get()).isStoppedBySelf.also { if (it) s.destroy() } }
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
            val extras = intent.extras?.let { b -> b.keySet().sorted().joinToString(", ") { "$it=${b.get(it)}" } }
            val state = if (shadowOf(service.get()).isStoppedBySelf) "stopped" else "running"
            println("service ${name.substringAfterLast('.')} ${intent.action} {${extras ?: ""}}: $state")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.exit(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
