package io.garrelio.sgappsbridge

import android.content.ComponentName
import android.os.Looper
import android.webkit.WebView

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as Robolectric, its host here, starts it: MainActivity, and the service it binds. */
class App(val controller: ActivityController<MainActivity>, val service: WebAppService) {
    private var consumed: String? = null

    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.string.myWebView)
    val bridge: WebAppInterface
        get() = shadowOf(webView).getJavascriptInterface("GarreLioBridge") as WebAppInterface

    /**
     * Runs the main looper's tasks one at a time, collecting each script the app evaluates in
     * its WebView (starting with the last one evaluated at once, if not collected yet), until
     * [done] holds for them or five seconds pass.
     */
    fun scriptsUntil(done: (List<String>) -> Boolean): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        var last = shadowOf(webView).lastEvaluatedJavascript
        val seen = listOfNotNull(last.takeIf { it !== consumed }).toMutableList()
        val deadline = System.currentTimeMillis() + 5000
        while (!done(seen) && System.currentTimeMillis() < deadline) {
            if (looper.isIdle) {
                Thread.sleep(5)
                continue
            }
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== last) {
                seen += js
                last = js
            }
        }
        consumed = last
        return seen
    }

    /** Collects the page-callback payloads the app evaluates until one of [type] arrives. */
    fun eventsUntil(type: String): List<JSONObject> =
        scriptsUntil { seen -> seen.any { it.contains("\"type\":\"$type\"") } }.map(::payload)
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
