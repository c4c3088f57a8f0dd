/*
 * Drives the transfer job against a local HTTPS PolicyServer, whose GET /policy answers whatever
 * STUB_POLICY holds and whose uploads land in UPLOADS/<SID>. startStub prepares the install folder
 * and makes a self-signed key pair that serves as both the server's keystore and the client's
 * trust store. It then writes a first policy naming the server. Before every test emptyFolders
 * clears LOGS and UPLOADS. A test then sets the local policy with load, sets the server's answer,
 * calls the scheduler and checks files, the cron and kpiPolicy.
 */
package com.elvorix.kpimagicinfo.service;

import static com.elvorix.kpimagicinfo.InstallFolder.HOME;
import static com.elvorix.kpimagicinfo.InstallFolder.LOGS;
import static com.elvorix.kpimagicinfo.InstallFolder.POLICY;
import static com.elvorix.kpimagicinfo.InstallFolder.SID;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvorix.kpimagicinfo.InstallFolder;
import com.elvorix.kpimagicinfo.model.KpiPolicy;
import com.elvorix.kpimagicinfo.util.FileSplitter;
import com.elvorix.kpimagicinfo.util.RestClient;
import com.elvorix.kpimagicinfo.util.Utils;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

import policyserver.PolicyServer;

/**
 * The transfer job against the policy server stand-in, over HTTPS.
 */
@SpringBootTest(properties = { "policy.file.capacity=1", "policy.send.count=2" })
class SchedulerTests {

	static final Path STUB_POLICY = HOME.resolve("stub-policy.json");
	static final Path UPLOADS = HOME.resolve("uploads");

	static HttpServer stub;

	static String url;

	@Autowired
	Scheduler scheduler;

	@Autowired
	SchedulerService schedulerService;

	@Autowired
	Utils utils;

	@Autowired
	RestClient restClient;

	@BeforeAll
	static void startStub() throws Exception {
		InstallFolder.prepare();
		Path keystore = HOME.resolve("stub.p12");
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "stub",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keystore.toString(),
				"-storepass", "changeit").start().waitFor();
		// These properties take effect only if the JVM's default SSL context has not been built
		// yet.
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Port 0 lets the system pick a free port, which url then reads back from the bound
		// address.
		stub = PolicyServer.start(0, STUB_POLICY, UPLOADS, keystore, "changeit");
		url = "https://localhost:" + stub.getAddress().getPort();
		// Written here so the policy file already names this server's url.
		Files.writeString(POLICY, policy(1, "1:00", 1));
	}

	@AfterAll
	static void stopStub() {
		stub.stop(0);
	}

	@BeforeEach
	void emptyFolders() throws Exception {
		FileSystemUtils.deleteRecursively(LOGS);
		FileSystemUtils.deleteRecursively(UPLOADS);
		Files.createDirectories(LOGS);
	}

	// url is static and set in startStub, so a policy built before then would hold the text "null"
	// as its url.
	static String policy(int version, String time, int period) {
		return String.format("{\"version\": %d, \"transfer\": {\"time\": \"%s\", \"period\": %d}, \"server\": {\"url\": \"%s\"}}",
				version, time, period, url);
	}

	// Makes the given text the scheduler's current policy before a test changes the server's
	// answer.
	void load(String policy) throws Exception {
		Files.writeString(POLICY, policy);
		scheduler.getKpiPolicy();
	}

	@Test
	void getPolicyUploadsSplitLogsThenTakesTheNewerPolicy() throws Exception {
		load(policy(1, "1:00", 1));
		String date = utils.getDateString(0);
		StringBuilder raw = new StringBuilder();
		// Appends numbered ASCII JSON lines until the text passes 1536 * 1024 characters. A final
		// line with no line feed then checks that the split keeps an unterminated tail.
		for (int i = 0; raw.length() < 1536 * 1024; i++) {
			raw.append("{\"line\": ").append(i).append("}\n");
		}
		raw.append("{\"line\": \"last, with no line feed\"}");
		Files.writeString(LOGS.resolve("KPI.CS.log." + date), raw);
		// A WebAuthor log is expected in the upload under its own name, unsplit.
		String webAuthor = "KPI.WebAuthor." + SID + "." + date + ".0.log";
		Files.writeString(LOGS.resolve(webAuthor), "web author\n");
		// The server will answer a newer version 2, at 2:30 every 3 days.
		Files.writeString(STUB_POLICY, policy(2, "2:30", 3));

		scheduler.getPolicy();

		Map<String, String> entries = new TreeMap<>();
		// Two zips, .0 and .1, are expected. Entries from both go into one sorted map, so the
		// check does not depend on which zip holds which file.
		for (int n = 0; n < 2; n++) {
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(UPLOADS.resolve(SID).resolve(SID + "." + date + "." + n + ".zip")))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
				}
			}
		}
		String part = "KPI.CS." + SID + "." + date;
		assertEquals(Set.of(part + ".0.json", part + ".1.json", webAuthor), entries.keySet());
		// Joining the two parts must give back the source byte for byte, with no line lost or
		// duplicated at the cut.
		assertEquals(raw.toString(), entries.get(part + ".0.json") + entries.get(part + ".1.json"));
		// After successful uploads the sources, parts and zips are all expected gone from LOGS.
		assertArrayEquals(new String[0], LOGS.toFile().list());
		assertTrue(Files.readString(POLICY).contains("\"version\": 2"));
		assertEquals("0 30 2 */3 * *", ReflectionTestUtils.getField(schedulerService, "cron"));
	}

	@Test
	void policyIsKeptUnlessTheAnswerIsValidAndNewer() throws Exception {
		load(policy(2, "1:00", 1));
		// Both answers should be refused: one has the same version, so it is not newer; the other
		// is newer but has period 0.
		for (String answer : List.of(policy(2, "2:30", 3), policy(3, "2:30", 0))) {
			Files.writeString(STUB_POLICY, answer);
			scheduler.getPolicy();
			assertEquals(policy(2, "1:00", 1), Files.readString(POLICY));
			assertEquals("1:00", scheduler.kpiPolicy.getTransfer().getTime());
		}
	}

	@Test
	void uploadAnsweredWithAnErrorKeepsTheFiles() throws Exception {
		load(policy(1, "1:00", 1));
		Files.writeString(STUB_POLICY, policy(1, "1:00", 1));
		String date = utils.getDateString(0);
		Path part = Files.writeString(LOGS.resolve("KPI.CS." + SID + "." + date + ".0.json"), "{}\n");
		// the stub cannot make its folder for this server id and answers 500
		Files.createDirectories(UPLOADS);
		Files.writeString(UPLOADS.resolve(SID), "not a folder");

		scheduler.getPolicy();

		// After the 500 answer, the part and its zip <SID>.<date>.0.zip are both expected to stay
		// in LOGS.
		assertTrue(Files.exists(part));
		assertTrue(Files.exists(LOGS.resolve(SID + "." + date + ".0.zip")));
	}

	@Test
	void zipFailingPartWayIsDeleted() throws Exception {
		// Two files share the name same.json in different folders, so zipping them together is
		// expected to fail at the second entry.
		Files.createDirectories(LOGS.resolve("a"));
		Files.createDirectories(LOGS.resolve("b"));
		File a = Files.writeString(LOGS.resolve("a/same.json"), "{}\n").toFile();
		File b = Files.writeString(LOGS.resolve("b/same.json"), "{}\n").toFile();
		// The returned path should not exist, meaning no half-written zip is left behind.
		assertFalse(new File(scheduler.zipFiles(List.of(a, b), 0)).exists());
	}

	@Test
	void httpsOnlyRefusesAPlainHttpServer() {
		scheduler.kpiPolicy.getServer().setUrl(url.replace("https:", "http:"));
		// A plain http base is expected to give null.
		assertNull(scheduler.getURL("/policy"));
		scheduler.kpiPolicy.getServer().setUrl(url + "/");
		// A trailing slash on the base is expected not to double the slash before the path.
		assertEquals(url + "/policy", scheduler.getURL("/policy"));
	}

	@Test
	void scheduledRunFetchesOnlyWhenPrivacyPolicyIsEnabled() throws Exception {
		load(policy(1, "1:00", 1));
		Files.writeString(STUB_POLICY, policy(2, "2:30", 3));
		utils.getConfigProperties().setProperty("privacy_policy.enable", "FALSE");
		// A cron of all stars fires every second, so 2.5 seconds cover at least two runs while the
		// privacy policy is off.
		schedulerService.changeCron("* * * * * *");
		Thread.sleep(2500);
		assertEquals(1, scheduler.kpiPolicy.getVersion());

		// The test relies on the job reading the same Properties object that getConfigProperties
		// returns. It then polls for up to 50 × 100 ms.
		utils.getConfigProperties().setProperty("privacy_policy.enable", "TRUE");
		for (int i = 0; i < 50 && scheduler.kpiPolicy.getVersion() == 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, scheduler.kpiPolicy.getVersion());
	}

	@Test
	void splitterRefusesALineLongerThanItsBuffer() throws Exception {
		Path source = Files.writeString(LOGS.resolve("long.json"), "0123456789\n");
		// "0123456789\n" is 11 bytes and cannot fit the 8-byte buffer, so no part is expected.
		assertEquals(List.of(), FileSplitter.splitFileIntoDir(source.toString(), LOGS.toString(), "long.%d.json", null, ByteBuffer.allocate(8)));
	}

	@Test
	void getByRestTemplateReadsThePolicy() throws Exception {
		Files.writeString(STUB_POLICY, policy(7, "2:30", 3));
		// This cast works only on a Unix JVM and throws ClassCastException elsewhere.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long openFiles = os.getOpenFileDescriptorCount();
		// the calls share one pooled connection
		for (int i = 0; i < 20; i++) {
			assertEquals(7, restClient.getByRestTemplate(url + "/policy", null, true, null, KpiPolicy.class).getVersion());
		}
		// If each of the 20 calls kept its own connection, the descriptor count would rise by
		// about 20.
		assertTrue(os.getOpenFileDescriptorCount() - openFiles < 10);
	}
}
