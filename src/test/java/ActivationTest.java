import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The activation gate against the licence server's stand-in, then each server answer and what it leads to. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
    /**
     * Expected texts of the prompt, compared whole against its joined lines: WAIT while the
     * request runs, the rest as results of the server's answer.
     */
    static final String WAIT = "\u6e38\u620f\u8054\u7f51\u6fc0\u6d3b\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85...";
    static final String NO_SIM = "\u5bf9\u4e0d\u8d77,\u60a8\u7684\u7535\u8bdd\u5361\u4e0d\u652f\u6301\u6b64\u9879\u670d\u52a1\u3002";
    static final String NO_NET = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u5c1d\u8bd5\u91cd\u65b0\u6fc0\u6d3b!";
    static final String FAILED = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u5c1d\u8bd5\u91cd\u65b0\u6fc0\u6d3b\u3002";
    static final String NOT_SUBSCRIBED = "\u60a8\u6ca1\u6709\u5b9a\u5236\u8be5\u4e1a\u52a1,\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002";
    static final String CMWAP = "\u8bf7\u60a8\u4f7f\u7528CMWAP\u65b9\u5f0f\u8fde\u63a5\u7f51\u7edc\u3002";
    static final String PAID = "\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002";
    static final String FREE = "\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002";

    /**
     * Written by the test thread and read by the HTTP handler thread, so volatile. The handler
     * returns answer to every non-POST request. report holds the last POST body and stays null
     * until the game sends its channel report.
     */
    static volatile String answer = "";
    static volatile String report = null;

    @Test
    public void a_gateRefusedByTheStandInCancelledStillLocked() throws Exception {
        String actUrl = "";
        // The URL comes from the packaged JAD, so the game's own configured address is checked.
        // substring(8) drops "Act-Url:", which is 8 characters. With no such line actUrl stays "",
        // and new URL("") throws.
        for (String line : Files.readAllLines(Paths.get("target/monkey-properties.jad"))) {
            if (line.startsWith("Act-Url:")) {
                actUrl = line.substring(8).trim();
            }
        }
        int port = new URL(actUrl).getPort();
        Process server = standIn(port);
        if (server == null) { // the JAD's port is held by a stand-in someone else runs: use a free one
            port = freePort();
            server = standIn(port);
        }
        try {
            GameCanvas game = Play.toMainMenu();
            ActivationScreen act = game.purchase.status;
            assertEquals(actUrl, act.config.url);
            // Only the port is swapped, so host and path stay as packaged. The ":port/" text must
            // appear literally in the URL for replace to change anything.
            act.config.url = actUrl.replace(":" + new URL(actUrl).getPort() + "/", ":" + port + "/");
            MessageBox box = openPrompt(game);
            assertEquals("\u6fc0\u6d3b", box.leftLabel());
            // Two rounds: after a refusal the prompt can be tried again, and the second try must
            // give the same refusal.
            for (int i = 0; i < 2; i++) {
                Play.key(Play.LEFT_SOFT);
                // Stage 1 shows WAIT while the request runs; stage 3 shows a refusal.
                Play.waitFor("please wait", () -> box.buttonIndex == 1, 3000);
                assertEquals(WAIT, shown(box));
                Play.waitFor("the refusal", () -> box.buttonIndex == 3, 8000);
                assertEquals(NO_SIM, shown(box));
            }
            // Right soft on a refusal returns to the main menu (state 9) with nothing activated.
            Play.key(Play.RIGHT_SOFT);
            Play.waitFor("the main menu", () -> Play.current() == game && MenuScreen.m_state == 9, 3000);
            assertFalse(act.isActivated());
            // stored gives "" for a missing key, so these mean no record was written.
            assertEquals("", stored("act_ok"));
            assertEquals("", stored("act_free"));

            // waitFor makes sure the process has exited and freed the port. The next request then
            // cannot connect, which gives NO_NET, not NO_SIM.
            server.destroy();
            server.waitFor();
            MessageBox again = openPrompt(game);
            Play.key(Play.LEFT_SOFT);
            Play.waitFor("the network failure", () -> again.buttonIndex == 3, 8000);
            assertEquals(NO_NET, shown(again));
            Play.key(Play.RIGHT_SOFT);
            Play.waitFor("the main menu", () -> Play.current() == game, 3000);
            assertFalse(act.isActivated());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void b_eachServerAnswerAndWhatItLeadsTo() throws Exception {
        // Port 0 lets the system choose a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            java.io.ByteArrayOutputStream in = new java.io.ByteArrayOutputStream();
            for (int c; (c = ex.getRequestBody().read()) != -1; ) {
                in.write(c);
            }
            String body = answer;
            // A POST is the channel report: it is recorded and answered "200". Any other request
            // gets the current answer.
            if ("POST".equals(ex.getRequestMethod())) {
                report = in.toString("UTF-8");
                body = "200";
            }
            byte[] out = body.getBytes("UTF-8");
            // A length of -1 sends no body; 0 would mean a chunked body. An empty answer therefore
            // arrives as no body at all.
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        try {
            // Run in name order, this reuses the game left by the first test.
            GameCanvas game = Play.game != null ? Play.game : Play.toMainMenu();
            ActivationScreen act = game.purchase.status;
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            act.config.url = base + "/act";
            act.config.channelUrl = base + "/channel";
            assertFalse(act.isActivated());
            // Pairs of server body and expected message, all ending at stage 3. "code=1323" still
            // counts as 1323. An XML-wrapped 1300 and an empty body both give FAILED.
            String[][] refusals = {{"1874", NO_SIM}, {"code=1323", NOT_SUBSCRIBED}, {"1316", NOT_SUBSCRIBED},
                {"9602", CMWAP}, {"<?xml version=\"1.0\"?><r>1300</r>", FAILED}, {"", FAILED}};
            for (String[] r : refusals) {
                assertEquals(r[0], r[1], ask(game, r[0], 3));
                assertEquals(r[0], "", stored("act_ok"));
                assertEquals(r[0], "", stored("act_free"));
                assertFalse(r[0], act.isActivated());
            }
            // No refusal sends the channel report.
            assertNull(report);

            // Stage 2 is success. 1301 activates without charge and is stored under act_free only.
            assertEquals(FREE, ask(game, "1301", 2));
            assertEquals("1301", stored("act_free"));
            assertEquals("", stored("act_ok"));
            assertNull("no channel report for 1301", report);
            assertTrue("1301 opens this run", act.isActivated());
            // After relaunch, isActivated asks again and empties the act_free record.
            relaunch();
            assertFalse("1301 is asked again at the next launch", act.isActivated());
            assertEquals("", stored("act_free"));

            // 1300 is stored under act_ok, sends the report "id=<channelId>&ua=...", sets
            // act_report to "1", and survives relaunch.
            assertEquals(PAID, ask(game, "1300", 2));
            assertEquals("1300", stored("act_ok"));
            assertTrue(report, report.startsWith("id=" + act.config.channelId + "&ua="));
            assertEquals("1", stored("act_report"));
            assertTrue(act.isActivated());
            relaunch();
            assertTrue("1300 is kept", act.isActivated());
        } finally {
            server.stop(0);
        }
    }

    /** Shows the prompt (through the menu while locked), answers it with the given body, returns the message. */
    private static String ask(GameCanvas game, String body, int stage) {
        // Set before the prompt opens, so the first request already reads it.
        answer = body;
        MessageBox box = openPrompt(game);
        Play.key(Play.LEFT_SOFT);
        Play.waitFor("the answer to " + body, () -> box.buttonIndex == stage, 5000);
        String text = shown(box);
        // Success is left with left soft, a refusal with right soft.
        Play.key(stage == 2 ? Play.LEFT_SOFT : Play.RIGHT_SOFT);
        Play.waitFor("back on the canvas", () -> Play.current() == game, 3000);
        return text;
    }

    /** New game (the first item) on the main menu, after the key that the return from the prompt asks for. */
    private static MessageBox openPrompt(GameCanvas game) {
        // Keys are pressed only once the menu has stopped fading.
        Play.waitFor("the main menu", () -> MenuScreen.m_state == 9 && !game.isFading(), 3000);
        if (GameCanvas.showContinueHint) {
            Play.key(Play.FIRE);
        }
        Play.key(Play.FIRE);
        Play.waitFor("the prompt", () -> Play.current() instanceof MessageCanvas, 3000);
        MessageBox box = ActivationScreen.getPromptPage(game.purchase.status);
        // The prompt always opens at stage 0.
        assertEquals(0, box.buttonIndex);
        return box;
    }

    private static String shown(MessageBox box) {
        // Joined without separators, so line wrapping does not affect the comparison.
        return String.join("", box.lines);
    }

    /** What a new run of the MIDlet starts with: no answer cached yet. */
    private static void relaunch() {
        GlobalState.callCount = 0;
        GlobalState.lastResult = false;
    }

    /** The value of a key in the activation store; the store stays open (MicroEmulator closes it for everyone). */
    private static String stored(String key) throws Exception {
        // Opened with create=true, so a missing store gives "" instead of an exception. Each
        // record is two UTF strings: key, then value.
        RecordEnumeration e = RecordStore.openRecordStore("playact", true).enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
            if (in.readUTF().equals(key)) {
                return in.readUTF();
            }
        }
        return "";
    }

    /** Starts the stand-in as a process; null when the port is taken. */
    private static Process standIn(int port) throws Exception {
        // Java launches the single source file directly. stderr is merged so the ready line is
        // found in one stream.
        Process p = new ProcessBuilder("java", "stubs/LicenceServer.java", String.valueOf(port))
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            // The banner means the server is listening. If output ends before it appears, the
            // process exited, which here means the port was taken.
            if (line.startsWith("LicenceServer stand-in")) {
                // The rest of the output is drained so the process never blocks on a full pipe.
                // The thread is a daemon so it does not keep the JVM alive.
                Thread t = new Thread(() -> {
                    try {
                        while (out.readLine() != null) {
                        }
                    } catch (Exception e) {
                    }
                });
                t.setDaemon(true);
                t.start();
                return p;
            }
        }
        p.destroy();
        return null;
    }

    private static int freePort() throws Exception {
        // The port is free only while probed; it is closed before use, so another process could
        // take it first.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
