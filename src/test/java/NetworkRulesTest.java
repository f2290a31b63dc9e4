/*
 * Calls PicViewer's download helpers straight against the test server, using its failures,
 * redirects and chunked paths to show retrying, following Location and reading bodies with or
 * without a length.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** PicViewer: downloads from the content server and the resource pack. */
public class NetworkRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void fetchBytesRetriesOnceThenGivesUp() throws Exception {
		Emulator.serve("/flaky", "ok");
		// One 500 is retried and the second try succeeds. Two 500s in a row give null.
		Emulator.failures.put("/flaky", 1);
		assertEquals("ok", new String(PicViewer.fetchBytes("/flaky", PicViewer.serverUrl), "UTF-8"));
		Emulator.failures.put("/flaky", 2);
		assertNull(PicViewer.fetchBytes("/flaky", PicViewer.serverUrl));
	}

	@Test
	public void fetchBytesFollowsARedirectOnTheSameServer() throws Exception {
		Emulator.redirects.put("/old", "/new");
		Emulator.serve("/new", "moved");
		// A null base works when the path is already a full URL.
		assertEquals("moved", new String(PicViewer.fetchBytes(Emulator.server + "/old", null), "UTF-8"));
		// The Location may also be a full URL on the same server.
		Emulator.redirects.put("/full", Emulator.server + "/new");
		assertEquals("moved", new String(PicViewer.fetchBytes("/full", PicViewer.serverUrl), "UTF-8"));
	}

	@Test
	public void fetchBytesReadsAKnownLengthWholeAndAnUnknownOneToTheEnd() throws Exception {
		// 2500 bytes cycling through 0 to 255, so a dropped or misplaced buffer shows in the
		// comparison.
		byte[] body = new byte[2500];
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		Emulator.content.put("/known", body);
		// The path ends in "chunked", so the test server sends it without a length.
		Emulator.content.put("/chunked", body);
		assertArrayEquals(body, PicViewer.fetchBytes("/known", PicViewer.serverUrl));
		assertArrayEquals(body, PicViewer.fetchBytes("/chunked", PicViewer.serverUrl));
	}

	@Test
	public void fetchTextDropsAUtf8ByteOrderMark() throws Exception {
		Emulator.serve("/bom", "\uFEFF你好");
		assertEquals("你好", PicViewer.fetchText("/bom", PicViewer.serverUrl));
	}

	@Test
	public void readResourceFindsEachEntryAfterTheOnesBeforeIt() throws Exception {
		for (int i = 0; i <= 22; i++) {
			assertNotNull("entry " + i, PicViewer.loadImage(i));
		}
		// 23 is one past the last entry and -1 is below the first, and both read as null.
		assertNull(PicViewer.readResource(23));
		assertNull(PicViewer.readResource(-1));
	}
}
