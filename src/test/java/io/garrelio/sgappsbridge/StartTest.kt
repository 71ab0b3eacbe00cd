/*
 * Checks what a single launch sets up: the bundled page loaded with the bridge object attached,
 * the start-up permission requests, the two scripts injected when the page finishes, the
 * foreground WebAppService and the catalog file seeded into app storage. Each test launches its
 * own app. The catalog test launches a second time to show the file is seeded only once.
 */
package io.garrelio.sgappsbridge

import android.Manifest
import android.content.Intent

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsBundledPageWithBridgeAndInjectsShimThenPolyfills() {
        val app = launchApp()
        val web = shadowOf(app.webView)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(app.activity.assets.open("index.html").readBytes().isNotEmpty())
        assertTrue(web.getJavascriptInterface("GarreLioBridge") is WebAppInterface)
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(
            listOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)))

        // Robolectric does not finish page loads, so the test calls onPageFinished itself. The
        // shim must be injected before the polyfills.
        web.webViewClient.onPageFinished(app.webView, "file:///android_asset/index.html")
        assertEquals(listOf(MainActivity.ANDROID_BRIDGE_ASYNC_SHIM, MainActivity.WEB_API_POLYFILLS),
            app.scripts(2))
    }

    @Test
    fun serviceRunsInForegroundAndHoldsWhatTheActivityHandsIt() {
        val app = launchApp()
        val started: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(WebAppService::class.java.name, started.component?.className)
        // Built from the intent the activity sent, because Robolectric only records started
        // services and never runs them.
        val service = Robolectric.buildService(WebAppService::class.java, started)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("NODE_SERVICE_CHANNEL", notification.channelId)

        // The service must hold the very WebView, container and bridge the activity created, not
        // copies of them.
        assertSame(app.webView, app.service.webView)
        assertSame(app.webView.parent, app.service.rootContainer)
        assertSame(app.bridge, app.service.bridgeInterface)
    }

    @Test
    fun catalogIsSeededOnTheFirstStartOnly() {
        val app = launchApp()
        val copy = File(app.activity.filesDir, "catalog.json")
        assertEquals(app.activity.assets.open("catalog.json").readBytes().decodeToString(), copy.readText())
        // Changing the copy and launching again shows that a second start leaves an existing file
        // alone.
        copy.writeText("[\"changed\"]")
        launchApp()
        assertEquals("[\"changed\"]", copy.readText())
    }
}
