/*
 * Keeps a table of caller-named UDP sockets for a WebView page, which can bind, send through, list
 * and close them, and answers each public call with a JSON string whose "status" is "ok" or
 * "error". udpBind opens and registers a socket. When a callback name is given, it also starts a
 * daemon thread that receives datagrams and passes each one to firePacketEvent. That method
 * encodes the payload and calls the named JavaScript function on the UI thread. Sends go through
 * doSend, which uses a registered socket, or a one-off socket when the id is empty. closeInternal
 * sets the stop flag, closes the socket and removes the entry, and closeAll applies it to every
 * entry.
 */
package io.garrelio.sgappsbridge

import android.app.Activity
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * UdpManager — minimal UDP socket lifecycle (bind, send, receive, close) for the WebView.
 */
class UdpManager(
    private val activity: Activity,
    private val webViewProvider: () -> WebView?
) {
    companion object {
        private const val TAG = "UdpManager"
        private const val DEFAULT_RECV_BUFFER = 65536
        private const val MAX_SOCKETS = 16
        /**
         * The callback name is pasted into JavaScript source unquoted, so only identifier-like
         * names with dots pass. "app.onUdp" matches, but "alert(1)" does not.
         */
        private val CALLBACK_NAME_RE = Regex("^[A-Za-z_\$][A-Za-z0-9_\$.]*$")
    }

    /**
     * State shared between caller threads and the receive thread. socket, recvThread and stopFlag
     * are volatile so the loop sees writes from closeInternal, and the counters are atomic because
     * both sides update them.
     */
    private data class UdpSockState(
        val id: String,
        val port: Int,
        val host: String,
        val callbackName: String?,
        val encoding: String,
        @Volatile var socket: DatagramSocket? = null,
        @Volatile var recvThread: Thread? = null,
        @Volatile var stopFlag: Boolean = false,
        val packetsRecv: AtomicLong = AtomicLong(0),
        val packetsSent: AtomicLong = AtomicLong(0),
        val bytesRecv: AtomicLong = AtomicLong(0),
        val bytesSent: AtomicLong = AtomicLong(0)
    )

    /**
     * Keyed by the caller-chosen id. udpBind refuses new entries once MAX_SOCKETS are present, and
     * closeInternal removes them.
     */
    private val sockets = ConcurrentHashMap<String, UdpSockState>()

    private data class UdpOpts(
        val host: String,
        val recvBufferBytes: Int,
        val encoding: String,
        val reuseAddress: Boolean,
        val broadcast: Boolean
    )

    private fun parseOpts(json: String): UdpOpts {
        /**
         * Empty or malformed options JSON falls back to all defaults instead of failing the bind.
         */
        val o = try { if (json.isEmpty()) JSONObject() else JSONObject(json) } catch (_: Exception) { JSONObject() }
        return UdpOpts(
            host = o.optString("host", "0.0.0.0").ifEmpty { "0.0.0.0" },
            recvBufferBytes = o.optInt("recvBufferBytes", DEFAULT_RECV_BUFFER),
            encoding = if (o.optString("encoding", "base64") == "hex") "hex" else "base64",
            reuseAddress = o.optBoolean("reuseAddress", true),
            broadcast = o.optBoolean("broadcast", false)
        )
    }

    fun udpBind(socketId: String, port: Int, optionsJson: String, callbackName: String): String {
        if (socketId.isEmpty()) return errJson(null, "invalid_socket_id")
        // Port 0 passes this check and lets the system choose a port. The port actually bound is
        // read back from localPort and returned.
        if (port < 0 || port > 65535) return errJson(null, "invalid_port")
        if (sockets.size >= MAX_SOCKETS) return errJson(null, "max_sockets_reached")
        if (sockets.containsKey(socketId)) return errJson(null, "socket_id_in_use")
        val cb = callbackName.takeIf { it.isNotEmpty() }
        if (cb != null && !CALLBACK_NAME_RE.matches(cb)) return errJson(null, "invalid_callback_name")
        val opts = parseOpts(optionsJson)

        val sock: DatagramSocket
        try {
            // The socket is created unbound so that reuseAddress and broadcast can be set before
            // bind is called.
            sock = DatagramSocket(null)
            try {
                sock.reuseAddress = opts.reuseAddress
                sock.broadcast = opts.broadcast
                sock.bind(InetSocketAddress(opts.host, port))
            } catch (e: Exception) {
                // Closes the half-configured socket before rethrowing, so the outer catch only has
                // to build the error reply.
                sock.close()
                throw e
            }
        } catch (e: Exception) {
            return errJson(null, "bind_failed: ${e.message ?: "unknown"}")
        }

        val st = UdpSockState(socketId, sock.localPort, opts.host, cb, opts.encoding, sock)
        sockets[socketId] = st
        // Without a callback no receive thread runs, so the socket can send but incoming datagrams
        // are never read.
        if (cb != null) startRecvLoop(st, opts.recvBufferBytes)

        return JSONObject()
            .put("status", "ok").put("socketId", socketId).put("host", opts.host).put("port", st.port)
            .toString()
    }

    fun udpSendHex(socketId: String, host: String, port: Int, hexString: String): String {
        // Characters that are not hex digits are stripped first. For example, "0a:ff" becomes
        // "0aff", which yields the bytes 0x0a and 0xff.
        val clean = hexString.replace("[^0-9A-Fa-f]".toRegex(), "")
        if (clean.length % 2 != 0) return errJson(socketId, "invalid_hex")
        val bytes = ByteArray(clean.length / 2)
        for (i in bytes.indices) {
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            // For example, the pair "f3" gives hi 15 and lo 3, so 15*16+3 = 243, which toByte
            // stores as -13.
            bytes[i] = ((hi shl 4) + lo).toByte()
        }
        return doSend(socketId, host, port, bytes)
    }

    fun udpSendBase64(socketId: String, host: String, port: Int, base64: String): String {
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            doSend(socketId, host, port, bytes)
        } catch (e: Exception) {
            errJson(socketId, "invalid_base64: ${e.message ?: "decode_failed"}")
        }
    }

    private fun doSend(socketId: String, host: String, port: Int, bytes: ByteArray): String {
        // Unlike udpBind, this check rejects destination port 0.
        if (host.isEmpty() || port <= 0 || port > 65535) return errJson(socketId, "invalid_host_or_port")
        try {
            // An empty socketId sends through a throwaway socket.
            val (sock, ephemeral) = if (socketId.isEmpty()) {
                Pair(DatagramSocket(), true)
            } else {
                val st = sockets[socketId] ?: return errJson(socketId, "unknown_socket_id")
                val s = st.socket ?: return errJson(socketId, "socket_not_bound")
                Pair(s, false)
            }
            try {
                val addr = InetAddress.getByName(host)
                val pkt = DatagramPacket(bytes, bytes.size, addr, port)
                sock.send(pkt)
            } finally {
                if (ephemeral) sock.close()
            }
            // Only registered ids have counters, so sends through a throwaway socket leave no
            // statistics.
            sockets[socketId]?.let {
                it.packetsSent.incrementAndGet()
                it.bytesSent.addAndGet(bytes.size.toLong())
            }
            return JSONObject().put("status", "ok").put("socketId", socketId).put("bytesSent", bytes.size).toString()
        } catch (e: Exception) {
            return errJson(socketId, "send_failed: ${e.message ?: "unknown"}")
        }
    }

    fun udpClose(socketId: String): String {
        val st = sockets[socketId] ?: return errJson(socketId, "unknown_socket_id")
        closeInternal(st)
        return JSONObject().put("status", "ok").put("socketId", socketId).toString()
    }

    fun udpList(): String {
        val arr = JSONArray()
        for (st in sockets.values) {
            arr.put(
                JSONObject()
                    .put("socketId", st.id).put("host", st.host).put("port", st.port)
                    .put("packetsRecv", st.packetsRecv.get()).put("packetsSent", st.packetsSent.get())
                    .put("bytesRecv", st.bytesRecv.get()).put("bytesSent", st.bytesSent.get())
            )
        }
        return JSONObject().put("sockets", arr).toString()
    }

    /**
     * Iterates over a copy because closeInternal removes entries from the map while the loop runs.
     */
    fun closeAll() {
        for (st in sockets.values.toList()) closeInternal(st)
    }

    private fun startRecvLoop(st: UdpSockState, bufSize: Int) {
        val t = Thread({
            val buf = ByteArray(bufSize)
            try {
                // The loop ends on stopFlag, a missing socket, or a receive exception. Closing the
                // socket in closeInternal makes the blocking receive throw, and that is how the
                // thread exits.
                while (!st.stopFlag) {
                    val sock = st.socket ?: break
                    val pkt = DatagramPacket(buf, bufSize)
                    try { sock.receive(pkt) } catch (_: Exception) { break }
                    // Rechecks after receive so that a packet arriving during close is not counted
                    // or delivered.
                    if (st.stopFlag) break
                    // The payload is copied out because buf is reused for the next packet. A
                    // datagram longer than bufSize is cut to bufSize, and the rest is discarded.
                    val data = ByteArray(pkt.length)
                    System.arraycopy(buf, 0, data, 0, pkt.length)
                    st.packetsRecv.incrementAndGet()
                    st.bytesRecv.addAndGet(pkt.length.toLong())
                    firePacketEvent(st, data, pkt.address.hostAddress ?: "?", pkt.port)
                }
            } catch (e: Exception) {
                Log.w(TAG, "recv loop error: ${e.message}")
            }
        }, "udp-recv-${st.id}")
        t.isDaemon = true
        st.recvThread = t
        t.start()
    }

    private fun closeInternal(st: UdpSockState) {
        // Makes closing idempotent, so udpClose and closeAll can both reach the same entry without
        // a second close.
        if (st.stopFlag) return
        st.stopFlag = true
        try { st.socket?.close() } catch (_: Exception) {}
        try { st.recvThread?.interrupt() } catch (_: Exception) {}
        sockets.remove(st.id)
    }

    private fun firePacketEvent(st: UdpSockState, payload: ByteArray, remoteHost: String, remotePort: Int) {
        val cb = st.callbackName ?: return
        val data: String = if (st.encoding == "hex") {
            // Masking with 0xff before formatting gives two lowercase digits per byte. For
            // example, -13 becomes "f3".
            payload.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } else {
            Base64.encodeToString(payload, Base64.NO_WRAP)
        }
        val obj = JSONObject()
            .put("socketId", st.id).put("type", "packet")
            .put("remoteAddress", remoteHost).put("remotePort", remotePort)
            .put("encoding", st.encoding).put("bytesRead", payload.size).put("data", data)
        // With no WebView, the packet is dropped after it has already been counted.
        val wv = webViewProvider() ?: return
        activity.runOnUiThread {
            try {
                // The JSON object's text is inlined as a JavaScript object literal argument. The
                // typeof guard means a callback that is not defined is skipped instead of
                // throwing.
                wv.evaluateJavascript(
                    "if (typeof $cb === 'function') { $cb($obj); }",
                    null
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * socketId is left out when null, which is the case for every udpBind error.
     */
    private fun errJson(socketId: String?, message: String): String {
        val o = JSONObject().put("status", "error").put("message", message)
        if (socketId != null) o.put("socketId", socketId)
        return o.toString()
    }
}
