/*
 * Hosts a single full-screen WebView that loads bundled assets, and connects it to native
 * features: a NativeBridge script interface, an image file chooser, permission results for
 * location and calendar, and deep-link extras for notifications and reminders. onCreate works in
 * this order: hide the status bar, capture the deep-link extras, reset the session flag, apply the
 * server config, prompt for exact-alarm access, register notification channels, request
 * notification permission, enable sync, register the screen-on receiver, and only then build the
 * WebView. The resume and pause callbacks publish or clear this activity in CurrentActivityHolder
 * and request a sync. Companion fields are volatile and shared across the process.
 */
package com.example.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.app.notifications.NotificationChannelManager
import com.example.app.notifications.ScreenOnReceiver
import com.example.app.notifications.SyncWorkerScheduler
import com.example.shared.ServerConfigService

class MainActivity : Activity() {
    /**
     * Holds the WebView's pending file-chooser callback until onActivityResult answers it. Each
     * callback must receive exactly one value, otherwise the page's file input stays waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Matched in onActivityResult to tell chooser results apart from other results.
     */
    private val FILE_CHOOSER_REQUEST = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws behind the system bars. With the status bar hidden, a swipe shows it only
        // temporarily.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Capture notification deep-link intent
        try {
            // The extra may arrive as a String or an Int. getStringExtra returns null for an Int
            // extra, so the Int is read as a fallback; a missing extra defaults to -1, and takeIf
            // drops it. For example, Int 42 becomes "42", while 0 or -1 become null.
            val notifId = intent?.getStringExtra("open_notification_id")
                ?: intent?.getIntExtra("open_notification_id", -1)?.takeIf { it > 0 }?.toString()
            // On a cold start the id is only stored: the WebView below still loads index.html, and
            // the id stays in the companion field for later readers.
            if (!notifId.isNullOrBlank()) pendingNotificationId = notifId
        } catch (_: Throwable) {}
        try {
            val reminder = intent?.getStringExtra("open_reminder")
            if (!reminder.isNullOrBlank()) pendingReminderRoute = reminder
        } catch (_: Throwable) {}

        // Mark session as inactive
        NativeBridge.sessionActive = false

        // ── Server configuration (shared receiver) ────────────────────
        ServerConfigService(applicationContext).applyOnStartup()

        // ── Exact-alarm (SCHEDULE_EXACT_ALARM) ────────────────────────
        // On Android 12+ exact alarms need special access; open the system
        // settings page when it has not been granted.
        try {
            // canScheduleExactAlarms exists only from API 31 (S).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val am = getSystemService(AlarmManager::class.java)
                if (am != null && !am.canScheduleExactAlarms()) {
                    // Opens the settings page on every onCreate for as long as access stays
                    // ungranted.
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.fromParts("package", packageName, null)
                    })
                }
            }
        } catch (_: Throwable) {}

        // ── Register notification channels ──
        try { NotificationChannelManager.register(applicationContext) } catch (_: Throwable) {}

        // Request POST_NOTIFICATIONS on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // Runtime notification permission exists only from API 33.
                // onRequestPermissionsResult has no branch for request code 9001, so the answer is
                // not acted on there.
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        /* requestCode */ 9001
                    )
                }
            } catch (_: Throwable) {}
        }

        // Enable background sync scheduling
        try { SyncWorkerScheduler.enable(applicationContext) } catch (_: Throwable) {}
        // SCREEN_ON reaches only receivers registered at run time.
        registerReceiver(screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_USER_PRESENT) })

        val webView = WebView(this).apply {
            // Scripts and DOM storage are needed by the asset pages and by calls made through
            // NativeBridge.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // Every load is read fresh rather than from the WebView cache.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing it to an external browser.
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    callback: ValueCallback<Array<Uri>>?,
                    params: WebChromeClient.FileChooserParams?
                ): Boolean {
                    // Any earlier chooser that is still pending is cancelled with null before it
                    // is replaced, so it is not left waiting.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = callback
                    // Returning true means this code now owns the callback. On failure the
                    // callback is cleared and false tells the WebView to cancel the request
                    // itself.
                    return try {
                        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            // Only images are offered, whatever accept types params requests.
                            type = "image/*"
                        }
                        startActivityForResult(Intent.createChooser(i, "Select Photo"), FILE_CHOOSER_REQUEST)
                        true
                    } catch (_: Throwable) {
                        filePathCallback = null
                        false
                    }
                }
            }
        }
        // The object is visible to page scripts as window.NativeBridge.
        webView.addJavascriptInterface(NativeBridge(this), "NativeBridge")
        webView.loadUrl("file:///android_asset/index.html")
        // The field is set before the view is shown. onNewIntent and the calendar permission
        // branch only reach the page when it is non-null.
        this.webView = webView
        setContentView(webView)
    }

    /**
     * startActivityForResult and onActivityResult are deprecated on this Activity API.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // Only the single URI in data is returned to the page. A cancel or an empty result
            // passes null, which the WebView treats as no file chosen.
            val res = if (resultCode == Activity.RESULT_OK && data?.dataString != null) {
                arrayOf(Uri.parse(data.dataString))
            } else null
            filePathCallback?.onReceiveValue(res)
            filePathCallback = null
        }
    }

    override fun onResume() {
        super.onResume()
        // The holder is set on resume and cleared on pause, so it is null whenever this activity
        // is not in the foreground.
        CurrentActivityHolder.current = this
        try { com.example.app.notifications.SyncRequestManager.request(applicationContext, com.example.app.notifications.SyncRequestManager.Trigger.APP_RESUMED) } catch (_: Throwable) {}
    }

    override fun onPause() {
        super.onPause()
        CurrentActivityHolder.current = null
        try { com.example.app.notifications.SyncRequestManager.request(applicationContext, com.example.app.notifications.SyncRequestManager.Trigger.APP_PAUSED) } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // Pairs with registerReceiver in onCreate. The receiver object is created when the
        // activity is constructed, so it exists before onCreate runs.
        unregisterReceiver(screenOnReceiver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        try {
            // Replaces the launch intent so later getIntent() calls see these extras.
            setIntent(intent)  // update intent so future getIntent() calls see new extras
            val notifId = intent?.getStringExtra("open_notification_id")
                ?: intent?.getIntExtra("open_notification_id", -1)?.takeIf { it > 0 }?.toString()
            // Unlike a cold start, a warm start opens the notifications page at once, passing the
            // id as a query parameter; the id is also stored.
            if (!notifId.isNullOrBlank()) {
                pendingNotificationId = notifId
                if (webView != null) {
                    // runOnUiThread runs the block immediately when it is already on the main
                    // thread, which is where onNewIntent is called.
                    runOnUiThread {
                        try {
                            webView?.loadUrl("file:///android_asset/notifications.html?id=$notifId")
                        } catch (_: Throwable) {}
                    }
                }
            }
            val reminder = intent?.getStringExtra("open_reminder")
            if (!reminder.isNullOrBlank()) pendingReminderRoute = reminder
        } catch (_: Throwable) {}
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LocationService.REQUEST_CODE_LOCATION) {
            // Only the first result is checked, so a granted first permission counts as granted
            // even if a later one in the same request was denied. An empty array, which a
            // cancelled dialog gives, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED

            val reqId = pendingLocationRequestId
            val svc   = locationServiceRef

            // Both values are set by whatever opened the dialog. If either is missing, the grant
            // is dropped and no result is written, so getResult stays pending.
            if (reqId != null && svc != null) {
                if (granted) {
                    // Resume fetch
                    svc.fetchLocation(reqId)
                } else {
                    svc.failureResult(reqId, "permission_denied")
                }
            }
            // Cleared whatever the outcome, so a stale id is never resumed by a later dialog.
            pendingLocationRequestId = null
            locationServiceRef       = null
        }

        if (requestCode == CalendarService.PERMISSION_REQUEST) {
            // Calendar access needs every requested permission. An empty array counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            // Posted to the view's queue, then dispatched to the page as the DOM event
            // vp-calendar-permission, with detail.granted set to true or false.
            webView?.post {
                webView?.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('vp-calendar-permission', { detail: { granted: ${granted} } }))",
                    null
                )
            }
        }
    }

    private var webView: WebView? = null
    private val screenOnReceiver = ScreenOnReceiver()

    /**
     * Process-wide values outlive this activity. The location pair is meant to be set before the
     * location permission dialog opens and is cleared when its result arrives.
     */
    companion object {
        /** Per-request location IDs while permission dialog is open */
        @Volatile var pendingLocationRequestId: String? = null
        /** Service instance held while permission dialog is open */
        @Volatile var locationServiceRef: LocationService? = null

        // Notification deep-link id
        @Volatile var pendingNotificationId: String? = null
        // Payment-reminder deep-link route
        @Volatile var pendingReminderRoute: String? = null
    }
}
