/*
 * Checks the crash report path. setUp points CrashHandlerTask's private static reportUrl at a
 * local RecordingServer and gives every login path the same reply; tearDown puts the URL and the
 * default handler back so later tests see neither. The tests check that the report's env follows
 * the login URL, that reports wait for a login, and that an identical message is sent only once
 * while the earlier handler still gets every crash.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception after the app started goes to the report URL once. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private RecordingServer server;
    private Field reportUrl;
    private Object codeReportUrl;

    @Before
    public void setUp() throws Exception {
        server = new RecordingServer();
        // Every login path used by the tests gets the same reply.
        for (String path : new String[] {"/index.php", "/alpha/index.php", "/beta/index.php"}) {
            server.reply(path, PixelLoginTest.loginReply("dev-42"));
        }
        reportUrl = CrashHandlerTask.class.getDeclaredField("reportUrl");
        reportUrl.setAccessible(true);
        codeReportUrl = reportUrl.get(null);
        // %s takes the env value, which the tests expect to be release, alpha or beta.
        reportUrl.set(null, server.url("/parse.php?env=%s&log_type=Exception&project=cw"));
    }

    @After
    public void tearDown() throws Exception {
        reportUrl.set(null, codeReportUrl);
        server.close();
        // Removes the handler installed during the test so it cannot catch exceptions of later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Throws on a new thread, as an uncaught exception of the app's own work. */
    private static void crash(String message) throws InterruptedException {
        // The uncaught-exception handler runs on the dying thread, so after join it has already
        // finished.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "game-worker");
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionIsPostedToTheReportUrl() throws Exception {
        PixelLoginTest.start();
        PixelLoginTest.login(server.url("/index.php?DeviceId&x=1"));

        crash("the game broke");

        RecordingServer.Request report = server.await("/parse.php", r -> true);
        assertEquals("POST", report.method);
        // A login through the plain /index.php gives env release.
        assertEquals("release|Exception", report.params().get("env") + "|" + report.params().get("log_type"));
        String msg = RecordingServer.fields(report.body).get("msg");
        for (String line : new String[] {"Game: Platform Game", "Version: 1.2.3", "App Version: 1.0", "Obb Version: 1",
                "PlayerID: 77", "ServerID: 5", "Device Type: robolectric", "Resolution: ",
                "Stack:\njava.lang.IllegalStateException: the game broke"}) {
            // Each expected line must follow a line break, so none of them may be the message's
            // first line.
            assertTrue(msg, msg.contains("\n" + line));
        }
    }

    @Test
    public void envFollowsTheLoginUrlAndEachMessageGoesOnce() throws Exception {
        // the handler there before, which ends the process, gets each crash after its report
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        PixelLoginTest.start();
        // A crash before any login must produce no report.
        crash("before any login");
        Host.runFor(500);
        assertEquals(0, server.requests("/parse.php").size());

        PixelLoginTest.login(server.url("/alpha/index.php?DeviceId&x=1"));
        crash("on alpha");
        // Checked right after the crash, so the report has already reached the server by the time
        // the crashing thread ends.
        assertEquals(1, server.requests("/parse.php").size());
        assertEquals("alpha", server.await("/parse.php", r -> r.body.contains("on+alpha")).params().get("env"));
        // The same message again sends nothing new.
        crash("on alpha");
        PixelLoginTest.login(server.url("/beta/index.php?DeviceId&x=1"));
        crash("on beta");
        assertEquals("beta", server.await("/parse.php", r -> r.body.contains("on+beta")).params().get("env"));
        Host.runFor(500);
        // There is one report each for alpha and beta, and the pre-login crash and the duplicate
        // add none. All four crashes still reach the earlier handler.
        assertEquals(2, server.requests("/parse.php").size());
        assertEquals(4, handedOn.size());
    }
}
