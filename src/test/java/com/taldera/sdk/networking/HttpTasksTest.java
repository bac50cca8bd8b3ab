package com.taldera.sdk.networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The HTTP tasks against a server on this machine that answers each request with what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {

    private HttpServer server;
    private String base;
    /**
     * One entry per request, in the order they arrive, in the form "METHOD path Content-Type
     * body". It is synchronized because the server thread writes it. JUnit makes a new instance
     * for each test, so every test starts with an empty list and can index it from 0.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default, so
        // tests never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so the handler below decides the behaviour from the
        // path alone.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            synchronized (received) {
                // With no Content-Type header, getFirst gives null and the entry reads "null" in
                // that place.
                received.add(exchange.getRequestMethod() + " " + path + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(body, StandardCharsets.UTF_8));
            }
            // The reply is the body length in bytes. For example, the form body "name=Ada+L" is 10
            // bytes and gives "got 10", and an empty GET gives "got 0".
            byte[] reply = path.equals("/file") ? new byte[3000] : ("got " + body.length).getBytes();
            if (path.equals("/file")) {
                // The cast wraps, so the 3000 bytes repeat 0 to 255 (as signed bytes) every 256
                // positions.
                for (int i = 0; i < reply.length; i++) reply[i] = (byte) i;
            }
            // /missing answers 404 and /accepted answers 202; every other path answers 200.
            // Passing the exact length fixes the Content-Length header.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/accepted") ? 202 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Zero delay stops the server at once, so the port is free before the next test's setUp.
        server.stop(0);
    }

    @Test
    public void getReturnsBodyAndCodeAlsoForAnError() throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicInteger code = new AtomicInteger();
        GetRequestAsyncTask.GetRequestTaskListener listener = (response, responseCode) -> {
            reply.set(new String(response));
            code.set(responseCode);
        };

        new GetRequestAsyncTask(listener).execute(base + "/status").get();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("got 0", reply.get());
        assertEquals(200, code.get());

        // Even with a 404 the listener gets the server's body along with the code, unlike DELETE
        // below.
        new GetRequestAsyncTask(listener).execute(base + "/missing").get();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("got 0", reply.get());
        assertEquals(404, code.get());
    }

    @Test
    public void getDownloadWritesTheFileAndReportsProgress() throws Exception {
        // The folder sub does not exist yet in the new temp directory, so the test only passes if
        // the download creates the missing parent folders.
        File target = new File(Files.createTempDirectory("dl").toFile(), "sub/firmware.bin");
        AtomicReference<File> file = new AtomicReference<>();
        // The value starts at -1, so a download that never reports progress fails the final check
        // for 100.
        AtomicInteger lastProgress = new AtomicInteger(-1);

        new GetRequestDownloadAsyncTask(new GetRequestDownloadAsyncTask.GetRequestDownloadTaskListener() {
            @Override
            public void onResponseReceived(File response, int responseCode) {
                file.set(response);
            }

            @Override
            public void onProgressChanged(int progress) {
                lastProgress.set(progress);
            }
        }).execute(base + "/file", target.getPath()).get();
        ShadowLooper.shadowMainLooper().idle();

        // Built the same way as the server's /file reply, so the whole file must come through byte
        // for byte.
        byte[] expected = new byte[3000];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) i;
        assertEquals(target, file.get());
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        assertEquals(100, lastProgress.get());
    }

    @Test
    public void postSendsFormFieldsAndJsonWithNonAsciiText() throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "Ada L");

        // The space in "Ada L" is sent form-encoded as '+', giving the 10-byte body checked below.
        new PostRequestAsyncTask(params, (response, code) -> reply.set(new String(response))).execute(base + "/form").get();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("got 10", reply.get());

        // The string is 22 chars but 30 UTF-8 bytes (ü and ß take 2 bytes each; 東, 京 and ✓ take 3
        // each). The reply must therefore be "got 30", which shows the body went out as UTF-8.
        String json = "{\"text\":\"Grüße, 東京 ✓\"}";
        new PostJsonRequestAsyncTask(json, (response, code) -> reply.set(new String(response))).execute(base + "/json").get();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("got " + json.getBytes(StandardCharsets.UTF_8).length, reply.get());

        // The order is fixed because get() waits for each task before the next one starts.
        assertEquals("POST /form application/x-www-form-urlencoded name=Ada+L", received.get(0));
        assertEquals("POST /json application/json " + json, received.get(1));
    }

    @Test
    public void deleteSendsParamsAndGivesNullOnAnError() throws Exception {
        AtomicReference<byte[]> reply = new AtomicReference<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "42");

        // "id=42" is 5 bytes, hence "got 5". The logged Content-Type shows the params travel
        // form-encoded in the body.
        new DeleteRequestAsyncTask(params, reply::set).execute(base + "/keys").get();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("got 5", new String(reply.get()));
        assertEquals("DELETE /keys application/x-www-form-urlencoded id=42", received.get(0));

        new DeleteRequestAsyncTask(params, reply::set).execute(base + "/missing").get();
        ShadowLooper.shadowMainLooper().idle();
        // On a 404 the listener gets null instead of the body, which overwrites the earlier reply.
        assertNull(reply.get());

        // A delete the server takes for later (202) is a success too.
        new DeleteRequestAsyncTask(params, reply::set).execute(base + "/accepted").get();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("got 5", new String(reply.get()));
    }
}
