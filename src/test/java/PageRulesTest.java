/*
 * Drives the shared dataScreen's page parser, attribute reader, line layout, scroll keys and
 * saved-page index directly, setting its fields by hand or by reflection to build each case.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** PageCanvas: the page format, layout, scrolling and the saved-page index. */
public class PageRulesTest {
	static PageCanvas page;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		page = PicViewer.dataScreen;
	}

	@Test
	public void parsePageReadsHeaderTagsUntilTheFirstBodyLine() throws Exception {
		// Header tags are read until the first line that is not one. The OIMG whose left is not a
		// number is skipped, which leaves two images in three slots. The OTITLE after "Hello
		// world" is kept as body text.
		page.parsePage("<OTITLE title='T' color='0x00ff00'>\n"
			+ "<OIMG left='1' top='2' width='3' height='4' src='a.png'>\n"
			+ "<OIMG left='x' top='2' width='3' height='4' src='bad.png'>\n"
			+ "<OIMG left='5' top='6' width='7' height='8' src='b.png'>\n"
			+ "<OUP uplink='u.txt'>\n<ODOWN downlink='d.txt'>\nHello world\n<OTITLE title='body'>\n");
		assertEquals("T", page.title);
		assertEquals("T", page.pageName);
		assertEquals(0x00ff00, page.titleColor);
		assertEquals(3, page.images.length);
		assertArrayEquals(new String[] {"a.png", "b.png", null}, page.imageSources);
		// imageBounds holds four ints per image (left, top, width, height), so index 5 is b.png's
		// top, 6.
		assertEquals(6, page.imageBounds[5]);
		assertEquals("u.txt", Emulator.get(page, "upLink"));
		assertEquals("d.txt", Emulator.get(page, "downLink"));
		// The summary keeps the first eight characters of the first body line and adds "...".
		assertEquals("Hello wo...", page.pageSummary);
		assertEquals("Hello world", page.lineTexts.elementAt(0));
		assertEquals("<OTITLE title='body'>", page.lineTexts.elementAt(1));

		// invisible='true' hides the title but still keeps it as pageName, and a new parse clears
		// the links of the previous page.
		page.parsePage("<OTITLE title='T' color='1' invisible='true'>\nbody\n");
		assertNull(page.title);
		assertEquals("T", page.pageName);
		assertNull(Emulator.get(page, "upLink"));

		// A tag with no newline after it is not read as a header and stays as one body line.
		page.parsePage("<OTITLE title='only a body'>");
		assertEquals(1, page.lineTexts.size());
	}

	@Test
	public void getAttributeMatchesWholeNamesAndQuotedValues() throws Exception {
		// "stop" does not match "top" because names match whole, and spaces inside the quotes are
		// trimmed.
		assertEquals("2", page.getAttribute("<OIMG stop='1' top=' 2 '>", "top"));
		// An unquoted value is not read.
		assertNull(page.getAttribute("<OIMG top=2>", "top"));
		assertNull(page.getAttribute("<OIMG left='1'>", "top"));
		assertEquals(0xff0000, page.getIntAttribute("<OCOLOR color='0xff0000'>", "color"));
		// Both hex with 0x and plain decimal values parse.
		assertEquals(12, page.getIntAttribute("<OCOLOR color='12'>", "color"));
	}

	@Test
	public void layoutTextWrapsLongLinesAndDropsCarriageReturns() throws Exception {
		// The \r is dropped, and "cd" comes at index 2 with the colour in its style's third int.
		page.parsePage("ab\r\n<OCOLOR color='0xff'>cd\n");
		assertEquals("ab", page.lineTexts.elementAt(0));
		assertEquals("cd", page.lineTexts.elementAt(2));
		assertEquals(0xff, ((int[]) page.lineStyles.elementAt(2))[2]);

		String text = "";
		for (int i = 0; i < 100; i++) text += "x";
		page.parsePage(text);
		int width = page.rightEdge - page.leftMargin;
		String joined = "";
		for (int i = 0; i < page.lineTexts.size(); i++) {
			String line = (String) page.lineTexts.elementAt(i);
			// Every wrapped line fits strictly inside the text width, and joined back together the
			// lines give all hundred x's.
			assertTrue(PageCanvas.textFont.stringWidth(line) < width);
			joined += line;
		}
		assertTrue(page.lineTexts.size() > 1);
		assertEquals(text, joined);
		int lineHeight = PageCanvas.textFont.getHeight() + page.lineGap;
		// A style's second int is the line's y, so the second wrapped line sits one line height
		// lower: font height plus lineGap.
		assertEquals(lineHeight, ((int[]) page.lineStyles.elementAt(1))[1]);
	}

	@Test
	public void contentHeightCoversTheLastLineEveryImageAndTheTitle() throws Exception {
		page.parsePage("<OTITLE title='t'>\n<OIMG left='0' top='50' width='10' height='120' src='a'>\nx\n");
		((int[]) page.lineStyles.lastElement())[1] = 100;
		assertEquals(232, page.calcContentHeight());
	}

	@Test
	public void scrollingStopsAtTheEndsUnlessAPageLinkWaitsThere() throws Exception {
		String body = "";
		for (int i = 0; i < 40; i++) body += "line\n";
		page.parsePage(body);
		// end is the largest ordinary offset, where the content's bottom meets the bottom edge.
		int end = page.contentHeight - page.bottomEdge + page.topMargin;
		page.mode = PageCanvas.MODE_GPRS;
		page.scrollOffset = 0;
		page.keyPressed(JobsTest.UP);
		assertEquals(0, page.scrollOffset);
		for (int i = 0; i < 10; i++) page.keyPressed('9');
		assertEquals(end, page.scrollOffset);
		page.keyPressed(JobsTest.DOWN);
		assertEquals(end, page.scrollOffset);

		Emulator.set(page, "downLink", "d.txt");
		Emulator.set(page, "upLink", "u.txt");
		page.keyPressed(JobsTest.DOWN);
		// With a link waiting, a press past the end overshoots by 15 pixels instead of stopping,
		// and the top likewise allows -15.
		assertEquals(end + 15, page.scrollOffset);
		for (int i = 0; i < 10; i++) page.keyPressed('3');
		assertEquals(-15, page.scrollOffset);

		page.mode = PageCanvas.MODE_LOCAL;
		// In local mode there is no overshoot, so UP brings the offset back to 0.
		page.keyPressed(JobsTest.UP);
		assertEquals(0, page.scrollOffset);
	}

	@Test
	public void openLocalPageRejectsANonNumericIdBeforeSettingUpThePage() throws Exception {
		page.mode = PageCanvas.MODE_GPRS;
		page.scrollOffset = 40;
		try {
			page.openLocalPage("x", PicViewer.menuScreen);
			fail("a non-numeric id was taken");
		} catch (NumberFormatException e) {
		}
		assertEquals(PageCanvas.MODE_GPRS, page.mode);
		assertEquals(40, page.scrollOffset);
		assertFalse(page.loading);
	}

	/**
	 * Fills only the fields the save reads for a type 1 page and saves it under the next free id.
	 * It returns the save's result: 2 on success and 0 when no id is free.
	 */
	static int save(String name, byte mode) throws Exception {
		page.pageName = name;
		page.pageType = 1;
		page.pageText = name;
		return page.savePage(page.nextFreeId(), mode);
	}

	@Test
	public void savingAndDeletingKeepTheIndexInStep() throws Exception {
		page.imageBounds = new int[8];
		// Two image slots, the second null, give three records in the saved store.
		page.imageData = new byte[][] {PicViewer.readResource(22), null};
		assertEquals(2, save("first", (byte) 1));
		RecordStore store = RecordStore.openRecordStore(page.recordPrefix + 1, false);
		assertEquals(3, store.getNumRecords());
		store.closeRecordStore();
		assertEquals(2, save("abcdefghij", (byte) 0));
		assertEquals(2, save("third", (byte) 0));
		// A name over eight characters is cut to eight plus "..." in the index.
		assertEquals("first\n:1\nabcdefgh...\n:2\nthird\n:3\n", page.buildIndexText());

		page.deletePage(2);
		assertEquals("first\n:1\nthird\n:3\n", page.buildIndexText());
		assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(page.recordPrefix + 2));
		// After 2 is deleted the lowest free id is 2 again, so ids are reused from the bottom.
		assertEquals(2, page.nextFreeId());
		page.deletePage(3);
		assertEquals("first\n:1\n", page.buildIndexText());

		// a full table of 99 ids refuses the save
		byte[] full = new byte[100];
		for (int i = 0; i < 100; i++) full[i] = (byte) i;
		// Byte 0 set to 99, with bytes 1 to 99 holding ids 1 to 99, makes the table full.
		full[0] = 99;
		page.indexStore.setRecord(1, full, 0, full.length);
		assertEquals(0, page.nextFreeId());
		assertEquals(0, save("fourth", (byte) 0));
	}
}
