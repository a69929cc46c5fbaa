/*
 * Tests HttpHelper's blocking GET and POST calls against a JDK HttpServer on a loopback ephemeral
 * port, started and stopped around each test. The server records each request and answers by path:
 * a fixed text, a redirect chain that sets a cookie at each hop, a plain redirect, a redirect to
 * itself, a 301 and a 404. The tests pin how each call follows 302s, which Cookie it sends, how it
 * joins response lines and what it returns on failure.
 */
package ai.fxt.app.network

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection

/** The blocking HTTP helper against a local server (plain JUnit, ephemeral port). */
class HttpHelperTest {
    private lateinit var server: HttpServer
    /** One line per request: method, path, Cookie header, body. */
    private val seen = ArrayList<String>()
    private val http = HttpHelper()

    private fun url(path: String) = "http://localhost:${server.address.port}$path"

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, read back through server.address.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(seen) { seen.add("${ex.requestMethod} $path ${ex.requestHeaders.getFirst("Cookie")} ${ex.requestBody.readBytes().toString(Charsets.UTF_8)}") }
            // /hop/N redirects to /hop/N-1 with Set-Cookie hop=N until /hop/0 answers end; /hop/2,
            // for example, takes two redirects before the body.
            val hop = path.removePrefix("/hop/").toIntOrNull()
            val (status, body) = when {
                // The body has leading spaces, CRLF endings and a blank line, so the expected
                // line1\nline2 shows that the helper trims and joins lines with \n.
                path == "/ok" -> 200 to "  line1\r\nline2\r\n\n"
                hop == 0 -> 200 to "end"
                hop != null -> {
                    ex.responseHeaders.add("Location", url("/hop/${hop - 1}"))
                    ex.responseHeaders.add("Set-Cookie", "hop=$hop")
                    302 to ""
                }
                path == "/plain302" -> { ex.responseHeaders.add("Location", url("/ok")); 302 to "" }
                path == "/loop" -> { ex.responseHeaders.add("Location", url("/loop")); 302 to "" }
                path == "/moved" -> { ex.responseHeaders.add("Location", url("/ok")); 301 to "" }
                else -> 404 to "missing"
            }
            val bytes = body.toByteArray()
            // A length of -1 tells the server that no body follows, which the empty redirect
            // answers use.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun getJoinsLinesAndFollows302WithEachSetCookieAndAddsHttp() {
        assertEquals("line1\nline2", http.sendDataGet(url("/ok")))
        seen.clear()
        assertEquals("end", http.sendDataGet(url("/hop/2").removePrefix("http://")))
        assertEquals(listOf("GET /hop/2 null ", "GET /hop/1 hop=2 ", "GET /hop/0 hop=1 "), seen)
    }

    @Test
    fun dataPostFollows302AsGetWithOnlyTheRedirectsCookie() {
        assertEquals("end", http.sendDataPost(url("/hop/1"), "a=1&b=二", "mine=1"))
        assertEquals("line1\nline2", http.sendDataPost(url("/plain302"), "c=3", "mine=1"))
        // For sendDataPost, the caller's cookie goes only on the first POST; the redirect is
        // fetched by GET with the redirect's own cookie or none, as the plain302 case shows.
        assertEquals(listOf("POST /hop/1 mine=1 a=1&b=二", "GET /hop/0 hop=1 ", "POST /plain302 mine=1 c=3", "GET /ok null "), seen)
    }

    @Test
    fun postRequestFollows302WithTheCallersCookie() {
        assertEquals("end", http.sendPostRequest(url("/hop/2"), "<q/>", "mine=1"))
        // sendPostRequest keeps the caller's cookie on every redirected GET instead.
        assertEquals(listOf("POST /hop/2 mine=1 <q/>", "GET /hop/1 mine=1 ", "GET /hop/0 mine=1 "), seen)
    }

    @Test
    fun failuresGiveNullForGetAndPostRequestButEmptyForDataPost() {
        // The socket is closed when use returns, so its port has no listener and a connection to
        // it is refused.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://localhost:${it.localPort}/ok" }
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        // Not found, a 301, a redirect loop, a refused connection and a refused HTTPS one each
        // give null from two of the calls and an empty string from sendDataPost.
        for (u in listOf(url("/missing"), url("/moved"), url("/loop"), refused, refused.replace("http:", "https:"))) {
            assertNull(u, http.sendDataGet(u))
            assertNull(u, http.sendPostRequest(u, "<q/>", null))
            assertEquals(u, "", http.sendDataPost(u, "a=1", null))
        }
        // An HTTPS request leaves the process-wide host check to other connections.
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier())
    }
}
