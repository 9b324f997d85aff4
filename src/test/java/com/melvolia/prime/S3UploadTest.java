/*
 * Tests NativeUtil's S3 uploads against a local HttpServer on a free port. The server queues each
 * request's method, path, Date, Content-Type, Authorization and body, and answers with the status
 * the test sets: an empty 200, or an XML error body. Uploads end asynchronously, so received()
 * waits on the queue, and outcome() keeps idling the main looper and scanning the
 * NativeRequestHandler log for the "MakeRequest, push" line that reports the result.
 */
package com.melvolia.prime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class S3UploadTest {
    private static final String DATE = "Thu, 17 Dec 2026 12:00:00 GMT";
    /**
     * The test checks that this header value reaches the server but never appears in any log line.
     */
    private static final String AUTHORIZATION = "AWS AKIDEXAMPLE:c2lnbmF0dXJl";

    private HttpServer server;
    /**
     * The queue is shared between the server's handler and the test thread; four slots are more
     * than any one test sends.
     */
    private final BlockingQueue<String[]> requests = new ArrayBlockingQueue<>(4);
    /**
     * volatile because the test thread sets the status and the server's thread reads it.
     */
    private volatile int status = 200;
    private NativeUtil util;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Array slots: 0 method, 1 path, 2 Date, 3 Content-Type, 4 Authorization, 5 body as
            // UTF-8.
            requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    headers.getFirst("Date"), headers.getFirst("Content-Type"), headers.getFirst("Authorization"),
                    new String(body, StandardCharsets.UTF_8)});
            byte[] answer = status == 200 ? new byte[0] : "<Error>AccessDenied</Error>".getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer that no body follows, which is how a 200 is sent; an error gives
            // its body length.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logs/session.txt";

        NativeUtil.instance = null;
        util = NativeUtil.instance();
        util.setContext(Robolectric.buildActivity(NativeAndroidActivity.class).setup().get());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String[] received() throws InterruptedException {
        // Waits up to 10 s; a null result means no request reached the server, and the test fails
        // with that message.
        String[] request = requests.poll(10, TimeUnit.SECONDS);
        assertTrue("no request arrived", request != null);
        return request;
    }

    private String outcome() throws InterruptedException {
        // 200 rounds of 50 ms give about 10 s; each round idles the main looper so a result posted
        // there gets logged before the scan.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeRequestHandler")) {
                if (item.msg.startsWith("MakeRequest, push")) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        // The null on timeout then fails the caller's assertEquals.
        return null;
    }

    @Test
    public void stringIsPutWithTheSignedHeaders() throws Exception {
        util.NativeUtil_MakeS3Request(url, "logs", "session.txt", DATE, AUTHORIZATION, "frame time 16ms");

        String[] request = received();
        assertEquals("PUT", request[0]);
        assertEquals("/logs/session.txt", request[1]);
        assertEquals(DATE, request[2]);
        assertEquals("application/octet-stream", request[3]);
        assertEquals(AUTHORIZATION, request[4]);
        assertEquals("frame time 16ms", request[5]);
        // Success is only reported after the server answered 200, and the log line names the URL.
        assertEquals("MakeRequest, push succeeded to url: " + url, outcome());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(AUTHORIZATION));
        }
    }

    @Test
    public void aBadUrlOrAnUnreadableFileFailsWithoutAPut() throws Exception {
        // A malformed URL fails before any connection is made.
        util.NativeUtil_MakeS3Request("not a url", "logs", "session.txt", DATE, AUTHORIZATION, "frame time 16ms");
        assertEquals("MakeRequest, push failed", outcome());

        ShadowLog.clear();
        util.NativeUtil_PushFileToS3(url, "logs", "session.txt", DATE, AUTHORIZATION, "/no/such/file.bin");
        assertEquals("MakeRequest, push failed", outcome());
        // The one-second wait confirms that neither failure sent a request.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void fileIsPutAndAServerErrorIsLogged() throws Exception {
        // 403 makes the server send its error body, which the upload is expected to log.
        status = 403;
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), "crash dump".getBytes(StandardCharsets.UTF_8));

        util.NativeUtil_PushFileToS3(url, "logs", "session.txt", DATE, AUTHORIZATION, file.getPath());

        // The file's bytes arrive as the PUT body even though the server then refuses the upload.
        assertEquals("crash dump", received()[5]);
        assertEquals("MakeRequest, push failed", outcome());
        boolean errorBodyLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeRequestHandler")) {
            // The error body is looked for among all the handler's log lines, since its position
            // among them isn't fixed.
            errorBodyLogged |= item.msg.contains("Error Stream: <Error>AccessDenied</Error>");
        }
        assertTrue(errorBodyLogged);
    }
}
