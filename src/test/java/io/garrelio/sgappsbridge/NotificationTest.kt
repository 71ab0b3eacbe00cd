/*
 * Drives the bridge's notification calls as the page would under Robolectric, and checks each one
 * against what the system NotificationManager holds. Each test gets a fresh app from launchApp,
 * and the fields take its bridge and the notification service from that app's activity. The tests
 * fire the posted PendingIntents themselves and then idle the main looper, because the resulting
 * broadcasts reach the receiver only once queued main-thread work runs. Channels, the permission
 * request, the receiver's lifetime and bad input each have their own test.
 */
package io.garrelio.sgappsbridge

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = launchApp()
    private val bridge = app.bridge
    private val system = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun json(s: String) = JSONObject(s)
    /**
     * Reads back from the system rather than from the bridge, so a notification the bridge reports
     * but never posted fails the size checks.
     */
    private fun shown(): List<Notification> = system.activeNotifications.map { it.notification }
    /**
     * Runs queued main-looper work. A sent PendingIntent delivers its broadcast only when this
     * runs, so every event check below follows a call to it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pageCreatesUpdatesAndClearsNotificationsAndGetsTheirEvents() {
        // One action is attached, so the posted notification must carry exactly one action titled
        // Yes. Both callbacks are named so that click and action events reach the page.
        val created = json(bridge.notificationCreate(JSONObject()
            .put("id", "n1").put("title", "Hello").put("body", "World")
            .put("clickCallback", "onClick").put("actionCallback", "onAction")
            .put("actions", JSONArray().put(JSONObject().put("actionId", "yes").put("title", "Yes")))
            .toString()))
        assertEquals("ok", created.getString("status"))
        val posted = shown().single()
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", posted.extras.getString(Notification.EXTRA_TEXT))
        // No channel is given, so the notification lands on the channel with id default.
        assertEquals("default", posted.channelId)
        assertEquals("Yes", posted.actions.single().title)
        // The bridge's own list reports the page's id n1, not the system's integer id.
        val listed = json(bridge.notificationList()).getJSONArray("notifications").getJSONObject(0)
        assertEquals("n1", listed.getString("id"))
        assertEquals(1, json(bridge.notificationStatus()).getInt("activeCount"))

        // With autoCancel false, the click below must leave n1 counted as active. Only the delete
        // intent sent afterwards brings the count to 0.
        bridge.notificationUpdate("n1", JSONObject().put("title", "Again").put("autoCancel", false)
            .put("clickCallback", "onClick").put("actionCallback", "onAction")
            .put("actions", JSONArray().put(JSONObject().put("actionId", "yes"))).toString())
        // The update replaces n1 in place, so exactly one notification is still shown.
        val updated = shown().single()
        assertEquals("Again", updated.extras.getString(Notification.EXTRA_TITLE))

        updated.contentIntent.send()
        idle()
        assertEquals("n1", app.event("click").getString("notificationId"))
        // A click also brings MainActivity forward, which shows up as the next started activity.
        val launched = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launched.component?.className)
        updated.actions.single().actionIntent.send()
        idle()
        assertEquals("yes", app.event("action").getString("actionId"))
        // The system sends the delete intent when the user dismisses a notification, and on
        // receiving it the bridge must drop n1 from its active count.
        updated.deleteIntent.send()
        idle()
        assertEquals(0, json(bridge.notificationStatus()).getInt("activeCount"))

        // A tap on an auto-cancel notification: the system removes it and sends no delete intent.
        bridge.notificationCreate("{\"id\":\"n4\",\"title\":\"Tap\",\"clickCallback\":\"onClick\"}")
        // The notification is picked by title because n1 has left only the bridge's count and may
        // still be in the system's list.
        shown().single { it.extras.getString(Notification.EXTRA_TITLE) == "Tap" }.contentIntent.send()
        idle()
        assertEquals("n4", app.event("click").getString("notificationId"))
        // n4 keeps auto-cancel, so the click alone must drop it from the count.
        assertEquals(0, json(bridge.notificationStatus()).getInt("activeCount"))

        bridge.notificationCreate("{\"id\":\"n2\"}")
        bridge.notificationCreate("{\"id\":\"n3\"}")
        // The size is measured rather than fixed, because n1 may still sit in the system's list.
        val before = shown().size
        bridge.notificationRemove("n2")
        assertEquals(before - 1, shown().size)
        // After n2 is removed, only n3 remains in the bridge's count, so cancel-all reports 1. It
        // must still clear everything the system shows, leaving 0.
        assertEquals(1, json(bridge.notificationCancelAll()).getInt("count"))
        assertEquals(0, shown().size)
    }

    @Test
    fun pageCreatesListsAndDeletesChannels() {
        // Importance 4 is checked against IMPORTANCE_HIGH below, so the number the page sends
        // reaches the system channel unchanged.
        bridge.notificationChannelCreate("{\"id\":\"alerts\",\"name\":\"Alerts\",\"importance\":4}")
        val channels = json(bridge.notificationChannelList()).getJSONArray("channels")
        val alerts = (0 until channels.length()).map { channels.getJSONObject(it) }.single { it.getString("id") == "alerts" }
        assertEquals("Alerts", alerts.getString("name"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel("alerts").importance)
        bridge.notificationChannelDelete("alerts")
        assertEquals(null, system.getNotificationChannel("alerts"))
        // An empty object is refused with a message that begins with invalid_arguments.
        assertTrue(json(bridge.notificationChannelCreate("{}")).getString("message").startsWith("invalid_arguments"))
    }

    @Test
    fun permissionRequestAnswersThroughTheActivityResult() {
        // Answers the requests still pending from launch first, so lastRequestedPermission below
        // can only be the bridge's own request.
        app.grantPendingPermissions()
        // With notifications disabled, the bridge has to ask instead of answering that permission
        // is already granted.
        shadowOf(system).setNotificationsEnabled(false)
        // A callback name containing parentheses is refused before anything is requested.
        assertEquals("invalid_callback_name", json(bridge.notificationRequestPermission("a(b)")).getString("message"))
        assertEquals("requested", json(bridge.notificationRequestPermission("onPerm")).getString("status"))
        // The test pins 1003 as the request code for this request.
        assertEquals(1003, shadowOf(app.activity).lastRequestedPermission.requestCode)
        app.grantPendingPermissions()
        // Granting delivers the result, which must run exactly one script: a call to onPerm inside
        // a try, with granted set to true.
        val answer = app.scripts(1).single()
        assertTrue(answer.startsWith("try { onPerm("))
        assertEquals(true, payload(answer).getBoolean("granted"))
    }

    @Test
    fun destroyingTheActivityUnregistersTheNotificationReceiver() {
        val host = shadowOf(RuntimeEnvironment.getApplication())
        // A local function, so the count is read again after the activity is destroyed. It counts
        // only receivers for the notification click action.
        fun receivers() = host.registeredReceivers.count { it.intentFilter.hasAction("io.garrelio.sgappsbridge.NOTIF_CLICK") }
        assertEquals(1, receivers())
        // Destroying the activity must unregister the receiver, which takes the count from 1 to 0.
        app.controller.pause().stop().destroy()
        assertEquals(0, receivers())
    }

    @Test
    fun invalidJsonIsRefusedAndNothingIsPosted() {
        // Malformed JSON and an empty string are both refused, and nothing reaches the system.
        assertTrue(json(bridge.notificationCreate("{not json")).getString("message").startsWith("invalid_arguments"))
        assertTrue(json(bridge.notificationUpdate("n1", "")).getString("message").startsWith("invalid_arguments"))
        assertEquals(0, shown().size)
    }
}
