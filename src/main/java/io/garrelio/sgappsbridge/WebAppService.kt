package io.garrelio.sgappsbridge

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.app.NotificationCompat

/**
 * Foreground service that keeps the app running while the web app works in the background.
 * MainActivity starts it and, once bound, hands it the WebView, the root container and the
 * bridge, which it holds for as long as it runs.
 */
class WebAppService : Service() {
    var webView: WebView? = null
        private set
    var rootContainer: FrameLayout? = null
        private set
    var bridgeInterface: WebAppInterface? = null
        private set

    inner class LocalBinder : Binder() {
        fun getService(): WebAppService = this@WebAppService

        fun webViewRegister(view: WebView) {
            webView = view
        }

        fun rootContainerRegister(container: FrameLayout) {
            rootContainer = container
        }

        fun bridgeInterfaceRegister(bridge: WebAppInterface) {
            bridgeInterface = bridge
        }
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel is created by MainActivity before it starts this service.
        val notification = NotificationCompat.Builder(this, "NODE_SERVICE_CHANNEL")
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Running in the background")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 1
    }
}
