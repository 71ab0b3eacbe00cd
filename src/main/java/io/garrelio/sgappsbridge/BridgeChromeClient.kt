/*
 * Routes the WebView's chrome callbacks to whichever MainActivity is current at the time of each
 * call. When there is none, each callback refuses: file choosers return false, fullscreen views
 * are dismissed through their callback, new windows are not created and page permission requests
 * are denied. A new window becomes a short-lived WebView whose first navigation is handed to the
 * activity together with the opening WebView. Page permissions are granted one resource at a time,
 * and only where the app holds the matching runtime permission or, for protected media, where the
 * activity reports DRM as enabled.
 */
package io.garrelio.sgappsbridge

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

/**
 * The WebChromeClient MainActivity installs: file uploads, fullscreen video, new windows and
 * the page's camera, microphone and protected-media requests go to the running MainActivity.
 */
class BridgeChromeClient : WebChromeClient() {
    /**
     * Looked up again on every access, so each callback sees the activity current at that moment
     * rather than one captured when the client was built.
     */
    private val activity: MainActivity?
        get() = MainActivity.current?.get()

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val a = activity ?: return false
        if (filePathCallback == null || fileChooserParams == null) return false
        return a.openFileChooser(filePathCallback, fileChooserParams)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        val a = activity
        // With no activity or no view to show, the callback is told at once that the custom view
        // is hidden, so the fullscreen request is ended rather than left open.
        if (a == null || view == null) {
            callback?.onCustomViewHidden()
            return
        }
        a.showCustomView(view, callback)
    }

    override fun onHideCustomView() {
        activity?.hideCustomView()
    }

    /**
     * The new window is a throwaway WebView: the URL it is sent to goes to openNewWindowUrl
     * with the opener, and the throwaway is destroyed.
     */
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        val opener = view ?: return false
        // Without a transport in the message there is nowhere to hand a new WebView, so the window
        // is refused.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(opener.context)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                window: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                request?.url?.let { activity?.openNewWindowUrl(it.toString(), opener) }
                // The popup only catches its first URL; once that is handed on, the popup is
                // destroyed, and returning true keeps it from loading anything itself.
                popup.destroy()
                return true
            }
        }
        transport.webView = popup
        // Sending the message delivers the popup, now set in the transport, back to the WebView
        // that asked for the window.
        resultMsg.sendToTarget()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        val req = request ?: return
        val a = activity ?: return req.deny()
        // Each requested resource is kept only if its own check passes, and unknown kinds fall to
        // false. For example, video and audio requested while only CAMERA is held leaves just the
        // video resource.
        val granted = req.resources.filter {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> holds(a, Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> holds(a, Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> a.isDrmEnabled()
                else -> false
            }
        }
        // With nothing left to grant, the request is denied outright rather than granted an empty
        // array.
        if (granted.isEmpty()) req.deny() else req.grant(granted.toTypedArray())
    }

    private fun holds(a: MainActivity, permission: String) =
        ContextCompat.checkSelfPermission(a, permission) == PackageManager.PERMISSION_GRANTED
}
