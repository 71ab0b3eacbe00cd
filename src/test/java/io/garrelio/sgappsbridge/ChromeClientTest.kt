/*
 * Drives BridgeChromeClient through the client that a launched MainActivity installed on its
 * WebView, then checks the effects on the activity, the intents it starts and the WebView. The
 * tests cover file upload with a camera option, fullscreen video and the back gesture, rotation,
 * routing of new windows, and page permission requests under the app's grants and the DRM setting.
 * Each test launches its own app through launchApp and grants runtime permissions through
 * Robolectric's application shadow.
 */
package io.garrelio.sgappsbridge

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChromeClientTest {
    private val app = launchApp()
    /**
     * The client under test is the one MainActivity set on its WebView, so the real wiring is
     * exercised rather than a freshly built BridgeChromeClient.
     */
    private val client = shadowOf(app.webView).webChromeClient
    private val host = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Minimal chooser parameters where only the accept type varies; multiple selection is on, so a
     * result holding several ClipData items is valid.
     */
    private fun fileRequest(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Records the client's decision: grant stores the granted list, deny stores an empty list, and
     * null means no answer has been given yet.
     */
    private class PageRequest(private val asked: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/index.html")
        override fun getResources() = asked
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    @Test
    fun fileUploadOffersTheCameraAndHandsPickedFilesToThePage() {
        // Answers and consumes the runtime-permission request MainActivity started at launch, so
        // the next started activity read below is the file chooser.
        app.grantPendingPermissions()
        host.grantPermissions(Manifest.permission.CAMERA)
        // Registers a camera app for image capture, so the chooser has a camera intent to offer
        // alongside the file picker.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        var picked: Array<Uri>? = null
        assertTrue(client.onShowFileChooser(app.webView, { picked = it }, fileRequest("image/*")))
        val chooser = shadowOf(app.activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val files = arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        val result = Intent().apply {
            // Two picked files come back as ClipData items, and both must reach the page callback
            // in order.
            clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) }
        }
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, result)
        assertArrayEquals(files, picked)

        // Starts as a non-null value so the assertion can show that cancelling sets the callback
        // result to null.
        var cancelled: Array<Uri>? = arrayOf()
        client.onShowFileChooser(app.webView, { cancelled = it }, fileRequest(".txt"))
        val plain = shadowOf(app.activity).nextStartedActivityForResult.intent
        // A non-image type gets a plain content picker instead of a chooser with a camera.
        assertEquals(Intent.ACTION_GET_CONTENT, plain.action)
        shadowOf(app.activity).receiveResult(plain, Activity.RESULT_CANCELED, null)
        assertNull(cancelled)
    }

    @Test
    fun fullscreenVideoCoversThePageUntilBack() {
        val video = View(app.activity)
        var hidden = false
        // The lambda acts as the CustomViewCallback; its hidden flag shows whether the activity
        // ended fullscreen.
        client.onShowCustomView(video) { hidden = true }
        // The video is placed in the same parent as the WebView, laid over the page.
        assertSame(app.webView.parent, video.parent)
        // Back while fullscreen must remove the video and call the callback.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertTrue(hidden)
        client.onShowCustomView(video) {}
        client.onHideCustomView()
        assertNull(video.parent)
    }

    @Test
    fun rotationKeepsTheActivityItsPageAndTheFullscreenVideo() {
        val activity = app.activity
        val page = app.webView
        val video = View(activity)
        client.onShowCustomView(video) {}
        // Swapping width and height imitates turning the device. The assertions then require the
        // same activity and WebView, so the configuration change must not recreate MainActivity.
        app.controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = activity.resources.configuration.screenHeightDp
            screenHeightDp = activity.resources.configuration.screenWidthDp
        })
        assertSame(activity, app.activity)
        assertSame(page, app.webView)
        assertSame(page.parent, video.parent)
    }

    @Test
    fun newWindowsOpenLocalPagesInPlaceAndOthersInOtherAppsAndFilePagesReachNoOtherFiles() {
        // Simulates window.open: a transport inside a main-looper message goes to onCreateWindow,
        // then the popup's first navigation is fed to its client.
        fun open(url: String) {
            val transport = app.webView.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(client.onCreateWindow(app.webView, false, true, message))
            val popup = transport.webView
            shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        }
        shadowOf(app.activity).clearNextStartedActivities()
        // A localhost URL loads in the existing WebView.
        open("http://localhost:8080/next.html")
        assertEquals("http://localhost:8080/next.html", shadowOf(app.webView).lastLoadedUrl)
        // Any other web URL starts an ACTION_VIEW intent for another app.
        open("https://elsewhere.test/")
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://elsewhere.test/", view.dataString)
        // An intent: URL starts nothing at all.
        open("intent:evil")
        assertNull(shadowOf(app.activity).nextStartedActivity)

        open("file:///android_asset/next.html")
        assertEquals("file:///android_asset/next.html", shadowOf(app.webView).lastLoadedUrl)
        // A file URL that climbs out of android_asset with ".." is not loaded, so lastLoadedUrl
        // stays on the previous asset page. The file-URL access settings must also stay off.
        open("file:///android_asset/../data/data/io.garrelio.sgappsbridge/files/catalog.json")
        assertEquals("file:///android_asset/next.html", shadowOf(app.webView).lastLoadedUrl)
        assertFalse(app.webView.settings.allowFileAccessFromFileURLs || app.webView.settings.allowUniversalAccessFromFileURLs)
    }

    @Test
    fun pagePermissionsFollowTheAppsGrantsAndTheDrmSetting() {
        // DRM is on by default, so the protected-media request is granted in full until drmEnabled
        // is set to false in the MyWebViewData preferences.
        val drm = PageRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        client.onPermissionRequest(drm)
        assertEquals(drm.resources.toList(), drm.granted)
        app.activity.getSharedPreferences("MyWebViewData", Context.MODE_PRIVATE).edit()
            .putBoolean("drmEnabled", false).commit()
        client.onPermissionRequest(drm)
        assertEquals(emptyList<String>(), drm.granted)

        val media = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // Neither CAMERA nor RECORD_AUDIO is held yet, so both resources are denied. Once only
        // CAMERA is granted, only video passes.
        client.onPermissionRequest(media)
        assertEquals(emptyList<String>(), media.granted)
        host.grantPermissions(Manifest.permission.CAMERA)
        client.onPermissionRequest(media)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), media.granted)
    }
}
