package io.garrelio.sgappsbridge

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The app as Robolectric, its host here, starts it: MainActivity, and the service it binds. */
class App(val controller: ActivityController<MainActivity>, val service: WebAppService) {
    private var read = 0

    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.string.myWebView)
    val bridge: WebAppInterface
        get() = shadowOf(webView).getJavascriptInterface("GarreLioBridge") as WebAppInterface

    /** Answers the activity's pending runtime-permission request as the system does once the user grants it. */
    fun grantPendingPermissions() {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
    }

    private val log: List<String> get() = Shadow.extract<ScriptLog>(webView).scripts

    private fun runLooperUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            if (looper.isIdle) Thread.sleep(5) else looper.idle()
        }
    }

    /** The scripts the app evaluated in its WebView since the last call, once [count] are there. */
    fun scripts(count: Int): List<String> {
        runLooperUntil { log.size - read >= count }
        return log.subList(read, log.size).toList().also { read = log.size }
    }

    /** The payload of the next page-callback event of [type] the app evaluates. */
    fun event(type: String): JSONObject {
        var found: Int? = null
        runLooperUntil {
            found = (read until log.size).firstOrNull { log[it].contains("\"type\":\"$type\"") }
            found != null
        }
        val at = checkNotNull(found) { "no $type event" }
        read = at + 1
        return payload(log[at])
    }
}

/** Keeps every script evaluated in a WebView; Robolectric's own shadow keeps the last one only. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** The JSON object a script hands to a page callback. */
fun payload(script: String) =
    JSONObject(script.substring(script.indexOf("({") + 1, script.lastIndexOf("})") + 1))

/** Binds WebAppService as Android would (Robolectric hands out no binder of its own), then launches MainActivity. */
fun launchApp(): App {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(WebAppService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, WebAppService::class.java), service.onBind(null)
    )
    return App(Robolectric.buildActivity(MainActivity::class.java).setup(), service)
}
