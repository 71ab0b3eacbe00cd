/*
 * Exercises the bridge's USB calls against a simulated device under Robolectric. DeviceSide
 * replaces the UsbDeviceConnection shadow and answers transfers through two static queues: the
 * test puts bytes into toHost for the bridge to read, and takes what the bridge wrote from
 * fromHost. UsbTest builds a fake UsbDevice with one bulk IN and one bulk OUT endpoint and
 * registers it without permission before every test. grant then delivers the permission broadcast
 * the bridge waits for. The tests cover listing, opening, bulk and control transfers, interface
 * selection, detach, teardown and bad input.
 */
package io.garrelio.sgappsbridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Plays the USB device's side of a connection; Robolectric's own shadow ignores direction. */
@Implements(UsbDeviceConnection::class)
class DeviceSide : ShadowUsbDeviceConnection() {
    companion object {
        /**
         * Companion state is shared by every connection and every test, so attach clears it before
         * each test.
         */
        val toHost = LinkedBlockingQueue<ByteArray>()
        val fromHost = LinkedBlockingQueue<ByteArray>()
        /**
         * Counts bulk reads still waiting, so close can tell whether it arrived during a read.
         */
        val reading = AtomicInteger()
        /**
         * Set from whichever thread calls close and read later on the test thread.
         */
        @Volatile var closedWhileReading = false
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // An OUT transfer records exactly length bytes, not the whole buffer, and reports all of
        // them as written.
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            fromHost.put(buffer.copyOf(length))
            return length
        }
        reading.incrementAndGet()
        try {
            // Waits up to the caller's timeout for bytes from the test, and returns -1 if none
            // arrive, the negative result a failed transfer gives.
            val data = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            // Assumes the queued chunk fits the caller's buffer. For example, bytes 9 and 8 land
            // in a 64-byte read and 2 is returned.
            data.copyInto(buffer)
            return data.size
        } finally {
            // Decremented in finally, so the count drops back even when the wait is interrupted.
            reading.decrementAndGet()
        }
    }

    @Implementation
    fun close() {
        // Only records the state; nothing is torn down here.
        if (reading.get() > 0) closedWhileReading = true
    }

    /** Answers an IN request with its request number and value; takes an OUT request's data. */
    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int
    ): Int {
        // Bit 0x80 of the request type marks device-to-host. When it is clear the host is sending,
        // so its data is recorded like a bulk OUT.
        if (requestType and 0x80 == 0) {
            fromHost.put(buffer.copyOf(length))
            return length
        }
        // Echoing the request and value shows which setup reached the device: request 5 with value
        // 7 comes back as the bytes 5, 7.
        byteArrayOf(request.toByte(), value.toByte()).copyInto(buffer)
        return 2
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSide::class])
class UsbTest {
    private val app = launchApp()
    private val bridge = app.bridge
    private val usb = app.activity.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Interface 0, alternate setting 0, with endpoint 0x81 (IN, because bit 7 is set) and endpoint
     * 0x02 (OUT).
     */
    private val device = device("/dev/bus/usb/001/002", iface(0, 0, 0x81, 0x02))
    private val name = device.deviceName

    /** An interface's alternate setting, as Android lists it, with a bulk endpoint at each address. */
    private fun iface(number: Int, setting: Int, vararg addresses: Int) =
        UsbInterface(number, setting, "data", 0xff, 0, 0).apply {
            // Direction comes from bit 7 of each address, so 0x81 and 0x83 are IN while 0x02 and
            // 0x04 are OUT. All endpoints are bulk with 64-byte packets.
            setEndpoints(Array(addresses.size) { UsbEndpoint(addresses[it], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) })
        }

    private fun device(path: String, vararg interfaces: UsbInterface): UsbDevice {
        // A single configuration with value 1 holds every given interface, and
        // usbSelectConfiguration later expects value 1.
        val config = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(*interfaces)) }
        // Vendor 0x1234 and product 0x5678; the info check below reads the product id.
        return UsbDevice.Builder(path, 0x1234, 0x5678, 0xff, 0, 0, "Maker", "Gadget",
            "1.0", arrayOf(config), "SN1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "SN1"
            })
    }

    @Before
    fun attach() {
        DeviceSide.toHost.clear()
        DeviceSide.fromHost.clear()
        // Reset because the companion's state outlives each test instance.
        DeviceSide.closedWhileReading = false
        // Registered without permission, so each test decides whether to grant it.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
    }

    private fun json(s: String) = JSONObject(s)
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun grant() {
        // The shadow grants permission first, so the bridge's later checks see it.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // FLAG_NO_CREATE fetches the PendingIntent the bridge already registered for its
        // permission broadcast instead of creating one. That makes grant work only after the page
        // has called usbRequestPermission.
        val asked = PendingIntent.getBroadcast(app.activity, 0,
            Intent("io.garrelio.sgappsbridge.USB_PERMISSION").setPackage(app.activity.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
        // Sends the device and granted set to true, as the system would, so the bridge's receiver
        // fires.
        asked.send(app.activity, 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // The broadcast reaches the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pageAsksPermissionThenOpensWritesReadsAndCloses() {
        val listed = json(bridge.usbList()).getJSONArray("devices").getJSONObject(0)
        assertEquals(name, listed.getString("deviceId"))
        assertEquals(false, listed.getBoolean("hasPermission"))
        val endpoints = listed.getJSONArray("configurations").getJSONObject(0)
            .getJSONArray("interfaces").getJSONObject(0).getJSONArray("endpoints")
        assertEquals("in", endpoints.getJSONObject(0).getString("direction"))
        assertEquals(0x5678, json(bridge.usbDeviceInfo(name)).getInt("productId"))

        // Opening before permission is granted fails with permission_required.
        assertEquals("permission_required", json(bridge.usbOpen(name, "", "")).getString("message"))
        assertEquals("requested", json(bridge.usbRequestPermission(name, "onPerm")).getString("status"))
        grant()
        val result = app.event("permission_result")
        assertEquals("permission_result", result.getString("type"))
        assertEquals(true, result.getBoolean("granted"))

        val id = json(bridge.usbOpen(name, "", "")).getString("connectionId")
        // Hex bytes may be separated by spaces: "01 02 03" writes 3 bytes.
        assertEquals(3, json(bridge.usbWriteHex(id, "01 02 03")).getInt("bytesWritten"))
        bridge.usbWriteBase64(id, b64(byteArrayOf(4)))
        // Each write reaches the device as its own chunk, in order.
        assertArrayEquals(byteArrayOf(1, 2, 3), DeviceSide.fromHost.take())
        assertArrayEquals(byteArrayOf(4), DeviceSide.fromHost.take())
        DeviceSide.toHost.put(byteArrayOf(9, 8))
        // Asks for up to 64 bytes within 1000 ms and gets the two queued bytes back in base64.
        assertEquals(b64(byteArrayOf(9, 8)), json(bridge.usbRead(id, 64, 1000)).getString("data"))

        // 0xC0 is a vendor request with the IN bit set, so DeviceSide echoes request 5 and value
        // 7.
        val setupIn = JSONObject().put("bmRequestType", 0xC0).put("bRequest", 5).put("wValue", 7)
        assertEquals(b64(byteArrayOf(5, 7)), json(bridge.usbControlTransfer(id, setupIn.toString())).getString("data"))
        // 0x40 has the IN bit clear, so the single data byte goes to the device.
        val setupOut = JSONObject().put("bmRequestType", 0x40).put("bRequest", 1).put("dataBase64", b64(byteArrayOf(6)))
        assertEquals(1, json(bridge.usbControlTransfer(id, setupOut.toString())).getInt("bytesWritten"))
        assertArrayEquals(byteArrayOf(6), DeviceSide.fromHost.take())

        val status = json(bridge.usbStatus(id))
        // Only bulk bytes are counted: 2 read, and 3 + 1 = 4 written. The control transfers' 2
        // bytes in and 1 byte out are left out.
        assertEquals(2, status.getInt("bytesRead"))
        assertEquals(4, status.getInt("bytesWritten"))
        assertEquals(1, json(bridge.usbConnections()).getJSONArray("connections").length())
        assertEquals("ok", json(bridge.usbClose(id)).getString("status"))
        assertEquals(0, json(bridge.usbConnections()).getJSONArray("connections").length())
    }

    @Test
    fun openWithCallbackPushesOpenDataAndDetachThenClose() {
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // Naming a callback makes the bridge push events, and hex encoding delivers incoming data
        // as lowercase hex.
        val id = json(bridge.usbOpen(name, JSONObject().put("encoding", "hex").toString(), "onUsb"))
            .getString("connectionId")
        assertEquals(id, app.event("open").getString("connectionId"))
        // -1 is the byte 0xff, so the pushed data reads 0aff.
        DeviceSide.toHost.put(byteArrayOf(0x0a, -1))
        assertEquals("0aff", app.event("data").getString("data"))

        // Detaching the open device must report detach, then close the connection with reason
        // device_detached and forget its id.
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        assertEquals(name, app.event("detach").getString("deviceName"))
        assertEquals("device_detached", app.event("close").getString("reason"))
        // False means no bulk read was waiting when the bridge closed the connection.
        assertEquals(false, DeviceSide.closedWhileReading)
        assertEquals("unknown_connection_id", json(bridge.usbStatus(id)).getString("message"))
    }

    @Test
    fun configurationInterfaceAndAlternateSettingCallsAnswerForTheOpenDevice() {
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        val id = json(bridge.usbOpen(name, "", "")).getString("connectionId")
        // Selecting configuration 1 reaches the device as an empty OUT control transfer.
        assertEquals(1, json(bridge.usbSelectConfiguration(id, 1)).getInt("configurationValue"))
        assertArrayEquals(ByteArray(0), DeviceSide.fromHost.take())
        // Claiming interface 0 reports its IN endpoint 0x81, while index 3 lies past the device's
        // only interface.
        assertEquals(0x81, json(bridge.usbClaimInterface(id, 0)).getInt("endpointInAddress"))
        assertEquals("invalid_interface_index", json(bridge.usbClaimInterface(id, 3)).getString("message"))
        assertEquals(true, json(bridge.usbSetAlternateSetting(id, 0)).getBoolean("hasEndpointOut"))
        // The interface has only setting 0, so setting 2 is not found.
        assertEquals("alt_setting_not_found", json(bridge.usbSetAlternateSetting(id, 2)).getString("message"))
    }

    @Test
    fun openWithAnAlternateSettingUsesThatSettingOfTheChosenInterface() {
        // By index: 0 is interface 0, 1 and 2 are interface 1's settings 0 and 1, and 3 and 4 are
        // interface 2's settings 0 and 1. Index 3 with alternateSetting 1 must resolve to index 4,
        // whose endpoints are 0x83 and 0x04.
        val multi = device("/dev/bus/usb/001/003",
            iface(0, 0), iface(1, 0), iface(1, 1, 0x81, 0x02), iface(2, 0), iface(2, 1, 0x83, 0x04))
        shadowOf(usb).addOrUpdateUsbDevice(multi, true)
        val opened = json(bridge.usbOpen(multi.deviceName, "{\"interfaceIndex\":3,\"alternateSetting\":1}", ""))
        assertEquals(0x83, opened.getInt("endpointInAddress"))
        assertEquals(0x04, opened.getInt("endpointOutAddress"))
        assertEquals("ok", json(bridge.usbWriteHex(opened.getString("connectionId"), "01")).getString("status"))
        assertArrayEquals(byteArrayOf(1), DeviceSide.fromHost.take())
    }

    @Test
    fun destroyingTheActivityClosesItsConnections() {
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        bridge.usbOpen(name, "", "onUsb")
        // Destroying the activity closes every open connection, which leaves the list empty.
        app.controller.pause().stop().destroy()
        assertEquals(0, json(bridge.usbConnections()).getJSONArray("connections").length())
    }

    @Test
    fun badInputAndUnknownIdsGiveErrors() {
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // A device that already has permission answers already_granted, even with an empty
        // callback name.
        assertEquals("already_granted", json(bridge.usbRequestPermission(name, "")).getString("status"))
        assertEquals("unknown_device", json(bridge.usbOpen("/dev/none", "", "")).getString("message"))
        assertEquals("invalid_callback_name", json(bridge.usbOpen(name, "", "a b")).getString("message"))
        val id = json(bridge.usbOpen(name, "", "")).getString("connectionId")
        // A 0x prefix is not accepted as hex.
        assertEquals("invalid_hex", json(bridge.usbWriteHex(id, "0x0A")).getString("message"))
        assertEquals("unknown_connection_id", json(bridge.usbRead("usb-99", 1, 1)).getString("message"))
        // A request type alone is not enough; bRequest is required as well.
        assertEquals("missing_bmRequestType_or_bRequest",
            json(bridge.usbControlTransfer(id, "{\"bmRequestType\":192}")).getString("message"))
    }
}
