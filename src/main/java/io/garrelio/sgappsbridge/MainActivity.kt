/*
 * Hosts one full-screen WebView that loads the bundled index.html and exposes native features to
 * it through a WebAppInterface registered as the JavaScript object GarreLioBridge. After every
 * page load it injects two scripts in a fixed order: first a Proxy shim that makes the listed
 * bridge methods return Promises, then Web Share, Notification and blob/data download polyfills
 * built on that shim. OS results for uploads, camera capture and screen-capture consent come back
 * through two launchers registered in onCreate, and pending fields hold the page's callback until
 * the result arrives. The activity starts the foreground WebAppService and stays bound to it from
 * onStart to onStop, handing it the WebView, root container and bridge once connected. Fullscreen
 * video is drawn over the WebView in the same FrameLayout, and a Back callback is enabled only
 * while it shows.
 */
package io.garrelio.sgappsbridge

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File
import java.lang.ref.WeakReference

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var rootContainer: FrameLayout
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected, so it is null before
     * the first bind completes and after the service process is lost.
     */
    private var webAppService: WebAppService? = null
    private lateinit var webAppInterface: WebAppInterface

    /**
     * Sent with the single batch permission request in onCreate; onRequestPermissionsResult uses
     * it to tell that batch apart from the notification permission request.
     */
    private val CAMERA_REQUEST_CODE = 101
    private val AUDIO_REQUEST_CODE = 102
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var pendingCallbackId: String? = null
    /**
     * Upload callback held between openFileChooser and the launcher result. Every path that
     * answers it clears this field first (the launcher result, a replaced chooser, a failed
     * launch, onDestroy), so none of these paths can answer the same callback twice.
     */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null
    /**
     * Set together with pendingCaptureUri, and only when captureIntent finds a camera app. The
     * chooser result reads both fields to accept a photo whose intent carried no data, or to
     * delete an empty file.
     */
    private var pendingCaptureFile: File? = null
    private var pendingCaptureUri: Uri? = null
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    @Volatile
    private var pendingScreenCaptureCallback: String? = null
    /** Enabled only while the web app is showing content fullscreen, so Back exits it. */
    private val exitFullscreenOnBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // hideCustomView turns this callback off again, so the next Back press goes to the
            // default handling, such as WebView history or finishing the activity.
            hideCustomView()
        }
    }

    /**
     * Both result launchers are registered first because the Activity Result API requires
     * registration before the activity reaches STARTED. After that, the WebView is built with the
     * bridge attached before the first loadUrl, and the service is started last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screen capture permission launcher
        screenCaptureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = pendingScreenCaptureCallback
            // Taken and cleared before answering, so a later consent result cannot reuse a
            // callback name that has already been answered.
            pendingScreenCaptureCallback = null
            // The returned data Intent carries the consent token that MediaProjectionManager
            // needs; without it the service has nothing to start a projection from, so a missing
            // Intent counts as denied.
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val svcIntent = Intent(this, ScreenCaptureService::class.java).apply {
                    action = ScreenCaptureService.ACTION_START
                    putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, result.resultCode)
                    putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, result.data)
                }
                // From API 26 a service started from the app must be started as a foreground
                // service, and the platform requires it to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(svcIntent)
                } else {
                    startService(svcIntent)
                }
                // The page hears "granted" as soon as the service start is requested, not when
                // capture is ready; the already_granted path in requestScreenCapturePermission is
                // the one that checks isReady.
                invokeScreenCaptureCallback(cb, "{\"status\":\"granted\"}")
            } else {
                invokeScreenCaptureCallback(cb, "{\"status\":\"denied\"}")
            }
        }
        // Route OS file-chooser results to the pending upload callback.
        fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingFileChooser
            // All pending state is cleared before the callback runs, so a new chooser opened from
            // inside the page's handler starts clean and is not wiped afterwards.
            pendingFileChooser = null
            val captureFile = pendingCaptureFile
            val captureUri = pendingCaptureUri
            pendingCaptureFile = null
            pendingCaptureUri = null
            val intent = result.data
            val clip = intent?.clipData
            var uris: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK) {
                // Multiple picks come back as a ClipData; a single pick as one data
                // Uri. A result that only echoes the capture Uri is handled below.
                if (clip != null && clip.itemCount > 0 && clip.getItemAt(0).uri != captureUri) {
                    uris = Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                } else if (intent?.data != null && intent.data != captureUri) {
                    uris = arrayOf(intent.data!!)
                }
            }
            // Example: a camera app returns RESULT_OK with no data, and capture-…jpg holds 200 KB.
            // uris is still null, captureUri and captureFile are set, and the length is above 0,
            // so the page receives that single Uri.
            if (uris == null && result.resultCode == Activity.RESULT_OK
                && captureUri != null && captureFile != null && captureFile.length() > 0L) {
                // Some camera apps return success without populating data/clipData;
                // fall back to the Uri we handed them. A zero-byte file means
                // nothing was captured.
                uris = arrayOf(captureUri)
            }
            // A cancelled or failed capture leaves the pre-created zero-byte file behind. It is
            // deleted only when nothing is being returned, so a file that was handed to the page
            // is never removed here.
            if (uris == null && captureFile != null && captureFile.exists() &&
                captureFile.length() == 0L
            ) {
                captureFile.delete()
            }
            // The WebView treats a null array as a cancelled upload, which lets the page's input
            // fire again next time.
            callback?.onReceiveValue(uris)   // null cancels the chooser
        }
        // The static weak reference lets other code reach the live activity without keeping it
        // alive after it is destroyed; onDestroy clears it.
        current = WeakReference(this)
        onBackPressedDispatcher.addCallback(this, exitFullscreenOnBack)

        // Requested every time onCreate runs. The system shows dialogs only for permissions that
        // are not yet granted, and the answers arrive in onRequestPermissionsResult.
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // S_V2 is API 32. Legacy storage permissions are only requested up to that level; from API
        // 33 they are replaced by media-specific permissions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) { // Android 12L and below
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        // One request code covers the whole list, so the result handler toasts each denied
        // permission by name and then tries to start the service again.
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), CAMERA_REQUEST_CODE)

        // Init bridge
        webAppInterface = WebAppInterface(this)

        // Notification channel for the background service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound. Creating a channel whose id already exists keeps
            // the user's settings for it, so doing this on every launch is harmless.
            val channel = NotificationChannel(
                "NODE_SERVICE_CHANNEL",
                "Node Service",
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        // JavaScript and the bridge object must be in place before loadUrl, because the interface
        // only appears to pages loaded after addJavascriptInterface.
        webView = WebView(this).apply {
            id = R.string.myWebView
            settings.javaScriptEnabled = true
            addJavascriptInterface(webAppInterface, "GarreLioBridge")
        }
        // The bridge gets the WebView so its native calls can run script in the page and send
        // results back.
        webAppInterface.webViewRegister(webView)

        rootContainer = FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

        }
        // The bridge gets the root FrameLayout, which is also where showCustomView places
        // fullscreen content over the WebView.
        webAppInterface.rootContainerRegister(rootContainer)

        setContentView(rootContainer)

        // DOM storage and database enabled give pages localStorage and IndexedDB; autoplay without
        // a user gesture lets media start from script.
        webView.apply {
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                javaScriptCanOpenWindowsAutomatically = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // With multiple windows supported, window.open and target=_blank links go to the
                // WebChromeClient's onCreateWindow instead of replacing the current page;
                // openNewWindowUrl below decides where such a URL opens.
                setSupportMultipleWindows(true)
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            WebView.setWebContentsDebuggingEnabled(true)
            addJavascriptInterface(webAppInterface, "GarreLioBridge")
            webViewClient = object : WebViewClient() {
                // Runs after every navigation, including reloads, so both scripts are injected
                // into each new page. Each script returns early if it has already run (__shimmed,
                // __abWebPolyfills), so repeated calls on the same page do no harm.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Wrap the bridge first; the polyfills read window.GarreLioBridge.
                    view?.evaluateJavascript(ANDROID_BRIDGE_ASYNC_SHIM, null)
                    view?.evaluateJavascript(WEB_API_POLYFILLS, null)
                }
            }
            webChromeClient = BridgeChromeClient()
            // Every download the WebView cannot handle itself is routed to startDownload, which
            // picks a path by URL scheme.
            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                startDownload(webView, url, userAgent, contentDisposition, mimetype)
            }
        }

        // Seed the bundled catalog on first run.
        CatalogSeeder.seedIfFirstRun(this)
        // Loaded after the catalog is seeded, so the first page sees the seeded data.
        webView.loadUrl("file:///android_asset/index.html")

        // First start attempt. It is repeated after the permission dialog closes, and a second
        // start of a running service only delivers another start command.
        maybeStartWebAppService()
    }

    /**
     * Bound in onStart and unbound in onStop. The cast to LocalBinder works only because the
     * service runs in this app's process and returns its local binder.
     */
    private var serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val localBinder = binder as WebAppService.LocalBinder
            webAppService = localBinder.getService()
            // WebView, container and bridge are handed over on every reconnect, because a rebound
            // service may be a fresh instance that has none of them.
            localBinder.webViewRegister(webView)
            localBinder.rootContainerRegister(rootContainer)
            localBinder.bridgeInterfaceRegister(webAppInterface)

        }

        // Called only when the service's process is lost, not on unbindService. Clearing the
        // reference stops calls into a dead service.
        override fun onServiceDisconnected(name: ComponentName?) {
            webAppService = null
        }
    }

    /**
     * Failures are logged instead of thrown. On newer Android, starting a foreground service from
     * a state the system does not allow throws, and that must not crash onCreate.
     */
    private fun maybeStartWebAppService() {
        // Start the foreground WebAppService.
        val serviceIntent = Intent(this@MainActivity, WebAppService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to start WebAppService", e)
        }
    }


    /**
     * The two request codes lead to different actions. The startup batch shows a toast for each
     * denial, and the notification request forwards one boolean to the page through the bridge.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE) {
            for (i in permissions.indices) {
                // grantResults runs parallel to permissions, so index i names the denied entry,
                // for example "android.permission.CAMERA denied!".
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "${permissions[i]} denied!", Toast.LENGTH_SHORT).show()
                }
            }
            // Started again so the service can use any permission that was just granted.
            maybeStartWebAppService()
        } else if (requestCode == AppNotificationManager.REQUEST_CODE_POST_NOTIFICATIONS) {
            // An interrupted request returns empty arrays; that is reported as not granted rather
            // than read out of range.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            webAppInterface.deliverNotificationPermissionResult(granted)
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, WebAppService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts only while
        // the activity is visible, matching the unbind in onStop.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Every onStart bind has a matching unbind here. Unbinding a connection that is not bound
        // would throw.
        unbindService(serviceConnection)
    }

    /**
     * Returns true to tell the WebView that the callback will be answered, either by the launcher
     * result or at once here if launching fails.
     */
    fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // A chooser still open from an earlier request is cancelled with null, so that upload is
        // not left waiting forever.
        pendingFileChooser?.onReceiveValue(null)
        pendingFileChooser = callback
        val requested = (params.acceptTypes ?: emptyArray()).flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .mapNotNull { type ->
                if (type.startsWith(".")) {
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(type.substring(1))
                } else type
            }
            .distinct()
        val chooser = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (requested.size == 1) requested[0] else "*/*"
            if (requested.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, requested.toTypedArray())
            }
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        val wantsImage = requested.any { it.startsWith("image/") }
        val wantsVideo = requested.any { it.startsWith("video/") }
        val captureIntent = if (wantsImage || wantsVideo) captureIntent(!wantsImage) else null
        // When the input has the capture attribute, the camera opens directly. Otherwise the
        // camera is offered as an extra entry in the system chooser, and with no image or video
        // type only the document picker opens.
        val intent = when {
            captureIntent != null && params.isCaptureEnabled -> captureIntent
            captureIntent != null -> Intent.createChooser(chooser, null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
            else -> chooser
        }
        // If no app can take the intent, launch throws. The callback is then answered with null
        // right away, so the page does not hang.
        try {
            fileChooserLauncher.launch(intent)
        } catch (e: Exception) {
            Log.w("MainActivity", "file chooser: ${e.message}")
            pendingFileChooser = null
            callback.onReceiveValue(null)
        }
        return true
    }

    /** A capture intent wired to an app-private cache Uri (image or video). */
    private fun captureIntent(video: Boolean): Intent? {
        pendingCaptureFile = null
        pendingCaptureUri = null
        // An app that declares CAMERA must hold it to send capture intents, or the platform
        // throws. Without the grant no camera option is offered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        return try {
            val dir = File(cacheDir, "web-capture").apply { mkdirs() }
            // Capture files older than one hour (3,600,000 ms) are deleted before a new one is
            // named, so abandoned captures do not pile up in the cache.
            val cutoff = System.currentTimeMillis() - (60L * 60L * 1000L)
            dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
            val file = File(
                dir,
                "capture-${System.currentTimeMillis()}${if (video) ".mp4" else ".jpg"}"
            )
            // Camera apps write through this content Uri with the authority
            // "<package>.fileprovider", because they cannot open a path in this app's private
            // cache.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .apply {
                    // Putting the Uri into clipData makes the grant flags apply to it on current
                    // Android versions, so the camera app receives write access.
                    clipData = ClipData.newRawUri("", uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                .takeIf { it.resolveActivity(packageManager) != null }
                ?.also {
                    pendingCaptureFile = file
                    pendingCaptureUri = uri
                }
        } catch (e: Exception) {
            Log.w("MainActivity", "capture intent: ${e.message}")
            null
        }
    }

    /**
     * Decides where a URL meant for a new window goes. Bundled and loopback pages replace the
     * opener's current page, a short list of external schemes is handed to other apps, and
     * everything else is only logged.
     */
    fun openNewWindowUrl(url: String, opener: WebView) {
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return
        }
        val scheme = uri.scheme?.lowercase() ?: return
        val target = uri.host?.lowercase().orEmpty()
        // A file URL stays inside the bundled pages' folder once its path is resolved.
        val bundled = scheme == "file" &&
            File(uri.path.orEmpty().replace('\\', '/')).canonicalPath.startsWith("/android_asset/")
        when {
            // Loopback http(s) pages load inside the opener, in the same WebView as the bundled
            // UI.
            bundled || ((scheme == "http" || scheme == "https") &&
                (target == "127.0.0.1" || target == "localhost" || target == "[::1]")) ->
                opener.loadUrl(url)
            // These schemes open in whichever app handles them. NEW_TASK is added, and a missing
            // handler is only logged.
            scheme in setOf("http", "https", "mailto", "tel", "geo", "sms") ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Log.w("MainActivity", "open window: ${e.message}")
                }
            else -> Log.w("MainActivity", "open window: scheme not handled: $scheme")
        }
    }

    /** DownloadListener target — see the setDownloadListener call in onCreate. */
    fun startDownload(
        view: WebView, url: String, userAgent: String?, contentDisposition: String?,
        mimeType: String?
    ) {
        val scheme = try {
            Uri.parse(url).scheme?.lowercase()
        } catch (_: Exception) {
            null
        }
        // URLUtil builds a name from Content-Disposition, the URL path and the MIME type; it is
        // used both as the saved name and as the notification title.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // A page-made file (blob:/data: URL): only the page can read it, so read
        // the bytes in JS and hand them to saveDownloadBase64.
        if (scheme == "blob" || scheme == "data") {
            // JSONObject.quote makes the URL and the name valid JS string literals. The && guard
            // does nothing on pages where the polyfill did not define __abSaveUrl.
            view.evaluateJavascript(
                "window.__abSaveUrl && window.__abSaveUrl(${JSONObject.quote(url)}, " +
                    "${JSONObject.quote(fileName)});", null
            )
            return
        }
        if (scheme == "http" || scheme == "https") {
            try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    mimeType?.takeIf { it.isNotEmpty() }?.let { setMimeType(it) }
                    // The WebView's cookies and user agent are copied onto the request, because
                    // DownloadManager fetches outside the WebView and a signed-in download would
                    // fail without them.
                    CookieManager.getInstance().getCookie(url)?.let {
                        addRequestHeader("Cookie", it)
                    }
                    userAgent?.takeIf { it.isNotEmpty() }?.let {
                        addRequestHeader("User-Agent", it)
                    }
                    setTitle(fileName)
                    // The system notification stays after completion, so the user can open the
                    // file.
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // Q is API 29. Example: on API 28 without the storage grant, the file goes to
                    // the app's external files Downloads folder instead of the shared one.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Without the legacy storage permission, API < 29 cannot write
                        // to the shared Downloads folder. Keep the download private to
                        // the app instead.
                        setDestinationInExternalFilesDir(
                            this@MainActivity, Environment.DIRECTORY_DOWNLOADS, fileName
                        )
                    } else {
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    }
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                // Only the enqueue is confirmed here; a later network failure shows up in the
                // system download notification, not in a toast.
                Toast.makeText(this, "Downloading: $fileName", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.w("MainActivity", "download: ${e.message}")
                Toast.makeText(this, "Download failed: $fileName", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Other schemes, and URLs that failed to parse (scheme null), are ignored apart from this
        // log line.
        Log.w("MainActivity", "download: scheme not handled: $scheme")
    }

    /**
     * Reads a flag from the "MyWebViewData" preferences and reports true when it has never been
     * stored.
     */
    fun isDrmEnabled(): Boolean {
        val prefs = getSharedPreferences("MyWebViewData", Context.MODE_PRIVATE)
        return prefs.getBoolean("drmEnabled", true)
    }

    /**
     * Only one fullscreen view at a time. A second request is refused by telling its own callback
     * that it is hidden, so the WebView leaves that fullscreen state.
     */
    fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback?) {
        if (customView != null) {
            callback?.onCustomViewHidden(); return
        }
        customView = view; customViewCallback = callback
        rootContainer.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Hides the status and navigation bars. With this behavior a swipe shows them briefly
        // without leaving fullscreen.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        // From here on, Back calls hideCustomView instead of going back in the WebView.
        exitFullscreenOnBack.isEnabled = true
    }

    fun hideCustomView() {
        // Returns at once when nothing is shown, so the Back callback, the page and the WebView
        // can all call this without side effects.
        val view = customView ?: return
        customView = null
        exitFullscreenOnBack.isEnabled = false
        rootContainer.removeView(view)
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        // The callback field is cleared before the call, so if the WebView responds by calling
        // hideCustomView again, the early return above stops it.
        val cb = customViewCallback; customViewCallback = null
        try { cb?.onCustomViewHidden() } catch (e: Exception) { }
    }

    /**
     * Requests screen capture permission and reports the result to the
     * callback named by the web page.
     */
    fun requestScreenCapturePermission(callbackName: String): String {
        // When a projection is already running, the consent dialog is skipped, and the page gets
        // the answer both through its callback and as the return value.
        val existing = ScreenCaptureService.get()
        if (existing != null && existing.isReady()) {
            invokeScreenCaptureCallback(callbackName, "{\"status\":\"already_granted\"}")
            return "{\"status\":\"already_granted\"}"
        }
        // The name is stored before launching, because the launcher result may arrive before this
        // method returns.
        pendingScreenCaptureCallback = callbackName
        try {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val intent = mgr.createScreenCaptureIntent()
            screenCaptureLauncher.launch(intent)
            return "{\"status\":\"requested\"}"
        } catch (e: Exception) {
            pendingScreenCaptureCallback = null
            // The pending name is cleared on failure, so a later consent result cannot answer a
            // request that already reported an error.
            return "{\"status\":\"error\",\"message\":\"${e.message ?: "launcher_failed"}\"}"
        }
    }

    /** Calls a page function by name; only plain identifier paths are accepted. */
    private fun invokeScreenCaptureCallback(callbackName: String?, payload: String) {
        if (callbackName.isNullOrEmpty()) return
        // Only dotted identifier paths pass. Example: "app.onCapture" is accepted, while "go()"
        // fails at "(" and is dropped without any call.
        if (!callbackName.matches(Regex("^[A-Za-z_$][A-Za-z0-9_$.]*$"))) return
        // evaluateJavascript must run on the WebView's UI thread, and the call can come from other
        // threads.
        runOnUiThread {
            try {
                // The typeof test keeps a name that is missing in the page from raising a
                // ReferenceError.
                webView.evaluateJavascript(
                    "if (typeof $callbackName === 'function') { $callbackName($payload); }",
                    null
                )
            } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        try {
            // Close logical TCP and UDP sockets, USB connections and the notification receiver when activity is destroyed
            webAppInterface.closeAll()
        } catch (_: Exception) {}
        // An upload still open when the activity dies is cancelled, so the page's input is not
        // left waiting.
        pendingFileChooser?.onReceiveValue(null); pendingFileChooser = null
        // Cleared only if it still points at this instance, because a newer activity may already
        // have replaced it.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    /**
     * The shim replaces window.GarreLioBridge with a Proxy. Names in ASYNC come back wrapped in
     * Promise.resolve, and a synchronous throw becomes a rejection. All other functions are called
     * on the native object unchanged, and __native returns the raw object. The polyfills add
     * navigator.share through shareText, a Notification class whose permission is read from
     * notificationStatus and whose click events arrive through __abNotifEvent, and a capture-phase
     * click handler plus patched anchor click and dispatchEvent. For blob: and data: links with
     * download or target _blank, these read the bytes with fetch and FileReader and pass the
     * base64 to saveDownloadBase64.
     */
    companion object {
        /** Wraps the in-page `GarreLioBridge` so its async methods return Promises. */
        internal const val ANDROID_BRIDGE_ASYNC_SHIM = """(function() {
    if (typeof GarreLioBridge !== 'object' || !GarreLioBridge) return;
    var ASYNC = [
        'sendHttpRequest','sendHttpRequestFull','sendHttpRequestFullWithTimeout',
        'sendHttpRequestFullBase64',
        'pingPort',
        'screenshot','screenshotBase64','takePhoto','takePhotoBase64',
        'cameraList',
        'saveDownloadBase64',
        'screenCaptureRequestPermission',
        'tcpRead','tcpServerStart','udpBind',
        'usbRequestPermission','usbOpen','usbRead',
        'usbClose',
        'usbDeviceInfo','usbSelectConfiguration','usbSetAlternateSetting','usbControlTransfer',
        'clearHttpCache',
        'notificationCreate','notificationUpdate','notificationRequestPermission',
        'notificationListenerSetCallback','notificationListenerSetCallbackAll',
        'notificationListenerListActive','notificationListenerOpenSettings',
        'runCliCommand','httpServerStart',
        'getBatteryStatus',
        'getCurrentLocation','getCurrentLocationRequestUpdate',
        'recordAudioStart','recordAudioStop','recordAudioStatus'
    ];
    var asyncSet = {};
    for (var i = 0; i < ASYNC.length; i++) asyncSet[ASYNC[i]] = true;
    var native_ = GarreLioBridge;
    try {
        if (native_.__shimmed) return;
    } catch (e) {}
    var shim = new Proxy(native_, {
        get: function(target, prop) {
            if (prop === '__shimmed') return true;
            if (prop === '__native') return native_;
            var v;
            try { v = target[prop]; } catch (e) { return undefined; }
            if (typeof v !== 'function') return v;
            if (asyncSet[prop]) {
                return function() {
                    var args = Array.prototype.slice.call(arguments);
                    try {
                        return Promise.resolve(v.apply(target, args));
                    } catch (e) {
                        return Promise.reject(e);
                    }
                };
            }
            return function() {
                var args = Array.prototype.slice.call(arguments);
                return v.apply(target, args);
            };
        }
    });
    // The native bridge is registered as `GarreLioBridge`; that is the
    // only in-page global this runtime defines. If a legacy page needs
    // an `AndroidBridge` alias, the `garrelio-bridge.js` loader provides
    // it — this runtime does not.
    try {
        Object.defineProperty(window, 'GarreLioBridge', {
            value: shim, writable: false, configurable: true
        });
    } catch (e) {
        window.GarreLioBridge = shim;
    }
})();"""
        /** Web Share, Notification and blob:/data: download polyfills built on the bridge. */
        internal const val WEB_API_POLYFILLS = """(function () {
    var B = window.GarreLioBridge;
    if (!B || window.__abWebPolyfills) return;
    window.__abWebPolyfills = true;
    var seq = 0;
    function parse(v) {
        if (typeof v !== 'string') return v;
        try { return JSON.parse(v); } catch (e) { return null; }
    }
    function define(obj, name, value) {
        try { Object.defineProperty(obj, name, { value: value, configurable: true, writable: true }); }
        catch (e) { try { obj[name] = value; } catch (e2) {} }
    }

    // ---- Web Share ----
    if (typeof navigator.share !== 'function' && typeof B.shareText === 'function') {
        var hasContent = function (d) { return !!(d && (d.text || d.url || d.title)); };
        define(Navigator.prototype, 'share', function (data) {
            data = data || {};
            if (data.files && data.files.length) {
                return Promise.reject(new DOMException('Sharing files is not supported', 'NotAllowedError'));
            }
            if (!hasContent(data)) return Promise.reject(new TypeError('Nothing to share'));
            var text = [data.text, data.url].filter(function (x) { return !!x; }).join('\n') || data.title;
            return Promise.resolve(B.shareText(String(text), String(data.title || ''))).then(function (ok) {
                if (ok === false || ok === 'false') throw new DOMException('Share failed', 'AbortError');
            });
        });
        if (typeof navigator.canShare !== 'function') {
            define(Navigator.prototype, 'canShare', function (data) {
                return hasContent(data) && !(data.files && data.files.length);
            });
        }
    }

    // ---- Notifications ----
    if (typeof window.Notification === 'undefined' && typeof B.notificationCreate === 'function') {
        var live = {};
        var permitted = function () {
            var s = parse(B.notificationStatus());
            return !!(s && s.permitted);
        };
        window.__abNotifEvent = function (p) {
            p = parse(p) || {};
            var n = live[p.notificationId];
            if (n && p.type === 'click') n._fire('click');
        };
        class WebNotification extends EventTarget {
            constructor(title, options) {
                super();
                options = options || {};
                this.title = String(title);
                this.body = options.body ? String(options.body) : '';
                this.tag = options.tag ? String(options.tag) : '';
                this.data = options.data === undefined ? null : options.data;
                this.icon = options.icon || '';
                this.silent = !!options.silent;
                this.requireInteraction = !!options.requireInteraction;
                this.onclick = this.onshow = this.onclose = this.onerror = null;
                this._id = 'web-' + (this.tag ? 'tag-' + this.tag : Date.now().toString(36) + '-' + (++seq));
                var self = this;
                setTimeout(function () {
                    if (!permitted()) { self._fire('error'); return; }
                    Promise.resolve(B.notificationCreate(JSON.stringify({
                        id: self._id,
                        title: self.title,
                        body: self.body,
                        autoCancel: !self.requireInteraction,
                        clickCallback: '__abNotifEvent'
                    }))).then(function (r) {
                        r = parse(r) || {};
                        if (r.status && r.status !== 'ok') { self._fire('error'); return; }
                        live[self._id] = self;
                        self._fire('show');
                    }, function () { self._fire('error'); });
                }, 0);
            }
            close() {
                if (!live[this._id]) return;
                delete live[this._id];
                try { B.notificationRemove(this._id); } catch (e) {}
                this._fire('close');
            }
            _fire(type) {
                var ev = new Event(type);
                var h = this['on' + type];
                if (typeof h === 'function') { try { h.call(this, ev); } catch (e) { console.error(e); } }
                this.dispatchEvent(ev);
            }
            static get permission() { return permitted() ? 'granted' : 'default'; }
            static get maxActions() { return 0; }
            static requestPermission(cb) {
                return new Promise(function (resolve) {
                    var done = function (granted) {
                        var v = granted ? 'granted' : 'denied';
                        if (typeof cb === 'function') { try { cb(v); } catch (e) {} }
                        resolve(v);
                    };
                    if (permitted()) { done(true); return; }
                    var name = '__abNotifPerm_' + Date.now().toString(36) + '_' + (++seq);
                    window[name] = function (p) {
                        delete window[name];
                        p = parse(p) || {};
                        done(!!p.granted);
                    };
                    Promise.resolve(B.notificationRequestPermission(name)).then(function (r) {
                        r = parse(r) || {};
                        // Answered at once (Android < 13, or already granted): no callback follows.
                        if (typeof r.granted === 'boolean') { delete window[name]; done(r.granted); }
                        else if (r.status && r.status !== 'ok' && r.status !== 'requested') { delete window[name]; done(false); }
                    }, function () { delete window[name]; done(false); });
                });
            }
        }
        define(window, 'Notification', WebNotification);
    }

    // ---- Downloads of files made in the page (blob: / data: links) ----
    // WebView cannot save them itself. Read the bytes while the URL is still valid
    // (fetch starts synchronously in the click) and save them through the bridge.
    if (typeof B.saveDownloadBase64 === 'function') {
        var saveUrl = function (href, name) {
            return fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {
                return new Promise(function (resolve, reject) {
                    var fr = new FileReader();
                    fr.onload = function () { var d = String(fr.result); resolve(d.slice(d.indexOf(',') + 1)); };
                    fr.onerror = function () { reject(fr.error); };
                    fr.readAsDataURL(blob);
                }).then(function (b64) {
                    return B.saveDownloadBase64(String(name || ''), blob.type || '', b64);
                });
            }).catch(function (e) { console.error('[GarreLioBridge] download failed', e); });
        };
        window.__abSaveUrl = saveUrl;
        // blob: / data: link meant as a file: has `download`, or opens a new window.
        var take = function (a) {
            var href = (a && a.href) || '';
            if (!/^(blob|data):/i.test(href)) return false;
            if (!a.hasAttribute('download') && a.target !== '_blank') return false;
            saveUrl(href, a.getAttribute('download'));
            return true;
        };
        window.addEventListener('click', function (ev) {
            var t = ev.target;
            var a = t && t.closest ? t.closest('a') : null;
            if (a && take(a)) ev.preventDefault();
        }, true);
        // Links never added to the page (FileSaver-style): a.click() / a.dispatchEvent(click).
        var AP = HTMLAnchorElement.prototype;
        var origClick = AP.click;
        var origDispatch = EventTarget.prototype.dispatchEvent;
        define(AP, 'click', function () {
            if (!this.isConnected && take(this)) return;
            return origClick.apply(this, arguments);
        });
        define(AP, 'dispatchEvent', function (ev) {
            if (ev && ev.type === 'click' && !this.isConnected && take(this)) return false;
            return origDispatch.call(this, ev);
        });
    }
})();"""
        @Volatile
        var current: WeakReference<MainActivity>? = null
    }
}
