/*
 * Shows a scrollable list of entries, either fetched from the server by a background thread or
 * parsed from locally stored text, with thumbnails, numbered rows and "<"/">" navigation entries
 * that load another list. loadRemote starts run on a new thread. That thread parses the text with
 * parseList, sizes the view with computeVisibleCount, then downloads thumbnails one by one and
 * repaints after each. The loader field acts as a cancellation token: each step in run checks that
 * its own thread is still the loader, so replacing or clearing the field stops an old load from
 * touching the list. keyPressed moves the selection, paint keeps the selection visible by
 * re-anchoring the scroll window, and openSelected hands real items to PicViewer.dataScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that loadRemote can run the fetch and thumbnail downloads on a separate
 * thread while this canvas stays on screen.
 */
public class BrowserCanvas  extends FullCanvas implements Runnable {
    private String text;         // 页面代码
    private String path;
    private String title;

    /**
     * Two slots per entry. Index 2i holds the first line: the name and thumbnail URL, or for a
     * navigation entry "<"/">" and the list path to load. Index 2i+1 holds the second line: the
     * subtitle and page link.
     */
    private String[] labels;  // 各项名称数组
    private String[] values;  // 各项的网址数组
    private Image[] thumbnails;  // 各项的图片
    /**
     * Running count of non-navigation entries, so navigation entries never advance the displayed
     * numbering.
     */
    private byte[] indexes;   // 各条目的序号
    public int entryCount;
    public short itemCount;      // 真正的条目的数量,不计导航用的"<"和">"项

    private Image topBanner;   // 顶部图片
    private Image titleBar;    // 左侧标题栏图片
    private Image rightIcon;   // 右侧竖条图标
    private Image bottomBar;   // 底部导航栏图片
    private Image folderIcon;  // "<"和">"对应的图标

    private short topY;    // 列表区域的上边界
    private short leftX;   // 列表区域的左边界
    private short bottomY; // 列表区域的下边界
    private short rightX;  // 列表区域的右边界
    /**
     * Starts from the width passed to loadRemote or openLocal, is widened by parseList to fit the
     * labels, and is capped at the list-area width minus 5.
     */
    private int itemWidth; // 各项的宽度

    private byte selected;   // 当前选中项
    private byte visibleCount;
    private byte firstVisible;   // 显示的起始项
    /**
     * True when the window is laid out top-down starting at firstVisible; false when it is laid
     * out bottom-up with firstVisible as the lowest visible entry.
     */
    private boolean forward;

    /**
     * While set, paint shows only the loading message and keyPressed ignores all keys except the
     * right soft key; it is cleared before thumbnails start downloading.
     */
    private boolean loading = false;
    private boolean localMode;
    /**
     * The thread whose results are current. run compares itself against this after every blocking
     * step, so setting it to null or to a new thread cancels an older load.
     */
    private Thread loader = null;

    public void run() {
        // Captured so later checks can tell whether this thread was superseded while it was
        // blocked on the network.
        Thread thread = Thread.currentThread();
        loading = true;
        String listText = null;
        try {
            listText = PicViewer.fetchText(path, PicViewer.serverUrl);
        } catch (Exception error) {
            // A load that was already cancelled fails without any alert.
            if (thread != this.loader) {
                return;
            }

            Alert alert = new Alert("错误", "GPRS网络中断", null, AlertType.ERROR);
            alert.setTimeout(2000);
            // On a first load there is no list to go back to, so the alert leads to the menu;
            // otherwise it returns to this canvas with the old list.
            if (entryCount == 0) {
                Display.getDisplay(PicViewer.instance).setCurrent(alert, PicViewer.menuScreen);
            } else {
                Display.getDisplay(PicViewer.instance).setCurrent(alert);
            }
            loading = false;
            return;
        }
        
        try {
            // Results of a superseded load are thrown away instead of replacing the current list.
            if (thread == this.loader) {
                parseList(listText);
                computeVisibleCount();
                loading = false;
                repaint();
            }
        } catch (Exception error) {
            if (thread == this.loader) {
                // A list that fails to parse is discarded: entryCount is zeroed so nothing draws
                // from the half-built arrays, and the user is sent back to the menu.
                loader = null;
                entryCount = 0;

                Alert alert = new Alert("错误", "GPRS网络中断", null, AlertType.ERROR);
                alert.setTimeout(2000);
                Display.getDisplay(PicViewer.instance).setCurrent(alert, PicViewer.menuScreen);
                loading = false;
                System.gc();
                return;
            }
        }
        
        System.gc();

        // Thumbnails are downloaded after the list is shown, one for each real entry whose
        // first-line value is non-empty; the loop stops as soon as another load replaces this
        // thread.
        for(int i = 0; i < entryCount && thread == this.loader; i++) {
            try {
                if(values[2 * i] != null && !values[2 * i].equals("") &&
                   !labels[2 * i].equals("<") &&  !labels[2 * i].equals(">")) {
                    // 下载各项的缩略图
                    byte[] bytes = PicViewer.fetchBytes(values[2 * i], PicViewer.serverUrl);
                    // Checked again after the download, which can block for a long time.
                    if (thread == this.loader) {
                        thumbnails[i] = Image.createImage(bytes, 0, bytes.length);
                        repaint();
                    }
                    bytes = null;                
                }
                System.gc();
            } catch (Exception error) {
                if(thread == this.loader) {
                    // A failed download or decode shows the splash image in place of the
                    // thumbnail.
                    thumbnails[i] = PicViewer.splashImage;
                    repaint();
                }
            }
        }
        
        // Clears loader only if no newer load has replaced it.
        if(thread == this.loader) {
            this.loader = null;
        }
    }

    /**
     * Expects pairs of '\n'-terminated lines. Each line splits at its first ':' into a label and a
     * trimmed value; a line without ':' gets an empty value.
     */
    public void parseList(String s) {
        entryCount = 0;
        labels = null;
		
        if(s.equals("")) {
            selected = 0;
            firstVisible = 0;
            labels = null;
            values = null;
            thumbnails = null;
            System.gc();
            return;
        }

        // 统计条目数量
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == '\n') {
                entryCount++;
            }
        }
        // Two lines per entry, so an odd line count drops the last line, and text after the final
        // newline is never read. For example, 5 newlines give 2 entries built from the first 4
        // lines.
        entryCount /= 2;

        labels = new String[entryCount * 2];
        values = new String[entryCount * 2];
        thumbnails = new Image[entryCount];
        indexes = new byte[entryCount];
        System.gc();

        for(int i = 0; i < entryCount; i++) {
            thumbnails[i] = null;
        }

        int count = 0;
        int lineStart = 0;
        for(int i = 0; (i < s.length()) && (count < entryCount * 2); i++) {
            if(s.charAt(i) == '\n') {
                String entry = s.substring(lineStart, i);               
                int colon = entry.indexOf(':');
                if(colon == -1) {
                    labels[count] = entry;
                    values[count] = "";
                } else {
                    labels[count] = entry.substring(0, colon);
                    values[count] = entry.substring(colon + 1).trim();
                }
                count++;
                lineStart = i + 1;
            }
        }

        count = 0;
        // Example: entries "<", A, B, ">" get indexes 0, 1, 2, 2 and itemCount 2.
        for(int i = 0; i < entryCount; i++) {
            if(!labels[2 * i].equals("<") &&  !labels[2 * i].equals(">")) {
                count++;
            }
            indexes[i] = (byte)count;
        }
        itemCount = (short)count;
		
        // 找到可以选中的第一项
        selected = 0;
        // Skips leading navigation entries so the first selection lands on a real item.
        while((selected < entryCount) && (labels[2 * selected].equals(">") || labels[2 * selected].equals("<"))) {
            selected++;
        }
        firstVisible = 0;
        forward = true;

        // 计算每项需要的宽度
        boolean hasThumbnail = false;
        // Room for a thumbnail is reserved in every row if any real entry has a thumbnail URL.
        for(int i = 0; i < entryCount; i++) {
            if(!values[2 * i].equals("")) {
                if(!labels[2 * i].equals(">") && !labels[2 * i].equals("<")) {
                    hasThumbnail = true;
                }
            }
        }

        // Widens to fit the widest label of either line plus a 14-pixel margin. For example, an
        // 80-pixel label with no thumbnails and itemWidth 90 gives 94.
        for(int i = 0; i < entryCount * 2; i++) {
            if(PageCanvas.textFont.stringWidth(labels[i]) + (hasThumbnail ? 36 : 0) + 14 > itemWidth) {
                itemWidth = PageCanvas.textFont.stringWidth(labels[i]) + (hasThumbnail ? 38 : 0) + 14;
            }
        }
        if(itemWidth > rightX - leftX - 5) {
            itemWidth = rightX - leftX - 5;
        }
    }

    public void moveSelection(boolean upward) {
        if(entryCount == 0) {
            return;
        }

        if (upward) {
            selected--;
            // The selection clamps at both ends instead of wrapping.
            if (selected < 0) {
                selected = 0;
            }
            // Moving onto a "<" entry above the window first scrolls it into view while the
            // selection stays on the item below. The next press, with the entry now at the top,
            // selects it.
            if (forward && labels[2 * selected].equals("<")) {
                if (firstVisible > selected) {
                    firstVisible = selected;
                    selected++;
                }
            }
        } else {
            selected++;
            if (selected >= entryCount) {
                selected = (byte)(entryCount - 1);
            }
            // Same as above for ">" below the window in bottom-up layout, where firstVisible is
            // the bottom row.
            if (!forward && labels[2 * selected].equals(">")) {
                if (firstVisible < selected) {
                    firstVisible = selected;
                    selected--;
                }
            }
        }
        // Recomputed because firstVisible may have moved.
        computeVisibleCount();
    }

    public BrowserCanvas(String text) {
        setText(text);
        computeVisibleCount();
    }

    public void loadLocal(String text) {
        localMode = true;
        
        // Parsing runs on the calling thread with no loader; a malformed list shows an alert
        // instead of switching to this canvas.
        try {
            parseList(text);
            computeVisibleCount();
            System.gc();
            Display.getDisplay(PicViewer.instance).setCurrent(this);            
        } catch(Exception e) {
            Alert alert = new Alert("错误", "本地列表格式错误！", null, AlertType.ERROR);
            alert.setTimeout(2000);
            Display.getDisplay(PicViewer.instance).setCurrent(alert);                
        }
    }
    
    public void openLocal(String text, int width) {
        // Cancels any remote load still running so it cannot overwrite the local list.
        loader = null;
        itemWidth = width; 
        title = "本地存储";
        
        repaint();
        loadLocal(text);
    }
    
    public void loadRemote(String path, int width) {
        this.path = path;    
        localMode = false;
        itemWidth = width;        
        // Replacing loader makes any earlier run thread stop at its next check.
        loader = new Thread(this);
        // Collects garbage first when fewer than 70000 bytes are free, since the new list and
        // thumbnails are about to be allocated.
        if(Runtime.getRuntime().freeMemory() < 70000) {
            System.gc();
        }
        // Shown before the loader starts, so the alert of a load that fails at once comes after it.
        Display.getDisplay(PicViewer.instance).setCurrent(this);
        loader.start();
        System.gc();

        repaint();
    }

    public void loadWithTitle(String path, String title, int width) {
        this.title = title;
        loadRemote(path, width);
    }

    public void setText(String text) {
        parseList(text);
        this.text = text;
    }

    public void loadBanners(int base) {
        // A negative base removes all four banners but leaves the list bounds as they were.
        if(base < 0) {
            bottomBar = null;
            rightIcon = null;
            titleBar = null;
            topBanner = null;
            return;
        }

        // Four consecutive image indices, in order: top banner, left title bar, right strip and
        // bottom bar.
        topBanner = PicViewer.loadImage(base++);
        titleBar = PicViewer.loadImage(base++);
        rightIcon = PicViewer.loadImage(base++);
        bottomBar = PicViewer.loadImage(base);
        // The list area is inset one pixel from the screen edges plus the banner sizes; the banner
        // insets are applied only when the top banner loaded.
        topY = (short)(1 + ((topBanner != null) ? topBanner.getHeight() : 0));
        leftX = (short)(1 + ((topBanner != null) ? titleBar.getWidth() : 0));
        rightX = (short)(getWidth() - 1 - ((topBanner != null) ? rightIcon.getWidth() : 0));
        bottomY = (short)(getHeight() - 1 - ((topBanner != null) ? bottomBar.getHeight() : 0));
    }

    public void loadFolderIcon(int imageIndex) {
        folderIcon = PicViewer.loadImage(imageIndex);
    }

    public void openSelected() {
        if(entryCount == 0) {
            return;
        }

        // A navigation entry loads the list at its first-line value and keeps the current width.
        if(labels[2 * selected].equals("<") || labels[2 * selected].equals(">")) {
            loadRemote(values[2 * selected], itemWidth);
        } else {
            System.gc();
            if(localMode) {
                // Real entries open the page link from the second line. Remote pages are titled
                // with the name and subtitle joined together.
                PicViewer.dataScreen.openLocalPage(values[2 * selected + 1], this);
            } else {
                PicViewer.dataScreen.downloadPage(
                    values[2 * selected + 1],
                    labels[2 * selected] + labels[2 * selected + 1], this);
            }
        }
    }
    
    public void close() {
        // Drops the list data and returns to the menu. entryCount is left as is, so callers that
        // need an empty list zero it themselves.
        text = null;
        path = null;
        title = null;
        labels = null;
        values = null;
        thumbnails = null;
        Display.getDisplay(PicViewer.instance).setCurrent(PicViewer.menuScreen);
        System.gc();
    }

    /**
     * -7, -6 and -5 are the right, left and middle soft keys of FullCanvas.
     */
    public void keyPressed(int key) {
        if(key == -7) {
            // Right soft key during a load cancels it, and leaves the canvas only if there is no
            // earlier list to show. When not loading, it closes the list.
            if(loading) { // 等待信息
                if(entryCount == 0) {
                    close();
                }
            } else {  // 关闭分类
                close();
                entryCount = 0;
            }
            loading = false;
            // Clearing loader makes the running thread give up at its next check.
            if(loader != null) {
                loader = null;
                try {
                    Thread.sleep(200);
                } catch(Exception e) {
                }
            }
        }

        if(loading) {
            return;
        }

        if(key == Canvas.KEY_NUM5 || key == -6 || key == -5) {
            openSelected();
        }
        
        int gameAction = getGameAction(key);

        if(Canvas.UP == gameAction) {
            moveSelection(true);                
        } else if(Canvas.DOWN == gameAction) {
            moveSelection(false);
        } else if(key == Canvas.KEY_NUM3) {
            // 3 and 9 move the selection visibleCount - 1 steps up or down, one step at a time so
            // the navigation-entry scrolling still applies.
            for(short i = 0; i < visibleCount - 1; i++) {
                moveSelection(true);
            }
        } else if(key == Canvas.KEY_NUM9) {
            for(short i = 0; i < visibleCount - 1; i++) {
                moveSelection(false);
            }
        }
        System.gc();
        repaint();
    }

    /**
     * Returns the vertical space used, which itemHeight reports without drawing.
     */
    private int drawNavItem(Graphics g, int frame, int p, int y, int x, int width) {
        if(folderIcon == null) {
            return 2;
        }

        // folderIcon is a strip of four equal frames: 0 and 1 for "<", 2 and 3 for ">", with odd
        // frames highlighted. The clip shows one frame and the image is shifted left by that many
        // frame widths.
        int folderIconWidth = folderIcon.getWidth() / 4;
        int startX = (x + width) / 2 - 2;
        int endX = (x + width) / 2 - 2 + folderIconWidth;

        int imageTopY = y + 1;
        int imageBottomY = imageTopY + folderIcon.getHeight();

        // The icon clip is limited to the list area so a partly scrolled icon does not draw over
        // the banners.
        if(imageTopY < topY) {
            imageTopY = topY;
        }

        if(imageBottomY > bottomY) {
            imageBottomY = bottomY;
        }
        g.setClip(startX, imageTopY, endX - startX, imageBottomY - imageTopY);
        g.drawImage(folderIcon, startX - frame * folderIconWidth, y + 1, Graphics.TOP | Graphics.LEFT);
        // Restores the list-area clip that paint set.
        g.setClip(leftX, topY, rightX - leftX, bottomY - topY);

        // Odd frames are the highlighted ones, so the label is drawn in light blue instead of
        // black.
        if((frame & 1) > 0) {
            g.setColor(0xc2edff); 
        } else {
            g.setColor(0x0);
        }

        g.drawString(labels[2 * p + 1], endX + 3, y - 1, Graphics.LEFT | Graphics.TOP);
        return folderIcon.getHeight() + 3;
    }

    /**
     * Draws one row at y and returns its height plus a 2-pixel gap: 39 for a full row, 20 for a
     * single-line row, or drawNavItem's height for navigation.
     */
    private int drawItem(Graphics g, int p, boolean highlighted, int y, int x, int width) {
        if(p >= entryCount) {
            return 0;
        }

        if(labels[2 * p].equals("<")) { // 属于文件夹导航
            if(highlighted) {
                return drawNavItem(g, 1, p, y, x, width);
            } else {
                return drawNavItem(g, 0, p, y, x, width);
            }
        } else if(labels[2 * p].equals(">")) {       // 属于文件夹导航
            if(highlighted) {
                return drawNavItem(g, 3, p, y, x, width);
            } else {
                return drawNavItem(g, 2, p, y, x, width);
            }
        }

        int highlightColor = 0xffffff;       // 背景高亮的颜色
        int dimColor = 0xffd49d;       // 背景暗淡的颜色

        int lineColor = 0xfa1eff;   // 横线的颜色

        if(highlighted) {
            g.setColor(highlightColor);
        } else {
            g.setColor(dimColor);
        }

        // 序号栏的宽度
        int indexWidth = 10;
        // The number column gets wider once numbers can reach two digits.
        if(itemCount > 9) {
            indexWidth = 14;
        }

        int h  = 37; // 条目的高度

        // A row with no thumbnail URL and no subtitle is half height.
        if(values[2 * p].equals("") && labels[2 * p + 1].equals("")) {
            h = 18;
        }

        // 绘制背景
        g.fillRect(x + indexWidth, y, width - indexWidth, h);

        // 绘制边框线
        g.setColor(0xfb4ae7);
        g.drawLine(x + indexWidth, y, x + width, y);
        g.drawLine(x + indexWidth, y, x + indexWidth, y + h);

        g.drawLine(x + indexWidth, y + h, x + width, y + h);
        g.drawLine(x + width, y, x + width, y + h);

        // 绘制序号
        g.setColor(0xcde9f8);
        // Number tab at the bottom of the left column.
        g.fillRect(x, y + h - 11, indexWidth, 12);
        g.drawLine(x + 1, y + h - 12, x + indexWidth - 1, y + h - 12);
        g.drawLine(x + 2, y + h - 13, x + indexWidth - 1, y + h - 13);
        g.setColor(0x0);
        g.drawString("" + indexes[p], x + 2, y + h - 11, Graphics.TOP | Graphics.LEFT);

        if(h > 20) {
            // 绘制中间的横线
            g.setColor(lineColor);
            // With a thumbnail URL, the divider stops short of the 33-pixel picture frame at the
            // right edge.
            if (!values[2 * p].equals("")) {
                g.drawLine(x + indexWidth + 2, y + 18, x + width - 38, y + 18);

                // 绘制贴图边框
                g.setColor(0xfb4ae7);
                g.drawLine(x + width - 3, y + 2, x + width - 3, y + 35);
                g.drawLine(x + width - 3, y + 35, x + width - 36, y + 35);
                g.drawLine(x + width - 36, y + 2, x + width - 3, y + 2);
                g.drawLine(x + width - 36, y + 2, x + width - 36, y + 35);
            } else {
                g.drawLine(x + indexWidth + 2, y + 18, x + width - 2, y + 18);
            }
        }

        // The thumbnail is centered in the frame and clipped to 32x32 and to the list area. For
        // example, with y 10 and topY 20 the clip starts at 20 and stays 32 tall unless that
        // passes bottomY.
        if(thumbnails[p] != null) {
            int scissorTop = y + 3;
            int scissorHeight = 32; 
            if(scissorTop < topY) {
                scissorTop = topY;
            }
            if(scissorHeight + scissorTop > bottomY) {
                scissorHeight = bottomY - scissorTop;
            }
            g.setClip(x + width - 35, scissorTop, 32, scissorHeight);
            g.drawImage(thumbnails[p], x + width - 19, y + 19, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(leftX, topY, rightX - leftX, bottomY - topY);
        }

        g.setColor(0x0);

        // 绘制文字
        g.drawString(labels[2 * p], x + indexWidth + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(labels[2 * p + 1], x + indexWidth + 3, y + 21, Graphics.TOP | Graphics.LEFT);
        
        return h + 2;
    }

    /**
     * Mirrors drawItem's return values without drawing, so bottom-up layout can place rows before
     * they are drawn.
     */
    private int itemHeight(int p) {
        if(p >= entryCount) {
            return 0;
        }

        if(labels[2 * p].equals("<")  || labels[2 * p].equals(">")) { // 属于文件夹导航
            return folderIcon.getHeight() + 3;
        } else if(values[2 * p].equals("") && labels[2 * p + 1].equals("")) {
            return 20;
        } else {
            return 39;
        }
    }

    private void computeVisibleCount() {
        if(entryCount == 0) {
            firstVisible = 0;
            visibleCount = 0;
            return;
        }

        int dy;
        byte p;
        // Bottom-up: counts the rows that fit at or above firstVisible, the last one possibly cut
        // off at the top.
        if (!forward) {
            dy = bottomY;
            p = firstVisible;
            while (true) {
                dy -= itemHeight(p);
                p--;
                if (p < 0 || dy < topY) {
                    break;
                }
            }
            visibleCount = (byte)(firstVisible - p);
        } else {
            // Top-down example: with topY 20, bottomY 200 and rows of 39, dy goes 59, 98, 137,
            // 176, 215, so p stops at 5 and visibleCount is 5, with the fifth row clipped.
            dy = topY;
            p = firstVisible;
            while (true) {
                dy += itemHeight(p);
                p++;
                if (p >= entryCount || dy > bottomY) {
                    break;
                }
            }
            // An overflowing last row is counted because it is drawn partly clipped. When the list
            // ends first, one extra slot is counted, for which drawItem draws nothing.
            if(dy > bottomY) {
                visibleCount = (byte)(p - firstVisible);
            } else {
                visibleCount = (byte)(p - firstVisible + 1);
            }
        }
    }

    private void drawBackground(Graphics g) {
        int backgroundColor = 0xa679ff;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        int yOffset = 0;
        if(topBanner != null) {
            g.drawImage(topBanner, 0, 0, Graphics.LEFT | Graphics.TOP);                
            yOffset = topBanner.getHeight();                
        }

        if(titleBar != null) {
            g.drawImage(titleBar, 0, yOffset, Graphics.LEFT | Graphics.TOP);                
        }

        if(rightIcon != null) {
            // Anchored at its right edge so it stays against the screen side on any width.
            g.drawImage(rightIcon, getWidth() - 1, yOffset, Graphics.RIGHT | Graphics.TOP);
        }

        if(bottomBar != null) {
            g.drawImage(bottomBar, 0, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
        }            
    }

    public void paint(Graphics g) {
        // 绘制背景
        drawBackground(g);

        g.setFont(PageCanvas.textFont);            
        g.setColor(0xe62da5);

        // 绘制标题
        if(title != null) {
            g.drawString(title, getWidth() / 2, 6, Graphics.HCENTER | Graphics.TOP);
        }
            
        // While loading, only the background, title and loading message are drawn.
        if(loading) {
            PicViewer.dataScreen.drawLoading(g, "正在下载");
            return;
        }
            
        // Clipping to the list area cuts off rows that are partly scrolled past it.
        g.setClip(leftX, topY, rightX - leftX, bottomY - topY);
        int i;
        if(forward) {
            // When the selection reaches the last, possibly cut-off, row, the layout flips to
            // bottom-up anchored at the selected row so that row sits fully at the bottom.
            if(selected - firstVisible >= visibleCount - 1) {
                firstVisible = selected;
                forward = false;
                computeVisibleCount();
            }

            // A selection above the window becomes the new top row.
            if(firstVisible > selected) {
                firstVisible = selected;
                computeVisibleCount();
            }
        } else {
            // Mirror of the above: reaching the top row flips back to top-down, and a selection
            // below the window becomes the new bottom row.
            if(firstVisible - selected >= visibleCount - 1) {
                firstVisible = selected;
                forward = true;
                computeVisibleCount();
            }
            if(firstVisible < selected) {
                firstVisible = selected;
                computeVisibleCount();
            }
        }
                  
        if(forward) {
            int h = topY;
            for(i = firstVisible; i < firstVisible + visibleCount; i++) {
                // Rows are centered horizontally in the list area, each placed below the height
                // returned for the previous one.
                h += drawItem(g, i, (i == selected), h, (rightX + leftX - itemWidth) / 2,  itemWidth);
            }
        } else {
            int h = bottomY;
            // Each row's top is found by subtracting itemHeight before drawing, stopping once the
            // space above topY is filled.
            for(i = firstVisible; (i >= 0) && h > topY && entryCount > 0; i--) {
                h -= itemHeight(i);
                drawItem(g, i, (i == selected), h, (rightX + leftX - itemWidth) / 2, itemWidth);
            }
        }
    }
}
