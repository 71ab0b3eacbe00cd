package io.garrelio.sgappsbridge

import android.app.Activity
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native TCP client for WebView JS, with optional TLS and a TCP server wrapper.
 *
 * WebView JS can't open raw sockets. This manager gives JS a callback-based
 * API for outbound TCP connections (plain or TLS), with a pull-style
 * fallback (tcpRead) for callers that don't register a callback.
 *
 * ─── Server ─────────────────────────────────────────────────────────
 * `tcpServerStart(serverId, port, optionsJson, callbackName)` binds a
 * ServerSocket; an accept-loop thread calls `accept()` in a blocking
 * loop. Each accepted socket becomes a connection entry (via the same
 * ConnState machinery) so `tcpWriteHex` / `tcpWriteBase64` / `tcpRead`
 * work identically against either side.
 *
 * ─── Connection lifecycle ───────────────────────────────────────────
 * tcpConnect   : connects on a background thread, then a reader thread
 *                either fires `{connectionId, type:"data", data}` events
 *                to the callback or queues the bytes for tcpRead.
 * tcpWrite*    : write base64 / hex bytes to outputStream.
 * tcpRead      : pop up to N bytes from the queue, waiting at most
 *                timeoutMs.
 * tcpClose     : close socket, fire `{type:"close"}` event.
 * tcpStatus    : introspect without touching I/O threads.
 * tcpList      : all open connections.
 * closeAll()   : stops all servers and closes all sockets so socket
 *                threads don't outlive the Activity.
 */
class TcpClientManager(
    private val activity: Activity,
    private val webViewProvider: () -> WebView?
) {
    companion object {
        private const val TAG = "TcpClientManager"
        private const val MAX_CONNECTIONS = 16
        private const val DEFAULT_TIMEOUT_MS = 5_000
        private const val DEFAULT_READ_BUFFER_KB = 64
        // Callback names must be plain JS identifiers, optionally dotted.
        private val CALLBACK_NAME_RE = Regex("""^[A-Za-z_$][A-Za-z0-9_$.]*$""")
    }

    private val connections = ConcurrentHashMap<String, ConnState>()
    private val idCounter = AtomicLong(0)
    /** Executor for connect calls, kept off the main thread;
     *  reads happen on per-connection reader threads. */
    private val connectExecutor = Executors.newCachedThreadPool { r ->
        Thread(r, "tcp-connect").apply { isDaemon = true }
    }
    /** Active server listeners, indexed by serverId. */
    private val servers = ConcurrentHashMap<String, ServerState>()

    data class ParsedOpts(
        val timeoutMs: Int,
        val keepAlive: Boolean,
        val noDelay: Boolean,
        val readBufferKb: Int,
        val encoding: String,
        val tls: Boolean,
        val tlsRejectUnauthorized: Boolean,
        val tlsServerName: String?,
        val caPem: String?,
        val clientCertPem: String?,
        val clientKeyPem: String?
    )

    private data class ConnState(
        val id: String,
        val host: String,
        val port: Int,
        val callbackName: String?,
        val encoding: String,   // base64 | hex (JS-visible encoding for data events)
        val readBufferBytes: Int,
        @Volatile var socket: Socket? = null,
        @Volatile var inputStream: InputStream? = null,
        @Volatile var outputStream: OutputStream? = null,
        @Volatile var state: String = "connecting",   // connecting | open | closed | error
        @Volatile var lastError: String? = null,
        val bytesRead: AtomicLong = AtomicLong(0),
        val bytesWritten: AtomicLong = AtomicLong(0),
        val pulledBuffer: LinkedBlockingDeque<ByteArray> = LinkedBlockingDeque(64),
        val readPaused: AtomicBoolean = AtomicBoolean(false),
        @Volatile var readThread: Thread? = null,
        @Volatile var stopFlag: Boolean = false
    )

    private data class ServerState(
        val serverId: String,
        val port: Int,
        val host: String,
        val acceptCallbackName: String?,
        val acceptedCallbackName: String?,
        val encoding: String,
        val readBufferBytes: Int,
        @Volatile var serverSocket: ServerSocket? = null,
        @Volatile var acceptThread: Thread? = null,
        @Volatile var stopFlag: Boolean = false,
        val acceptCount: AtomicLong = AtomicLong(0),
        /** The connectionIds the accept loop has adopted from this server that are still open. */
        val acceptedConnectionIds: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    )

    /** Open a TCP connection. Returns a JSON status string synchronously;
     *  the actual connect + subsequent events fire via callback. */
    fun tcpConnect(host: String, port: Int, optionsJson: String, callbackName: String): String {
        if (connections.size >= MAX_CONNECTIONS) return errJson(null, "max_connections_reached")
        if (host.isEmpty() || port <= 0 || port > 65535) return errJson(null, "invalid_host_or_port")
        val cbName = callbackName.takeIf { it.isNotEmpty() }
        if (cbName != null && !CALLBACK_NAME_RE.matches(cbName)) return errJson(null, "invalid_callback_name")

        val opts = parseOpts(optionsJson)
        val id = "tcp-${idCounter.incrementAndGet()}"
        val state = ConnState(
            id = id,
            host = host,
            port = port,
            callbackName = cbName,
            encoding = opts.encoding,
            readBufferBytes = opts.readBufferKb * 1024
        )
        connections[id] = state

        connectExecutor.execute {
            try {
                val sock = Socket().apply {
                    tcpNoDelay = opts.noDelay
                    keepAlive = opts.keepAlive
                }
                sock.connect(InetSocketAddress(host, port), opts.timeoutMs)
                // Optional TLS upgrade on top of the plain socket.
                val socketFinal = if (opts.tls) {
                    try {
                        upgradeToTls(sock, host, opts)
                    } catch (e: Exception) {
                        try { sock.close() } catch (_: Exception) {}
                        throw IllegalStateException("tls_handshake_failed: ${e.message ?: "unknown"}")
                    }
                } else sock
                state.socket = socketFinal
                state.inputStream = socketFinal.inputStream
                state.outputStream = socketFinal.outputStream
                state.state = "open"
                fireEvent(state, "open", JSONObject().apply {
                    put("localAddress", socketFinal.localAddress?.hostAddress ?: "")
                    put("remoteAddress", socketFinal.inetAddress?.hostAddress ?: host)
                    put("tls", opts.tls)
                })
                startReadLoop(state)
            } catch (e: Exception) {
                state.state = "error"
                state.lastError = e.message
                fireEvent(state, "error", JSONObject().apply {
                    put("message", e.message ?: "connect_failed")
                })
                fireEvent(state, "close", JSONObject().apply { put("reason", "connect_failed") })
                connections.remove(id)
            }
        }
        return JSONObject().apply {
            put("connectionId", id)
            put("status", "connecting")
        }.toString()
    }

    /** Write bytes to the open connection. */
    fun tcpWriteHex(connectionId: String, hexString: String): String {
        val st = connections[connectionId] ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") return errJson(connectionId, "connection_not_open")
        val clean = hexString.replace("[^0-9A-Fa-f]".toRegex(), "")
        if (clean.length % 2 != 0) return errJson(connectionId, "invalid_hex")
        val out = ByteArray(clean.length / 2) { i ->
            ((Character.digit(clean[i * 2], 16) shl 4) + Character.digit(clean[i * 2 + 1], 16)).toByte()
        }
        return doWrite(st, out)
    }
    fun tcpWriteBase64(connectionId: String, base64: String): String {
        val st = connections[connectionId] ?: return errJson(connectionId, "unknown_connection_id")
        if (st.state != "open") return errJson(connectionId, "connection_not_open")
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            doWrite(st, bytes)
        } catch (e: Exception) {
            errJson(connectionId, "invalid_base64: ${e.message}")
        }
    }
    private fun doWrite(st: ConnState, bytes: ByteArray): String {
        val os = st.outputStream ?: return errJson(st.id, "output_stream_unavailable")
        return try {
            synchronized(st) {
                os.write(bytes)
                os.flush()
            }
            st.bytesWritten.addAndGet(bytes.size.toLong())
            JSONObject().apply {
                put("status", "ok")
                put("connectionId", st.id)
                put("bytesWritten", bytes.size)
            }.toString()
        } catch (e: Exception) {
            st.state = "error"; st.lastError = e.message
            fireEvent(st, "error", JSONObject().apply { put("message", e.message ?: "write_failed") })
            closeInternal(st, "write_failed")
            errJson(st.id, e.message ?: "write_failed")
        }
    }

    /** Pull-mode read. Returns up to maxBytes from the pull queue, waiting at
     *  most timeoutMs; empty queue + closed stream signals EOF. */
    fun tcpRead(connectionId: String, maxBytes: Int, timeoutMs: Int): String {
        val st = connections[connectionId] ?: return errJson(connectionId, "unknown_connection_id")
        val deadline = System.currentTimeMillis() + Math.max(0, timeoutMs)
        val want = Math.max(1, maxBytes)
        val collected = ByteArray(want)
        var got = 0
        while (got < want) {
            val remainingMs = deadline - System.currentTimeMillis()
            if (remainingMs <= 0 && got > 0) break
            val chunk = if (remainingMs > 0) st.pulledBuffer.poll(remainingMs, TimeUnit.MILLISECONDS)
                        else st.pulledBuffer.poll()
            if (chunk == null) break
            val take = Math.min(chunk.size, want - got)
            System.arraycopy(chunk, 0, collected, got, take)
            got += take
            if (take < chunk.size) {
                // Put the remainder back at the head of the queue.
                val tail = ByteArray(chunk.size - take)
                System.arraycopy(chunk, take, tail, 0, tail.size)
                st.pulledBuffer.offerFirst(tail)
                break
            }
            // Stop chaining once the stream is no longer open.
            if (st.state != "open") break
        }
        // If we paused the reader due to buffer pressure and the consumer has
        // caught up, flip the flag so the reader resumes.
        if (st.readPaused.get() && st.pulledBuffer.size <= 1) st.readPaused.set(false)
        val closed = st.state != "open" && st.pulledBuffer.isEmpty()
        if (closed && got == 0) connections.remove(connectionId)
        return JSONObject().apply {
            put("data", Base64.encodeToString(if (got > 0) collected.copyOf(got) else ByteArray(0), Base64.NO_WRAP))
            put("bytesRead", got)
            put("eof", closed)
        }.toString()
    }

    fun tcpClose(connectionId: String): String {
        val st = connections[connectionId] ?: return errJson(connectionId, "unknown_connection_id")
        closeInternal(st, "user_close")
        return JSONObject().apply { put("status", "ok"); put("connectionId", connectionId) }.toString()
    }

    fun tcpStatus(connectionId: String): String {
        val st = connections[connectionId] ?: return errJson(connectionId, "unknown_connection_id")
        return JSONObject().apply {
            put("connectionId", st.id)
            put("state", st.state)
            put("host", st.host)
            put("port", st.port)
            put("bytesRead", st.bytesRead.get())
            put("bytesWritten", st.bytesWritten.get())
            if (st.lastError != null) put("lastError", st.lastError)
        }.toString()
    }

    fun tcpList(): String {
        val arr = JSONArray()
        for (st in connections.values) {
            arr.put(JSONObject().apply {
                put("connectionId", st.id)
                put("state", st.state)
                put("host", st.host)
                put("port", st.port)
                put("bytesRead", st.bytesRead.get())
                put("bytesWritten", st.bytesWritten.get())
            })
        }
        return JSONObject().apply { put("connections", arr) }.toString()
    }

    /** Shutdown — stops every running server and closes all sockets. */
    fun closeAll() {
        for (s in servers.values.toList()) stopServerInternal(s, "shutdown")
        for (st in connections.values.toList()) closeInternal(st, "shutdown")
        connectExecutor.shutdownNow()
    }

    // ─── TCP server ────────────────────────────────────────────────────────

    /**
     * Bind a TCP listener on `host:port` (host from optionsJson, default
     * 0.0.0.0). For each accepted client socket, a connection entry is
     * created, so `tcpWriteHex` / `tcpRead` / `tcpClose` work on it like
     * on outbound clients. `callbackName` receives server-level events
     * (new_connection, server_closed); the optional `acceptedCallbackName`
     * in optionsJson receives the events of accepted connections and
     * falls back to `callbackName` when absent or empty.
     */
    fun tcpServerStart(
        serverId: String,
        port: Int,
        optionsJson: String,
        callbackName: String
    ): String {
        if (serverId.isEmpty()) return errJson(null, "invalid_server_id")
        if (port <= 0 || port > 65535) return errJson(null, "invalid_port")
        if (servers.containsKey(serverId)) return errJson(null, "server_id_in_use")
        val cbName = callbackName.takeIf { it.isNotEmpty() }
        if (cbName != null && !CALLBACK_NAME_RE.matches(cbName)) return errJson(null, "invalid_callback_name")

        val opts = parseOpts(optionsJson)
        val host = parseHost(optionsJson) ?: "0.0.0.0"
        val acceptedCb = parseAcceptedCallback(optionsJson) ?: callbackName.takeIf { it.isNotEmpty() }
        if (acceptedCb != null && !CALLBACK_NAME_RE.matches(acceptedCb)) return errJson(null, "invalid_accepted_callback_name")

        val serverSock = try {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(host, port))
            }
        } catch (e: Exception) {
            return errJson(null, "bind_failed: ${e.message ?: "unknown"}")
        }
        val state = ServerState(
            serverId = serverId,
            port = serverSock.localPort,
            host = host,
            acceptCallbackName = cbName,
            acceptedCallbackName = acceptedCb,
            encoding = opts.encoding,
            readBufferBytes = opts.readBufferKb * 1024,
            serverSocket = serverSock
        )
        servers[serverId] = state

        val acceptThread = Thread({
            try {
                while (!state.stopFlag) {
                    val sock = try { serverSock.accept() } catch (e: Exception) { break }
                    state.acceptCount.incrementAndGet()
                    // Adopt as a regular connection — reuse the outbound
                    // machinery so tcpWriteHex / tcpRead / tcpClose all
                    // work identically.
                    val newConnId = adoptAcceptedSocket(sock, state)
                    fireServerEvent(state, "new_connection", JSONObject().apply {
                        put("connectionId", newConnId)
                        put("remoteAddress", sock.inetAddress?.hostAddress ?: "")
                        put("remotePort", sock.port)
                    })
                }
            } catch (e: Exception) {
                Log.w(TAG, "accept loop error: ${e.message}")
            }
        }, "tcp-accept-$serverId").apply { isDaemon = true }
        state.acceptThread = acceptThread
        acceptThread.start()

        return JSONObject().apply {
            put("serverId", serverId)
            put("status", "ok")
            put("host", host)
            put("port", state.port)
        }.toString()
    }

    fun tcpServerStop(serverId: String): String {
        val s = servers[serverId] ?: return errJson(null, "unknown_server_id")
        stopServerInternal(s, "user_stop")
        return JSONObject().apply { put("status", "ok"); put("serverId", serverId) }.toString()
    }

    fun tcpServerStopAll(): String {
        val ids = servers.keys.toList()
        for (id in ids) servers[id]?.let { stopServerInternal(it, "stop_all") }
        return JSONObject().apply { put("status", "ok"); put("closed", JSONArray(ids)) }.toString()
    }

    fun tcpServerList(): String {
        val arr = JSONArray()
        for (s in servers.values) {
            arr.put(JSONObject().apply {
                put("serverId", s.serverId)
                put("host", s.host)
                put("port", s.port)
                put("running", !s.stopFlag)
                put("acceptCount", s.acceptCount.get())
                put("activeConnections", s.acceptedConnectionIds.size)
            })
        }
        return JSONObject().apply { put("servers", arr) }.toString()
    }

    private fun stopServerInternal(st: ServerState, reason: String) {
        if (st.stopFlag) return
        st.stopFlag = true
        try { st.serverSocket?.close() } catch (_: Exception) {}
        try { st.acceptThread?.interrupt() } catch (_: Exception) {}
        // Close any accepted connections.
        for (cid in st.acceptedConnectionIds.toList()) {
            connections[cid]?.let { closeInternal(it, "server_stopped") }
        }
        st.acceptedConnectionIds.clear()
        servers.remove(st.serverId)
        fireServerEvent(st, "server_closed", JSONObject().apply {
            put("reason", reason)
        })
    }

    /** Adopt an already-accepted Socket as a connection. Its events go to
     *  the server's acceptedCallbackName. */
    private fun adoptAcceptedSocket(sock: Socket, srvSt: ServerState): String {
        val id = "tcp-${idCounter.incrementAndGet()}"
        val st = ConnState(
            id = id,
            host = sock.inetAddress?.hostAddress ?: "?",
            port = sock.port,
            callbackName = srvSt.acceptedCallbackName,
            encoding = srvSt.encoding,
            readBufferBytes = srvSt.readBufferBytes,
            socket = sock,
            inputStream = sock.inputStream,
            outputStream = sock.outputStream,
            state = "open"
        )
        connections[id] = st
        srvSt.acceptedConnectionIds.add(id)
        fireEvent(st, "open", JSONObject().apply {
            put("inbound", true)
            put("serverId", srvSt.serverId)
            put("localAddress", sock.localAddress?.hostAddress ?: "")
            put("remoteAddress", sock.inetAddress?.hostAddress ?: "")
            put("remotePort", sock.port)
        })
        startReadLoop(st)
        return id
    }

    private fun fireServerEvent(st: ServerState, type: String, extra: JSONObject) {
        if (st.acceptCallbackName == null) return
        extra.put("serverId", st.serverId)
        extra.put("type", type)
        invokeCallback(st.acceptCallbackName, extra)
    }

    private fun parseHost(json: String): String? {
        return try {
            if (json.isEmpty()) return null
            val o = JSONObject(json)
            val h = o.optString("host", "")
            if (h.isEmpty()) null else h
        } catch (_: Exception) { null }
    }

    private fun parseAcceptedCallback(json: String): String? {
        return try {
            if (json.isEmpty()) return null
            val o = JSONObject(json)
            val cb = o.optString("acceptedCallbackName", "")
            if (cb.isEmpty()) null else cb
        } catch (_: Exception) { null }
    }

    // ─── Internal ──────────────────────────────────────────────────────────

    private fun parseOpts(json: String): ParsedOpts {
        val o = try { if (json.isNotEmpty()) JSONObject(json) else JSONObject() } catch (_: Exception) { JSONObject() }
        return ParsedOpts(
            timeoutMs = o.optInt("timeoutMs", DEFAULT_TIMEOUT_MS),
            keepAlive = o.optBoolean("keepAlive", false),
            noDelay = o.optBoolean("noDelay", true),
            readBufferKb = Math.max(8, o.optInt("readBufferKb", DEFAULT_READ_BUFFER_KB)),
            encoding = if (o.optString("encoding", "base64") == "hex") "hex" else "base64",
            tls = o.optBoolean("tls", false),
            // Default strict — if JS passes `{tlsRejectUnauthorized:false}`
            // we accept any cert (DANGER: MITM-vulnerable). Callers with
            // self-signed dev-servers need to opt out explicitly.
            tlsRejectUnauthorized = o.optBoolean("tlsRejectUnauthorized", true),
            tlsServerName = o.optString("tlsServerName", "").ifEmpty { null },
            caPem = o.optString("caPem", "").ifEmpty { null },
            clientCertPem = o.optString("clientCertPem", "").ifEmpty { null },
            clientKeyPem = o.optString("clientKeyPem", "").ifEmpty { null }
        )
    }

    // ─── TLS / mTLS upgrade ───────────────────────────────────────────────

    /**
     * Wraps the plain connected [Socket] inside a JSSE [SSLSocket].
     * Supports three modes, picked by [ParsedOpts]:
     *   - rejectUnauthorized=true + caPem       → pinned-CA trust store
     *   - rejectUnauthorized=true + no caPem    → system CAs (JSSE default trust manager)
     *     (both also check that the certificate names tlsServerName, else the host)
     *   - rejectUnauthorized=false              → INSECURE — accept any cert (MITM-vuln)
     * mTLS: if clientCertPem + clientKeyPem are both present the client
     * presents that cert during handshake.
     */
    private fun upgradeToTls(plain: Socket, host: String, opts: ParsedOpts): Socket {
        val sc = SSLContext.getInstance("TLS")
        val trustManagers: Array<TrustManager> = when {
            !opts.tlsRejectUnauthorized -> arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
            opts.caPem != null -> {
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                val cf = CertificateFactory.getInstance("X.509")
                val cert = cf.generateCertificate(ByteArrayInputStream(opts.caPem.toByteArray())) as X509Certificate
                val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null)
                    setCertificateEntry("ca-0", cert)
                }
                tmf.init(ks)
                tmf.trustManagers
            }
            else -> {
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(null as KeyStore?) // null = use system default CAs
                tmf.trustManagers
            }
        }
        val keyManagers: Array<KeyManager>? = if (opts.clientCertPem != null && opts.clientKeyPem != null) {
            val cf = CertificateFactory.getInstance("X.509")
            val cert = cf.generateCertificate(ByteArrayInputStream(opts.clientCertPem.toByteArray())) as X509Certificate
            // PKCS#8 private key: try RSA first, fall back to EC.
            val keyBytes = decodePemKey(opts.clientKeyPem)
            val pk: PrivateKey = try {
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyBytes))
            } catch (_: Exception) {
                KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyBytes))
            }
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setKeyEntry("client-key", pk, CharArray(0), arrayOf(cert))
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, CharArray(0))
            kmf.keyManagers
        } else null

        sc.init(keyManagers, trustManagers, SecureRandom())
        val ssl = sc.socketFactory.createSocket(
            plain,
            opts.tlsServerName ?: host,
            plain.port,
            true // auto-close underlying socket when SSL socket closes
        ) as SSLSocket
        ssl.useClientMode = true
        // A trusted certificate must also name the host (or tlsServerName) it is meant for.
        if (opts.tlsRejectUnauthorized) {
            ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }
        ssl.startHandshake()
        return ssl
    }

    /** Strip PEM armor and whitespace and return the base64-decoded DER
     *  bytes. The key is expected to be PKCS#8; no PKCS#1 conversion is done. */
    private fun decodePemKey(pem: String): ByteArray {
        val cleaned = pem
            .replace(Regex("-----BEGIN [A-Z ]+-----"), "")
            .replace(Regex("-----END [A-Z ]+-----"), "")
            .replace(Regex("\\s"), "")
        return Base64.decode(cleaned, Base64.DEFAULT)
    }

    /** Background loop: drain the socket's InputStream, fire `data` events
     *  when a callback is registered, or queue the bytes for poll-style
     *  readers. Exits on EOF / stream error / stopFlag. */
    private fun startReadLoop(st: ConnState) {
        val t = Thread({
            val tmp = ByteArray(8192)
            try {
                val stream = st.inputStream ?: return@Thread
                while (!st.stopFlag) {
                    // Backpressure: while the reader is paused, wait
                    // before pulling more bytes.
                    if (st.readPaused.get()) {
                        Thread.sleep(20)
                        continue
                    }
                    val n = try { stream.read(tmp) } catch (_: IOException) { -1 }
                    if (n < 0) break
                    if (n == 0) continue
                    val chunk = tmp.copyOf(n)
                    st.bytesRead.addAndGet(n.toLong())
                    // Pause reading once the queued bytes would exceed readBufferBytes.
                    var current = 0
                    for (b in st.pulledBuffer) current += b.size
                    if (current + n > st.readBufferBytes) {
                        st.readPaused.set(true)
                    }
                    if (st.callbackName != null) {
                        fireDataEvent(st, chunk)
                    } else {
                        // Poll-mode: offer the chunk to the pull buffer, keeping one slot
                        // free for the remainder tcpRead puts back at the head.
                        // Until there is room, wait for a reader to make it.
                        while (st.pulledBuffer.remainingCapacity() <= 1 && !st.stopFlag) Thread.sleep(20)
                        if (!st.pulledBuffer.offer(chunk)) st.pulledBuffer.put(chunk)
                    }
                }
            } catch (e: Exception) {
                st.lastError = e.message
                fireEvent(st, "error", JSONObject().apply { put("message", e.message ?: "read_failed") })
            } finally {
                closeInternal(st, "remote_closed")
            }
        }, "tcp-read-${st.id}").apply { isDaemon = true }
        st.readThread = t
        t.start()
    }

    private fun closeInternal(st: ConnState, reason: String) {
        if (st.state == "closed") { connections.remove(st.id); return }
        val wasOpen = st.state == "open"
        st.stopFlag = true
        st.state = "closed"
        try { st.socket?.close() } catch (_: Exception) {}
        try { st.readThread?.interrupt() } catch (_: Exception) {}
        if (wasOpen) fireEvent(st, "close", JSONObject().apply { put("reason", reason) })
        for (s in servers.values) s.acceptedConnectionIds.remove(st.id)
        // A pull-mode peer's last bytes and eof stay readable until tcpRead reaches the end.
        if (st.callbackName != null || reason != "remote_closed") connections.remove(st.id)
    }

    private fun fireDataEvent(st: ConnState, chunk: ByteArray) {
        val cb = st.callbackName ?: return
        val payload = JSONObject().apply {
            put("connectionId", st.id)
            put("type", "data")
            put("bytesRead", chunk.size)
            put("encoding", st.encoding)
            if (st.encoding == "hex") {
                val sb = StringBuilder(chunk.size * 2)
                for (b in chunk) sb.append(String.format("%02x", b.toInt() and 0xff))
                put("data", sb.toString())
            } else {
                put("data", Base64.encodeToString(chunk, Base64.NO_WRAP))
            }
        }
        invokeCallback(cb, payload)
    }

    private fun fireEvent(st: ConnState, type: String, extra: JSONObject) {
        val cb = st.callbackName ?: return
        extra.put("connectionId", st.id)
        extra.put("type", type)
        invokeCallback(cb, extra)
    }

    private fun invokeCallback(callbackName: String, payload: JSONObject) {
        val wv = webViewProvider() ?: return
        activity.runOnUiThread {
            try {
                val js = "if (typeof $callbackName === 'function') { $callbackName($payload); }"
                wv.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.w(TAG, "callback invoke failed: ${e.message}")
            }
        }
    }

    private fun errJson(connectionId: String?, message: String) =
        JSONObject().apply {
            if (connectionId != null) put("connectionId", connectionId)
            put("status", "error")
            put("message", message)
        }.toString()
}
