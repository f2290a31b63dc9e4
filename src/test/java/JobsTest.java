/*
 * Drives the whole app end to end. start serves a remote list, a linked second list and two text
 * pages, and serves one PNG from the app's resource pack at three paths; only then does it boot
 * the emulator. Every test begins at the menu screen and must leave the app there, since @Before
 * waits for the menu and all tests share one running MIDlet. The helpers press keys on the
 * canvases directly and then poll for the screen or the loaded state, because loading runs in the
 * background.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's tasks, each driven through the canvases' keys as a user would. */
public class JobsTest {
	/**
	 * Raw key codes passed straight to keyPressed: -5 is the centre key, and -6 and -7 are the
	 * left and right soft keys.
	 */
	static final int UP = -1, DOWN = -2, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static String body = "";

	@BeforeClass
	public static void start() throws Exception {
		for (int i = 1; i <= 30; i++) body += "line " + i + "\n";
		// Lines pair into entries. The first line's value is a thumbnail path and the second gives
		// the label and page path. The ">" pair links on to /list2, so this list has three
		// entries, two of them items.
		Emulator.serve(MenuCanvas.LIST_PATH, "A:/t/1.png\nPage A:/p/a.txt\nB:\nPicture:/p/pic.png\n>:/list2\nnext\n");
		// The "<" pair at the top links back, so selecting it returns to the first list.
		Emulator.serve("/list2", "<:" + MenuCanvas.LIST_PATH + "\nprev\nC:\nPage C:/p/c.txt\n");
		// Image sources resolve against the page's folder, so i.png becomes /p/i.png. gone.png is
		// never served, so the first image fails while the one after it still loads.
		Emulator.serve("/p/a.txt", "<OTITLE title='Page A' color='0xff0000'>\n"
			+ "<OIMG left='0' top='0' width='32' height='32' src='gone.png'>\n"
			+ "<OIMG left='0' top='0' width='32' height='32' src='i.png'>\n<ODOWN downlink='c.txt'>\n" + body);
		// a body may end with a colour tag
		Emulator.serve("/p/c.txt", "<OUP uplink='a.txt'>\n" + body + "<OCOLOR color='0xff'>");
		Emulator.start();
		// Entry 22 is the pack's last image, reused as every served picture.
		byte[] png = PicViewer.readResource(22);
		Emulator.content.put("/t/1.png", png);
		Emulator.content.put("/p/i.png", png);
		Emulator.content.put("/p/pic.png", png);
	}

	@Before
	public void atMenu() throws Exception {
		Emulator.waitForCurrent(PicViewer.menuScreen);
	}

	static void openMenuItem(int index) {
		// Five UPs reach the top of the five-item menu from anywhere, since selection stops at 0,
		// so index DOWNs then land on the wanted item.
		for (int i = 0; i < 5; i++) PicViewer.menuScreen.keyPressed(UP);
		for (int i = 0; i < index; i++) PicViewer.menuScreen.keyPressed(DOWN);
		PicViewer.menuScreen.keyPressed(CENTRE);
	}

	static BrowserCanvas openList(int entries) throws Exception {
		openMenuItem(0);
		BrowserCanvas list = PicViewer.listScreen;
		Emulator.waitForCurrent(list);
		Emulator.waitForList(list, entries);
		return list;
	}

	static PageCanvas openPage(BrowserCanvas list, int downs) throws Exception {
		for (int i = 0; i < downs; i++) list.keyPressed(DOWN);
		list.keyPressed(CENTRE);
		PageCanvas page = PicViewer.dataScreen;
		Emulator.waitForCurrent(page);
		// Also waits for the last image slot to fill, so a page whose images are still loading is
		// not taken as ready.
		Emulator.waitFor("page", () -> !page.loading && page.images != null && page.images[page.images.length - 1] != null);
		return page;
	}

	static String alertText() throws Exception {
		Emulator.waitFor("alert", () -> Emulator.current() instanceof Alert);
		return ((Alert) Emulator.current()).getString();
	}

	@Test
	public void startShowsTheMenuAfterTheTrialCheck() throws Exception {
		assertFalse(PicViewer.isLoading);
		assertEquals(Emulator.server, PicViewer.serverUrl);
		assertArrayEquals(new String[] {"欲望之路", "本地存储", "帮助信息", "公司信息", "退出程序"},
			(String[]) Emulator.get(PicViewer.menuScreen, "items"));
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("trial_launches"));
	}

	@Test
	public void remoteListPagesThroughItsNavigationEntries() throws Exception {
		BrowserCanvas list = openList(3);
		Emulator.waitFor("thumbnail", () -> ((Image[]) Emulator.get(list, "thumbnails"))[0] != null);
		assertEquals(2, list.itemCount);
		// From A, two DOWNs reach the ">" entry. The second list starts on C, one UP below its "<"
		// entry.
		list.keyPressed(DOWN);
		list.keyPressed(DOWN);
		list.keyPressed(CENTRE);
		Emulator.waitForList(list, 2);
		list.keyPressed(UP);
		list.keyPressed(CENTRE);
		Emulator.waitForList(list, 3);
		list.keyPressed(RIGHT_SOFT);
		Emulator.waitForCurrent(PicViewer.menuScreen);
	}

	@Test
	public void listWithTheServerDownAlertsAndReturnsToTheMenu() throws Exception {
		byte[] saved = Emulator.content.remove(MenuCanvas.LIST_PATH);
		try {
			openMenuItem(0);
			// The list path answers 404, and that shows as the network-error alert.
			assertEquals("GPRS网络中断", alertText());
			Emulator.waitForCurrent(PicViewer.menuScreen);
		} finally {
			Emulator.content.put(MenuCanvas.LIST_PATH, saved);
		}
	}

	@Test
	public void pageScrollsAndFollowsItsDownLinkAtTheEnd() throws Exception {
		BrowserCanvas list = openList(3);
		PageCanvas page = openPage(list, 0);
		assertEquals("Page A", page.title);
		assertEquals(30, page.lineTexts.size());
		int last = -1;
		// Presses 9 until the offset stops changing, which is the bottom of page A.
		while (page.scrollOffset != last) {
			last = page.scrollOffset;
			page.keyPressed('9');
		}
		// At the bottom, DOWN follows the down link c.txt, which resolves to /p/c.txt.
		page.keyPressed(DOWN);
		Emulator.waitFor("linked page", () -> "/p/c.txt".equals(page.baseUrl) && !page.loading);
		assertEquals("line 30", page.lineTexts.elementAt(29));
		page.keyPressed(RIGHT_SOFT);
		Emulator.waitForCurrent(list);
		list.keyPressed(RIGHT_SOFT);
	}

	/**
	 * LEFT_SOFT opens the page menu (menuState 1), and DOWN then LEFT_SOFT picks its second entry,
	 * which saves. The helper returns the alert text after backing out to the menu.
	 */
	static String savePageA() throws Exception {
		BrowserCanvas list = openList(3);
		PageCanvas page = openPage(list, 0);
		page.keyPressed(LEFT_SOFT);
		assertEquals(1, page.menuState);
		page.keyPressed(DOWN);
		page.keyPressed(LEFT_SOFT);
		String text = alertText();
		Emulator.waitForCurrent(page);
		page.keyPressed(RIGHT_SOFT);
		Emulator.waitForCurrent(list);
		list.keyPressed(RIGHT_SOFT);
		return text;
	}

	@Test
	public void savesATextPageWithItsImagesAndAPicturePageAtOnce() throws Exception {
		// The id is read before saving, since the save takes the next free id.
		int id = PicViewer.dataScreen.nextFreeId();
		assertEquals("已成功保存", savePageA());
		RecordStore store = RecordStore.openRecordStore("myrecord_" + id, false);
		// Page A's store holds one record more than its two image slots, with the failed gone.png
		// included.
		assertEquals(3, store.getNumRecords());
		store.closeRecordStore();
		// The index gives each saved page as a name line followed by a line of ":" and its id.
		assertTrue(PicViewer.dataScreen.buildIndexText().contains("Page A\n:" + id + "\n"));

		Emulator.waitForCurrent(PicViewer.menuScreen);
		// One DOWN opens Picture, a picture page, which LEFT_SOFT saves at once without a menu.
		PageCanvas page = openPage(openList(3), 1);
		page.keyPressed(LEFT_SOFT);
		assertEquals("已成功保存", alertText());
		Emulator.waitForCurrent(page);
		page.keyPressed(RIGHT_SOFT);
		PicViewer.listScreen.keyPressed(RIGHT_SOFT);
	}

	@Test
	public void localListOpensASavedPageOfflineAndDeletesIt() throws Exception {
		// Saves page A first, so the local list has an entry whatever order the tests run in.
		savePageA();
		Emulator.waitForCurrent(PicViewer.menuScreen);
		openMenuItem(1);
		BrowserCanvas list = PicViewer.listScreen;
		Emulator.waitForCurrent(list);
		int saved = list.entryCount;
		assertTrue(saved > 0);
		PageCanvas page = PicViewer.dataScreen;
		list.keyPressed(CENTRE);
		Emulator.waitForCurrent(page);
		// the missing first image was saved as an empty record; the image after it still loads
		Emulator.waitFor("saved page", () -> !page.loading && page.images != null && page.images[1] != null);
		assertEquals(PageCanvas.MODE_LOCAL, page.mode);
		assertEquals("Page A", page.title);

		// In local mode LEFT_SOFT, DOWN, LEFT_SOFT closes the menu without deleting, so the count
		// stays the same.
		page.keyPressed(LEFT_SOFT);
		page.keyPressed(DOWN);
		page.keyPressed(LEFT_SOFT);
		assertEquals(0, page.menuState);
		assertEquals(saved, list.entryCount);

		// Two LEFT_SOFTs pick the menu's first entry, which deletes a local page and returns to a
		// list one entry shorter.
		page.keyPressed(LEFT_SOFT);
		page.keyPressed(LEFT_SOFT);
		assertEquals("记录已删除！", alertText());
		Emulator.waitForCurrent(list);
		assertEquals(saved - 1, list.entryCount);
		list.keyPressed(RIGHT_SOFT);
	}

	@Test
	public void helpAndCompanyPagesShowAndReturnToTheMenu() throws Exception {
		String[] titles = {"帮助信息", "公司信息"};
		for (int i = 0; i < 2; i++) {
			openMenuItem(2 + i);
			Emulator.waitForCurrent(PicViewer.dataScreen);
			assertEquals(titles[i], PicViewer.dataScreen.title);
			assertTrue(PicViewer.dataScreen.lineTexts.size() > 0);
			PicViewer.dataScreen.keyPressed(RIGHT_SOFT);
			Emulator.waitForCurrent(PicViewer.menuScreen);
		}
	}
}
