/*
 * Starts one HTTP server on a fixed local port for the whole class and checks both plug-in calls
 * against it. Each test sets the reply status and XML through answer(...), then makes a call. The
 * handler stores the posted body and the Authorization header in static fields, which the
 * assertions read afterwards, so calls must run one at a time and each assertion sees only the
 * latest request.
 */
package com.jalvavik.aancheckcapacityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs both calls against a capacity service served by the test itself on localhost:8085/teamcap/,
 * which records what was posted and answers with the status and body a test gives.
 */
public class AANCapacityQueryMgrTest {

	/**
	 * Shared between the handler thread and the tests: a test sets status and answer before a
	 * call, and the call fills in requestBody and authorization.
	 */
	private static HttpServer server;
	private static int status;
	private static String answer;
	private static String requestBody;
	private static String authorization;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		// Backlog 0 lets the system choose the queue length; creation fails if another process
		// already holds the port.
		server = HttpServer.create(new InetSocketAddress("localhost", 8085), 0);
		server.createContext("/teamcap/", exchange -> {
			// The \\A delimiter makes next() return the whole request stream as one token.
			requestBody = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// Giving the length up front sends the reply with a fixed Content-Length; a non-200
			// code a test chooses, such as 500, goes out with the same body.
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopService() {
		server.stop(0);
	}

	private static void answer(int code, String... blocks) {
		status = code;
		answer = "<gfb:GetFreeBlocksBySkill_Response xmlns:gfb=\"http://www.jalvavik.com/aansluiting/2012/capacity/GetFreeBlocksReq/\">"
				+ String.join("", blocks) + "</gfb:GetFreeBlocksBySkill_Response>";
	}

	private static String block(String date, String start, String stop, int capacity, String type, String value) {
		return "<gfb:Block><gfb:Date>" + date + "</gfb:Date><gfb:StartTime>" + start + "</gfb:StartTime><gfb:StopTime>" + stop
				+ "</gfb:StopTime><gfb:AvailableCapacity>" + capacity + "</gfb:AvailableCapacity><gfb:ServiceArea type=\"" + type
				+ "\" value=\"" + value + "\"/></gfb:Block>";
	}

	private static String credentials() {
		// Drops the Basic prefix and Base64-decodes the rest to user:password, as sent on the most
		// recent request.
		return new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
	}

	private static String capacityType() throws Exception {
		// The service areas go in as type;value pairs joined by colons, and the time range as hour
		// and minute pairs, here 09:00 to 11:00.
		return new AANCapacityQueryMgr().getAvailableCapacityType("2026-12-14", "W55;455:W56;456", "ELEC", "NORTH", "NEW", "09", "00", "11", "00");
	}

	@Test
	public void availableCapacityTypeIsTheFirstBlockCoveringTheRange() throws Exception {
		answer(200,
				block("2026-12-14", "08:00", "12:00", 0, "W55", "455"),
				block("2026-12-15", "08:00", "12:00", 3, "W55", "455"),
				block("2026-12-14", "08:00", "10:30", 3, "W55", "455"),
				block("2026-12-14", "08:00", "12:00", 2, "W56", "456"));

		// Trace: the first block has zero capacity, the second is on another date, and the third
		// stops at 10:30, before 11:00, so the fourth is the first to cover the range.
		assertEquals("W56;456", capacityType());

		assertTrue(requestBody.contains("<gfb:StartDate>2026-12-14</gfb:StartDate>"));
		assertTrue(requestBody.contains("<gfb:Skill>ELEC</gfb:Skill>"));
		assertTrue(requestBody.contains("<gfb:Department>NORTH</gfb:Department>"));
		assertTrue(requestBody.contains("<gfb:WOType>NEW</gfb:WOType>"));
		assertTrue(requestBody.contains("<gfb:ServiceArea type=\"W55\" value=\"455\"/><gfb:ServiceArea type=\"W56\" value=\"456\"/>"));
		assertEquals("capacityuser:changeme", credentials());
	}

	@Test
	public void noCoveringBlockOrAnHttpErrorGivesZero() throws Exception {
		// A block starting at 09:30 leaves 09:00 to 09:30 uncovered.
		answer(200, block("2026-12-14", "09:30", "12:00", 3, "W55", "455"));
		assertEquals("0", capacityType());

		// Status 500 gives 0 even though this body holds a covering block.
		answer(500, block("2026-12-14", "08:00", "12:00", 3, "W55", "455"));
		assertEquals("0", capacityType());
	}

	@Test
	public void settingsFileUnderServerHomeWinsOverTheClasspathCopy() throws Exception {
		File config = new File(folder.getRoot(), "coordConfig");
		config.mkdir();
		try (FileWriter writer = new FileWriter(new File(config, "aansluiting.properties"))) {
			writer.write("getfreeblocksuser=serveruser\ngetfreeblockspassword=serversecret\n");
		}
		answer(200);
		// The property is set only around the call and cleared in finally, so the other tests read
		// the default credentials.
		System.setProperty("jboss.server.home.dir", folder.getRoot().getPath());
		try {
			capacityType();
		} finally {
			System.clearProperty("jboss.server.home.dir");
		}
		assertEquals("serveruser:serversecret", credentials());
	}

	@Test
	public void isThereCapacityCountsTheCoveringBlocksOnTheDate() throws Exception {
		answer(200,
				block("2026-12-14", "08:00", "12:00", 2, "W55", "455"),
				block("2026-12-15", "08:00", "12:00", 2, "W55", "455"),
				block("2026-12-14", "09:00", "11:00", 1, "W56", "456"),
				block("2026-12-14", "07:00", "10:00", 4, "W55", "455"));
		// The call's host does not resolve here: a proxy setting points it at the service above.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8085");
		try {
			// Trace: the 08:00-12:00 and 09:00-11:00 blocks on the date cover 09:00 to 11:00,
			// while the other date and the block ending at 10:00 do not, so the result is the
			// count of blocks (2), not the sum of their capacities (3).
			assertEquals("2", new AANCapacityQueryMgr().isThereCapacity("2026-12-14", "1012AB", "ELEC", "09", "00", "11", "00"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertTrue(requestBody.contains("<SOAP-ENV:Envelope"));
		assertTrue(requestBody.contains("<gfb:StartDate>2026-12-14</gfb:StartDate>"));
		assertTrue(requestBody.contains("<gfb:Postcode>1012AB</gfb:Postcode>"));
		assertTrue(requestBody.contains("<gfb:Skill>ELEC</gfb:Skill>"));
		assertEquals("capacityuser:changeme", credentials());
	}
}
