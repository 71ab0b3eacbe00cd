/*
 * Checks screen capture from the page's request, through the MediaProjection consent screen, to
 * ScreenCaptureService. askAndAnswer acts for both the page and the user: it asks, confirms the
 * consent intent is the platform's own, feeds a result back and returns the one script the page
 * receives. A granted result must start the service with ACTION_START. Robolectric only records
 * started services, so the test builds that service itself, and stopService destroys it after each
 * test. Screenshot and recording calls are then checked with a running service, after a denial,
 * and with a service that has no grant.
 */
package io.garrelio.sgappsbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle

import java.io.File

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val app = launchApp()
    private val bridge = app.bridge
    private var service: ServiceController<ScreenCaptureService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun json(s: String) = JSONObject(s)

    /** The page asks; the host shows its consent screen and answers with [result]. */
    private fun askAndAnswer(result: Int, data: Intent?): List<String> {
        assertEquals("requested", json(bridge.screenCaptureRequestPermission("onCapture")).getString("status"))
        // The request must have started an activity for result, and that activity's intent is the
        // consent screen.
        val consent = shadowOf(app.activity).nextStartedActivityForResult.intent
        val manager = app.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Matching components shows the bridge launched the platform's own consent screen.
        assertEquals(manager.createScreenCaptureIntent().component, consent.component)
        // The result goes back through the activity, so it takes the same path as a real consent
        // answer.
        shadowOf(app.activity).receiveResult(consent, result, data)
        return app.scripts(1)
    }

    @Test
    fun grantedCaptureStartsTheServiceThatAnswersThePage() {
        app.grantPendingPermissions()
        // A grant carries a projection binder in this extra; a plain Binder is enough for the
        // service to report ready below.
        val grant = Intent().putExtras(Bundle().apply {
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder())
        })
        assertTrue(askAndAnswer(Activity.RESULT_OK, grant).single().contains("onCapture({\"status\":\"granted\"})"))
        // Other services also start at launch, so the queue is drained until the capture service's
        // intent appears. first throws if it never does.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.component?.className == ScreenCaptureService::class.java.name }
        assertEquals(ScreenCaptureService.ACTION_START, started.action)
        // The service is built from the exact intent the bridge sent, so the grant data reaches
        // onStartCommand.
        service = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1)
        val running = service!!.get()
        assertTrue(running.isReady())
        assertNotNull(shadowOf(running).lastForegroundNotification)
        // Once the service is ready, a second request answers already_granted.
        assertEquals("already_granted", json(bridge.screenCaptureRequestPermission("onCapture")).getString("status"))

        // Robolectric's ImageReader yields no frame, so the capture runs out of time.
        assertEquals("no_frame", json(bridge.screenshotBase64()).getString("message"))
        val recording = json(bridge.screenRecordStart("{\"maxWidth\":320}"))
        assertEquals("recording", recording.getString("status"))
        val file = File(recording.getString("file"))
        // Recordings are written as .mp4 files in the app's external Movies directory.
        assertEquals(app.activity.getExternalFilesDir("Movies"), file.parentFile)
        assertTrue(file.name.endsWith(".mp4"))
        assertEquals("recording", json(bridge.screenRecordState()).getString("status"))
        // A screenshot is refused while a recording runs, and accepted calls resume once it stops.
        assertEquals("busy_recording", json(bridge.screenshotBase64()).getString("message"))
        assertEquals("done", json(bridge.screenRecordStop()).getString("status"))
        assertEquals("idle", json(bridge.screenRecordState()).getString("status"))
    }

    @Test
    fun deniedOrMissingGrantLeavesCaptureUnavailable() {
        app.grantPendingPermissions()
        // A cancelled consent screen answers the page with denied.
        assertTrue(askAndAnswer(Activity.RESULT_CANCELED, null).single().contains("onCapture({\"status\":\"denied\"})"))
        assertEquals("permission_required", json(bridge.screenshotBase64()).getString("status"))
        assertEquals("permission_required", json(bridge.screenRecordStart("")).getString("status"))
        assertEquals("permission_required", json(bridge.screenRecordStop()).getString("status"))

        // A service that was created but never started has no projection. Screenshots then fail
        // with projection_not_active, while recording still reports permission_required.
        service = Robolectric.buildService(ScreenCaptureService::class.java).create()
        assertEquals("projection_not_active", json(bridge.screenshotBase64()).getString("message"))
        assertEquals("permission_required", json(bridge.screenRecordStart("")).getString("status"))
    }
}
