/*
 * Exposes the app's native features to page JavaScript as calls that return strings:
 * notifications, TCP client and server, UDP, USB host, screen capture and recording, saving
 * page-made downloads, and text sharing. The four managers are built once, each with a provider
 * that reads the registered WebView at call time, so their events go to whichever WebView was
 * registered last, and no event can reach a page before webViewRegister has run. Most calls pass
 * straight through to a manager. Screen calls need ScreenCaptureService to be running. Failures
 * come back as JSON with status error and a message rather than as exceptions.
 */
package io.garrelio.sgappsbridge

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

/**
 * The native bridge that MainActivity registers in its WebView as `GarreLioBridge`. The
 * page-facing calls hand on to the managers, which evaluate their events in the registered
 * WebView, and return their JSON unchanged.
 */
class WebAppInterface(private val activity: MainActivity) {
    /**
     * Volatile because JavascriptInterface methods run on a WebView background thread, and the
     * value written at registration must be visible to the threads that read it through
     * webViewProvider.
     */
    @Volatile
    private var webView: WebView? = null
    @Volatile
    private var rootContainer: FrameLayout? = null
    /**
     * Reads the field on every call instead of capturing a WebView, so managers built before any
     * registration still reach the view that is registered later.
     */
    private val webViewProvider: () -> WebView? = { webView }

    /**
     * Created while this object is constructed, before any WebView exists; they reach the WebView
     * only through the provider.
     */
    private val notifications = AppNotificationManager(activity, webViewProvider)
    private val tcp = TcpClientManager(activity, webViewProvider)
    private val udp = UdpManager(activity, webViewProvider)
    private val usb = UsbHostManager(activity, webViewProvider)

    fun webViewRegister(view: WebView) {
        webView = view
    }

    fun rootContainerRegister(container: FrameLayout) {
        rootContainer = container
    }

    /**
     * Passes the outcome of the system notification-permission prompt to the notification manager,
     * which was given the page's callback name in notificationRequestPermission.
     */
    fun deliverNotificationPermissionResult(granted: Boolean) =
        notifications.deliverPermissionResult(granted)

    /**
     * Closes TCP, UDP and USB in that order, then shuts notifications down; the network tests call
     * this in teardown so no socket outlives a test.
     */
    fun closeAll() {
        tcp.closeAll(); udp.closeAll(); usb.closeAll(); notifications.shutdown()
    }

    // ─── Notifications ──────────────────────────────────────────────────

    @JavascriptInterface
    fun notificationCreate(json: String): String = notifications.create(json)

    @JavascriptInterface
    fun notificationUpdate(id: String, json: String): String = notifications.update(id, json)

    @JavascriptInterface
    fun notificationRemove(id: String): String = notifications.remove(id)

    @JavascriptInterface
    fun notificationCancelAll(): String = notifications.cancelAll()

    @JavascriptInterface
    fun notificationList(): String = notifications.list()

    @JavascriptInterface
    fun notificationStatus(): String = notifications.status()

    @JavascriptInterface
    fun notificationRequestPermission(callbackName: String): String =
        notifications.requestPermission(callbackName)

    @JavascriptInterface
    fun notificationChannelCreate(json: String): String = notifications.channelCreate(json)

    @JavascriptInterface
    fun notificationChannelList(): String = notifications.channelList()

    @JavascriptInterface
    fun notificationChannelDelete(id: String): String = notifications.channelDelete(id)

    // ─── TCP client and server ──────────────────────────────────────────

    @JavascriptInterface
    fun tcpConnect(host: String, port: Int, optionsJson: String, callbackName: String): String =
        tcp.tcpConnect(host, port, optionsJson, callbackName)

    /**
     * Hex text may have spaces between bytes, so "01 02 ff" writes 1, 2 and 255. An odd number of
     * digits, such as "abc", answers invalid_hex.
     */
    @JavascriptInterface
    fun tcpWriteHex(connectionId: String, hexString: String): String =
        tcp.tcpWriteHex(connectionId, hexString)

    @JavascriptInterface
    fun tcpWriteBase64(connectionId: String, base64: String): String =
        tcp.tcpWriteBase64(connectionId, base64)

    /**
     * Used by connections opened with an empty callback name, whose received bytes wait here
     * oldest first. Each call returns up to maxBytes, waiting at most timeoutMs. After the peer
     * closes, the remaining bytes still come out, then a reply with 0 bytes and eof true, after
     * which the id is unknown.
     */
    @JavascriptInterface
    fun tcpRead(connectionId: String, maxBytes: Int, timeoutMs: Int): String =
        tcp.tcpRead(connectionId, maxBytes, timeoutMs)

    @JavascriptInterface
    fun tcpClose(connectionId: String): String = tcp.tcpClose(connectionId)

    @JavascriptInterface
    fun tcpStatus(connectionId: String): String = tcp.tcpStatus(connectionId)

    @JavascriptInterface
    fun tcpList(): String = tcp.tcpList()

    /**
     * The page picks serverId, and starting again with an id already in use answers
     * server_id_in_use. Each accepted client is reported with a connection id that works with the
     * tcp calls above.
     */
    @JavascriptInterface
    fun tcpServerStart(serverId: String, port: Int, optionsJson: String, callbackName: String): String =
        tcp.tcpServerStart(serverId, port, optionsJson, callbackName)

    /**
     * Stopping a server also closes the connections it accepted and removes them from tcpList.
     */
    @JavascriptInterface
    fun tcpServerStop(serverId: String): String = tcp.tcpServerStop(serverId)

    @JavascriptInterface
    fun tcpServerStopAll(): String = tcp.tcpServerStopAll()

    @JavascriptInterface
    fun tcpServerList(): String = tcp.tcpServerList()

    // ─── UDP ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun udpBind(socketId: String, port: Int, optionsJson: String, callbackName: String): String =
        udp.udpBind(socketId, port, optionsJson, callbackName)

    /**
     * Port 0 as a destination answers invalid_host_or_port, and hex with an odd digit count
     * answers invalid_hex.
     */
    @JavascriptInterface
    fun udpSendHex(socketId: String, host: String, port: Int, hexString: String): String =
        udp.udpSendHex(socketId, host, port, hexString)

    @JavascriptInterface
    fun udpSendBase64(socketId: String, host: String, port: Int, base64: String): String =
        udp.udpSendBase64(socketId, host, port, base64)

    @JavascriptInterface
    fun udpClose(socketId: String): String = udp.udpClose(socketId)

    @JavascriptInterface
    fun udpList(): String = udp.udpList()

    // ─── USB host ───────────────────────────────────────────────────────

    @JavascriptInterface
    fun usbList(): String = usb.usbList()

    @JavascriptInterface
    fun usbDeviceInfo(deviceId: String): String = usb.usbDeviceInfo(deviceId)

    @JavascriptInterface
    fun usbRequestPermission(deviceId: String, callbackName: String): String =
        usb.usbRequestPermission(deviceId, callbackName)

    @JavascriptInterface
    fun usbOpen(deviceId: String, optionsJson: String, callbackName: String): String =
        usb.usbOpen(deviceId, optionsJson, callbackName)

    @JavascriptInterface
    fun usbWriteHex(connectionId: String, hexString: String): String =
        usb.usbWriteHex(connectionId, hexString)

    @JavascriptInterface
    fun usbWriteBase64(connectionId: String, base64: String): String =
        usb.usbWriteBase64(connectionId, base64)

    @JavascriptInterface
    fun usbRead(connectionId: String, maxBytes: Int, timeoutMs: Int): String =
        usb.usbRead(connectionId, maxBytes, timeoutMs)

    @JavascriptInterface
    fun usbClose(connectionId: String): String = usb.usbClose(connectionId)

    @JavascriptInterface
    fun usbStatus(connectionId: String): String = usb.usbStatus(connectionId)

    @JavascriptInterface
    fun usbConnections(): String = usb.usbConnections()

    @JavascriptInterface
    fun usbSelectConfiguration(connectionId: String, configurationValue: Int): String =
        usb.usbSelectConfiguration(connectionId, configurationValue)

    @JavascriptInterface
    fun usbClaimInterface(connectionId: String, interfaceIndex: Int): String =
        usb.usbClaimInterface(connectionId, interfaceIndex)

    @JavascriptInterface
    fun usbSetAlternateSetting(connectionId: String, alternateSetting: Int): String =
        usb.usbSetAlternateSetting(connectionId, alternateSetting)

    @JavascriptInterface
    fun usbControlTransfer(connectionId: String, setupJson: String): String =
        usb.usbControlTransfer(connectionId, setupJson)

    // ─── Screen capture ─────────────────────────────────────────────────

    @JavascriptInterface
    fun screenCaptureRequestPermission(callbackName: String): String =
        activity.requestScreenCapturePermission(callbackName)

    /** One frame of the screen as PNG in base64. */
    @JavascriptInterface
    fun screenshotBase64(): String {
        // With no running service, the fixed permission_required JSON tells the page to call
        // screenCaptureRequestPermission first.
        val service = ScreenCaptureService.get() ?: return PERMISSION_REQUIRED
        return try {
            // A null frame answers no_frame, and an IllegalStateException from the service becomes
            // an error carrying its message.
            val frame = service.captureFrame(ContextCompat.getDisplayOrDefault(activity))
                ?: return errJson("no_frame")
            val png = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, png)
            // NO_WRAP keeps the base64 on one line, so the data field holds no embedded newlines.
            JSONObject()
                .put("status", "ok")
                .put("width", frame.width)
                .put("height", frame.height)
                .put("mimeType", "image/png")
                .put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
                .toString()
        } catch (e: IllegalStateException) {
            errJson(e.message ?: "capture_failed")
        }
    }

    /** Records the screen into a new .mp4 file in the app's own Movies folder. */
    @JavascriptInterface
    fun screenRecordStart(optionsJson: String): String {
        val service = ScreenCaptureService.get() ?: return PERMISSION_REQUIRED
        // getExternalFilesDir returns null when shared storage is not available, and that case is
        // reported instead of throwing.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: return errJson("storage_unavailable")
        dir.mkdirs()
        // The file name carries the current time in milliseconds, as screen-<millis>.mp4.
        val file = File(dir, "screen-${System.currentTimeMillis()}.mp4")
        // The service receives the path and the page's options unchanged, and its JSON is returned
        // as it is.
        return service.screenRecordStart(file.absolutePath, optionsJson)
    }

    /**
     * Like the other screen calls, stop and state answer permission_required when no service is
     * running.
     */
    @JavascriptInterface
    fun screenRecordStop(): String =
        ScreenCaptureService.get()?.screenRecordStop() ?: PERMISSION_REQUIRED

    @JavascriptInterface
    fun screenRecordState(): String =
        ScreenCaptureService.get()?.screenRecordState() ?: PERMISSION_REQUIRED

    // ─── Downloads and sharing ──────────────────────────────────────────

    /**
     * Saves a file the page made (blob: / data: link) in the app's Downloads folder, where
     * MainActivity.startDownload keeps downloads private to the app.
     */
    @JavascriptInterface
    fun saveDownloadBase64(name: String, mimeType: String, base64: String): String {
        // Any exception, including base64 that does not decode, becomes save_failed followed by
        // its message.
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: return errJson("storage_unavailable")
            dir.mkdirs()
            // A blank name falls back to "download" plus an extension taken from the MIME type:
            // "image/png" gives download.png, and a type with no known extension gives plain
            // "download".
            val fileName = name.ifBlank {
                "download" + (MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                    ?.let { ".$it" } ?: "")
            }
            val file = File(dir, fileName)
            // writeBytes replaces any file already in the folder under the same name.
            file.writeBytes(bytes)
            JSONObject().put("status", "ok").put("path", file.absolutePath).toString()
        } catch (e: Exception) {
            errJson("save_failed: ${e.message}")
        }
    }

    /** Opens the system share sheet; false when nothing could be started. */
    @JavascriptInterface
    fun shareText(text: String, title: String): Boolean {
        // The title is used twice: as the subject extra and as the chooser's title.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, title)
        return try {
            activity.startActivity(Intent.createChooser(send, title))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Built with JSONObject so that quotes or backslashes in the message are escaped.
     */
    private fun errJson(message: String): String =
        JSONObject().put("status", "error").put("message", message).toString()

    companion object {
        // One literal shared by every screen call when ScreenCaptureService.get() is null.
        private const val PERMISSION_REQUIRED = """{"status":"permission_required"}"""
    }
}
