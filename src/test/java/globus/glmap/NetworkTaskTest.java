/*
 * Drives NetworkTask against a local HTTP server on a free loopback port. The cases are a GET with
 * a custom header, a raw POST body, a multipart form upload sent with PUT, a 404, and a request
 * cancelled while the server holds it. The run helper starts a task, waits on the main looper for
 * its callback, and returns the decoded body or the error.
 */
package globus.glmap;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {
    /** What a request's callback got: the body as text, or the error. */
    private static Object run(NetworkTask task) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Only the first size characters are kept, since the buffer can hold more than the body;
        // cutting at a byte count works because these bodies are ASCII.
        task.start((data, size, error) -> result.set(error != null ? error
                : StandardCharsets.UTF_8.decode(data).toString().substring(0, (int) size)));
        TestHost.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestsToALocalServer() throws Exception {
        TestHost.start();
        CountDownLatch slow = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, X-Test header and body; "/missing" answers 404 and "/slow" waits.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Spins until the finally block counts the latch down, so the cancelled request is
            // still pending when cancel runs.
            while (path.equals("/slow") && slow.getCount() > 0)
                Thread.onSpinWait();
            byte[] body = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            NetworkTask get = new NetworkTask(base + "/echo");
            get.setHeader("X-Test", "hello");
            // No body was sent, so the echo ends with an empty third field.
            assertEquals("GET|hello|", run(get));

            NetworkTask post = new NetworkTask(base + "/echo");
            post.setPostData("a=1".getBytes(StandardCharsets.UTF_8));
            // Setting post data makes the request a POST; X-Test was not set, so getFirst gives
            // null.
            assertEquals("POST|null|a=1", run(post));

            NetworkTask form = new NetworkTask(base + "/echo");
            form.setMethod("PUT");
            form.setFormFile("track.gpx", "<gpx/>".getBytes(StandardCharsets.UTF_8));
            String echoed = (String) run(form);
            // A multipart body starts with a boundary line beginning with two dashes, names the
            // file in its part header, and puts the data after a blank line.
            assertTrue(echoed, echoed.startsWith("PUT|null|--") && echoed.contains("filename=\"track.gpx\"")
                    && echoed.contains("\r\n\r\n<gpx/>\r\n"));

            assertTrue(((GLMapError) run(new NetworkTask(base + "/missing"))).isHTTPError(404));

            NetworkTask cancelled = new NetworkTask(base + "/slow");
            AtomicReference<GLMapError> error = new AtomicReference<>();
            cancelled.start((data, size, e) -> error.set(e));
            cancelled.cancel();
            // The error is read right after cancel, with no wait, so cancel must deliver a
            // cancelled error to the callback synchronously.
            assertTrue(error.get().isCancelled());
        } finally {
            // Releases the /slow handler, which would otherwise spin on the server's thread
            // forever.
            slow.countDown();
            server.stop(0);
        }
    }
}
