/*
 * Draws the start menu as a full-screen canvas and turns its keys into the app's top-level tasks.
 * The constructor cuts the item text into rows. While PicViewer.isLoading holds, paint shows only
 * the start image set by showImage, and keyPressed ignores every key. setOverlays then supplies
 * the corner icons, the framed banner and the logo drawn around the rows. Up and down move
 * selected within the rows, and the centre or left soft key runs the task at that index, handing
 * over to the shared listScreen or dataScreen or shutting the app down.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {
	public static final String LIST_PATH = "/list/index.txt";//欲望之路分类列表在服务器上的路径
	public static final String HELP_TEXT = "<OTITLE title='帮助信息' color='0xffffff'>\n"
		+ "上/下键: 选择, 滚动页面\n3/9键: 翻页\n中键/左软键: 打开, 保存或删除\n右软键: 返回\n";
	public static final String COMPANY_TEXT = "<OTITLE title='公司信息' color='0xffffff'>\n"
		+ "本软件由 PicViewer 开发组发布。\n";
	private static final int[] ICON_ANCHORS = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT,
		Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT};
	private String[] items;//菜单项
	private int selected = 0;
	private Image startImage;//启动画面
	private Image[] icons = new Image[4];//四角装饰
	private Image menuImage, logoImage;
	private int menuFrames = 1;

	//每行一项, "="结束
	public MenuCanvas(String items) {
		Vector lines = new Vector();
		int start = 0, end;
		// A line equal to "=" ends the list, and so does running out of newlines, so a last line
		// with no trailing newline is dropped: "A\nB" gives the single item A.
		while ((end = items.indexOf('\n', start)) != -1 && !items.substring(start, end).equals("=")) {
			lines.addElement(items.substring(start, end));
			start = end + 1;
		}
		this.items = new String[lines.size()];
		lines.copyInto(this.items);
	}

	//加载时显示的启动画面
	public void showImage(int idx) {
		startImage = PicViewer.loadImage(idx);
		repaint();
	}

	// n: how many equal frames menuImage holds side by side; the selected item's frame shows
	public void setOverlays(int base, Image menuImage, int n, Image logoImage) {
		loadIcons(base);
		this.menuImage = menuImage;
		menuFrames = n;
		this.logoImage = logoImage;
	}

	//读取base起的四个装饰图标, 负数则清除
	public void loadIcons(int base) {
		for (int i = 0; i < 4; i++) {
			icons[i] = (base < 0) ? null : PicViewer.loadImage(base + i);
		}
	}

	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0xa679ff);
		g.fillRect(0, 0, w, h);
		if (PicViewer.isLoading) {
			if (startImage != null) g.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < 4; i++) {
			// Bit 0 of i picks the left or right edge and bit 1 the top or bottom, matching
			// ICON_ANCHORS: icon 3 is anchored by its bottom-right corner at (w, h).
			if (icons[i] != null) g.drawImage(icons[i], (i & 1) * w, (i >> 1) * h, ICON_ANCHORS[i]);
		}
		int y = 20;
		if (menuImage != null) {
			// menuFrames must not be 0 here, since it divides the strip width.
			int frameWidth = menuImage.getWidth() / menuFrames;
			g.setClip((w - frameWidth) / 2, y, frameWidth, menuImage.getHeight());
			// Shifting the strip left by whole frames puts one frame inside the clip: with 3
			// frames 40 wide and selected 4, frame 1 shows, with the strip drawn from x = (w - 40)
			// / 2 - 40.
			g.drawImage(menuImage, (w - frameWidth) / 2 - (selected % menuFrames) * frameWidth, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, w, h);
			y += menuImage.getHeight() + 8;
		}
		g.setFont(PageCanvas.textFont);
		int rowHeight = PageCanvas.textFont.getHeight() + 8;
		for (int i = 0; i < items.length; i++, y += rowHeight) {
			if (i == selected) {
				g.setColor(0xffd49d);
				g.fillRoundRect(30, y, w - 60, rowHeight - 2, 8, 8);
			}
			g.setColor((i == selected) ? 0xe62da5 : 0xffffff);
			g.drawString(items[i], w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
		}
		if (logoImage != null) g.drawImage(logoImage, w / 2, h - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void keyPressed(int key) {
		if (PicViewer.isLoading) return;
		int action = getGameAction(key);
		// -5 and -6 are the centre and left soft keys. They are tested on the raw code before any
		// game action, and -7 falls through to a plain repaint.
		if (key == -5 || key == -6) {
			openSelected();
		} else if (action == UP && selected > 0) {
			selected--;
		} else if (action == DOWN && selected < items.length - 1) {
			selected++;
		}
		repaint();
	}

	private void openSelected() {
		// The cases follow the item order of the constructor's text, and an index with no case
		// does nothing.
		switch (selected) {
		case 0:
			PicViewer.listScreen.loadWithTitle(LIST_PATH, "欲望之路", getWidth());
			break;
		case 1:
			PicViewer.listScreen.openLocal(PicViewer.dataScreen.buildIndexText(), getWidth());
			break;
		case 2:
			PicViewer.dataScreen.showPageSync(HELP_TEXT, this);
			break;
		case 3:
			PicViewer.dataScreen.showPageSync(COMPANY_TEXT, this);
			break;
		case 4:
			PicViewer.shutdown();
			break;
		}
	}
}
