/*
 * Checks three paths: bridge saves of page-made files, the WebView download listener that
 * MainActivity installs, and shareText. Saved files land in the app's own Download folder. http
 * downloads become DownloadManager requests titled after the last URL segment, while blob URLs are
 * handed back to the page through an evaluated script. shareText must open a chooser wrapping
 * ACTION_SEND, and must answer false once no activity can take it.
 */
package io.garrelio.sgappsbridge

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.util.Base64

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class DownloadShareTest {
    private val app = launchApp()
    private val bridge = app.bridge

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test
    fun pageMadeFilesAreSavedInTheAppsDownloadsFolder() {
        val first = JSONObject(bridge.saveDownloadBase64("notes.txt", "text/plain", b64("hello".toByteArray())))
        // With a blank name, the file is named from the MIME type; only its folder and bytes are
        // checked here.
        val second = JSONObject(bridge.saveDownloadBase64("", "image/png", b64(byteArrayOf(1, 2))))
        val downloads = app.activity.getExternalFilesDir("Download")
        assertEquals(File(downloads, "notes.txt").path, first.getString("path"))
        assertEquals("hello", File(first.getString("path")).readText())
        assertEquals(downloads, File(second.getString("path")).parentFile)
        assertArrayEquals(byteArrayOf(1, 2), File(second.getString("path")).readBytes())
        // "a" is not valid base64, so the save fails with status error instead of throwing.
        assertEquals("error", JSONObject(bridge.saveDownloadBase64("x", "", "a")).getString("status"))
    }

    @Test
    fun webViewDownloadsGoToDownloadManagerOrBackToThePage() {
        val listener = shadowOf(app.webView).downloadListener
        // The DownloadManager request keeps the URL unchanged and takes report.pdf, the last path
        // segment, as its title.
        listener.onDownloadStart("https://downloads.test/files/report.pdf", "agent", "", "application/pdf", 10)
        val manager = app.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(manager).getRequest(0)
        val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals("https://downloads.test/files/report.pdf", shadow.uri.toString())
        assertEquals("report.pdf", shadow.title)

        // A blob: URL is not queued with DownloadManager; instead the app evaluates one script
        // that asks the page's __abSaveUrl helper to save it.
        listener.onDownloadStart("blob:file:///1234", "agent", "", "text/plain", 3)
        val save = app.scripts(1).single()
        assertTrue(save.startsWith("window.__abSaveUrl && window.__abSaveUrl(\"blob:") && save.contains("1234"))
    }

    @Test
    fun shareTextOpensTheShareSheetOrAnswersFalse() {
        assertTrue(bridge.shareText("look", "Title"))
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Title", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT))

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // drives shareText into its false branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(false, bridge.shareText("look", ""))
    }
}
