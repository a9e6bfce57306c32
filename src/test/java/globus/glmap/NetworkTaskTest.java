package globus.glmap;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {
    /** What a request's callback got: the body as text, or the error. */
    private static Object run(NetworkTask task) {
        AtomicReference<Object> result = new AtomicReference<>();
        task.start((data, size, error) -> {
            if (error != null) {
                result.set(error);
            } else {
                byte[] bytes = new byte[(int) size];
                ((ByteBuffer) data).get(bytes);
                result.set(new String(bytes, StandardCharsets.UTF_8));
            }
        });
        TestHost.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestsToALocalServer() throws Exception {
        TestHost.start();
        CountDownLatch slow = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow", exchange -> {
            try {
                slow.await();
            } catch (InterruptedException ignore) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            NetworkTask get = new NetworkTask(base + "/echo");
            get.setHeader("X-Test", "hello");
            assertEquals("GET|hello|", run(get));

            NetworkTask post = new NetworkTask(base + "/echo");
            post.setPostData("a=1".getBytes(StandardCharsets.UTF_8));
            assertEquals("POST|null|a=1", run(post));

            NetworkTask form = new NetworkTask(base + "/echo");
            form.setMethod("PUT");
            form.setFormFile("track.gpx", "<gpx/>".getBytes(StandardCharsets.UTF_8));
            String echoed = (String) run(form);
            assertTrue(echoed, echoed.startsWith("PUT|null|--") && echoed.contains("filename=\"track.gpx\"")
                    && echoed.contains("\r\n\r\n<gpx/>\r\n"));

            assertTrue(((GLMapError) run(new NetworkTask(base + "/echo/missing"))).isHTTPError(404));

            NetworkTask cancelled = new NetworkTask(base + "/slow");
            AtomicReference<GLMapError> error = new AtomicReference<>();
            cancelled.start((data, size, e) -> error.set(e));
            cancelled.cancel();
            assertTrue(error.get().isCancelled());
        } finally {
            slow.countDown();
            server.stop(0);
        }
    }
}
