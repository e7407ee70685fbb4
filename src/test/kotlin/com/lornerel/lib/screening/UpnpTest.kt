/*
 * Tests the screening library's UPnP parts over loopback. It covers SSDP search answers, parsing
 * of device descriptions served by a local HttpServer, SOAP control of a DlnaRenderer through
 * DlnaManager, and the ScreeningManager's file server. ScreeningManager is released after every
 * test, so servers or connections from one test do not carry into the next.
 */
package com.lornerel.lib.screening

import com.lornerel.app.simpledlna.Hosts
import com.lornerel.lib.screening.bean.*
import com.lornerel.lib.screening.listener.*
import com.lornerel.standin.renderer.DlnaRenderer
import com.sun.net.httpserver.HttpServer
import org.fourthline.cling.model.action.ActionInvocation
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.*
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UpnpTest {
    @After fun release() = ScreeningManager.getInstance().release()

    private fun get(url: String) = URL(url).openConnection() as HttpURLConnection

    @Test
    fun ssdpAnswersGiveEachLocationOnceAndSkipBadOnes() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { s ->
        thread {
            // The thread waits for the first packet search sends and replies to that packet's
            // source address with four responses.
            val p = DatagramPacket(ByteArray(2048), 2048)
            s.receive(p)
            // The header names differ in case and spacing. The first two give the same location,
            // the third has no location, and the fourth value has spaces around it; the expected
            // list shows duplicates are dropped and values trimmed.
            for (m in listOf("location: http://a/1.xml\r\n", "LOCATION:http://a/1.xml\n", "ST: x\r\n", "Location:  http://b/2.xml \r\n"))
                "HTTP/1.1 200 OK\r\n$m\r\n".toByteArray().let { s.send(DatagramPacket(it, it.size, p.socketAddress)) }
        }
        val found = mutableListOf<String>()
        // The callback throws on the first location, but search still delivers the later one, so
        // one failing description does not stop the rest.
        Upnp.search("127.0.0.1:${s.localPort}", 1000) { found += it; if (found.size == 1) error("no description") }
        assertEquals(listOf("http://a/1.xml", "http://b/2.xml"), found)
    }

    @Test
    fun descriptionGivesNameAndControlUrlsResolvedAgainstBase() {
        // Port 0 picks a free port, so base can only be built after the server exists.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${http.address.port}/"
        fun svc(type: String, url: String) = "<service><serviceType>urn:schemas-upnp-org:service:$type</serviceType><controlURL>$url</controlURL></service>"
        // a.xml has a URLBase and b.xml has none. A relative control URL resolves against URLBase
        // when present, otherwise against the description's own URL, and absolute URLs stay as
        // given. For example, rc/ctl becomes base/rc/ctl under the URLBase, /avt keeps only the
        // host, and ctl in /d/b.xml becomes /d/ctl.
        val docs = mapOf(
            "/d/a.xml" to "<URLBase>${base}base/</URLBase><device><friendlyName> 大屏 &amp; 音响 </friendlyName><serviceList>" +
                svc("RenderingControl:1", "rc/ctl") + svc("AVTransport:2", "/avt") + svc("ConnectionManager:1", "/cm"),
            "/d/b.xml" to "<device><friendlyName>B</friendlyName><serviceList>" + svc("AVTransport:1", "ctl") + svc("RenderingControl:1", "http://h:1/rc"))
        http.createContext("/") { x ->
            val b = ("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">" + docs[x.requestURI.path] + "</serviceList></device></root>").toByteArray()
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        http.start()
        // stop(0) in the finally block frees the port even when an assertion fails.
        try {
            val a = Upnp.describe(base + "d/a.xml")
            assertEquals(listOf("大屏 & 音响", base + "avt", base + "base/rc/ctl"), listOf(a.name, a.avTransportUrl, a.renderingControlUrl))
            val b = Upnp.describe(base + "d/b.xml")
            assertEquals(listOf("B", base + "d/ctl", "http://h:1/rc"), listOf(b.name, b.avTransportUrl, b.renderingControlUrl))
        } finally { http.stop(0) }
    }

    /**
     * Connects a fresh DlnaManager to the renderer and fails unless the connect callback reports
     * 100000 within idleUntil's wait.
     */
    private fun connected(r: DlnaRenderer): DlnaManager {
        var code = 0
        return DlnaManager(RuntimeEnvironment.getApplication()).apply {
            setDeviceListener(object : DeviceConnectCallback {
                override fun onConnecting(d: DeviceInfo?, e: Int, x: Int) {}
                override fun onConnectResult(d: DeviceInfo?, e: Int) { code = e }
            })
            // Only the renderer's name and description location are given; the other two fields
            // are null.
            connect(DeviceInfo(r.name, r.location, null, null))
            assertTrue(Hosts.idleUntil { code == 100000 })
        }
    }

    @Test
    fun mediaKindSetsMetadataAndSoapFaultsReachOnFailure() = DlnaRenderer("r").use { r ->
        val got = mutableListOf<String>()
        val cb = object : ActionCallback {
            override fun onSuccess(i: ActionInvocation<*>?) { got += "ok" }
            override fun onFailure(i: ActionInvocation<*>?, code: Int, msg: String?) { got += "$code $msg" }
        }
        val m = connected(r)
        // For each media type, the metadata sent to the renderer must carry the matching UPnP
        // class and MIME type: type 1 with a png gives photo and image/png, and type 3 with an mp3
        // gives musicTrack and audio/mpeg.
        for ((t, p, want) in listOf(Triple(1, "a.png", "imageItem.photo</upnp:class><res protocolInfo=\"http-get:*:image/png"),
                Triple(3, "b.mp3", "audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg"))) {
            m.setMediaInfo(MediaInfo().apply { type = t; path = p; base64Path = "k" })
            assertTrue(Hosts.idleUntil { r.metadata?.contains(want) == true })
        }
        // Each call reports through cb. In order, the expected results are a 701 fault for pause,
        // a 402 fault for volume 101, and success for volume 5.
        m.pause(cb); m.setVolume(101, cb); m.setVolume(5, cb)
        val inv = ActionInvocation<Any>("Stop")
        // Posting to a path the renderer does not serve gives HTTP 404, which is recorded as the
        // invocation's failure code.
        Upnp.soap(r.location.replace("description.xml", "none"), Upnp.AV_TRANSPORT, inv)
        assertEquals(404, inv.failureCode)
        assertTrue(Hosts.idleUntil { got.size == 3 })
        assertEquals(listOf("701 Transition not available", "402 Invalid Args", "ok"), got)
    }

    @Test
    fun mediaServerServesTheFileOfAKeyAndRefusesOthers() {
        val f = File.createTempFile("cast", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        // serve publishes the file under the given key on the loopback address and returns its
        // URL.
        val url = ScreeningManager.getInstance().serve("L3Rt+cC9h/Lmpw==", f.path, "image/jpeg", InetAddress.getLoopbackAddress())
        get(url).run {
            assertEquals("image/jpeg", contentType)
            assertArrayEquals(f.readBytes(), inputStream.readBytes())
        }
        // Changing one character of the key in the URL yields 404.
        assertEquals(404, get(url.replace("+", "-")).responseCode)
        f.delete()
        // Once the file is deleted, the same URL answers 404.
        assertEquals(404, get(url).responseCode)
    }
}
