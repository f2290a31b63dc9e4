/*
 * Picks the exit item, then checks that PicViewer.instance is cleared and that the page index
 * store is closed, because getNumRecords then throws.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitClosesTheStoreAndEndsTheMIDlet() throws Exception {
		Emulator.start();
		PageCanvas page = PicViewer.dataScreen;
		JobsTest.openMenuItem(4);
		assertNull(PicViewer.instance);
		try {
			page.indexStore.getNumRecords();
			fail("the index store is still open");
		} catch (RecordStoreNotOpenException e) {
		}
	}
}
