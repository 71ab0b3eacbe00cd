/*
 * Bridges Android's USB host API to a WebView page: each public method takes plain strings and
 * returns a JSON string, and the checked failures come back as {status:"error", message, target}
 * built by errJson. Opened connections live in a concurrent map under generated "usb-N" ids. Each
 * ConnState there is shared by the calling thread, an optional per-connection read thread and the
 * broadcast receiver. The receiver is registered at construction; it routes permission results to
 * callbacks stored by usbRequestPermission and closes the connections of a detached device. Events
 * reach the page as a script call to a validated callback name, run on the UI thread; closeAll
 * closes every connection and unregisters the receiver.
 */
package io.garrelio.sgappsbridge

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebView

import androidx.core.content.ContextCompat

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/**
 * Native, low-level USB host support exposed to the web page.
 *
 * Lifecycle per device: request permission → open (claim interface,
 * pick bulk endpoints) → bulk / control transfers → close.
 *
 * `usbOpen` refuses devices the user has not granted access to via
 * `UsbManager.requestPermission()`. Endpoint data is passed through as
 * raw bytes (Base64 or hex) without parsing.
 *
 * Pull (polled reads) and push (JS callback) modes: when a callback
 * name is given on open, a background read loop pushes data, open,
 * close and detach events to it; otherwise the page polls `usbRead`.
 *
 * All state is in-memory and scoped to the Activity instance.
 */
class UsbHostManager(
    private val activity: Activity,
    private val webViewProvider: () -> WebView?
) {

    private val usb: UsbManager =
        activity.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Open connections keyed by the generated "usb-N" id, not by device name, so one device can
     * appear under several ids; closeInternal is the only place that removes entries.
     */
    private val connections = ConcurrentHashMap<String, ConnState>()
    /**
     * Maps a device name (the key of UsbManager.deviceList) to the callback waiting for its
     * permission result. Only one callback is held per device, so a second request before the
     * answer replaces the first; handlePermissionResult removes the entry when the answer arrives.
     */
    private val pendingPermissionCallbacks = ConcurrentHashMap<String, String>()
    /**
     * Incremented before use, so the first id is "usb-1"; ids are never reused within one instance
     * even after a connection closes.
     */
    private val idCounter = AtomicLong(0)

    /**
     * Read and written from different threads (construction and closeAll), hence volatile; it
     * stops a second registration and an unregister of a receiver that was never registered.
     */
    @Volatile
    private var receiverRegistered = false

    /**
     * Runs on the main thread for both actions it was registered for; any other action falls
     * through the when and is ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> handlePermissionResult(intent)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> handleDetach(intent)
            }
        }
    }

    init {
        registerReceiverIfNeeded()
    }

    /**
     * The filter holds both the app-private permission action and the system detach broadcast, so
     * one receiver serves both paths.
     */
    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33, ContextCompat guards the receiver with this app's own signature
            // permission; the system's detach broadcast still reaches it.
            ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        receiverRegistered = true
    }

    /**
     * UsbManager.deviceList is keyed by device name, and that name is the deviceId the page passes
     * back to every other device-level call.
     */
    fun usbList(): String {
        val arr = JSONArray()
        for ((name, dev) in usb.deviceList) {
            arr.put(deviceJson(name, dev, usb.hasPermission(dev)))
        }
        return JSONObject().put("devices", arr).toString()
    }

    /**
     * An empty callbackName is allowed and means no callback; a non-empty one must match
     * CALLBACK_NAME_RE before anything is stored or invoked, because it is later spliced verbatim
     * into a script.
     */
    fun usbRequestPermission(deviceId: String, callbackName: String): String {
        if (callbackName.isNotEmpty() && !CALLBACK_NAME_RE.matches(callbackName)) {
            return errJson(deviceId, "invalid_callback_name")
        }
        val device = usb.deviceList[deviceId]
            ?: return errJson(deviceId, "unknown_device")
        // When access already exists no system dialog is shown; the callback still gets a
        // permission_result event so the page can use one code path for both cases.
        if (usb.hasPermission(device)) {
            if (callbackName.isNotEmpty()) {
                invokeCallback(
                    callbackName,
                    JSONObject()
                        .put("type", "permission_result")
                        .put("deviceId", deviceId)
                        .put("granted", true)
                )
            }
            return JSONObject()
                .put("status", "already_granted")
                .put("deviceId", deviceId)
                .toString()
        }
        if (callbackName.isNotEmpty()) {
            pendingPermissionCallbacks[deviceId] = callbackName
        }
        // The permission result is delivered only to this package.
        val perm = Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName)
        // Android 12 and later require an explicit mutability flag, and the USB system service
        // writes the device and granted extras into the intent, so it must be mutable; request
        // code 0 with FLAG_UPDATE_CURRENT makes every request reuse one PendingIntent.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val pi = PendingIntent.getBroadcast(activity, 0, perm, piFlags)
        usb.requestPermission(device, pi)
        return JSONObject()
            .put("status", "requested")
            .put("deviceId", deviceId)
            .toString()
    }

    /**
     * Steps run in a fixed order: limits and callback check, device and permission lookup,
     * openDevice, optional SET_CONFIGURATION, claimInterface, optional alternate setting, endpoint
     * choice, registration. Every failure after openDevice closes the handle before returning, so
     * no half-open connection is left behind.
     */
    fun usbOpen(deviceId: String, optionsJson: String, callbackName: String): String {
        if (connections.size >= MAX_CONNECTIONS) {
            return errJson(deviceId, "max_connections_reached")
        }
        val cb: String? = callbackName.ifEmpty { null }
        if (cb != null && !CALLBACK_NAME_RE.matches(cb)) {
            return errJson(deviceId, "invalid_callback_name")
        }
        val device = usb.deviceList[deviceId]
            ?: return errJson(deviceId, "unknown_device")
        if (!usb.hasPermission(device)) {
            return errJson(deviceId, "permission_required")
        }
        val opts = parseOpts(optionsJson)
        // Clamps rather than rejects the index: for a device with 2 interfaces, 5 becomes 1 and -3
        // becomes 0.
        val ifaceIndex = opts.interfaceIndex
            .coerceIn(0, device.interfaceCount - 1)
        val iface: UsbInterface = device.getInterface(ifaceIndex)
        val conn = usb.openDevice(device)
            ?: return errJson(deviceId, "open_failed")
        // The configuration is set before the interface is claimed because a configuration change
        // resets the device's interfaces; -1, the parsed default, skips this step.
        if (opts.configurationValue >= 0) {
            if (!setConfigurationViaCtrl(conn, opts.configurationValue, opts.timeoutMs)) {
                try { conn.close() } catch (_: Exception) {}
                return errJson(deviceId, "setConfiguration_failed")
            }
        }
        // Passing true forces the claim, detaching any kernel driver bound to the interface.
        if (!conn.claimInterface(iface, true)) {
            try { conn.close() } catch (_: Exception) {}
            return errJson(deviceId, "claim_interface_failed")
        }
        // If no interface matches the requested alternate setting, setInterface is applied to the
        // base interface instead; only a false result or an exception aborts the open.
        if (opts.alternateSetting > 0) {
            val altIface = try {
                findAltSetting(device, iface.id, opts.alternateSetting)
            } catch (_: Throwable) {
                null
            }
            val ok = try {
                conn.setInterface(altIface ?: iface)
            } catch (_: Throwable) {
                false
            }
            if (!ok) {
                try { conn.releaseInterface(iface) } catch (_: Exception) {}
                try { conn.close() } catch (_: Exception) {}
                return errJson(deviceId, "setAltSetting_failed")
            }
        }
        // The lookup is repeated so endpoints come from the alternate-setting interface, whose
        // endpoint set can differ from alternate 0; it falls back to the base interface when no
        // match exists.
        val effectiveIface = if (opts.alternateSetting > 0)
            (findAltSetting(device, iface.id, opts.alternateSetting) ?: iface) else iface
        val (epIn, epOut) = pickEndpoints(effectiveIface, opts.endpointIn, opts.endpointOut)
        val id = "usb-" + idCounter.incrementAndGet()
        val st = ConnState(
            id = id,
            deviceName = device.deviceName,
            vendorId = device.vendorId,
            productId = device.productId,
            callbackName = cb,
            encoding = opts.encoding,
            readBufferBytes = opts.readBufferKb * 1024,
            timeoutMs = opts.timeoutMs,
            connection = conn,
            iface = effectiveIface,
            endpointIn = epIn,
            endpointOut = epOut
        )
        // The connection is registered before the open event fires so a callback that calls
        // straight back into usbStatus or usbRead finds it.
        connections[id] = st
        fireEvent(st, "open", JSONObject().apply {
            put("deviceName", device.deviceName)
            put("vendorId", device.vendorId)
            put("productId", device.productId)
            put("interfaceIndex", ifaceIndex)
            put("endpointIn", epIn?.address ?: -1)
            put("endpointOut", epOut?.address ?: -1)
        })
        // The background read loop starts only in push mode and only when a bulk IN endpoint was
        // found; otherwise reads happen on demand through usbRead.
        if (cb != null && epIn != null) {
            startReadLoop(st)
        }
        return JSONObject()
            .put("connectionId", id)
            .put("status", "open")
            .put("hasEndpointIn", epIn != null)
            .put("hasEndpointOut", epOut != null)
            .put("endpointInAddress", epIn?.address ?: -1)
            .put("endpointOutAddress", epOut?.address ?: -1)
            .toString()
    }

    fun usbWriteHex(connectionId: String, hexString: String): String {
        // Any non-hex character is stripped first, so separators are tolerated: "0a ff" becomes
        // "0aff" and yields bytes 0x0A, 0xFF, while "0A ff:3" leaves five digits and is rejected
        // as invalid_hex.
        val cleaned = hexString.replace(Regex("[^0-9A-Fa-f]"), "")
        if (cleaned.length % 2 != 0) {
            return errJson(connectionId, "invalid_hex")
        }
        val data = ByteArray(cleaned.length / 2)
        for (i in data.indices) {
            val hi = Character.digit(cleaned[i * 2], 16)
            val lo = Character.digit(cleaned[i * 2 + 1], 16)
            // Each byte is the high digit times 16 plus the low digit: "ff" gives 15*16+15 = 255,
            // which toByte stores as -1.
            data[i] = ((hi shl 4) + lo).toByte()
        }
        return doWrite(connectionId, data)
    }

    /**
     * Any decode exception, including malformed padding, becomes an invalid_base64 error carrying
     * the decoder's message.
     */
    fun usbWriteBase64(connectionId: String, base64: String): String {
        return try {
            val data = Base64.decode(base64, Base64.DEFAULT)
            doWrite(connectionId, data)
        } catch (e: Exception) {
            errJson(connectionId, "invalid_base64: " + (e.message ?: "decode_failed"))
        }
    }

    /**
     * Shared by both write entry points: it checks the id, the open state, an OUT endpoint and the
     * handle in that order. It then issues a single bulkTransfer on the calling thread, which
     * blocks up to the connection's timeoutMs.
     */
    private fun doWrite(connectionId: String, data: ByteArray): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") {
            return errJson(connectionId, "connection_not_open")
        }
        val epOut = st.endpointOut
            ?: return errJson(connectionId, "no_bulk_out_endpoint")
        val conn = st.connection
            ?: return errJson(connectionId, "connection_not_available")
        return try {
            // One transfer only, so a short write is reported as the smaller byte count, not
            // retried; a negative result is an error.
            val transferred = conn.bulkTransfer(epOut, data, data.size, st.timeoutMs)
            if (transferred < 0) {
                return errJson(connectionId, "bulk_transfer_failed")
            }
            st.bytesWritten.addAndGet(transferred.toLong())
            JSONObject()
                .put("status", "ok")
                .put("connectionId", connectionId)
                .put("bytesWritten", transferred)
                .toString()
        } catch (e: Exception) {
            errJson(connectionId, "write_error: " + (e.message ?: "unknown"))
        }
    }

    /**
     * Three outcomes in order: drain queued chunks if any, report an empty result in push mode, or
     * otherwise block on one bulk IN transfer on the calling thread. Every data payload is Base64
     * here regardless of the connection's encoding option.
     */
    fun usbRead(connectionId: String, maxBytes: Int, timeoutMs: Int): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        if (!st.pulledBuffer.isEmpty()) {
            // Chunks are copied into one buffer up to take bytes. With take 10 and queued chunks
            // of 6 and 8 bytes, 6 are copied and then 4 of the next chunk, and its 4 unread bytes
            // are put back with offer before the loop stops.
            val take = maxOf(1, maxBytes)
            val out = ByteArray(take)
            var off = 0
            while (off < take && !st.pulledBuffer.isEmpty()) {
                val chunk = st.pulledBuffer.poll() ?: break
                val n = minOf(chunk.size, take - off)
                System.arraycopy(chunk, 0, out, off, n)
                off += n
                if (n < chunk.size) {
                    st.pulledBuffer.offer(chunk.copyOfRange(n, chunk.size))
                    break
                }
            }
            // In this branch eof means only that the connection is no longer open; the queued
            // bytes are still delivered.
            return JSONObject()
                .put("data", Base64.encodeToString(out.copyOf(off), Base64.NO_WRAP))
                .put("bytesRead", off)
                .put("eof", st.state != "open")
                .toString()
        }
        // In push mode the read loop owns the IN endpoint, so a pulled transfer is not attempted
        // and the page is told why through the note field.
        if (st.callbackName != null) {
            return JSONObject()
                .put("data", "")
                .put("bytesRead", 0)
                .put("eof", st.state != "open")
                .put("note", "push_mode_active_no_pull_transfer")
                .toString()
        }
        val epIn = st.endpointIn
            ?: return errJson(connectionId, "no_bulk_in_endpoint")
        val conn = st.connection
            ?: return errJson(connectionId, "connection_not_available")
        // maxBytes and timeoutMs of 0 or below are raised to 1, so a transfer always has a buffer
        // and a finite wait.
        val max = maxOf(1, maxBytes)
        val buf = ByteArray(max)
        return try {
            // bulkTransfer returns a negative value on failure, which is reported as eof with zero
            // bytes rather than as an error object.
            val bytesRead = conn.bulkTransfer(epIn, buf, max, maxOf(1, timeoutMs))
            val respData = if (bytesRead > 0) buf.copyOf(bytesRead) else byteArrayOf()
            if (bytesRead > 0) st.bytesRead.addAndGet(bytesRead.toLong())
            JSONObject()
                .put("data", Base64.encodeToString(respData, Base64.NO_WRAP))
                .put("bytesRead", maxOf(0, bytesRead))
                .put("eof", bytesRead < 0)
                .toString()
        } catch (e: Exception) {
            errJson(connectionId, "read_error: " + (e.message ?: "unknown"))
        }
    }

    /**
     * The close event is sent to a push callback before this returns; closeInternal ignores a
     * connection that is already closed.
     */
    fun usbClose(connectionId: String): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        closeInternal(st, "user_close")
        return JSONObject().put("status", "ok").put("connectionId", connectionId).toString()
    }

    /**
     * lastError is included only when it is non-null; counters are read from the atomics at call
     * time.
     */
    fun usbStatus(connectionId: String): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        return JSONObject()
            .put("connectionId", st.id)
            .put("state", st.state)
            .put("deviceName", st.deviceName)
            .put("vendorId", st.vendorId)
            .put("productId", st.productId)
            .put("bytesRead", st.bytesRead.get())
            .put("bytesWritten", st.bytesWritten.get())
            .apply {
                if (st.lastError != null) put("lastError", st.lastError)
            }
            .toString()
    }

    /**
     * Iterates the concurrent map directly, so the list reflects a point in time while other
     * threads open or close connections.
     */
    fun usbConnections(): String {
        val arr = JSONArray()
        for (st in connections.values) {
            arr.put(
                JSONObject()
                    .put("connectionId", st.id)
                    .put("state", st.state)
                    .put("deviceName", st.deviceName)
                    .put("vendorId", st.vendorId)
                    .put("productId", st.productId)
                    .put("bytesRead", st.bytesRead.get())
                    .put("bytesWritten", st.bytesWritten.get())
            )
        }
        return JSONObject().put("connections", arr).toString()
    }

    /**
     * Sends SET_CONFIGURATION on an already open connection; the claimed interface and chosen
     * endpoints in ConnState are left as they were.
     */
    fun usbSelectConfiguration(connectionId: String, configurationValue: Int): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") return errJson(connectionId, "connection_not_open")
        val conn = st.connection ?: return errJson(connectionId, "connection_not_available")
        return if (setConfigurationViaCtrl(conn, configurationValue, st.timeoutMs)) {
            JSONObject()
                .put("status", "ok")
                .put("connectionId", connectionId)
                .put("configurationValue", configurationValue)
                .toString()
        } else {
            errJson(connectionId, "setConfiguration_failed")
        }
    }

    /**
     * The device is looked up again by name because ConnState keeps only the name; if it has left
     * deviceList the call fails as device_gone.
     */
    fun usbClaimInterface(connectionId: String, interfaceIndex: Int): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") return errJson(connectionId, "connection_not_open")
        val conn = st.connection ?: return errJson(connectionId, "connection_not_available")
        val device = usb.deviceList[st.deviceName] ?: return errJson(connectionId, "device_gone")
        if (interfaceIndex < 0 || interfaceIndex >= device.interfaceCount) {
            return errJson(connectionId, "invalid_interface_index")
        }
        val newIface = device.getInterface(interfaceIndex)
        // The current interface is released before the new one is claimed, and exceptions from the
        // release are ignored.
        try {
            st.iface?.let { conn.releaseInterface(it) }
        } catch (_: Exception) {}
        val ok = try { conn.claimInterface(newIface, true) } catch (_: Throwable) { false }
        if (!ok) return errJson(connectionId, "claim_failed")
        // Endpoints are always auto-picked here (-1, -1): the first bulk IN and bulk OUT of the
        // new interface, whatever usbOpen chose before.
        val (epIn, epOut) = pickEndpoints(newIface, -1, -1)
        st.iface = newIface
        st.endpointIn = epIn
        st.endpointOut = epOut
        return JSONObject()
            .put("status", "ok")
            .put("connectionId", connectionId)
            .put("interfaceIndex", interfaceIndex)
            .put("hasEndpointIn", epIn != null)
            .put("hasEndpointOut", epOut != null)
            .put("endpointInAddress", epIn?.address ?: -1)
            .put("endpointOutAddress", epOut?.address ?: -1)
            .toString()
    }

    /**
     * The alternate setting is looked up under the interface number of the currently claimed
     * interface; a number the device lacks yields alt_setting_not_found without touching the
     * device.
     */
    fun usbSetAlternateSetting(connectionId: String, alternateSetting: Int): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") return errJson(connectionId, "connection_not_open")
        val conn = st.connection ?: return errJson(connectionId, "connection_not_available")
        val currentIface = st.iface ?: return errJson(connectionId, "no_interface_claimed")
        val device = usb.deviceList[st.deviceName] ?: return errJson(connectionId, "device_gone")
        val targetIface = findAltSetting(device, currentIface.id, alternateSetting)
            ?: return errJson(connectionId, "alt_setting_not_found")
        val ok = try { conn.setInterface(targetIface) } catch (_: Throwable) { false }
        if (!ok) return errJson(connectionId, "setAltSetting_failed")
        val (epIn, epOut) = pickEndpoints(targetIface, -1, -1)
        st.iface = targetIface
        st.endpointIn = epIn
        st.endpointOut = epOut
        return JSONObject()
            .put("status", "ok")
            .put("connectionId", connectionId)
            .put("alternateSetting", alternateSetting)
            .put("hasEndpointIn", epIn != null)
            .put("hasEndpointOut", epOut != null)
            .put("endpointInAddress", epIn?.address ?: -1)
            .put("endpointOutAddress", epOut?.address ?: -1)
            .toString()
    }

    /**
     * setupJson carries bmRequestType, bRequest, optional wValue, wIndex and timeoutMs, plus
     * dataLength for IN requests or dataBase64 for OUT requests; an empty string is read as an
     * empty object.
     */
    fun usbControlTransfer(connectionId: String, setupJson: String): String {
        val st = connections[connectionId]
            ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") return errJson(connectionId, "connection_not_open")
        val conn = st.connection ?: return errJson(connectionId, "connection_not_available")
        val setup = try { JSONObject(setupJson.ifEmpty { "{}" }) } catch (e: Exception) {
            return errJson(connectionId, "invalid_setup_json: " + e.message)
        }
        // Int.MIN_VALUE is used as a marker for a missing key, since 0 is a valid value for both
        // fields.
        val bmRequestType = setup.optInt("bmRequestType", Int.MIN_VALUE)
        val bRequest = setup.optInt("bRequest", Int.MIN_VALUE)
        if (bmRequestType == Int.MIN_VALUE || bRequest == Int.MIN_VALUE) {
            return errJson(connectionId, "missing_bmRequestType_or_bRequest")
        }
        val wValue = setup.optInt("wValue", 0)
        val wIndex = setup.optInt("wIndex", 0)
        val timeout = setup.optInt("timeoutMs", st.timeoutMs)
        return try {
            // Bit 7 of bmRequestType is the USB direction bit: 0xC0 takes the device-to-host
            // branch, 0x40 the host-to-device branch.
            if ((bmRequestType and 0x80) != 0) {
                // Device-to-host: buffer length is dataLength (default 64).
                val dataLen = setup.optInt("dataLength", 64).coerceAtLeast(0)
                val buf = ByteArray(dataLen)
                val n = conn.controlTransfer(
                    bmRequestType, bRequest, wValue, wIndex, buf, buf.size, timeout
                )
                // Only the n bytes actually returned are encoded, so a device that answers 18 of
                // 64 bytes yields 18 bytes of data.
                if (n < 0) return errJson(connectionId, "control_transfer_failed")
                JSONObject()
                    .put("status", "ok")
                    .put("connectionId", connectionId)
                    .put("data", Base64.encodeToString(buf.copyOf(n), Base64.NO_WRAP))
                    .put("bytesRead", n)
                    .toString()
            } else {
                val data64 = try {
                    // A missing dataBase64 decodes to an empty array, so the request is sent
                    // without a data stage.
                    Base64.decode(setup.optString("dataBase64", ""), Base64.DEFAULT)
                } catch (e: Exception) {
                    return errJson(connectionId, "invalid_dataBase64: " + e.message)
                }
                val n = conn.controlTransfer(
                    bmRequestType, bRequest, wValue, wIndex, data64, data64.size, timeout
                )
                if (n < 0) return errJson(connectionId, "control_transfer_failed")
                JSONObject()
                    .put("status", "ok")
                    .put("connectionId", connectionId)
                    .put("bytesWritten", n)
                    .toString()
            }
        } catch (e: Exception) {
            errJson(connectionId, "control_transfer_threw: " + (e.message ?: "unknown"))
        }
    }

    /**
     * Returns true when the control transfer reports zero or more bytes; a negative result or any
     * exception gives false, and callers turn that into setConfiguration_failed.
     */
    private fun setConfigurationViaCtrl(conn: UsbDeviceConnection, cfgValue: Int, timeoutMs: Int): Boolean {
        return try {
            conn.controlTransfer(
                /* bmRequestType */ 0x00,
                /* bRequest */ 0x09 /* SET_CONFIGURATION */,
                /* wValue */ cfgValue,
                /* wIndex */ 0x0000,
                ByteArray(0),
                0,
                timeoutMs
            ) >= 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Walks every configuration's interfaces and returns the first whose interface number and
     * alternate setting both match; unreadable configurations or interfaces are skipped, and no
     * match gives null.
     */
    private fun findAltSetting(dev: UsbDevice, ifaceNumber: Int, altSetting: Int): UsbInterface? {
        for (ci in 0 until try { dev.configurationCount } catch (_: Throwable) { 0 }) {
            val cfg = try { dev.getConfiguration(ci) } catch (_: Throwable) { null } ?: continue
            for (ii in 0 until cfg.interfaceCount) {
                val ui = try { cfg.getInterface(ii) } catch (_: Throwable) { null } ?: continue
                if (ui.id == ifaceNumber && ui.alternateSetting == altSetting) {
                    return ui
                }
            }
        }
        return null
    }

    /**
     * The connections are copied to a list first because closeInternal removes entries from the
     * map while it is being walked.
     */
    fun closeAll() {
        for (st in connections.values.toList()) {
            closeInternal(st, "shutdown")
        }
        if (receiverRegistered) {
            try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
    }

    /**
     * Polls the IN endpoint in 200 ms slices so stopFlag is checked at least that often. Data goes
     * to the page as data events in push mode or into pulledBuffer otherwise. The thread ends when
     * stopFlag is set, or when an exception, such as the interrupt from closeInternal during
     * sleep, reaches the outer catch.
     */
    private fun startReadLoop(st: ConnState) {
        val t = Thread({
            val epIn = st.endpointIn ?: return@Thread
            val conn = st.connection ?: return@Thread
            // The buffer is at least 512 bytes, or one full packet if the endpoint's max packet
            // size is larger.
            val bufSize = maxOf(512, epIn.maxPacketSize)
            val buf = ByteArray(bufSize)
            try {
                while (!st.stopFlag) {
                    val n = try {
                        conn.bulkTransfer(epIn, buf, bufSize, 200)
                    } catch (_: Exception) {
                        -1
                    }
                    // Checked again after the transfer so bytes that arrive after close began are
                    // dropped, not delivered to a closed connection.
                    if (st.stopFlag) break
                    // A timeout and an error both give n <= 0; the short sleep keeps a failing
                    // endpoint from spinning the thread.
                    if (n <= 0) {
                        Thread.sleep(20)
                        continue
                    }
                    val copy = buf.copyOf(n)
                    st.bytesRead.addAndGet(n.toLong())
                    // Sums the queued bytes on each chunk. With readBufferBytes 65536 and 65000
                    // queued, a 600-byte chunk drops the oldest queued chunk; only one is dropped
                    // per chunk read, so the total can still exceed the limit briefly.
                    val pending = st.pulledBuffer.sumOf { it.size }
                    if (pending + n > st.readBufferBytes) {
                        st.pulledBuffer.poll()
                    }
                    if (st.callbackName != null) {
                        fireDataEvent(st, copy)
                    } else {
                        st.pulledBuffer.offer(copy)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "usb read loop error: " + e.message)
            }
        }, "usb-read-" + st.id)
        // A daemon thread does not keep the process alive if the connection is never closed.
        t.isDaemon = true
        st.readThread = t
        t.start()
    }

    /**
     * Flags are set before any teardown so the read loop and the public methods see the connection
     * as closed at once. The read thread is then interrupted and joined, the interface released
     * and the handle closed. The close event fires only for a connection that was open, and the
     * map entry is removed last.
     */
    private fun closeInternal(st: ConnState, reason: String) {
        // This guard makes repeated closes (user close, detach, shutdown) harmless.
        if (st.state == "closed") return
        val wasOpen = st.state == "open"
        st.stopFlag = true
        st.state = "closed"
        try { st.readThread?.interrupt() } catch (_: Exception) {}
        // The read loop leaves bulkTransfer within its 200 ms timeout; the handle is released
        // only once the loop has ended.
        try { st.readThread?.join(1000) } catch (_: Exception) {}
        try {
            val iface = st.iface
            if (iface != null) {
                st.connection?.releaseInterface(iface)
            }
        } catch (_: Exception) {}
        try { st.connection?.close() } catch (_: Exception) {}
        if (wasOpen) {
            fireEvent(st, "close", JSONObject().put("reason", reason))
        }
        connections.remove(st.id)
    }

    /**
     * Explicit addresses are matched first against every endpoint of any type; a direction left at
     * -1 or not found falls back to the first bulk endpoint of that direction. With explicitIn
     * 0x81 present and explicitOut -1, IN is 0x81 and OUT is the first bulk OUT, or null if there
     * is none.
     */
    private fun pickEndpoints(
        iface: UsbInterface,
        explicitIn: Int,
        explicitOut: Int
    ): Pair<UsbEndpoint?, UsbEndpoint?> {
        var epIn: UsbEndpoint? = null
        var epOut: UsbEndpoint? = null
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            if (explicitIn >= 0 && ep.address == explicitIn) epIn = ep
            if (explicitOut >= 0 && ep.address == explicitOut) epOut = ep
        }
        if (epIn == null) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_IN
                ) {
                    epIn = ep
                    break
                }
            }
        }
        if (epOut == null) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT
                ) {
                    epOut = ep
                    break
                }
            }
        }
        return Pair(epIn, epOut)
    }

    /**
     * Reads the device from the intent extra because the PendingIntent is shared by all requests;
     * the device name selects the waiting callback, and a result with no stored callback is
     * dropped.
     */
    private fun handlePermissionResult(intent: Intent) {
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        val dev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) as? UsbDevice
        } ?: return
        val name = dev.deviceName
        val cb = pendingPermissionCallbacks.remove(name)
        if (cb != null) {
            invokeCallback(
                cb,
                JSONObject()
                    .put("type", "permission_result")
                    .put("deviceId", name)
                    .put("granted", granted)
            )
        }
    }

    /**
     * Every connection on the detached device gets a detach event followed by the close event from
     * closeInternal with reason device_detached; the list copy allows removal during the loop.
     */
    private fun handleDetach(intent: Intent) {
        val dev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) as? UsbDevice
        } ?: return
        val name = dev.deviceName
        for (st in connections.values.toList()) {
            if (st.deviceName == name) {
                fireEvent(st, "detach", JSONObject().put("deviceName", name))
                closeInternal(st, "device_detached")
            }
        }
    }

    /**
     * Builds a nested description of configurations, interfaces and endpoints for usbList; each
     * descriptor read is guarded, so one unreadable part is skipped rather than failing the whole
     * list.
     */
    private fun deviceJson(deviceName: String, dev: UsbDevice, hasPermission: Boolean): JSONObject {
        val cfgs = JSONArray()
        val cfgCount = try { dev.configurationCount } catch (_: Throwable) { 0 }
        for (ci in 0 until cfgCount) {
            val cfg = try { dev.getConfiguration(ci) } catch (_: Throwable) { null } ?: continue
            val ifaces = JSONArray()
            val ifaceCount = try { cfg.interfaceCount } catch (_: Throwable) { 0 }
            for (ii in 0 until ifaceCount) {
                val iface = try { cfg.getInterface(ii) } catch (_: Throwable) { null } ?: continue
                val eps = JSONArray()
                for (ei in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(ei)
                    eps.put(
                        JSONObject()
                            .put("address", ep.address)
                            .put(
                                "direction",
                                when (ep.direction) {
                                    UsbConstants.USB_DIR_IN -> "in"
                                    UsbConstants.USB_DIR_OUT -> "out"
                                    else -> "unknown"
                                }
                            )
                            .put("transferType", ep.type)
                            .put("maxPacketSize", ep.maxPacketSize)
                    )
                }
                ifaces.put(
                    JSONObject()
                        .put("interfaceNumber", iface.id)
                        .put(
                            "alternateSetting",
                            try { iface.alternateSetting } catch (_: Throwable) { 0 }
                        )
                        .put("interfaceClass", iface.interfaceClass)
                        .put("endpoints", eps)
                )
            }
            // UsbConfiguration.id is the configurationValue a device expects in SET_CONFIGURATION;
            // if it cannot be read, the 1-based position is used instead.
            val cfgValue = try { cfg.id } catch (_: Throwable) { ci + 1 }
            cfgs.put(JSONObject().put("configurationValue", cfgValue).put("interfaces", ifaces))
        }
        return JSONObject()
            .put("deviceId", deviceName)
            .put("vendorId", dev.vendorId)
            .put("productId", dev.productId)
            .put("manufacturer", safeStr { dev.manufacturerName })
            .put("productName", safeStr { dev.productName })
            .put("serial", safeStr { dev.serialNumber })
            .put("interfaceCount", dev.interfaceCount)
            .put("configurationCount", cfgCount)
            .put("configurations", cfgs)
            .put("hasPermission", hasPermission)
    }

    /**
     * Returns only identity fields, without descriptors or permission state; unlike usbList it
     * looks up a single device by name.
     */
    fun usbDeviceInfo(deviceId: String): String {
        val dev = usb.deviceList[deviceId]
            ?: return errJson(deviceId, "unknown_device")
        return JSONObject()
            .put("status", "ok")
            .put("deviceId", deviceId)
            .put("vendorId", dev.vendorId)
            .put("productId", dev.productId)
            .put("manufacturer", safeStr { dev.manufacturerName })
            .put("productName", safeStr { dev.productName })
            .put("serial", safeStr { dev.serialNumber })
            .toString()
    }

    /**
     * Converts both a null result and a thrown exception into an empty string. The string getters
     * for a USB device can throw, for example when access has not been granted.
     */
    private inline fun safeStr(block: () -> String?): String {
        return try {
            block() ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Hex output is lowercase with two digits per byte: byte -1 is masked to 255 and printed "ff",
     * so a 3-byte chunk yields 6 characters.
     */
    private fun fireDataEvent(st: ConnState, chunk: ByteArray) {
        if (st.callbackName == null) return
        val payload = JSONObject()
            .put("connectionId", st.id)
            .put("type", "data")
            .put("bytesRead", chunk.size)
            .put("encoding", st.encoding)
        if (st.encoding == "hex") {
            val sb = StringBuilder(chunk.size * 2)
            for (b in chunk) sb.append(String.format("%02x", b.toInt() and 0xFF))
            payload.put("data", sb.toString())
        } else {
            payload.put("data", Base64.encodeToString(chunk, Base64.NO_WRAP))
        }
        invokeCallback(st.callbackName, payload)
    }

    /**
     * Writes connectionId and type into the caller's object, so a type key the caller set is
     * overwritten; nothing is sent in pull mode.
     */
    private fun fireEvent(st: ConnState, type: String, extra: JSONObject) {
        if (st.callbackName == null) return
        extra.put("connectionId", st.id)
        extra.put("type", type)
        invokeCallback(st.callbackName, extra)
    }

    /**
     * The script is run on the UI thread because WebView requires it. The typeof guard turns a
     * callback name the page never defined into a no-op, and a missing WebView drops the event
     * silently.
     */
    private fun invokeCallback(callbackName: String, payload: JSONObject) {
        val webView = webViewProvider() ?: return
        activity.runOnUiThread {
            try {
                val script = "if (typeof " + callbackName + " === 'function') { " +
                    callbackName + "(" + payload.toString() + "); }"
                webView.evaluateJavascript(script, null)
            } catch (_: Exception) {}
        }
    }

    /**
     * A null target leaves the key out entirely; message holds short codes, some with a detail
     * appended after a colon.
     */
    private fun errJson(target: String?, message: String): String {
        val j = JSONObject().put("status", "error").put("message", message)
        if (target != null) j.put("target", target)
        return j.toString()
    }

    /**
     * Mutable fields are volatile because they are read and written by the caller's thread, the
     * read thread and the receiver on the main thread. state is "open" until closeInternal sets it
     * to "closed". pulledBuffer holds at most 64 chunks.
     */
    private data class ConnState(
        val id: String,
        val deviceName: String,
        val vendorId: Int,
        val productId: Int,
        val callbackName: String?,
        val encoding: String,
        val readBufferBytes: Int,
        val timeoutMs: Int,
        @Volatile var connection: UsbDeviceConnection? = null,
        @Volatile var iface: UsbInterface? = null,
        @Volatile var endpointIn: UsbEndpoint? = null,
        @Volatile var endpointOut: UsbEndpoint? = null,
        @Volatile var state: String = "open",
        @Volatile var lastError: String? = null,
        val bytesRead: AtomicLong = AtomicLong(0),
        val bytesWritten: AtomicLong = AtomicLong(0),
        val pulledBuffer: ArrayBlockingQueue<ByteArray> = ArrayBlockingQueue(64),
        @Volatile var stopFlag: Boolean = false,
        @Volatile var readThread: Thread? = null
    )

    /**
     * The -1 values for configurationValue, endpointIn and endpointOut mean "not given";
     * alternateSetting 0 means the default setting, which usbOpen leaves unchanged.
     */
    private data class ParsedOpts(
        val interfaceIndex: Int,
        val configurationValue: Int,
        val alternateSetting: Int,
        val endpointIn: Int,
        val endpointOut: Int,
        val timeoutMs: Int,
        val readBufferKb: Int,
        val encoding: String
    )

    /**
     * Malformed or empty JSON falls back to all defaults instead of failing the open.
     */
    private fun parseOpts(json: String): ParsedOpts {
        val obj = try {
            JSONObject(if (json.isEmpty()) "{}" else json)
        } catch (_: Exception) {
            JSONObject()
        }
        /**
         * The first key present wins even if its value is not a number, in which case the default
         * is used: {"altSetting":1,"alt":2} gives 1, because "altSetting" is checked before "alt".
         */
        fun firstInt(vararg keys: String, default: Int): Int {
            for (k in keys) {
                if (obj.has(k)) return obj.optInt(k, default)
            }
            return default
        }
        val interfaceIndex = firstInt("interfaceIndex", "interface", default = 0)
        val configurationValue = firstInt(
            "configurationValue", "configuration", "cfgValue", default = -1
        )
        val alternateSetting = firstInt("alternateSetting", "altSetting", "alt", default = 0)
        val endpointIn = firstInt(
            "endpointIn", "endpointInAddress", "endpoint_in", default = -1
        )
        val endpointOut = firstInt(
            "endpointOut", "endpointOutAddress", "endpoint_out", default = -1
        )
        val timeoutMs = obj.optInt("timeoutMs", DEFAULT_TIMEOUT_MS)
        /**
         * The read buffer has a floor of 8 KB; the default 64 gives 65536 bytes once usbOpen
         * multiplies by 1024.
         */
        val readBufferKb = maxOf(8, obj.optInt("readBufferKb", DEFAULT_READ_BUFFER_KB))
        /**
         * Any encoding other than exactly "hex" becomes "base64".
         */
        val encoding = if (obj.optString("encoding", "base64") == "hex") "hex" else "base64"
        return ParsedOpts(
            interfaceIndex = interfaceIndex,
            configurationValue = configurationValue,
            alternateSetting = alternateSetting,
            endpointIn = endpointIn,
            endpointOut = endpointOut,
            timeoutMs = timeoutMs,
            readBufferKb = readBufferKb,
            encoding = encoding
        )
    }

    companion object {
        private const val TAG = "UsbHostManager"
        private const val ACTION_USB_PERMISSION = "io.garrelio.sgappsbridge.USB_PERMISSION"
        /**
         * usbOpen rejects a new connection once this many are in the map.
         */
        private const val MAX_CONNECTIONS = 16
        private const val DEFAULT_TIMEOUT_MS = 1000
        private const val DEFAULT_READ_BUFFER_KB = 64
        /**
         * Admits dotted identifier paths only: "app.usb.onData" matches, while "on(x)" or a name
         * starting with a digit does not.
         */
        private val CALLBACK_NAME_RE = Regex("^[A-Za-z_\$][A-Za-z0-9_\$.]*\$")
    }
}
