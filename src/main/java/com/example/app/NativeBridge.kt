/*
 * Exposes native services to a WebView page as JavaScript-callable methods, each returning a plain
 * value or a JSON string. Every call is delegated to services and repositories that each bridge
 * instance builds once from the application context, or to the database queries directly. Writes
 * such as notification read marks, profile edits and the calendar initiation go into an outbox and
 * are followed by a sync request so they are pushed soon. The companion flag sessionActive is
 * shared by all instances: a successful login sets it, logout clears it, and isLoggedIn requires
 * it together with a non-blank stored token. Location permission prompts are coordinated through
 * MainActivity's static pending fields and a delayed main-thread post, and callers poll for
 * results by request id.
 */
package com.example.app

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.example.app.notifications.NotificationDispatcher
import com.example.shared.AppService
import com.example.shared.AuthStore
import com.example.shared.ConfigService
import com.example.shared.ContractsRepository
import com.example.shared.CustomerService
import com.example.shared.DashboardRepository
import com.example.shared.NotificationsRepository
import com.example.shared.OutboxPushService
import com.example.shared.OutboxRepository
import com.example.shared.PaymentsRepository
import com.example.shared.PhotoUploadService
import com.example.shared.ProfileRepository
import com.example.shared.ProfileUpdateService
import com.example.shared.ServerConfigService
import com.example.shared.SyncService
import com.example.shared.api.ApiConfig
import com.example.shared.db.VinePlusDb
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * JavaScript bridge for the WebView.
 *
 * WebView invokes the @JavascriptInterface methods on a background thread,
 * not on the UI thread.
 */
class NativeBridge(private val context: Context) {
    /**
     * Every service, repository and intent below uses this application context rather than the
     * passed context, which is why each method that calls startActivity adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    private val appService = AppService()
    private val customerService = CustomerService(appContext)
    private val configService = ConfigService(appContext)
    private val authStore = AuthStore(appContext)
    private val syncService = SyncService(appContext)
    private val serverConfig = ServerConfigService(appContext)
    /**
     * This same instance is handed to MainActivity.locationServiceRef when a permission prompt is
     * needed, so both sides work with one LocationService.
     */
    private val locationService = LocationService(appContext)
    private val profileUpdateService = ProfileUpdateService(appContext)
    private val outboxPushService = OutboxPushService(appContext)
    private val photoUploadService = PhotoUploadService(appContext)
    private val calendarService = CalendarService(appContext)

    // Local data repositories
    private val dashboardRepo = DashboardRepository(appContext)
    /**
     * Serves both the contract list and getContractDetail.
     */
    private val contractsRepo = ContractsRepository(appContext)
    private val paymentsRepo = PaymentsRepository(appContext)
    private val notificationsRepo = NotificationsRepository(appContext)
    private val profileRepo = ProfileRepository(appContext)
    /**
     * Backs the outbox summary, clear and test-write methods; markCalendarInitiated builds its own
     * OutboxRepository instead of using this one.
     */
    private val outboxRepo = OutboxRepository(appContext)

    // ─── Public Methods ────────────────────────────────────────────

    @JavascriptInterface
    fun getMessage(): String = appService.getMessage()

    @JavascriptInterface
    fun checkBackendHealth(): String = appService.checkBackendHealth()

    /** Returns the app config from the config service. */
    @JavascriptInterface
    fun getConfig(): String = configService.getConfig()

    /** Force-refresh the config. */
    @JavascriptInterface
    fun refreshConfig(): String = configService.refresh()

    /** Returns the cached config JSON, or a failure response if nothing is cached. */
    @JavascriptInterface
    fun getCachedConfig(): String = configService.getCached() ?: "{\"success\":false,\"data\":null}"

    /** Returns whether the cached config is still fresh. */
    @JavascriptInterface
    fun isConfigCacheFresh(): Boolean = configService.isCacheFresh()

    /** Clears the cached config. */
    @JavascriptInterface
    fun clearConfigCache() = configService.clearCache()
    // ─── Auth Bridge Methods ────────────────────────────────────────

    /** Check if a phone number is registered. */
    @JavascriptInterface
    fun checkPhone(phone: String): String {
        // Passes the service's response string through unchanged; no session state is touched.
        return customerService.checkPhone(phone)
    }

    /** Login with phone + PIN. Returns full response JSON. */
    @JavascriptInterface
    fun login(phone: String, pin: String): String {
        // The response JSON is returned to the page as is; it is parsed only to read the success
        // flag.
        val json = customerService.login(phone, pin)
        try {
            val parsed = org.json.JSONObject(json)
            // Only an explicit "success": true sets the flag. A failed or unparseable response
            // leaves sessionActive at its previous value, so a failed retry does not log out a
            // session that is already active.
            if (parsed.optBoolean("success", false)) {
                sessionActive = true
            }
        } catch (_: Throwable) {}
        return json
    }

    /** Get authenticated user profile using a token. */
    @JavascriptInterface
    fun me(token: String): String {
        return customerService.me(token)
    }

    /** Logout and invalidate token. */
    @JavascriptInterface
    fun logout(token: String): String {
        // The flag is cleared before the server call, so isLoggedIn reports false even if the
        // logout request fails or throws.
        sessionActive = false
        return customerService.logout(token)
    }

    /** Get the current stored auth token (if any). */
    @JavascriptInterface
    fun getStoredToken(): String {
        // A missing token becomes an empty string so the page always gets a string back.
        return authStore.getToken() ?: ""
    }

    /** Check if user is currently logged in.
     *  Returns true only when a valid token exists AND the user has logged in
     *  (or re-authenticated) during THIS app session.  A token left over from
     *  a previous install / process is NOT enough — the user must log in again
     *  each time the app is opened. */
    @JavascriptInterface
    fun isLoggedIn(): Boolean {
        // Example: a token saved by an earlier process, with sessionActive still at its default
        // false, gives false. After a login whose response has success true, it gives true. A
        // whitespace-only token gives false in either case.
        return NativeBridge.sessionActive && authStore.getToken()?.isNotBlank() == true
    }

    /** Save last used phone number for later login. */
    @JavascriptInterface
    fun saveLastPhone(phone: String) {
        authStore.savePhone(phone)
    }

    /** Retrieve the last used phone number. */
    @JavascriptInterface
    fun getLastPhone(): String {
        // An empty string means no phone has been saved.
        return authStore.getPhone() ?: ""
    }
    /** Get the stored customer snapshot. */
    @JavascriptInterface
    fun getCustomerSnapshot(): String {
        // An empty string means no snapshot is stored.
        return authStore.getCustomerSnapshot() ?: ""
    }

    // ─── Dashboard / Data Methods ────────────────────────────────────

    @JavascriptInterface
    fun getDashboard(): String {
        // A null from the repository is turned into a failure object with message "empty"; the
        // contracts, payments, notifications and profile getters below use the same fallback
        // shape.
        return dashboardRepo.readAll() ?: "{\"success\":false,\"message\":\"empty\"}"
    }

    @JavascriptInterface
    fun getContracts(): String {
        return contractsRepo.list() ?: "{\"success\":false,\"message\":\"empty\"}"
    }

    @JavascriptInterface
    fun getPayments(): String {
        return paymentsRepo.list() ?: "{\"success\":false,\"message\":\"empty\"}"
    }

    @JavascriptInterface
    fun getNotifications(): String {
        return notificationsRepo.readAll()
            ?: "{\"success\":false,\"message\":\"empty\"}"
    }


    @JavascriptInterface
    fun getProfile(): String {
        return profileRepo.show()
            ?: "{\"success\":false,\"message\":\"empty\"}"
    }

    /** Returns a JSON summary of all outbox items (for diagnostics/UI). */
    @JavascriptInterface
    fun getOutboxItems(): String {
        // The repository builds the whole JSON string; nothing is wrapped here.
        return outboxRepo.summaryJson()
    }

    /** Clears the outbox. */
    @JavascriptInterface
    fun clearOutbox(): String {
        // Always reports success once clear returns; an exception from clear is not caught here
        // and reaches the caller.
        outboxRepo.clear()
        return "{\"success\":true}"
    }

    /** Diagnostic: enqueue a test write. */
    @JavascriptInterface
    fun enqueueTestWrite(): String {
        // Puts a fixed profile PATCH with a one-field body into the outbox. The returned client
        // id, or null when enqueueing fails, decides which reply is built.
        val id = outboxRepo.enqueue(
            method   = "PATCH",
            path     = "mobile/v1/customer/profile",
            bodyJson = "{\"first_name\":\"test\"}"
        )
        return if (id != null) {
            "{\"success\":true,\"client_id\":\"$id\"}"
        } else {
            "{\"success\":false,\"message\":\"enqueue failed\"}"
        }
    }

    // ─── Sync Bridge ─────────────────────────────────────────────────

    /** Triggers a full bootstrap sync. */
    @JavascriptInterface
    fun triggerBootstrap(): String {
        // Runs synchronously on the bridge thread, so this call blocks until the bootstrap
        // finishes; the returned status is embedded in the reply text after the word "Bootstrap".
        val status = syncService.bootstrapSync()
        // After bootstrap completes, dispatch any new notifications
        try {
            // Runs after the sync so that dispatching sees the freshly cached data. A dispatch
            // failure is swallowed, and the reply still reports success.
            NotificationDispatcher.dispatchNew(appContext)
        } catch (_: Throwable) {}
        return "{\"success\":true,\"message\":\"Bootstrap $status\"}"
    }

    /** Dispatches any newly arrived OS notifications from cached data. */
    @JavascriptInterface
    fun dispatchNotifications(): String {
        return try {
            // The dispatcher's return value is placed into the JSON unquoted as the "fired" field.
            val fired = NotificationDispatcher.dispatchNew(appContext)
            "{\"success\":true,\"fired\":$fired}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Enables background sync. */
    @JavascriptInterface
    fun enableBackgroundSync(): String {
        return try {
            // Any exception from the scheduler is turned into a failure reply with the quoted
            // exception message.
            com.example.app.notifications.SyncWorkerScheduler.enable(appContext)
            "{\"success\":true}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Triggers a delta sync. */
    @JavascriptInterface
    fun triggerDeltaSync(): String {
        // The reply is fixed and does not depend on anything triggerDeltaSync returns.
        syncService.triggerDeltaSync()
        return "{\"success\":true,\"message\":\"Delta sync started\"}"
    }

    /** Returns the current bootstrap sync status as JSON. */
    @JavascriptInterface
    fun getBootstrapStatus(): String {
        return syncService.getBootstrapStatus()
    }

    /** Returns raw API response diagnostics. */
    @JavascriptInterface
    fun fetchRawSync(): String {
        // Passes false here, while fetchRawSyncDelta passes true; otherwise the two methods are
        // identical.
        return syncService.fetchRawDiagnostics(false)
    }

    @JavascriptInterface
    fun fetchRawSyncDelta(): String {
        return syncService.fetchRawDiagnostics(true)
    }

    @JavascriptInterface
    fun getDbCounts(): String {
        return try {
            // Each count except outbox loads the full row list and takes its size. Outbox uses a
            // count query, whose single value is converted to Int.
            val q = com.example.shared.db.VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val counts = mapOf(
                "customer"      to q.selectCustomer().executeAsList().size,
                "contract"      to q.selectAllContracts().executeAsList().size,
                "payment"       to q.selectAllPayments().executeAsList().size,
                "notification"  to q.selectAllNotifications().executeAsList().size,
                "outbox"        to q.selectOutboxCount().executeAsOne().toInt(),
                "sync_state"    to q.selectSyncState().executeAsList().size,
                "schedule"      to q.selectAllSchedules().executeAsList().size
            )
            // JSONObject built from the map produces a flat object of table names to counts, for
            // example {"customer":1,"outbox":3,...}.
            org.json.JSONObject(counts).toString()
        } catch (t: Throwable) {
            "{\"error\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    @JavascriptInterface
    fun getSyncState(): String {
        return try {
            val q = com.example.shared.db.VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val rows = q.selectSyncState().executeAsList()
            // associate keeps the last row for each domain, so if two rows share a domain, only
            // the later row's last_synced_at appears.
            val map = rows.associate { it.domain to it.last_synced_at }
            org.json.JSONObject(map).toString()
        } catch (t: Throwable) {
            "{\"error\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    // ─── Server URL Configuration ─────────────────────────────────

    /** Returns the current API base URL (custom or default). */
    @JavascriptInterface
    fun getServerUrl(): String {
        // A stored custom URL wins; otherwise the compiled default is returned.
        return serverConfig.getBaseUrl() ?: ApiConfig.DEFAULT_BASE_URL
    }

    /** Returns the default hardcoded API base URL. */
    @JavascriptInterface
    fun getDefaultServerUrl(): String {
        return ApiConfig.DEFAULT_BASE_URL
    }

    /** Returns true if a custom server URL has been set. */
    @JavascriptInterface
    fun hasCustomServerUrl(): Boolean {
        // Only reports what serverConfig holds; setServerUrl below never stores anything.
        return serverConfig.hasCustomUrl()
    }

    /** Custom server URLs are disabled; always returns a failure response. */
    @JavascriptInterface
    fun setServerUrl(input: String): String {
        // The input is ignored and the same failure reply is returned on every call.
        return "{\"success\":false,\"message\":\"Server configuration is disabled in this build\"}"
    }

    /** Clears the stored server URL. */
    @JavascriptInterface
    fun resetServerUrl() {
        // Clearing makes getServerUrl fall back to ApiConfig.DEFAULT_BASE_URL.
        serverConfig.clear()
    }

    // ─── Location Bridge ────────────────────────────────────────────

    /** Returns true if location permission is already granted (no prompt). */
    @JavascriptInterface
    fun hasLocationPermission(): Boolean {
        // Only checks the current permission state; no prompt is shown.
        return locationService.hasPermission()
    }

    /**
     * Starts a one-shot location fetch.
     * If permission is not granted, asks for it through the current activity.
     * Returns JSON {"requestId":"..."} for polling via getCurrentLocationResult().
     */
    @JavascriptInterface
    fun requestCurrentLocation(): String {
        // Every call gets a new id so that separate callers can poll for their own results.
        val requestId = java.util.UUID.randomUUID().toString()

        // When permission is already granted, the fetch starts at once under this id and the
        // caller polls getCurrentLocationResult with it.
        if (locationService.hasPermission()) {
            locationService.fetchLocation(requestId)
            return "{\"requestId\":\"$requestId\",\"status\":\"pending\"}"
        }

        // Need permission — trigger via CurrentActivityHolder
        val activity = CurrentActivityHolder.current
        // Without a current activity no permission dialog can be shown, so the reply carries
        // status "error" and no fetch is started.
        if (activity == null) {
            return "{\"requestId\":\"$requestId\",\"status\":\"error\",\"message\":\"No activity\"}"
        }

        // A permission request is already in progress; hand back its id
        val pendingRequestId = com.example.app.MainActivity.pendingLocationRequestId
        // While a prompt is pending, the id created above is discarded and the pending one is
        // returned, so concurrent callers share one result.
        if (pendingRequestId != null) {
            return "{\"requestId\":\"$pendingRequestId\",\"status\":\"pending\"}"
        }

        // Publishes the id and this bridge's locationService in MainActivity's static fields
        // before the prompt is scheduled. The delayed block below checks the id against these
        // fields.
        com.example.app.MainActivity.pendingLocationRequestId = requestId
        com.example.app.MainActivity.locationServiceRef = locationService

        // Ask for the permission on the main thread after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // If the pending id was cleared or replaced during the 800 ms delay, the prompt is
            // skipped for this request.
            if (com.example.app.MainActivity.pendingLocationRequestId == requestId) {
                try {
                    // requestPermissions must run on the main thread, which the Handler on the
                    // main looper provides; it asks for fine and coarse location together under
                    // LocationService's request code.
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        LocationService.REQUEST_CODE_LOCATION
                    )
                } catch (_: Throwable) {}
            }
        }, 800L)

        // Runs immediately, before the delayed prompt has been shown.
        locationService.markAsked()

        // The caller gets status pending and polls with this id until a result is available.
        return "{\"requestId\":\"$requestId\",\"status\":\"pending\"}"
    }

    /** Polls for the result of a location request. */
    @JavascriptInterface
    fun getCurrentLocationResult(requestId: String): String {
        // Result lookup is keyed by the id returned from requestCurrentLocation.
        return locationService.getResult(requestId)
    }

    /** Returns true if system-level location services (GPS toggle) are enabled. */
    @JavascriptInterface
    fun isSystemLocationEnabled(): Boolean {
        // This is the device-wide location switch, separate from the app permission checked by
        // hasLocationPermission.
        return locationService.isSystemLocationEnabled()
    }

    /** Opens the system location settings page (GPS toggle). */
    @JavascriptInterface
    fun openSystemLocationSettings() {
        try {
            // The settings screen is started from the application context, so
            // FLAG_ACTIVITY_NEW_TASK is required; any failure to start it is swallowed.
            val intent = android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        } catch (_: Throwable) {}
    }

    /** Opens the app's permission settings page (for permanently denied permission). */
    @JavascriptInterface
    fun openLocationSettings() {
        try {
            // fromParts("package", packageName, null) builds the package URI that the app-details
            // screen needs to open this app's page.
            val intent = android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", appContext.packageName, null)
            )
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        } catch (_: Throwable) {}
    }

    /** Combined login + location capture. */
    @JavascriptInterface
    fun loginWithLocation(phone: String, pin: String, latitude: Double, longitude: Double, capturedAt: String): String {
        // The page signals a missing coordinate with NaN. Each value is checked on its own, so
        // latitude NaN with longitude 3.4 sends null and 3.4.
        val lat = if (latitude.isNaN()) null else latitude
        val lng = if (longitude.isNaN()) null else longitude
        // Same success check and flag update as login, but the coordinates and capture time go to
        // the service as well.
        val json = customerService.login(phone, pin, lat, lng, capturedAt)
        try {
            val parsed = org.json.JSONObject(json)
            if (parsed.optBoolean("success", false)) {
                sessionActive = true
            }
        } catch (_: Throwable) {}
        return json
    }

    @JavascriptInterface
    fun clearDashboardCache() {
        // No-op: dashboard data is read directly from the database.
    }

    // ─── Contract Detail Bridge ──────────────────────────────────────────

    @JavascriptInterface
    fun getContractDetail(id: Long): String {
        // A null detail, such as for an unknown id, becomes a "not found" failure object.
        return contractsRepo.detail(id)
            ?: "{\"success\":false,\"message\":\"not found\"}"
    }

    // ─── Payment Config Bridge ──────────────────────────────────────────

    @JavascriptInterface
    fun getPaymentConfig(): String {
        // Uses the same "empty" fallback as the other repository reads.
        return paymentsRepo.config()
            ?: "{\"success\":false,\"message\":\"empty\"}"
    }

    // ─── Notification Mark-Read Bridge (Outbox) ──────────────────────────

    @JavascriptInterface
    fun markNotificationRead(id: Long): String {
        // The repository's reply is returned unchanged; the sync request afterwards only speeds up
        // the push. A failure to request is swallowed and does not change the reply.
        val result = notificationsRepo.markReadViaOutbox(id)
        // Trigger fast push of the newly enqueued item
        try {
            com.example.app.notifications.SyncRequestManager.request(
                appContext,
                com.example.app.notifications.SyncRequestManager.Trigger.OUTBOX_ENQUEUED
            )
        } catch (_: Throwable) {}
        return result
    }

    @JavascriptInterface
    fun markAllNotificationsRead(): String {
        // Same pattern as markNotificationRead: enqueue through the repository, then request an
        // OUTBOX_ENQUEUED sync.
        val result = notificationsRepo.markAllReadViaOutbox()
        // Trigger fast push
        try {
            com.example.app.notifications.SyncRequestManager.request(
                appContext,
                com.example.app.notifications.SyncRequestManager.Trigger.OUTBOX_ENQUEUED
            )
        } catch (_: Throwable) {}
        return result
    }

    // ─── WhatsApp ───────────────────────────────────────────────────────

    /** Opens WhatsApp with the given phone number and pre-filled message. */
    @JavascriptInterface
    fun openWhatsApp(phone: String, message: String) {
        try {
            // URLEncoder uses form encoding, so "Hi there" becomes "Hi+there". The phone is
            // inserted into the link without encoding, and any failure to open the link is
            // swallowed.
            val encoded = java.net.URLEncoder.encode(message, "UTF-8")
            val url = "https://wa.me/$phone?text=$encoded"
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url)
            )
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        } catch (_: Throwable) {}
    }

    // ─── Profile Update Bridge ──────────────────────────────────────────

    @JavascriptInterface
    fun updateProfile(
        firstName: String,
        lastName: String,
        email: String,
        gender: String,
        dob: String,
        occupation: String,
        address: String,
        city: String,
        state: String
    ): String {
        // Only a null token is rejected here; a blank token passes this check, unlike forceResync,
        // which uses isNullOrBlank.
        if (authStore.getToken() == null) return "{\"success\":false,\"message\":\"Not logged in\"}"
        // Build the payload but only include non-blank fields
        val payload = mutableMapOf<String, String>()
        // Blank fields are left out, so an empty string can never clear a value. For example, a
        // non-blank firstName with every other argument blank sends a payload holding only
        // first_name. If all arguments are blank, an empty payload is still passed to
        // updateViaOutbox.
        if (firstName.isNotBlank()) payload["first_name"] = firstName
        if (lastName.isNotBlank()) payload["last_name"] = lastName
        if (email.isNotBlank()) payload["email"] = email
        if (gender.isNotBlank()) payload["gender"] = gender
        if (dob.isNotBlank()) payload["dob"] = dob
        if (occupation.isNotBlank()) payload["occupation"] = occupation
        if (address.isNotBlank()) payload["address"] = address
        if (city.isNotBlank()) payload["city"] = city
        if (state.isNotBlank()) payload["state"] = state
        // The service's reply is returned after a sync request, as in the notification methods.
        val result = profileUpdateService.updateViaOutbox(payload)
        // Trigger fast push
        try {
            com.example.app.notifications.SyncRequestManager.request(
                appContext,
                com.example.app.notifications.SyncRequestManager.Trigger.OUTBOX_ENQUEUED
            )
        } catch (_: Throwable) {}
        return result
    }

    @JavascriptInterface
    fun changePin(currentPin: String, newPin: String, newPinConfirmation: String): String {
        // The elvis return exits early with a failure reply when no token is stored.
        val token = authStore.getToken() ?: return "{\"success\":false,\"message\":\"Not logged in\"}"
        return customerService.changePin(token, currentPin, newPin, newPinConfirmation)
    }

    @JavascriptInterface
    fun requestPinReset(phone: String, idType: String, idLast4: String, newPin: String, newPinConfirmation: String): String {
        // Needs no token, since it is used when the user cannot log in.
        return customerService.requestPinReset(phone, idType, idLast4, newPin, newPinConfirmation)
    }

    // ─── Outbox Push ────────────────────────────────────────────────────

    @JavascriptInterface
    fun pushOutbox(): String {
        return pushOutboxInternal()
    }

    /** Push all pending outbox items. */
    private fun pushOutboxInternal(): String {
        // Runs synchronously on the bridge thread and returns the push service's reply unchanged.
        return outboxPushService.pushAll()
    }

    // ─── Calendar Payment Reminders ─────────────────────────────────

    @JavascriptInterface
    fun hasCalendarPermission(): Boolean {
        // Only reports the current permission state.
        return calendarService.hasPermissions()
    }

    @JavascriptInterface
    fun requestCalendarPermission() {
        // Without a current activity nothing happens and the page receives no signal; it can check
        // hasCalendarPermission afterwards.
        val activity = CurrentActivityHolder.current
        if (activity != null) {
            calendarService.requestPermissions(activity)
        }
    }

    @JavascriptInterface
    fun addPaymentReminders(schedulesJson: String): String {
        // The schedules JSON from the page is passed through, and the service's reply is returned
        // as is.
        return calendarService.addPaymentReminders(schedulesJson)
    }

    @JavascriptInterface
    fun markCalendarInitiated(): String {
        // 1) Record the calendar initiation time on the local customer row
        try {
            // upsertCustomer takes every column, so all values are copied from the current row and
            // only the slot after image_url gets the current time as an ISO timestamp with offset.
            val qCust = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val c = qCust.selectCustomer().executeAsOneOrNull()
            // With no customer row the local update is skipped, but the outbox entry below is
            // still enqueued.
            if (c != null) {
                val nowStr = OffsetDateTime.now().toString()
                // Any exception from this local step is swallowed so that the server-side enqueue
                // still runs.
                qCust.upsertCustomer(
                    c.id, c.customer_no, c.first_name, c.last_name, c.full_name,
                    c.phone, c.email, c.gender, c.dob, c.occupation, c.address,
                    c.city, c.state, c.status, c.image_url,
                    nowStr, c.updated_at, c.synced_at
                )
            }
        } catch (_: Throwable) {}
        // 2) Enqueue to outbox for server sync
        return try {
            // A null id makes the elvis return exit the whole method with an "Enqueue failed"
            // reply, skipping the sync request. The entry is a bodiless POST.
            OutboxRepository(appContext)
                .enqueue(
                    method = "POST",
                    path = "/customer/calendar/initiate",
                    bodyJson = null
                )
                ?: return "{\"success\":false,\"message\":\"Enqueue failed\"}"
            // Trigger fast push
            try {
                // A failure to request a sync is swallowed, so the reply still reports the item as
                // queued.
                com.example.app.notifications.SyncRequestManager.request(
                    appContext,
                    com.example.app.notifications.SyncRequestManager.Trigger.OUTBOX_ENQUEUED
                )
            } catch (_: Throwable) {}
            "{\"success\":true,\"message\":\"Calendar reminder queued\"}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Upload profile photo. Receives base64 data + filename. */
    @JavascriptInterface
    fun uploadProfilePhoto(base64Data: String, filename: String): String {
        // The base64 data and filename are passed through; the reply comes from the upload
        // service.
        return photoUploadService.upload(base64Data, filename)
    }

    // ── Fast Sync Orchestrator Bridge ───────────────────────────────

    /** Requests a fast sync triggered by a user action. */
    @JavascriptInterface
    fun requestFastSync(): String {
        return try {
            // Unlike the write methods, this uses the USER_ACTION trigger, and a failure to
            // request is reported back to the page instead of being swallowed.
            com.example.app.notifications.SyncRequestManager.request(
                appContext,
                com.example.app.notifications.SyncRequestManager.Trigger.USER_ACTION
            )
            "{\"success\":true}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Returns a JSON snapshot of the current sync status. */
    @JavascriptInterface
    fun getSyncStatusSnapshot(): String {
        // The snapshot string is built by SyncStatusStore and returned unchanged.
        return com.example.app.notifications.SyncStatusStore.snapshot(appContext)
    }

    /** Returns the pending notification ID, or empty string. */
    @JavascriptInterface
    fun getPendingNotificationId(): String {
        // Reads MainActivity's static field; an empty string means there is nothing pending.
        return com.example.app.MainActivity.pendingNotificationId ?: ""
    }

    /** Clears the pending notification ID (call after the web app handles it). */
    @JavascriptInterface
    fun clearPendingNotificationId() {
        com.example.app.MainActivity.pendingNotificationId = null
    }

    /**
     * Runs a full bootstrap sync and reschedules the audio reminder.
     * Returns JSON {"success":true,...} or {"success":false,"message":"..."}
     * Must be called when the user is logged in.
     */
    @JavascriptInterface
    fun forceResync(): String {
        return try {
            // The local AuthStore and SyncService here shadow the bridge's fields of the same
            // names.
            val authStore = AuthStore(appContext)
            if (authStore.getToken().isNullOrBlank()) {
                "{\"success\":false,\"message\":\"not-logged-in\"}"
            } else {
                val syncService = SyncService(appContext)
                // The bootstrap runs first so that scheduleNext works from freshly synced data. If
                // the bootstrap throws, no reschedule happens and the catch returns a failure
                // reply.
                val result = syncService.bootstrapSync()
                // Re-schedule audio reminder with fresh data
                com.example.shared.audio.ReminderScheduler.scheduleNext(appContext)
                "{\"success\":true,\"bootstrap\":\"$result\"}"
            }
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Returns diagnostic info as JSON. */
    @JavascriptInterface
    fun getDiagnostics(): String {
        return try {
            // The JSON is built by hand: every section appends its own trailing comma, and
            // account_api, the last section, appends none, so the closing brace follows it
            // directly.
            val sb = StringBuilder()
            sb.append("{")

            // customer snapshot
            try {
                // The snapshot is inserted as raw JSON text, and "{}" stands in when none is
                // stored.
                val snapshot = AuthStore(appContext).getCustomerSnapshot() ?: "{}"
                sb.append("\"customer\":")
                sb.append(snapshot)
                sb.append(",")
            } catch (_: Throwable) {
                sb.append("\"customer\":null,")
            }

            // reminder config
            try {
                // One try covers the reminder config, packs, schedules and payment account. An
                // exception there appends db_error, but text already appended in this block stays
                // in the output.
                val db  = VinePlusDb.get(appContext)
                val rc = db.audioReminderQueries.selectConfig().executeAsOneOrNull()
                if (rc != null) {
                    sb.append("\"reminder_config\":{\"morning\":\"")
                    // Null reminder times are written as empty strings inside the quotes.
                    sb.append(rc.morning ?: "")
                    sb.append("\",\"evening\":\"")
                    sb.append(rc.evening ?: "")
                    sb.append("\",\"enabled\":")
                    // enabled is appended as it is, without quotes.
                    sb.append(rc.enabled)
                    sb.append("},")
                } else {
                    sb.append("\"reminder_config\":null,")
                }

                // audio packs
                val packs = db.audioReminderQueries.selectAllPack().executeAsList()
                sb.append("\"audio_pack\":[")
                // A comma is written before every element except the first, so an empty list gives
                // [].
                packs.forEachIndexed { i, p ->
                    if (i > 0) sb.append(",")
                    sb.append("{\"language\":\"").append(p.language)
                    sb.append("\",\"type\":\"").append(p.type)
                    sb.append("\",\"size\":").append(p.file_size)
                    sb.append("}")
                }
                sb.append("],")

                // schedules
                val sched = db.vinePlusDatabaseQueries.selectAllSchedules().executeAsList()
                sb.append("\"schedule\":[")
                sched.forEachIndexed { i, s ->
                    if (i > 0) sb.append(",")
                    // week_number is written as a bare number, while due_date and status are
                    // quoted and fall back to empty strings.
                    sb.append("{\"week\":").append(s.week_number)
                    sb.append(",\"due\":\"").append(s.due_date ?: "")
                    sb.append("\",\"status\":\"").append(s.status ?: "")
                    sb.append("\"}")
                }
                sb.append("],")

                // Payment account cache
                try {
                    // A nested try, so a failing payment-account query adds payment_account_error
                    // without losing the sections above.
                    val account = db.vinePlusDatabaseQueries.selectPaymentAccount().executeAsOneOrNull()
                    if (account != null) {
                        sb.append("\"payment_account_cache\":{\"bank\":\"")
                        // Double quotes in the value are replaced with apostrophes so the text can
                        // sit inside the hand-written quotes.
                        sb.append(account.bank_name?.replace("\"", "'") ?: "")
                        sb.append("\",\"number\":\"")
                        sb.append(account.account_number?.replace("\"", "'") ?: "")
                        sb.append("\",\"name\":\"")
                        sb.append(account.account_name?.replace("\"", "'") ?: "")
                        sb.append("\",\"synced\":\"")
                        sb.append(account.synced_at)
                        sb.append("\"},")
                    } else {
                        sb.append("\"payment_account_cache\":null,")
                    }
                } catch (t: Throwable) {
                    sb.append("\"payment_account_error\":")
                    sb.append(JSONObject.quote(t.message?.replace("\"", "'") ?: "unknown"))
                    sb.append(",")
                }
            } catch (t: Throwable) {
                sb.append("\"db_error\":")
                sb.append(JSONObject.quote(t.message?.replace("\"", "'") ?: "unknown"))
                sb.append(",")
            }

            // Live API fetch
            try {
                // This makes a live network call on the bridge thread; its failure only replaces
                // this section with account_api_error.
                val result = com.example.shared.audio.AudioReminderSync.fetchAccount(appContext)
                sb.append("\"account_api\":{\"success\":")
                sb.append(result.success)
                sb.append(",\"bank\":\"")
                sb.append(result.bankName?.replace("\"", "'") ?: "")
                sb.append("\",\"number\":\"")
                sb.append(result.accountNumber?.replace("\"", "'") ?: "")
                sb.append("\",\"name\":\"")
                sb.append(result.accountName?.replace("\"", "'") ?: "")
                sb.append("\",\"message\":")
                sb.append(JSONObject.quote(result.message?.replace("\"", "'") ?: ""))
                sb.append("}")
            } catch (t: Throwable) {
                sb.append("\"account_api_error\":")
                sb.append(JSONObject.quote(t.message?.replace("\"", "'") ?: "unknown"))
            }

            // Closes the object that was opened before the customer section.
            sb.append("}")
            sb.toString()
        } catch (t: Throwable) {
            "{\"error\":${JSONObject.quote(t.message?.replace("\"", "'") ?: "unknown")}}"
        }
    }

    // ─── Audio Reminder Deep-Link ──────────────────────────────────────

    @JavascriptInterface
    fun getPendingReminderRoute(): String {
        // An empty string means no reminder route is waiting.
        return com.example.app.MainActivity.pendingReminderRoute ?: ""
    }

    @JavascriptInterface
    fun clearPendingReminderRoute() {
        // Once this is cleared, getPendingReminderRoute returns an empty string until
        // MainActivity's field is set again.
        com.example.app.MainActivity.pendingReminderRoute = null
    }

    /** Clears the cached customer, contract, payment, notification and sync-state rows. */
    @JavascriptInterface
    fun clearDatabase(): String {
        // Deletes customer, contract, payment, notification and sync-state rows. Outbox, schedule,
        // audio and reminder-plan tables are untouched. The deletes are separate calls with no
        // transaction here, so a failure part-way leaves the earlier deletes in place.
        return try {
            val db = VinePlusDb.get(appContext)
            val q = db.vinePlusDatabaseQueries
            q.deleteCustomer()
            q.deleteAllContracts()
            q.deleteAllPayments()
            q.deleteAllNotifications()
            q.deleteAllSyncState()
            "{\"success\":true}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    // ─── Audio Reminder ──────────────────────────────────────────────

    /** Downloads the audio pack if it changed. */
    @JavascriptInterface
    fun refreshAudioPack(): String {
        return try {
            // The result fields go straight into the JSON; language is quoted, and the other
            // values are written as they are.
            val result = com.example.shared.audio.AudioPackDownloader.downloadIfChanged(appContext)
            "{\"success\":${result.success},\"language\":\"${result.language ?: ""}\",\"downloaded\":${result.downloaded},\"skipped\":${result.skipped},\"errors\":${result.errors}}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Returns info about the currently cached audio pack. */
    @JavascriptInterface
    fun getAudioPackStatus(): String {
        return try {
            val db = VinePlusDb.get(appContext)
            val packs = db.audioReminderQueries.selectAllPack().executeAsList()
            // Each pack becomes one object, joined by commas, so an empty table gives "pack":[].
            val list = packs.joinToString(",") { p ->
                """{"language":"${p.language}","type":"${p.type}","size":${p.file_size},"updated":"${p.server_updated_at}"}"""
            }
            """{"success":true,"pack":[${list}]}"""
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Saves reminder times and reschedules the audio alarm. */
    @JavascriptInterface
    fun setReminderTimes(morning: String, evening: String): String {
        return try {
            val db = VinePlusDb.get(appContext)
            val q = db.audioReminderQueries
            // The XXX pattern gives an offset such as +01:00, or Z for UTC, and Locale.US keeps
            // the digits ASCII.
            val now = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US)
                .format(java.util.Date())
            // Blank times are stored as null rather than as empty strings.
            q.upsertConfig(
                morning.ifBlank { null },
                evening.ifBlank { null },
                1L,
                now,
                null
            )
            // Reschedule
            com.example.shared.audio.ReminderScheduler.scheduleNext(appContext)
            "{\"success\":true}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Fetches server reminder schedule and updates local config. */
    @JavascriptInterface
    fun syncReminderSchedule(): String {
        return try {
            // A null morning or evening becomes an empty string in the reply, and the message is
            // quoted through JSONObject.quote.
            val result = com.example.shared.audio.AudioReminderSync.syncSchedule(appContext)
            """{"success":${result.success},"morning":"${result.morning ?: ""}","evening":"${result.evening ?: ""}","message":${JSONObject.quote(result.message ?: "")}}"""
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    // ─── App Info ───────────────────────────────────────────────────────

    @JavascriptInterface
    fun getAppInfo(): String {
        // The service's reply is returned unchanged.
        return customerService.getAppInfo()
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        // Comes from the generated BuildConfig of this module.
        return BuildConfig.VERSION_NAME
    }

    /** Opens a URL in the system browser. */
    @JavascriptInterface
    fun openUrl(url: String) {
        // A blank URL returns at once without trying to start an intent; any failure to open the
        // browser is swallowed.
        if (url.isBlank()) return
        try {
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url)
            )
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        } catch (_: Throwable) {}
    }

    // ─── ReminderPlan Bridge ───────────────────────────────────────────

    /** Fetches the active reminder plan from server and populates local DB. */
    @JavascriptInterface
    fun syncReminderPlan(): String {
        return try {
            // The reply carries the synced plan name, or an empty string, along with the step
            // count.
            val result = com.example.shared.audio.ReminderPlanSync.sync(appContext)
            """{"success":${result.success},"plan":"${result.planName ?: ""}","steps":${result.stepCount},"message":${JSONObject.quote(result.message ?: "")}}"""
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Returns the local reminder plan steps for debugging. */
    @JavascriptInterface
    fun getPlanSteps(): String {
        return try {
            val db = VinePlusDb.get(appContext)
            // With no meta row, the literal null is placed in the reply; a null plan_id is written
            // as 0.
            val meta = db.reminderPlanQueries.selectMeta().executeAsOneOrNull()
            val steps = db.reminderPlanQueries.selectAllSteps().executeAsList()
            val stepsJson = steps.joinToString(",") { s ->
                """{"id":${s.id},"offset":${s.offset_days},"slot":"${s.slot}","type":"${s.audio_type}"}"""
            }
            val metaJson = if (meta != null)
                """{"plan_id":${meta.plan_id ?: 0L},"plan_name":"${meta.plan_name ?: ""}","version":"${meta.server_version ?: ""}","last_synced":"${meta.last_synced_at ?: ""}"}"""
            else "null"
            "{\"success\":true,\"count\":${steps.size},\"meta\":${metaJson},\"steps\":[${stepsJson}]}"
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Fires a test reminder immediately for the next nearest unpaid payment. */
    @JavascriptInterface
    fun testFireReminder(): String {
        return try {
            val db = VinePlusDb.get(appContext)
            val q = db.vinePlusDatabaseQueries
            // Only the first pack's language is used, and "english" is used when no pack is
            // cached.
            val pack = db.audioReminderQueries.selectAllPack().executeAsList().firstOrNull()
            val language = pack?.language ?: "english"

            // Find the next unpaid schedule
            val allSchedules = q.selectAllSchedules().executeAsList()
            // Keeps schedules that are not "paid" and have a due date, then takes the smallest
            // due_date by string comparison, which matches date order for ISO yyyy-MM-dd strings.
            val nextDue = allSchedules
                .filter { it.status != "paid" && it.due_date != null }
                .minByOrNull { it.due_date ?: "9999-12-31" }

            if (nextDue == null) {
                return "{\"success\":false,\"message\":\"no unpaid schedule\"}"
            }

            // take(10) keeps the date part of a timestamp. LocalDate.parse throws on anything
            // else, and the catch turns that into a failure reply.
            val dueDate = nextDue.due_date?.take(10) ?: ""
            val today = LocalDate.now()
            val dDate = LocalDate.parse(dueDate)
            // Example: due three days ago gives diff -3, so type is overdue and loop is true. Due
            // today gives diff 0, so type is payment and loop is false.
            val diff = ChronoUnit.DAYS.between(today, dDate)
            val type = if (diff < 0) "overdue" else "payment"
            val loop = type == "overdue"

            // Playback starts immediately with the chosen language, type and loop flag; the reply
            // then echoes those values with the due date and day difference.
            com.example.shared.audio.ReminderPlaybackService.start(appContext, language, type, loop)

            """{"success":true,"language":"${language}","type":"${type}","loop":${loop},"due_date":"${dueDate}","days_until":${diff}}"""
        } catch (t: Throwable) {
            "{\"success\":false,\"message\":${JSONObject.quote(t.message ?: "unknown")}}"
        }
    }

    /** Always false in this build. */
    @JavascriptInterface
    fun isDebugBuild(): Boolean {
        // Returns a constant; it does not read BuildConfig.
        return false
    }

    /**
     * Lives for the whole process and starts at false on every launch, so a token stored before a
     * restart is not enough for isLoggedIn. It is Volatile because bridge methods run on WebView
     * background threads, and a write from login must be seen by later isLoggedIn calls.
     */
    companion object {
        /** True only when the user has actively logged in during this app session. */
        @Volatile
        var sessionActive: Boolean = false
    }
}
