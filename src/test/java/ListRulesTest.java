/*
 * Drives the shared listScreen through setText, parseList, moveSelection and loadWithTitle
 * directly, reading its private fields by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** BrowserCanvas: the list format, selection moves and the network-error alerts. */
public class ListRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void parseListTakesTwoLinesAnEntryAndNumbersOnlyRealEntries() throws Exception {
		BrowserCanvas list = PicViewer.listScreen;
		// The lines pair into (>, more), (A, Page A) and (B, B2), and the odd last line "dropped"
		// has no partner. Only A and B count as items, and selection starts at 1, the first item
		// after the ">" entry.
		list.setText(">:/next\nmore\nA:/a.png\nPage A:http://h:81/a\nB:\nB2\ndropped\n");
		assertEquals(3, list.entryCount);
		assertEquals(2, list.itemCount);
		assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) Emulator.get(list, "indexes"));
		assertEquals((byte) 1, Emulator.get(list, "selected"));
		String[] labels = (String[]) Emulator.get(list, "labels");
		String[] values = (String[]) Emulator.get(list, "values");
		assertEquals("Page A", labels[3]);
		// Only the first colon splits label from value, so the port's colon stays in the value.
		assertEquals("http://h:81/a", values[3]);
		assertEquals("B2", labels[5]);
		assertEquals("", values[5]);

		list.parseList("");
		assertEquals(0, list.entryCount);
	}

	@Test
	public void moveSelectionStopsAtTheEndsAndScrollsNavigationEntriesIntoView() throws Exception {
		BrowserCanvas list = PicViewer.listScreen;
		list.setText("<:/prev\nback\nA:\na\nB:\nb\n>:/next\nmore\n");
		// a "<" above the top of a forward layout scrolls into view, the selection stays below it
		Emulator.set(list, "firstVisible", (byte) 1);
		// A at 1 has no item above it but "<" is off screen, so this move only scrolls
		// firstVisible to 0.
		list.moveSelection(true);
		assertEquals((byte) 1, Emulator.get(list, "selected"));
		assertEquals((byte) 0, Emulator.get(list, "firstVisible"));
		// The next move selects "<", and the one after stops there at 0.
		list.moveSelection(true);
		list.moveSelection(true);
		assertEquals((byte) 0, Emulator.get(list, "selected"));

		// and a ">" below the bottom of a backward layout
		Emulator.set(list, "forward", false);
		Emulator.set(list, "selected", (byte) 2);
		Emulator.set(list, "firstVisible", (byte) 2);
		// B at 2 is selected and ">" at 3 lies below the shown part, so the move scrolls
		// firstVisible to 3 and keeps the selection.
		list.moveSelection(false);
		assertEquals((byte) 2, Emulator.get(list, "selected"));
		assertEquals((byte) 3, Emulator.get(list, "firstVisible"));
		list.moveSelection(false);
		list.moveSelection(false);
		assertEquals((byte) 3, Emulator.get(list, "selected"));
	}

	@Test
	public void failedLoadsAlertAndGoBackToTheShownList() throws Exception {
		// Neither /missing.txt nor /missing is served, so opening Page A and following ">" both
		// get a 404.
		Emulator.serve("/shown", "A:\nPage A:/missing.txt\n>:/missing\nmore\n");
		BrowserCanvas list = PicViewer.listScreen;
		list.loadWithTitle("/shown", "t", 100);
		Emulator.waitForList(list, 2);

		list.keyPressed(JobsTest.CENTRE);
		assertEquals("GPRS网络中断", JobsTest.alertText());
		Emulator.waitForCurrent(list);

		list.keyPressed(JobsTest.DOWN);
		list.keyPressed(JobsTest.CENTRE);
		assertEquals("GPRS网络中断", JobsTest.alertText());
		Emulator.waitForCurrent(list);
		// The failed ">" leaves the shown list in place with both its entries.
		assertEquals(2, list.entryCount);
	}
}
