/*
 * Drives the one SentinelActivator against Hasp and a local HTTP server, with user.home pointed at
 * a temporary folder so files land there. The same instance keeps its handlers across tests, so
 * each test first resets them and the shared properties. The recorded callback results and browsed
 * files then show which steps ran.
 */
package jalvazo.com.license.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import jalvazo.com.env.Environments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SentinelActivatorTest {

	@TempDir
	Path home;

	/**
	 * getInstance returns a shared object, so every handler is set again in setUp, or the previous
	 * test's handlers would still fire.
	 */
	private final SentinelActivator activator = SentinelActivator.getInstance();

	private final List<Boolean> events = new ArrayList<>();

	private final List<File> browsed = new ArrayList<>();

	@BeforeEach
	void setUp() {
		System.setProperty("user.home", this.home.toString());
		// With no listed keys, Hasp reports none attached, and createC2V makes its C2V without
		// asking.
		System.clearProperty("hasp.standin.keys");
		Environments.getProp().clear();
		this.activator.setFileBrowser(this.browsed::add);
		this.activator.setFileChooser(null);
		this.activator.setOnAlreadyKeysAre(null);
		this.activator.setOnCreatedC2V(this.events::add);
		this.activator.setOnCreatedV2CP(this.events::add);
		this.activator.setOnAppliedV2CP(this.events::add);
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("hasp.standin.keys");
	}

	@Test
	void createC2VWritesTheFingerprintAndStoresItsPath() throws Exception {
		assertTrue(this.activator.createC2V());

		File c2v = this.home.resolve(".jalvazo").resolve(this.activator.getC2VFileName()).toFile();
		assertTrue(Files.readString(c2v.toPath()).contains("<host_fingerprint>"));
		assertEquals(List.of(true), this.events);
		assertEquals(List.of(c2v), this.browsed);

		// After the home folder moves, getCreatedC2VFile still gives the first file, which shows
		// that its path is kept rather than rebuilt from user.home.
		System.setProperty("user.home", this.home.resolve("elsewhere").toString());
		assertEquals(c2v, this.activator.getCreatedC2VFile());

		// createC2V(true) adds no callback result and browses no file: events and browsed stay as
		// they were.
		assertTrue(this.activator.createC2V(true));
		assertEquals(List.of(true), this.events);
		assertEquals(List.of(c2v), this.browsed);
	}

	@Test
	void createC2VWithKeysButNoRunningKeyAsksTheHandler() {
		// Two ids make keys attached, while Hasp's failed login means none is running. createC2V
		// therefore asks the already-keys handler, and with none set it gives false and writes
		// nothing.
		System.setProperty("hasp.standin.keys", "1234,5678");

		assertFalse(this.activator.createC2V());
		assertFalse(this.activator.getCreatedC2VFile().exists());
		assertEquals(List.of(false), this.events);

		this.activator.setOnAlreadyKeysAre(silent -> true);
		assertTrue(this.activator.createC2V());
		assertTrue(this.activator.getCreatedC2VFile().isFile());
	}

	@Test
	void createV2CPPostsTheC2VAndFailsOnRefusal() throws Exception {
		// A blank product key fails before any callback fires.
		assertFalse(this.activator.createV2CP(" "));
		assertTrue(this.events.isEmpty());

		assertTrue(this.activator.createC2V(true));
		// Tabs and newlines are stripped because the request body carries the C2V inside CDATA in
		// that flattened form.
		String c2v = Files.readString(this.activator.getCreatedC2VFile().toPath()).replace("\t", "").replace("\n", "");

		List<String> received = new ArrayList<>();
		// Takes the port of EMS_URL, which is 8088 unless sentinel.ems.url is set, and answers
		// every path with 403 and an error body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(SentinelLicense.EMS_URL).getPort()), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestHeaders().getFirst("Authorization"));
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(403, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});

		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		server.start();
		try {
			// Standard output is captured to check that the printed curl line hides the body, so
			// the fingerprint never shows.
			System.setOut(new PrintStream(printed, true));
			assertFalse(this.activator.createV2CP("ABC-123"));
		} finally {
			System.setOut(console);
			server.stop(0);
		}

		// The expected credential is the Base64 of the text pkId:ABC-123, sent as Basic
		// authorization.
		String credential = Base64.getEncoder().encodeToString("pkId:ABC-123".getBytes(StandardCharsets.UTF_8));
		assertEquals("Basic " + credential, received.get(0));
		assertTrue(received.get(1).contains("<pkId>ABC-123</pkId>"));
		assertTrue(received.get(1).contains("<![CDATA[" + c2v + "]]>"));
		assertFalse(printed.toString().contains("host_fingerprint"));
		assertEquals(List.of(false), this.events);
		// A refusal fires one false and leaves no V2CP file behind.
		assertFalse(this.activator.getCreatedV2CPFile().exists());
	}

	@Test
	void applyV2CPFailsWithoutAFileAndWhenTheRuntimeRefuses() throws Exception {
		// With no V2CP file, apply fails and reports false.
		assertFalse(this.activator.applyV2CP());
		assertEquals(List.of(false), this.events);

		// A V2CP file now exists, but Hasp refuses the update. Apply fails again and stores no
		// applied path in the shared properties.
		Files.writeString(this.activator.getCreatedV2CPFile().toPath(), "<v2cp/>");
		assertFalse(this.activator.applyV2CP());
		assertEquals(List.of(false, false), this.events);
		assertNull(Environments.getProp().getProperty("sentinel_applied_v2cp_path"));
	}

	@Test
	void filesGoToTheWorkingLicenseFolderWhenItIsThere() throws Exception {
		// Creates license in the working folder, and mkdir fails if it is already there.
		// getAppliedV2CPFile then points into it, and the finally block removes it, which works
		// only while it stays empty.
		File license = new File("license").getAbsoluteFile();
		assertTrue(license.mkdir());
		try {
			assertEquals(new File(license, this.activator.getV2CPFileName()), this.activator.getAppliedV2CPFile());
		} finally {
			Files.delete(license.toPath());
		}
	}

}
