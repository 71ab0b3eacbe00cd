/*
 * Runs the bridge's TCP and UDP calls against real loopback sockets inside Robolectric. A local
 * ServerSocket plays the peer for client tests. Pushed events are read through App.event from the
 * scripts evaluated in the WebView, while pull-mode tests poll the bridge with until. The tests
 * cover hex and base64 writes, push and pull reading, TLS against a given CA and server name,
 * server accept and stop, UDP with counters, input errors, and cleanup when the activity is
 * destroyed. tearDown closes the peer and calls closeAll after every test.
 */
package io.garrelio.sgappsbridge

import android.util.Base64

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = launchApp()
    private val bridge = app.bridge
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Port 0 takes a free port with a backlog of 5, and accept waits at most 5 s, so a missing
     * connection fails the test instead of hanging it.
     */
    private val peer = ServerSocket(0, 5, loopback).apply { soTimeout = 5000 }

    @After
    fun tearDown() {
        peer.close()
        bridge.closeAll()
    }

    private fun json(s: String) = JSONObject(s)
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Polls every 10 ms for up to 5 s and returns either way; the assertion that follows decides
     * the outcome.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * TCP may split data across several reads, so this loops until n bytes have arrived. End of
     * stream returns -1, which fails the check.
     */
    private fun Socket.readExactly(n: Int): ByteArray {
        soTimeout = 5000
        val out = ByteArray(n)
        var got = 0
        while (got < n) got += getInputStream().read(out, got, n - got).also { check(it > 0) }
        return out
    }

    @Test
    fun tcpClientWritesHexAndBase64AndGetsDataEventsUntilClosed() {
        val id = json(bridge.tcpConnect("127.0.0.1", peer.localPort, "", "onTcp")).getString("connectionId")
        val remote = peer.accept()
        assertEquals("open", app.event("open").getString("type"))
        // The hex and base64 writes reach the peer as one stream of five bytes; 0xff shows up as
        // -1 because Kotlin bytes are signed.
        bridge.tcpWriteHex(id, "01 02 ff")
        bridge.tcpWriteBase64(id, b64(byteArrayOf(7, 8)))
        assertArrayEquals(byteArrayOf(1, 2, -1, 7, 8), remote.readExactly(5))

        remote.getOutputStream().write("pong".toByteArray())
        val data = app.event("data")
        assertEquals(id, data.getString("connectionId"))
        assertEquals(b64("pong".toByteArray()), data.getString("data"))
        // After a data event the connection is still open and appears in tcpList.
        assertEquals("open", json(bridge.tcpStatus(id)).getString("state"))
        assertEquals(1, json(bridge.tcpList()).getJSONArray("connections").length())

        assertEquals("ok", json(bridge.tcpClose(id)).getString("status"))
        // Closing from the page raises a close event with reason user_close, the peer reads end of
        // stream, and the id is then unknown.
        assertEquals("user_close", app.event("close").getString("reason"))
        assertEquals(-1, remote.getInputStream().read())
        assertEquals("unknown_connection_id", json(bridge.tcpStatus(id)).getString("message"))
    }

    @Test
    fun tcpClientWithoutCallbackIsReadByPullingInOrder() {
        // With an empty callback name no events are raised, and received bytes wait for tcpRead.
        val id = json(bridge.tcpConnect("127.0.0.1", peer.localPort, "", "")).getString("connectionId")
        val remote = peer.accept()
        remote.getOutputStream().write("ABCDEF".toByteArray())
        // Waits until each write has been counted, so both writes sit in the buffer before any
        // read.
        until { json(bridge.tcpStatus(id)).getInt("bytesRead") == 6 }
        remote.getOutputStream().write("GHIJ".toByteArray())
        until { json(bridge.tcpStatus(id)).getInt("bytesRead") == 10 }
        // Reads take bytes in order across the two writes: 3 bytes give ABC, then 7 bytes give
        // DEFGHIJ.
        val read = json(bridge.tcpRead(id, 3, 2000))
        assertEquals(b64("ABC".toByteArray()), read.getString("data"))
        assertEquals(false, read.getBoolean("eof"))
        assertEquals(b64("DEFGHIJ".toByteArray()), json(bridge.tcpRead(id, 7, 2000)).getString("data"))
    }

    @Test
    fun tcpClientWithoutCallbackReadsAClosedPeersLastBytesThenEof() {
        val id = json(bridge.tcpConnect("127.0.0.1", peer.localPort, "", "")).getString("connectionId")
        // The peer writes and closes at once, yet its bytes must still be readable after the state
        // turns closed.
        peer.accept().use { it.getOutputStream().write("last-words".toByteArray()) }
        until { json(bridge.tcpStatus(id)).optString("state") == "closed" }
        assertEquals(b64("last-words".toByteArray()), json(bridge.tcpRead(id, 64, 2000)).getString("data"))
        // Once drained, the closed connection answers bytesRead 0 with eof true, and after that
        // the id is forgotten.
        val end = json(bridge.tcpRead(id, 64, 2000))
        assertEquals(0, end.getInt("bytesRead"))
        assertEquals(true, end.getBoolean("eof"))
        assertEquals("unknown_connection_id", json(bridge.tcpRead(id, 10, 0)).getString("message"))
    }

    @Test
    fun tcpClientUpgradesToTlsTrustingTheGivenCaAndFailsWithAnotherOrForAnotherName() {
        val keys = KeyStore.getInstance("PKCS12").apply {
            NetworkTest::class.java.getResourceAsStream("/tls-server.p12").use { load(it, "changeit".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = tls.serverSocketFactory.createServerSocket(0, 5, loopback)
        // The server's own certificate wrapped in PEM is the CA the client is told to trust.
        // Base64.DEFAULT ends with a newline, so the END line follows directly.
        val caPem = "-----BEGIN CERTIFICATE-----\n" +
            Base64.encodeToString(keys.getCertificate("server").encoded, Base64.DEFAULT) +
            "-----END CERTIFICATE-----\n"
        // The server thread answers the trusted connection with hello, then accepts two more
        // connections whose handshakes are expected to fail; runCatching absorbs those errors.
        Thread {
            server.accept().use { it.getOutputStream().write("hello".toByteArray()) }
            repeat(2) { runCatching { server.accept().use { it.getInputStream().read() } } }
        }.start()

        val opts = JSONObject().put("tls", true).put("caPem", caPem).toString()
        bridge.tcpConnect("127.0.0.1", server.localPort, opts, "onTls")
        assertEquals(true, app.event("open").getBoolean("tls"))
        assertEquals(b64("hello".toByteArray()), app.event("data").getString("data"))

        // Without caPem the server's certificate is not trusted, so the connection reports an
        // error starting with tls_handshake_failed.
        bridge.tcpConnect("127.0.0.1", server.localPort, JSONObject().put("tls", true).toString(), "onTls")
        assertTrue(app.event("error").getString("message").startsWith("tls_handshake_failed"))
        // With the right CA but tlsServerName set to elsewhere.test, the name check fails the
        // handshake.
        bridge.tcpConnect("127.0.0.1", server.localPort, JSONObject(opts).put("tlsServerName", "elsewhere.test").toString(), "onTls")
        assertTrue(app.event("error").getString("message").startsWith("tls_handshake_failed"))
        server.close()
    }

    @Test
    fun tcpCallsRejectUnknownIdsBadCallbacksAndBadInput() {
        assertEquals("unknown_connection_id", json(bridge.tcpWriteHex("tcp-99", "00")).getString("message"))
        // A callback name holding script such as "x();y" is rejected before any connection is
        // made.
        assertEquals("invalid_callback_name",
            json(bridge.tcpConnect("127.0.0.1", peer.localPort, "", "x();y")).getString("message"))
        assertEquals("invalid_host_or_port", json(bridge.tcpConnect("", 80, "", "")).getString("message"))
        val id = json(bridge.tcpConnect("127.0.0.1", peer.localPort, "", "onTcp")).getString("connectionId")
        peer.accept()
        app.event("open")
        // "abc" has an odd number of hex digits.
        assertEquals("invalid_hex", json(bridge.tcpWriteHex(id, "abc")).getString("message"))
    }

    @Test
    fun tcpServerAcceptsClientsAsConnectionsAndStopClosesThem() {
        // Borrows a free port by opening and closing a ServerSocket, then starts the bridge server
        // on it.
        val port = ServerSocket(0).use { it.localPort }
        val opts = JSONObject().put("host", "127.0.0.1").toString()
        assertEquals(port, json(bridge.tcpServerStart("srv", port, opts, "onSrv")).getInt("port"))
        // A second start under the same id is refused, even without a callback.
        assertEquals("server_id_in_use", json(bridge.tcpServerStart("srv", port, opts, "")).getString("message"))
        val client = Socket(loopback, port)
        val id = app.event("new_connection").getString("connectionId")
        bridge.tcpWriteHex(id, "0a0b")
        assertArrayEquals(byteArrayOf(10, 11), client.readExactly(2))
        client.getOutputStream().write(byteArrayOf(5))
        assertEquals(b64(byteArrayOf(5)), app.event("data").getString("data"))
        val listed = json(bridge.tcpServerList()).getJSONArray("servers").getJSONObject(0)
        assertEquals(1, listed.getInt("activeConnections"))

        // Stopping closes the accepted client, so it reads end of stream, raises server_closed
        // with reason user_stop, and removes that connection from tcpList.
        assertEquals("ok", json(bridge.tcpServerStop("srv")).getString("status"))
        assertEquals(-1, client.getInputStream().read())
        assertEquals("user_stop", app.event("server_closed").getString("reason"))
        assertEquals(0, json(bridge.tcpList()).getJSONArray("connections").length())

        bridge.tcpServerStart("a", ServerSocket(0).use { it.localPort }, opts, "")
        bridge.tcpServerStart("b", ServerSocket(0).use { it.localPort }, opts, "")
        // Each stopped server id is listed in closed: two here.
        assertEquals(2, json(bridge.tcpServerStopAll()).getJSONArray("closed").length())
        assertEquals(0, json(bridge.tcpServerList()).getJSONArray("servers").length())
    }

    @Test
    fun tcpServerCountsOnlyConnectionsStillOpen() {
        val port = ServerSocket(0).use { it.localPort }
        bridge.tcpServerStart("srv", port, JSONObject().put("host", "127.0.0.1").toString(), "onSrv")
        val clients = List(2) { Socket(loopback, port) }
        val ids = List(2) { app.event("new_connection").getString("connectionId") }
        fun active() = json(bridge.tcpServerList()).getJSONArray("servers").getJSONObject(0).getInt("activeConnections")
        assertEquals(2, active())
        // One connection is closed from the bridge and the other by its client; activeConnections
        // must drop to 0 for both kinds of close.
        bridge.tcpClose(ids[0])
        clients[1].close()
        until { active() == 0 }
        assertEquals(0, active())
    }

    @Test
    fun udpSocketBoundWithCallbackReceivesDatagramsAndCloseFreesTheId() {
        // Port 0 lets the system choose, and the chosen port comes back in the reply.
        val a = json(bridge.udpBind("a", 0, JSONObject().put("host", "127.0.0.1").toString(), "onUdp"))
        bridge.udpBind("b", 0, "", "")
        assertEquals("ok", json(bridge.udpSendHex("b", "127.0.0.1", a.getInt("port"), "ca fe")).getString("status"))
        // Hex "ca fe" is sent as the bytes 0xCA and 0xFE, which are -54 and -2 as signed bytes.
        assertEquals(b64(byteArrayOf(-54, -2)), app.event("packet").getString("data"))
        bridge.udpSendBase64("", "127.0.0.1", a.getInt("port"), b64(byteArrayOf(9)))
        assertEquals(b64(byteArrayOf(9)), app.event("packet").getString("data"))

        val sockets = json(bridge.udpList()).getJSONArray("sockets")
        val stats = (0 until sockets.length()).map { sockets.getJSONObject(it) }.associateBy { it.getString("socketId") }
        // Socket a counts both datagrams it received, while b's packetsSent counts only the hex
        // send made through b.
        assertEquals(2, stats.getValue("a").getInt("packetsRecv"))
        assertEquals(1, stats.getValue("b").getInt("packetsSent"))

        assertEquals("ok", json(bridge.udpClose("a")).getString("status"))
        // Once closed, the id is unknown, so a second close fails.
        assertEquals("unknown_socket_id", json(bridge.udpClose("a")).getString("message"))
        assertEquals("invalid_hex", json(bridge.udpSendHex("b", "127.0.0.1", 9, "abc")).getString("message"))
        // Port 0 is not a valid destination.
        assertEquals("invalid_host_or_port", json(bridge.udpSendHex("b", "127.0.0.1", 0, "00")).getString("message"))
        bridge.udpClose("b")
    }

    @Test
    fun destroyingTheActivityClosesItsTcpConnectionsAndUdpSockets() {
        bridge.tcpConnect("127.0.0.1", peer.localPort, "", "")
        val remote = peer.accept()
        bridge.udpBind("u", 0, "", "onUdp")
        // Takes the activity through pause, stop and destroy. Afterwards the TCP peer must read
        // end of stream and no UDP socket may remain.
        app.controller.pause().stop().destroy()
        remote.soTimeout = 5000
        assertEquals(-1, remote.getInputStream().read())
        assertEquals(0, json(bridge.udpList()).getJSONArray("sockets").length())
    }
}
