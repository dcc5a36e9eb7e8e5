/*
 * Robolectric tests that call NativeBridge methods the way the page would, against the Backend
 * started by BridgeTest, and check the JSON strings they return. Several tests stop the backend
 * partway through to check what the bridge reports or keeps when the server is gone. The data file
 * has phone 08030000001 with PIN 1234.
 */
package com.example.app

import com.example.shared.AuthStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 7 and 16: greeting, config, sign-in, sign-out, PINs, server URL. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : BridgeTest() {
    @Test fun greetingAndHealthComeFromTheBackendOrSayUnreachable() {
        assertEquals("Hello from KMP shared logic", bridge.getMessage())
        // The health text joins the three service states into one line. Passing it as the
        // assertion message shows the actual text if the check fails.
        assertTrue(bridge.checkBackendHealth(), bridge.checkBackendHealth().contains("DB: ok | Cache: ok | Queue: ok"))
        backend.stop()
        // With the server stopped, the call still returns a string, now starting with the
        // unreachable marker.
        assertTrue(bridge.checkBackendHealth().startsWith("❌ Backend unreachable"))
    }

    /**
     * Before any fetch, the cached config reports success false. Once fetched, the cache is fresh,
     * and refreshConfig with the server down returns that same copy. After the cache is cleared, a
     * fetch with the server down fails.
     */
    @Test fun configIsFetchedCachedAndServedWhenTheBackendFails() {
        assertFalse(json(bridge.getCachedConfig()).getBoolean("success"))
        val fresh = json(bridge.getConfig())
        assertEquals("Test", fresh.getJSONObject("data").getJSONObject("branding").getString("name"))
        assertTrue(bridge.isConfigCacheFresh())
        backend.stop()
        assertEquals(fresh.toString(), json(bridge.refreshConfig()).toString())
        bridge.clearConfigCache()
        assertFalse(bridge.isConfigCacheFresh())
        assertFalse(json(bridge.getConfig()).getBoolean("success"))
    }

    /**
     * Wrong PIN 9999 returns the server's message, leaves the stored token as an empty string and
     * leaves the user signed out.
     */
    @Test fun signInKeepsTokenAndCustomerOnlyOnSuccess() {
        assertTrue(json(bridge.checkPhone("08030000001")).getJSONObject("data").getBoolean("registered"))
        val refused = json(bridge.login("08030000001", "9999"))
        assertEquals("Invalid phone number or PIN", refused.getString("message"))
        assertEquals("", bridge.getStoredToken())
        assertFalse(bridge.isLoggedIn())

        // A successful login stores the reply's token, the last phone used and a customer snapshot
        // with customer_no C-7.
        val ok = signIn()
        assertEquals(ok.getJSONObject("data").getString("token"), bridge.getStoredToken())
        assertTrue(bridge.isLoggedIn())
        assertEquals("08030000001", bridge.getLastPhone())
        assertEquals("C-7", json(bridge.getCustomerSnapshot()).getString("customer_no"))
        assertEquals("Ada Obi", json(bridge.me(bridge.getStoredToken())).getJSONObject("data").getString("full_name"))
    }

    /**
     * A token already in AuthStore is not enough on its own, since BridgeTest resets
     * NativeBridge.sessionActive before each test.
     */
    @Test fun isLoggedInNeedsThisSessionsLogin() {
        AuthStore(app).saveToken("left-from-an-earlier-run")
        assertFalse(bridge.isLoggedIn())
    }

    @Test fun signOutTellsTheBackendAndClearsLocalAuth() {
        val token = signIn().getJSONObject("data").getString("token")
        // After logout the server rejects the old token, so the me call fails.
        assertTrue(json(bridge.logout(token)).getBoolean("success"))
        assertNull(AuthStore(app).getToken())
        assertFalse(bridge.isLoggedIn())
        assertFalse(json(bridge.me(token)).getBoolean("success"))
    }

    /**
     * The local token is cleared even though logout reports failure.
     */
    @Test fun signOutClearsLocalAuthEvenWhenTheBackendFails() {
        val token = signIn().getJSONObject("data").getString("token")
        backend.stop()
        assertFalse(json(bridge.logout(token)).getBoolean("success"))
        assertNull(AuthStore(app).getToken())
    }

    /**
     * A wrong current PIN and a mismatched confirmation are both refused. Only the valid change
     * takes effect, which the login with 5555 proves.
     */
    @Test fun changePinChecksCurrentPinAndConfirmation() {
        signIn()
        assertFalse(json(bridge.changePin("0000", "5555", "5555")).getBoolean("success"))
        assertFalse(json(bridge.changePin("1234", "5555", "5556")).getBoolean("success"))
        assertTrue(json(bridge.changePin("1234", "5555", "5555")).getBoolean("success"))
        assertTrue(json(bridge.login("08030000001", "5555")).getBoolean("success"))
    }

    /**
     * A wrong last four digits and an unknown phone are both refused. After a successful reset,
     * the old PIN 1234 no longer signs in.
     */
    @Test fun resetPinChecksPhoneIdTypeAndLastFour() {
        assertFalse(json(bridge.requestPinReset("08030000001", "nin", "0000", "7777", "7777")).getBoolean("success"))
        assertFalse(json(bridge.requestPinReset("08099999999", "nin", "4321", "7777", "7777")).getBoolean("success"))
        assertTrue(json(bridge.requestPinReset("08030000001", "NIN", "4321", "7777", "7777")).getBoolean("success"))
        assertFalse(json(bridge.login("08030000001", "1234")).getBoolean("success"))
        assertTrue(json(bridge.login("08030000001", "7777")).getBoolean("success"))
    }

    /**
     * BridgeTest wrote the backend URL into preferences, so it counts as custom. The setServerUrl
     * call with this address is refused, and resetting falls back to the default.
     */
    @Test fun serverUrlSettingIsReadAppliedAndCleared() {
        assertEquals(backend.baseUrl, bridge.getServerUrl())
        assertTrue(bridge.hasCustomServerUrl())
        assertFalse(json(bridge.setServerUrl("127.0.0.1:1")).getBoolean("success"))
        bridge.resetServerUrl()
        assertFalse(bridge.hasCustomServerUrl())
        assertEquals(bridge.getDefaultServerUrl(), bridge.getServerUrl())
    }
}
