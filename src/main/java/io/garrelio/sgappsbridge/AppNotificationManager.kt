/*
 * Connects a JavaScript page in a WebView to Android notifications. It turns JSON requests into
 * posted notifications and returns JSON status strings to the caller. Each notification it posts
 * is recorded in a registry under its string id, with a derived int id, its channel and any
 * callback names. Taps, action buttons and dismissals come back as package-scoped broadcasts to a
 * receiver that is registered at construction. The receiver reads the registry and calls the named
 * JavaScript functions on the WebView's thread. A permission request stores one pending callback
 * name, and deliverPermissionResult uses it up once the host activity passes on the result.
 */
package io.garrelio.sgappsbridge

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WebView is fetched through the provider at each use, so it can be replaced or be absent;
 * events that arrive while it is null reach no script.
 */
class AppNotificationManager(
    private val activity: Activity,
    private val webViewProvider: () -> WebView?
) {
    companion object {
        private const val TAG = "AppNotificationManager"
        /**
         * Public so the activity can match this code in its permission result and then call
         * deliverPermissionResult.
         */
        const val REQUEST_CODE_POST_NOTIFICATIONS = 1003
        private const val DEFAULT_CHANNEL_ID = "default"
        private const val DEFAULT_CHANNEL_NAME = "General notifications"
        /**
         * Only the first three entries of the "actions" array are considered.
         */
        private const val MAX_ACTIONS = 3
        /**
         * Limits entries in the registry, not the notifications the system currently shows.
         */
        private const val MAX_ACTIVE = 256
        /**
         * Callback names are spliced into script text as a function reference, so only identifier
         * characters and dots pass: "app.onNotif" matches, while "f(1)" fails on the parenthesis.
         */
        private val CALLBACK_NAME_RE = Regex("^[A-Za-z_\$][A-Za-z0-9_\$.]*$")

        private const val ACTION_CLICK = "io.garrelio.sgappsbridge.NOTIF_CLICK"
        private const val ACTION_BUTTON = "io.garrelio.sgappsbridge.NOTIF_ACTION"
        private const val ACTION_DISMISS = "io.garrelio.sgappsbridge.NOTIF_DISMISS"
        private const val EXTRA_NOTIF_ID = "notif_id"
        private const val EXTRA_ACTION_ID = "action_id"
    }

    /**
     * Holds what the receiver needs after posting, since the broadcast itself carries only the
     * string id and, for buttons, the action id.
     */
    private data class NotifMeta(
        val id: String,
        val intId: Int,
        val channelId: String,
        val clickCallback: String?,
        val actionCallback: String?,
        val clickUrl: String?,
        val groupId: String?,
        val autoCancel: Boolean
    )

    /**
     * The application context keeps the receiver registration and system services independent of
     * the activity instance.
     */
    private val context: Context = activity.applicationContext
    private val sysManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val compatManager = NotificationManagerCompat.from(context)

    /**
     * Both the receiver and the public methods read and write this map.
     */
    private val registry = ConcurrentHashMap<String, NotifMeta>()
    /**
     * Holds at most one pending name, so a second request before the result arrives replaces the
     * first.
     */
    private var permissionCallback: String? = null
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            intent ?: return
            val action = intent.action ?: return
            // Broadcasts without a notification id are ignored.
            val notifId = intent.getStringExtra(EXTRA_NOTIF_ID) ?: return

            // The entry is null when the notification was removed or never registered; the
            // handlers still run, but without callbacks or a URL.
            val meta = registry[notifId]

            when (action) {
                ACTION_CLICK -> {
                    // The system removes an auto-cancel notification on a tap without sending
                    // its delete intent.
                    if (meta?.autoCancel == true) registry.remove(notifId)
                    handleClick(meta, notifId)
                }
                ACTION_BUTTON -> {
                    // A button broadcast without an action id is dropped.
                    val actionId = intent.getStringExtra(EXTRA_ACTION_ID) ?: return
                    handleAction(meta, notifId, actionId)
                }
                // Swiping the notification away fires its delete intent, which ends tracking.
                ACTION_DISMISS -> registry.remove(notifId)
            }
        }
    }

    /**
     * The default channel must exist before any post that falls back to it.
     */
    init {
        ensureDefaultChannel()
        registerReceiver()
    }

    private fun registerReceiver() {
        // Guards against registering twice, which would deliver each broadcast twice.
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_CLICK)
            addAction(ACTION_BUTTON)
            addAction(ACTION_DISMISS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33, ContextCompat guards the receiver with this app's own signature permission.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // shutdown checks this flag, so unregistering happens at most once per registration.
        receiverRegistered = true
    }

    /**
     * Unregistering throws if the receiver is not registered, so the call is wrapped. Registry
     * entries are kept.
     */
    fun shutdown() {
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(receiver) }
            receiverRegistered = false
        }
    }

    private fun ensureDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is created only if absent, so an existing default channel keeps its
            // current settings.
            if (sysManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    DEFAULT_CHANNEL_ID,
                    DEFAULT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                sysManager.createNotificationChannel(ch)
            }
        }
    }

    /**
     * Maps the string hash to a non-negative int used as the system notification id. Negating
     * Int.MIN_VALUE overflows back to itself, so that case maps to 1. For example, "a" hashes to
     * 97 and gives 97.
     */
    private fun stableIntId(stringId: String): Int {
        val h = stringId.hashCode()
        return if (h == Int.MIN_VALUE) 1 else if (h < 0) -h else h
    }

    // ========================================================================
    // Public API
    // ========================================================================

    fun create(notificationJson: String): String {
        return try {
            val json = JSONObject(notificationJson)
            // A blank or missing id becomes "auto-" followed by the current epoch milliseconds.
            val id = json.optString("id", "").ifBlank { "auto-${System.currentTimeMillis()}" }
            // create and update post the same way; isUpdate only changes the "update" field in the
            // reply.
            buildAndPost(id, json, isUpdate = false)
        } catch (e: Throwable) {
            Log.e(TAG, "create failed: ${e.message}", e)
            err("invalid_arguments: ${e.message}")
        }
    }

    fun update(notificationId: String, notificationJson: String): String {
        return try {
            val json = JSONObject(notificationJson)
            // An id that is not yet registered is simply posted as a new notification.
            buildAndPost(notificationId, json, isUpdate = true)
        } catch (e: Throwable) {
            err("invalid_arguments: ${e.message}")
        }
    }

    fun remove(notificationId: String): String {
        val meta = registry.remove(notificationId)
        // Falls back to hashing the id, so a notification that is not in the registry can still be
        // cancelled. The reply is "ok" either way.
        val intId = meta?.intId ?: stableIntId(notificationId)
        compatManager.cancel(intId)
        return JSONObject().apply {
            put("status", "ok")
            put("id", notificationId)
        }.toString()
    }

    fun cancelAll(): String {
        // The count is taken before clearing and reflects registry entries, not cancelled system
        // notifications.
        val count = registry.size
        compatManager.cancelAll()
        registry.clear()
        return JSONObject().apply {
            put("status", "ok")
            put("count", count)
        }.toString()
    }

    fun list(): String {
        val out = JSONArray()
        for (sbn in sysManager.activeNotifications) {
            // Only this app's notifications are reported.
            if (sbn.packageName != context.packageName) continue
            // Linear scan by int id. Unmatched notifications report their numeric id as the id and
            // an empty channelId.
            val entry = registry.values.firstOrNull { it.intId == sbn.id }
            out.put(JSONObject().apply {
                put("id", entry?.id ?: sbn.id.toString())
                put("intId", sbn.id)
                put("channelId", entry?.channelId ?: "")
                put("postTime", sbn.postTime)
                val extras = sbn.notification.extras
                put("title", extras.getString(Notification.EXTRA_TITLE) ?: "")
                put("body", extras.getString(Notification.EXTRA_TEXT) ?: "")
            })
        }
        return JSONObject().apply {
            put("status", "ok")
            put("notifications", out)
        }.toString()
    }

    fun status(): String {
        val permitted = compatManager.areNotificationsEnabled()
        val channels = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (ch in sysManager.notificationChannels) {
                channels.put(JSONObject().apply {
                    put("id", ch.id)
                    put("name", ch.name?.toString() ?: "")
                    put("importance", ch.importance)
                })
            }
        }
        return JSONObject().apply {
            put("status", "ok")
            put("permitted", permitted)
            put("channels", channels)
            put("maxActive", MAX_ACTIVE)
            // activeCount is the registry size, not the number of notifications currently shown.
            put("activeCount", registry.size)
        }.toString()
    }

    fun requestPermission(callbackName: String): String {
        // Before Android 13 the reply is immediate, and no callback is ever invoked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // No POST_NOTIFICATIONS runtime permission before Android 13.
            return JSONObject().apply {
                put("status", "ok")
                put("granted", compatManager.areNotificationsEnabled())
            }.toString()
        }

        // The name is validated only on Android 13 and later, where it will actually be called.
        if (callbackName.isBlank() || !CALLBACK_NAME_RE.matches(callbackName)) {
            return err("invalid_callback_name")
        }

        // When notifications are already enabled, the callback is not called either.
        if (compatManager.areNotificationsEnabled()) {
            return JSONObject().apply {
                put("status", "ok")
                put("granted", true)
                put("note", "already_granted")
            }.toString()
        }

        // Stored before the request so that deliverPermissionResult can find it. If the request
        // throws, it is cleared.
        permissionCallback = callbackName
        return try {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_POST_NOTIFICATIONS
            )
            // "requested" means the answer arrives later through the callback.
            JSONObject().apply { put("status", "requested") }.toString()
        } catch (e: Throwable) {
            permissionCallback = null
            err("request_failed: ${e.message}")
        }
    }

    fun deliverPermissionResult(granted: Boolean) {
        // Cleared before invoking, so repeated results run the callback only once.
        val cb = permissionCallback ?: return
        permissionCallback = null
        val payload = JSONObject().apply {
            put("status", "ok")
            put("granted", granted)
        }
        invokeJsCallback(cb, payload)
    }

    fun channelCreate(channelJson: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return JSONObject().apply {
                put("status", "ok")
                put("note", "channels_not_supported_pre_oreo")
            }.toString()
        }
        return try {
            val json = JSONObject(channelJson)
            // getString throws when "id" is missing, which the catch reports as invalid_arguments.
            val cid = json.getString("id")
            val cname = json.optString("name", cid)
            // The importance value is passed to the channel unchecked.
            val importance = json.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT)
            val channel = NotificationChannel(cid, cname, importance)
            json.optString("description")?.takeIf { it.isNotBlank() }?.let {
                channel.description = it
            }
            // For an existing id, the system keeps the channel and updates only some fields, such
            // as name and description.
            sysManager.createNotificationChannel(channel)
            JSONObject().apply {
                put("status", "ok")
                put("id", cid)
            }.toString()
        } catch (e: Throwable) {
            err("invalid_arguments: ${e.message}")
        }
    }

    fun channelList(): String {
        val out = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (ch in sysManager.notificationChannels) {
                out.put(JSONObject().apply {
                    put("id", ch.id)
                    put("name", ch.name?.toString() ?: "")
                    put("description", ch.description ?: "")
                    put("importance", ch.importance)
                })
            }
        }
        return JSONObject().apply {
            put("status", "ok")
            put("channels", out)
        }.toString()
    }

    /**
     * Replies "ok" whether or not the channel existed, and on every API level.
     */
    fun channelDelete(channelId: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sysManager.deleteNotificationChannel(channelId)
        }
        return JSONObject().apply {
            put("status", "ok")
            put("id", channelId)
        }.toString()
    }

    // ========================================================================
    // Build + post
    // ========================================================================

    private fun buildAndPost(id: String, json: JSONObject, isUpdate: Boolean): String {
        // Existing ids may still be reposted at the cap. With 256 entries, updating a registered
        // id goes ahead, while a new id is rejected.
        if (registry.size >= MAX_ACTIVE && !registry.containsKey(id)) {
            return err("max_active_reached")
        }

        val channelId = json.optString("channelId").ifBlank { DEFAULT_CHANNEL_ID }
        val title = json.optString("title")
        val body = json.optString("body")
        val priority = json.optInt("priority", 0)
        val ongoing = json.optBoolean("ongoing", false)
        val autoCancel = json.optBoolean("autoCancel", true)
        val groupId = json.optString("groupId").takeIf { it.isNotBlank() }
        val groupSummary = json.optBoolean("groupSummary", false)
        // A callback name that does not match is dropped silently rather than reported as an
        // error.
        val clickCallback = json.optString("clickCallback")
            .takeIf { it.isNotBlank() && CALLBACK_NAME_RE.matches(it) }
        val actionCallback = json.optString("actionCallback")
            .takeIf { it.isNotBlank() && CALLBACK_NAME_RE.matches(it) }
        val clickUrl = json.optString("clickUrl").takeIf { it.isNotBlank() }

        val intId = stableIntId(id)

        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(priority)
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)

        groupId?.let { builder.setGroup(it) }
        if (groupSummary) builder.setGroupSummary(true)

        json.optString("subText").takeIf { it.isNotBlank() }?.let { builder.setSubText(it) }

        json.optString("bigText").takeIf { it.isNotBlank() }?.let {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
        }

        // bigPicture is base64 image data. Decode failures are swallowed. A decoded picture
        // replaces any bigText style, because the later setStyle wins.
        json.optString("bigPicture").takeIf { it.isNotBlank() }?.let {
            runCatching {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                bmp?.let { b ->
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(b))
                }
            }
        }

        val pMax = json.optInt("progressMax", -1)
        val pCur = json.optInt("progressCurrent", -1)
        // A progress bar appears only when both values are present and non-negative, for example
        // max 100 and current 40.
        if (pMax >= 0 && pCur >= 0) {
            builder.setProgress(pMax, pCur, json.optBoolean("progressIndeterminate", false))
        }

        val clickIntent = Intent(ACTION_CLICK).apply {
            // Restricting the intent to this package lets it reach the unexported receiver.
            setPackage(context.packageName)
            putExtra(EXTRA_NOTIF_ID, id)
        }
        // Using intId as the request code gives each notification its own click PendingIntent.
        // With FLAG_UPDATE_CURRENT, reposting the same id refreshes its extras.
        builder.setContentIntent(
            PendingIntent.getBroadcast(context, intId, clickIntent, pendingFlags())
        )

        val dismissIntent = Intent(ACTION_DISMISS).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_NOTIF_ID, id)
        }
        // XOR with a constant yields a request code distinct from the click one.
        builder.setDeleteIntent(
            PendingIntent.getBroadcast(context, intId xor 0x55aa, dismissIntent, pendingFlags())
        )

        val actionsArr = json.optJSONArray("actions")
        if (actionsArr != null) {
            // Skipped entries still count toward the limit: for [invalid, a, b, c], only a and b
            // become buttons.
            val n = min(actionsArr.length(), MAX_ACTIONS)
            for (i in 0 until n) {
                val a = actionsArr.optJSONObject(i) ?: continue
                val aid = a.optString("actionId")
                if (aid.isBlank()) continue
                val atitle = a.optString("title", aid)
                val ai = Intent(ACTION_BUTTON).apply {
                    setPackage(context.packageName)
                    putExtra(EXTRA_NOTIF_ID, id)
                    putExtra(EXTRA_ACTION_ID, aid)
                }
                // Combining the action id hash with intId gives each button its own PendingIntent,
                // so the action_id extras do not overwrite one another.
                val pi = PendingIntent.getBroadcast(
                    context, (aid.hashCode() xor intId), ai, pendingFlags()
                )
                builder.addAction(
                    NotificationCompat.Action.Builder(android.R.drawable.ic_menu_more, atitle, pi).build()
                )
            }
        }

        // The registry is written only after notify succeeds. A SecurityException leaves it
        // untouched, and other exceptions reach the caller's catch.
        return try {
            compatManager.notify(intId, builder.build())
            registry[id] = NotifMeta(
                id = id,
                intId = intId,
                channelId = channelId,
                clickCallback = clickCallback,
                actionCallback = actionCallback,
                clickUrl = clickUrl,
                groupId = groupId,
                autoCancel = autoCancel
            )
            JSONObject().apply {
                put("status", "ok")
                put("id", id)
                put("intId", intId)
                put("update", isUpdate)
            }.toString()
        } catch (e: SecurityException) {
            err("permission_denied")
        }
    }

    // ========================================================================
    // Event delivery
    // ========================================================================

    private fun handleClick(meta: NotifMeta?, notifId: String) {
        // Bring activity to front.
        runCatching {
            // The flags reuse the existing task and activity instead of stacking a new copy.
            val launch = Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }
            context.startActivity(launch)
        }

        // Navigate to clickUrl if set, then notify the JS callback if set.
        val url = meta?.clickUrl
        if (url != null) {
            val wv = webViewProvider()
            // loadUrl must run on the WebView's thread. The provider is asked again inside the
            // posted block so the current WebView is used.
            wv?.post { runCatching { webViewProvider()?.loadUrl(url) } }
        }
        meta?.clickCallback?.let {
            val payload = JSONObject().apply {
                put("type", "click")
                put("notificationId", notifId)
                meta.clickUrl?.let { url -> put("clickUrl", url) }
            }
            invokeJsCallback(it, payload)
        }
    }

    private fun handleAction(meta: NotifMeta?, notifId: String, actionId: String) {
        // Without an actionCallback, button taps have no effect. The entry stays registered
        // because a button does not dismiss the notification.
        meta?.actionCallback?.let {
            val payload = JSONObject().apply {
                put("type", "action")
                put("notificationId", notifId)
                put("actionId", actionId)
            }
            invokeJsCallback(it, payload)
        }
    }

    /**
     * The payload's JSON text is a valid JavaScript object literal. The try/catch turns a missing
     * or failing function into a console error instead of an uncaught exception.
     */
    private fun invokeJsCallback(callbackName: String, payload: JSONObject) {
        val wv = webViewProvider() ?: return
        wv.post {
            runCatching {
                wv.evaluateJavascript(
                    "try { $callbackName($payload); } catch (e) { console.error(e); }",
                    null
                )
            }
        }
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private fun err(message: String): String = JSONObject().apply {
        // Every failure reply has this shape, with "status" set to "error" and a short code in
        // "message".
        put("status", "error")
        put("message", message)
    }.toString()

    private fun pendingFlags(): Int {
        // FLAG_IMMUTABLE is required when targeting Android 12 and later. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching existing PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
