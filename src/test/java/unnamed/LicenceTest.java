/*
 * Checks the game's licence verification in two tests run in name order. Before them,
 * stubs/LicenseServer.java runs as a child JVM on a free port, the licensed JAD is copied to a
 * temporary file with its port changed to that one, and the MIDlet starts from the copy. Test a
 * waits for the refusal and reads the stored licence record, and test b then answers chosen codes
 * from an in-process HTTP server by repointing the JAD's verify URL. Test b builds Verifier
 * objects directly, because by then the MIDlet has ended.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import app.ui.ScreenManager;

/**
 * The licence check: the game started with the licensed JAD against the licence server stand-in
 * (stubs/LicenseServer.java, run as it is), then the outcomes of the server's codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest {
	private static Process standIn;
	private static long started;

	@BeforeClass
	public static void startStandInAndGame() throws Exception {
		int port = freePort();
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dlicense.port=" + port,
				"stubs/LicenseServer.java").inheritIO().start();
		// Polls with plain connection attempts until the child's server accepts; await fails after
		// 15 seconds.
		await("licence stand-in", () -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		String jad = new String(Files.readAllBytes(new File("src/main/jad/game-licensed.jad").toPath()), "UTF-8");
		File file = File.createTempFile("licensed", ".jad");
		file.deleteOnExit();
		// Only the ":18902/" text is replaced, so for port 54321 each such URL becomes ":54321/".
		Files.write(file.toPath(), jad.replace(":18902/", ":" + port + "/").getBytes("UTF-8"));
		// Taken before the MIDlet starts, so test a can bound the stored verification time.
		started = System.currentTimeMillis();
		start(file.getPath());
	}

	@AfterClass
	public static void stopStandIn() {
		if (standIn != null) standIn.destroy();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void a_refusedLicenceEndsTheMidlet() throws Exception {
		await("splash", () -> shown() instanceof LicenseSplashCanvas);
		LicenseSplashCanvas splash = (LicenseSplashCanvas) shown();
		await("verdict", () -> "Invalid License".equals(get(LicenseSplashCanvas.class, splash, "statusText")));
		await("MIDlet destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
		assertNull("the game never started", GameState.gameScreen);
		// The record holds one result byte, then the verification time and the install time as
		// longs, which this first run expects to be equal.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("spoon_mrc")));
		assertEquals("refused", 1, in.readByte());
		long verified = in.readLong();
		assertTrue(verified >= started && verified <= System.currentTimeMillis());
		assertEquals("installed", verified, in.readLong());
	}

	@Test
	public void b_licenceCodes() throws Exception {
		// The handler thread reads code on each request, and requests counts every hit.
		AtomicInteger code = new AtomicInteger(), requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("X-MRC-LicenseCode", String.valueOf(code.get()));
			// A length of -1 sends no body, so the code travels only in the header.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			jad("MRC-VerifyUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
			assertLicence(code, 901, false, 2); // expired
			assertLicence(code, 903, true, -1);
			assertLicence(code, 900, true, 0);
			assertLicence(code, 902, true, 0); // a valid result is trusted for a day
			// Four verifications but only three requests: the 902 check after a valid 900 result
			// makes no request.
			assertEquals("no request for the trusted result", 3, requests.get());
			jad("CarrierDeviceId", null);
			try {
				new Verifier(ScreenManager.midlet, true);
				fail("no CarrierDeviceId");
			} catch (LicenseException e) {
				assertEquals("CarrierDeviceId", e.getMessage());
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Sets the code the server will answer, then checks a fresh Verifier's return value and result
	 * field; for example, code 901 gives false and result 2.
	 */
	private static void assertLicence(AtomicInteger code, int answer, boolean valid, int result) throws Exception {
		code.set(answer);
		Verifier verifier = new Verifier(ScreenManager.midlet, true);
		verifier.verified = false; // no splash: the MIDlet has ended
		assertEquals("code " + answer, valid, verifier.verify(true));
		assertEquals("code " + answer, result, verifier.result);
	}
}
