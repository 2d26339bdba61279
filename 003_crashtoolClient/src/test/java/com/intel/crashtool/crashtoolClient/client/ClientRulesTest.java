/*
 * Checks how the crash clients report each server answer, run against a local server that writes
 * accepted events under a temporary store folder. Each test starts its own listener, sends events
 * on one connection and then reads both the returned CtResult values and what reached the store.
 * The socket tests cover three cases: a refused event followed by an accepted one on the same
 * connection, a missing or absent log file, and the origin cut to its first five characters. The
 * REST tests check that an HTTP error status, or a reply with no body, is turned into an answer
 * with success=false and that status rather than an exception.
 */
package com.intel.crashtool.crashtoolClient.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.crashtool.crashtoolClient.tools.ServerUrlEnum;
import com.intel.crashtool.crashtoolDb.bean.CtResult;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.CrashToolServerStandIn;
import stubs.server.CrashToolServerStandIn.Kind;

/**
 * The client rules the jobs rest on: answer words and CtResult, a refused event cancels its file
 * (Generic) and the connection goes on, a missing log file, the origin cut to 5 characters, an
 * HTTP error status read as an answer, an empty answer read as a failed one.
 */
public class ClientRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root of what the server wrote: the tests read accepted events and their copied log files
     * from here.
     */
    private File store;
    private File logFile;
    private CrashToolServerStandIn server;

    @Before
    public void start() throws IOException {
        store = folder.newFolder("store");
        // The one real log file sent with the events; the store checks match uploaded files
        // against the same sample bytes written here.
        logFile = folder.newFile("EVENT1.zip");
        Files.write(logFile.toPath(), ClientJobsTest.SAMPLE);
        server = new CrashToolServerStandIn(store);
    }

    @After
    public void stop() throws IOException {
        // Closed after every test so the fixed ports are free for the next test's listener.
        server.close();
    }

    /**
     * Builds an event with fixed fields, an uptime of 10 and a build, so only the eventId and the
     * attached file change between cases; the file may be null or may not exist.
     */
    private static Event event(String eventId, File file) {
        return new Event(eventId, "CRASH", "JAVACRASH", "d0", "d1", "d2", "d3", "d4", "d5", new Date(), "DEVICE1", "imei",
                10L, file, new Build("BUILD1", "fingerprint", "ANDROID"));
    }

    @Test
    public void refusedEventCancelsItsFileAndTheConnectionGoesOn() throws Exception {
        server.listen(Kind.GENERIC, 4002);
        CrashToolClientGeneric client = new CrashToolClientGeneric("localhost", 4002);
        client.connect();

        // An id with slashes is answered INVALID, and CtResult.fillUploadResult then marks the log
        // file CANCELLED, so no file is sent for it.
        CtResult refused = client.send(event("not/an/id", logFile));
        // Sent on the same connection after the refusal, to prove the session still works.
        CtResult accepted = client.send(event("ok1", logFile));
        client.disconnect();

        assertEquals(CtResult.Result.INVALID, refused.getEventUploaded());
        assertEquals(CtResult.Result.CANCELLED, refused.getFileLogUploaded());
        assertEquals(CtResult.Result.RECEIVED, accepted.getEventUploaded());
        assertEquals(CtResult.Result.RECEIVED, accepted.getFileLogUploaded());
        // Only ok1 is stored, and only ok1 has the sample file, so nothing of the refused event
        // reached the store.
        assertEquals(Collections.singleton("ok1"), ClientJobsTest.events(store));
        assertEquals(Collections.singleton("ok1"), ClientJobsTest.eventsWithSampleFile(store));
    }

    @Test
    public void missingFileIsNotSentAndOriginIsCutTo5() throws Exception {
        server.listen(Kind.GENERIC, 4002);
        // The third argument is the origin, eight characters here; the client keeps only the first
        // five, ABCDE.
        CrashToolClientGeneric client = new CrashToolClientGeneric("localhost", 4002, "ABCDEFGH");
        client.connect();

        // The file does not exist, so the event is still sent but its log part ends as
        // FILE_NOT_FOUND.
        CtResult result = client.send(event("ok2", new File(folder.getRoot(), "missing.zip")));
        // A null file gives NOTHING_TO_SEND instead of FILE_NOT_FOUND.
        CtResult noFile = client.send(event("ok3", null));
        client.disconnect();

        assertEquals("ABCDE", client.getOrigin());
        assertEquals(CtResult.Result.RECEIVED, result.getEventUploaded());
        assertEquals(CtResult.Result.FILE_NOT_FOUND, result.getFileLogUploaded());
        assertEquals(CtResult.Result.NOTHING_TO_SEND, noFile.getFileLogUploaded());
        // The stored JSON of ok2 carries the cut origin, so the cut is what goes over the wire and
        // not only what the getter returns.
        assertTrue(new String(Files.readAllBytes(store.toPath().resolve("events/ok2.json"))).contains("\"origin\":\"ABCDE\""));
        // Neither event sent a file, so no stored event carries the sample bytes.
        assertTrue(ClientJobsTest.eventsWithSampleFile(store).isEmpty());
    }

    @Test
    public void clotaGoesOnAfterARefusedEvent() throws Exception {
        server.listen(Kind.CLOTA, 4001);
        CrashToolClientCLOTA client = new CrashToolClientCLOTA("localhost", 4001);
        client.connect();

        // A path-like id is refused; the assertions below show the CLOTA client goes on and stores
        // ok4.
        client.send(event("../up", logFile));
        client.send(event("ok4", logFile));
        client.disconnect();

        assertEquals(Collections.singleton("ok4"), ClientJobsTest.events(store));
        assertEquals(Collections.singleton("ok4"), ClientJobsTest.eventsWithSampleFile(store));
    }

    @Test
    public void restErrorStatusComesBackAsAnAnswer() throws Exception {
        server.listenHttp(8080);
        // The eventId neverSent names no event the server knows, and the reply is expected to be
        // HTTP 400.
        FileInfo fileInfo = new FileInfo(logFile.getName(), logFile.getAbsolutePath(), logFile.length(), "2013-09-24",
                "neverSent", "MPM");

        String answer = CrashtoolClientRest.getInstance(ServerUrlEnum.dev).sendFile(fileInfo).toString();

        // The error status comes back inside the answer object, with success=false and
        // httpStatus=400, instead of being thrown.
        assertTrue(answer, answer.contains("success=false") && answer.contains("httpStatus=400"));
    }

    @Test
    public void restEmptyAnswerIsAFailedAnswer() throws Exception {
        // A bare HTTP server bound to loopback port 8080, the same port the previous test's
        // listener uses, so the two tests depend on the server from each test being closed.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        http.createContext("/", exchange -> {
            // The upload is read to its end before any status is sent.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends no body at all: 204 for paths ending in /event and 500 for the
            // rest, so both calls get an empty reply.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/event") ? 204 : 500, -1);
            exchange.close();
        });
        http.start();
        try {
            FileInfo fileInfo = new FileInfo(logFile.getName(), logFile.getAbsolutePath(), logFile.length(), "2013-09-24",
                    "ok5", "MPM");
            String eventAnswer = CrashtoolClientRest.getInstance(ServerUrlEnum.dev).sendEvent(event("ok5", null)).toString();
            String fileAnswer = CrashtoolClientRest.getInstance(ServerUrlEnum.dev).sendFile(fileInfo).toString();

            // An empty reply is read as failed even with a 2xx status, and the status is still
            // kept: 204 gives success=false, httpStatus=204.
            assertTrue(eventAnswer, eventAnswer.contains("success=false") && eventAnswer.contains("httpStatus=204"));
            assertTrue(fileAnswer, fileAnswer.contains("success=false") && fileAnswer.contains("httpStatus=500"));
        } finally {
            // Stopped in finally so port 8080 is released even when an assertion fails.
            http.stop(0);
        }
    }
}
