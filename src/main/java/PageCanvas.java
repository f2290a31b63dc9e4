/*
 * Shows one page on a full-screen canvas: a single PNG picture, or tagged text wrapped around
 * positioned images. The page can be downloaded, read back from a record store, or passed in as a
 * string. downloadPage and openLocalPage start a worker thread whose run method fetches or loads
 * the bytes. parsePage then reads the leading tag lines into image rectangles, a title and links,
 * and layoutText wraps the body into lineTexts and lineStyles, which paint draws shifted by
 * scrollOffset. A worker keeps going only while loaderThread still refers to it, so starting
 * another load or clearing the page abandons an older one. Saved pages are listed in the
 * "mystore_index" store: record 1 holds a count byte then page ids, and record 2 holds
 * newline-ended names. Each page lives in its own "myrecord_" store, with text or PNG bytes in
 * record 1 and image bytes in records 2 onward.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run is the body of the loader thread started by downloadPage and openLocalPage; key handling and
 * painting happen on the UI thread and share every field below with it.
 */
public class PageCanvas extends FullCanvas implements Runnable 
{
	public static Font textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/**
	 * Packed RGB: 166<<16 | 121<<8 | 255 gives 0xA679FF.
	 */
	public int backgroundColor = (166 << 16) | (121 << 8) | 255;
	/**
	 * Bounds of the area that text and images are drawn in; loadToolbarIcons sets them to the
	 * whole canvas, and scrolling, clipping and the scrollbar are all measured against them.
	 */
	public short	leftMargin,
					rightEdge,
					topMargin,
					bottomEdge;
	public short lineGap = 6;
	public Displayable    previousScreen;
	public int textColor = 0x0;
	/**
	 * The image arrays run in parallel, one slot per <OIMG tag; a null image is drawn as an
	 * outlined box.
	 */
	public Image[] images;
	/**
	 * Raw bytes of each downloaded image, kept so savePage can write them; imageDataSize is the
	 * running total of bytes fetched.
	 */
	public byte[][] imageData;
	public int imageDataSize;
	public String[] imageSources;
	/**
	 * Four ints per image at index i*4: left, top, width and height, with left and top relative to
	 * the text area.
	 */
	public int[] imageBounds;
	public String title = null;
	public int	titleColor;
	public String pageName;
	public String pageSummary;
	public String pageText;
	// 0 when the page is a single picture without text lines, 1 otherwise
	public short pageType;
	/**
	 * Parallel lists: element i of lineStyles is an int[]{x, y, color} for the string at element i
	 * of lineTexts, and y never decreases along the list.
	 */
	public Vector	lineTexts	= new Vector(),
					lineStyles	= new Vector();
	/**
	 * Total scrollable height; it bounds scrollOffset and sizes the scrollbar.
	 */
	public int contentHeight;
	/**
	 * Normally runs from 0 to contentHeight minus the view height, but in GPRS mode it may reach
	 * 15 px past either end when a link exists, so the link icon shows.
	 */
	public int scrollOffset;
	public Image cornerImage;
	private Image topLeftIcon,
				  leftBelowIcon,
				  topRightIcon,
				  bottomLeftIcon;
	private Image upLinkIcon,
				  downLinkIcon;
	public Image downloadIcon;
	public Image backIcon;
	public String baseUrl;

	/**
	 * Identity of the current worker; a worker that finds another value here stops touching the
	 * page.
	 */
	private Thread loaderThread = null;
	public boolean loading = false,
				   saving = false;
	public int menuSelection;
	/**
	 * Checked by layoutText and parsePage so a layout in progress stops once clearPage runs.
	 */
	public boolean cancelled = false;
	public boolean lowMemoryMode = false;

	public short mode;
	public final static int MODE_GPRS = 1,
							MODE_LOCAL = 2,
							MODE_SYNCHRO = 0;

	/**
	 * 0 means no popup, 1 the save menu in GPRS mode, 2 the delete menu in local mode; paint
	 * indexes menuLabels[menuState-1].
	 */
	public short menuState;
	/**
	 * Row 0 is the save menu, where entry 1 becomes a non-zero save mode that also stores images;
	 * row 1 is the delete menu, where entry 1 cancels.
	 */
	public final String menuLabels[][] = {{"保存文字","全部保存"},{"确定删除","放弃删除"}};

	public final String recordPrefix = "myrecord_";
	/**
	 * Id of the page store shown in local mode, from openLocalPage.
	 */
	public int recordId;
	public RecordStore indexStore;
	/**
	 * Relative URLs read from <OUP and <ODOWN lines; each is resolved against baseUrl when
	 * scrolling past the page end.
	 */
	private String upLink = null,
				   downLink = null;

	/**
	 * Loads four consecutive images starting at resource index base. A negative base clears all
	 * four and returns without setting the margins.
	 */
	public void loadToolbarIcons(int base)
	{
		if(base<0)
		{
			bottomLeftIcon = null;
			topRightIcon = null;
			leftBelowIcon = null;
			topLeftIcon = null;
			return;
		}

		topLeftIcon = PicViewer.loadImage(base++);
		leftBelowIcon = PicViewer.loadImage(base++);
		topRightIcon = PicViewer.loadImage(base++);
		bottomLeftIcon = PicViewer.loadImage(base);

		// The text area is reset to the whole canvas.
		topMargin = 0;
		leftMargin = 0;
		rightEdge = (short)this.getWidth();
		bottomEdge = (short)this.getHeight();
	}
	/**
	 * Loads the fixed toolbar images from indices 1 to 4. It opens the page index, creating it
	 * with an empty entry list when opening an existing one fails; failures while creating are
	 * swallowed.
	 */
	public PageCanvas(String ps,
					Image[] images,
					int[]   imageBounds,
					Image cornerImage,
					int baseId
					)
	{
		this.images = images;
		this.imageBounds = imageBounds;
		this.cornerImage = cornerImage;

		loadToolbarIcons(baseId);

		downloadIcon = PicViewer.loadImage(4);
		backIcon = PicViewer.loadImage(3);
		upLinkIcon = PicViewer.loadImage(2);
		downLinkIcon = PicViewer.loadImage(1);

		try{
			indexStore = RecordStore.openRecordStore("mystore_index",false);
		}catch(Exception ex)
		{
			try{
				// record 1: entry count followed by record ids, record 2: page names
				indexStore = RecordStore.openRecordStore("mystore_index",true);
				// Byte 0 is the entry count and bytes 1 to 99 the ids, which matches the 99-entry
				// limit in savePage and the 1 to 99 search in nextFreeId.
				byte[] indexGroup = new byte[100];
				indexGroup[0] = 0;
				indexStore.addRecord(indexGroup,0,indexGroup.length);
				String pages = "";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// writeUTF of an empty string writes only its two-byte zero length, which readUTF
				// in buildIndexText turns back into an empty name list.
				dos.writeUTF(pages);
				dos.flush();
				byte pagesUtfs[] = baos.toByteArray();
				baos.reset();
				baos.close();
				dos.close();
				baos = null;
				dos = null;
                
				indexStore.addRecord(pagesUtfs,0,pagesUtfs.length);
			}catch(Exception exx)
			{
			}
		}
	}
	/**
	 * Moves x past every image whose rectangle overlaps the band from y to y+height and contains x
	 * horizontally. Images are checked once in array order, so x is pushed again only by a later
	 * image. Example: an image at left 10, width 40 turns x=20 into 51.
	 */
	public int adjustXAfterImage(int x,int y,int height)
	{
		if(images == null) return x;
		
		for(int i=0;i<images.length;i++)
		{
			int imgBase = i<<2;
			if(y+height < imageBounds[imgBase+1] || 
			   y > imageBounds[imgBase+1]+imageBounds[imgBase+3] ||
			   x < imageBounds[imgBase] || 
			   x > imageBounds[imgBase]+imageBounds[imgBase+2]) continue;
            
			x = imageBounds[imgBase] + imageBounds[imgBase+2] +1;
		}
		return x;
	}
	/**
	 * Returns the left edge of the nearest image that starts right of x within the band, or
	 * rightEdge when there is none. Example: with images starting at 60 and 120, x=20 gives 60.
	 */
	public int adjustXBeforeImage(int x,int y,int height,int rightEdge)
	{
		int nextRightEdge = rightEdge;
		if(images == null) return nextRightEdge;
		for(int i=0;i<images.length;i++)
		{
			int imgBase = i<<2;
			if(y+height < imageBounds[imgBase+1] || 
			   y > imageBounds[imgBase+1]+imageBounds[imgBase+3]) continue;
			if(imageBounds[imgBase] < nextRightEdge && imageBounds[imgBase] > x) nextRightEdge =imageBounds[imgBase];
		}
		return nextRightEdge;
	}
	
	
	/**
	 * Wraps s into lines that fill the gaps between image rectangles; rightEdge here is the width
	 * of the text area, and every x is relative to leftMargin. A gap must be wider than 6 px to
	 * hold text. When no such gap is left on a row, y moves down by fontHeight+lineGap. Each
	 * emitted run adds one string and one {x, y, color} entry.
	 */
	public void layoutText(String s,int rightEdge) throws Exception
	{
		int fontHeight = textFont.getHeight();
		short y=0;
		int leftEdge=0,nextRightEdge=0;
		int color = this.textColor;
		// find a horizontal gap between images wide enough for text, moving down a line when there is none
		do{
			// Starting with nextRightEdge at 0, the first try puts leftEdge at 1.
			leftEdge = nextRightEdge;
			leftEdge++;
			leftEdge = adjustXAfterImage(leftEdge,y,fontHeight);
			if((leftEdge+6) >= rightEdge)
			{
				y += fontHeight + lineGap;
				leftEdge = 0;
				nextRightEdge = 0;
				continue;
			}
			nextRightEdge = adjustXBeforeImage(leftEdge,y,fontHeight,rightEdge);
		}while(nextRightEdge - leftEdge <= 6);
		// lastPtr marks the start of the run not yet emitted, and ptr is the character being
		// measured.
		int lastPtr= 0,ptr = 0;
		int gapWidth = nextRightEdge - leftEdge;
		int tagEnd;
		int len = s.length();
		short lineWidth = 0;
		while(ptr<len)
		{
			if(cancelled) return;
			// Repaints now and then during long layouts: whenever the low byte of ptr is 80, so at
			// 80, 336, 592 and so on.
			if((ptr & 0xff) == 80)this.repaint();
            // A colour tag ends the current run without ending the row. The next run starts where
            // the emitted text ends, in the next usable gap, and takes the tag's colour.
            if(s.startsWith("<OCOLOR",ptr))
            {
            	lineTexts.addElement(s.substring(lastPtr,ptr));
            	int[] style = {leftEdge,y,color};
            	lineStyles.addElement(style);
            	lineWidth = 0;
            	leftEdge += textFont.substringWidth(s,lastPtr,ptr-lastPtr);
            	// Setting nextRightEdge equal to leftEdge makes the gap width 0, so the loop below
            	// runs at least once.
            	nextRightEdge = leftEdge;
            	while((nextRightEdge - leftEdge) <= 6)
            	{
            		leftEdge = nextRightEdge+1;
            		leftEdge = adjustXAfterImage(leftEdge,y,fontHeight);
            		if(leftEdge+6 >= rightEdge)
                	{
            			y += fontHeight + lineGap;
            			leftEdge = 0;
            			nextRightEdge = 0;
            			continue;
                	}
                	nextRightEdge = adjustXBeforeImage(leftEdge,y,fontHeight,rightEdge);
                }
            	gapWidth = nextRightEdge - leftEdge;
            	tagEnd = s.indexOf(">",ptr);
            	// A bad or missing colour attribute keeps the previous colour. With no closing
            	// '>', the substring call throws and the tag text falls through to be laid out as
            	// ordinary characters.
            	try{
            		color = getIntAttribute(s.substring(ptr, tagEnd),"color");
            	}catch( Exception ex){}
            	if(tagEnd != -1)
            	{
            		ptr = tagEnd+1;
            		lastPtr = ptr;
            		continue;
            	}
            }
            
			// A newline emits the run, dropping a trailing '\r', then moves to the next row and
			// finds its first usable gap.
			if(s.charAt(ptr) == '\n')
			{
				if(ptr>0 && s.charAt(ptr-1)=='\r')
					lineTexts.addElement(s.substring(lastPtr,ptr-1));
				else
					lineTexts.addElement(s.substring(lastPtr,ptr));
				int[] style = {leftEdge,y,color};
				lineStyles.addElement(style);
				lineWidth = 0;
				ptr++;
				lastPtr = ptr;
				y += fontHeight + lineGap;
				leftEdge = 0;
				nextRightEdge = 0;
				do{
					leftEdge = nextRightEdge;
					leftEdge++;
					leftEdge = adjustXAfterImage(leftEdge,y,fontHeight);
					if((leftEdge + 6) >= rightEdge)
					{
						y += fontHeight + lineGap;
						leftEdge = 0;
						nextRightEdge = 0;
						continue;
					}
					nextRightEdge = adjustXBeforeImage(leftEdge,y,fontHeight,rightEdge);
				}while(nextRightEdge - leftEdge <= 6);
				gapWidth = nextRightEdge - leftEdge;
				continue;
			}
			else
			{
				// lineWidth covers the pending run plus the current character; passing gapWidth
				// forces a break.
				lineWidth += textFont.charWidth(s.charAt(ptr));
				if(lineWidth > gapWidth)
				{
					// When only one character precedes the overflowing one, nothing is emitted;
					// the run moves whole into the next gap and the current character is measured
					// again there, since ptr-- cancels the ptr++ below.
					if(ptr - lastPtr == 1)
					{
						lineWidth -= textFont.charWidth(s.charAt(ptr));
						ptr--;
						leftEdge = nextRightEdge;
					}
					else
					{
						// Otherwise the run before the current character is emitted in this gap,
						// and the current character starts the next run and is measured again.
						lineTexts.addElement(s.substring(lastPtr,ptr));
						int[] style = {leftEdge,y,color};
						lineStyles.addElement(style);
						lineWidth = 0;
						lastPtr = ptr;
						leftEdge = nextRightEdge;
						ptr--;
					}
					// Closing the gap by setting leftEdge to nextRightEdge makes this loop look
					// for the next gap on the same row, or on following rows.
					while(nextRightEdge - leftEdge <= 6)
					{
						leftEdge = nextRightEdge+1;
						leftEdge = adjustXAfterImage(leftEdge,y,fontHeight);
						if((leftEdge + 6) >= rightEdge)
						{
							y += fontHeight + lineGap;
							leftEdge = 0;
							nextRightEdge = 0;
						}
						else
						{
							nextRightEdge = adjustXBeforeImage(leftEdge,y,fontHeight,rightEdge);
						}
						this.contentHeight = (nextRightEdge + 10);
					}
					gapWidth = nextRightEdge - leftEdge;
				}
			}
			ptr++;
		}
		if(cancelled) return;
		// Text after the last newline or break is emitted as a final run.
		if(lastPtr != ptr)
		{
			lineTexts.addElement(s.substring(lastPtr));
			int[] style = {leftEdge,y,color};
			lineStyles.addElement(style);
		}
		s = null;
		System.gc();
		
		// A page with no text runs is treated as a picture page, which changes how paint offsets
		// it and how savePage stores it.
		if(lineStyles.size() == 0) this.pageType = 0;
		else this.pageType = 1;
		this.contentHeight = calcContentHeight();
		
	}
	/**
	 * The last line's y plus 30 is raised to cover each image's bottom plus 30, then gets 30 more
	 * for a visible title and 2 more at the end. Example: last line at 200 and an image bottom at
	 * 250 give 280, then 310 with a title, returning 312. An empty line list throws on lastElement
	 * and leaves y at 0.
	 */
	public int calcContentHeight()
	{
		int y = 0;
		try{
			y = ((int[])lineStyles.lastElement())[1] + 30;
		}catch(Exception ex){}
		
		if(imageBounds != null && images != null)
		{
			if(y < imageBounds[1]+imageBounds[3]) y = imageBounds[1] + imageBounds[3];
			for(int i=images.length-1;i>=0;i--)
				if(y < imageBounds[ (i<<2) +1] + imageBounds[ (i<<2) +3]   +30) y = imageBounds[ (i<<2) +1] + imageBounds[ (i<<2) +3]  + 30;
		}
		
		if(this.title != null) y += 30;

		return y+2;
	}
	/**
	 * Dropping loaderThread makes a running worker fail its identity checks, and cancelled stops a
	 * running layout.
	 */
	private void clearPage()
	{
		loaderThread = null;
		cancelled = true;
		images = null;
		imageData = null;
		imageSources = null;
		imageBounds = null;
		title = null;
		pageName = null;
		pageText = null;
		upLink = null;
		downLink = null;
		menuState = 0;
		lineTexts.removeAllElements();
		lineStyles.removeAllElements();
		System.gc();
	}
	/**
	 * Clears the page and goes back to previousScreen, through the alert when one is given.
	 */
	private void showAlert(Alert alert)
	{
		clearPage();
		leaveLowMemoryMode();
		if(alert == null)
			Display.getDisplay(PicViewer.instance).setCurrent(previousScreen);
		else
			Display.getDisplay(PicViewer.instance).setCurrent(alert,previousScreen);
		this.repaint();
	}
	/**
	 * With a popup open, UP and DOWN flip menuSelection between 0 and 1 and nothing else happens.
	 * Otherwise '3' and '9' move by one view height minus 15, and UP and DOWN by 10. Example: a
	 * view of 208 and contentHeight 500 give a normal limit of 292, or 307 when a down link is
	 * present in GPRS mode.
	 */
	private void handleGameKey(int key)
	{
		int action = this.getGameAction(key);
		if(menuState == 1 || menuState == 2)
		{
			if(Canvas.UP == action)
			{
				menuSelection = menuSelection ^ 1;
			}
			else if(Canvas.DOWN == action)
			{
				menuSelection = menuSelection ^ 1;
			}
		}
		if(menuState != 0) return;
		if(key == '3')
		{
			scrollOffset -= bottomEdge - topMargin - 15;
			if(scrollOffset <= -15)scrollOffset = -15;
			if((this.upLink == null || this.mode!= MODE_GPRS) && scrollOffset < 0) scrollOffset = 0;
		}
		// Paging down is allowed only when the content is taller than the view.
		if(key == '9' && contentHeight > bottomEdge - topMargin)
		{
			scrollOffset += bottomEdge - topMargin - 15;
			if(contentHeight - scrollOffset < bottomEdge - topMargin + 15)scrollOffset = contentHeight - bottomEdge+topMargin + 15;
			if((this.downLink == null || this.mode!= MODE_GPRS) && contentHeight- scrollOffset < bottomEdge - topMargin) 
				scrollOffset = contentHeight - bottomEdge+topMargin;
		}
		if(Canvas.UP == action)
		{
			// Pressing UP again while resting at the extended top position loads the linked page
			// in place of this one.
			if(this.upLink != null && scrollOffset == -15 && this.mode== MODE_GPRS)
			{
				downloadPage(resolveUrl(baseUrl,this.upLink),this.pageName,this.previousScreen);
				return;
			}
			scrollOffset -= 10;
			if(scrollOffset <= -15)scrollOffset = -15;
			if((this.upLink == null || this.mode!= MODE_GPRS) && scrollOffset < 0) scrollOffset = 0;
		}
		else if(Canvas.DOWN == action)
		{
			// The matching case at the bottom: resting at the extended end position and pressing
			// DOWN loads the down link.
			if(this.downLink != null && scrollOffset == contentHeight - bottomEdge+topMargin + 15 && this.mode== MODE_GPRS)
			{
				downloadPage(resolveUrl(baseUrl,this.downLink),this.pageName,this.previousScreen);
				return;
			}
			if(contentHeight > bottomEdge - topMargin)
			{
				scrollOffset += 10;
				if(contentHeight - scrollOffset < bottomEdge - topMargin + 15) scrollOffset = contentHeight - bottomEdge+topMargin + 15;
				if((this.downLink == null || this.mode!= MODE_GPRS) && contentHeight- scrollOffset < bottomEdge - topMargin) 
					scrollOffset = contentHeight - bottomEdge+topMargin;
			}
		}
	}
	
	/**
	 * The right soft key works even while loading. Left soft and centre run the save or delete
	 * flow, and every other key goes to handleGameKey.
	 */
	public void keyPressed(int key) 
	{
		// right soft key
		if(-7 == key)
		{
			if(menuState == 0)
			{
				showAlert(null);
			}
			else
			{
				menuState = 0;
				this.repaint();
			}
			return;
		}
		
		if(loading) return;
		
		// left soft key or centre key
		if(key == -6 || key == -5)
		{
			if(this.mode == MODE_GPRS)
			{
				// The first press on a text page with images opens the save menu; the next press
				// saves using the chosen entry. Other pages save at once.
				if(menuState == 0 && pageType != 0 && this.images != null)
				{
					menuState = 1;
					menuSelection = 0;
					this.repaint();
					return;
				}
				menuState = 0;
				int ret = 0;
				try{
					saving = true;
					this.repaint();
					this.serviceRepaints();
					// A picture page always uses mode 1, though savePage stores its PNG in record
					// 1 whatever the mode.
					if(pageType == 0) menuSelection = 1;
					ret = savePage(nextFreeId(),(byte)menuSelection);
					
				}catch(Exception ex)
				{
					ret = 0;
				}
				// savePage returns 0 on failure, 1 when the page saved but some images did not,
				// and 2 on full success.
				Alert okAlert = null;
				if(ret == 0) 
					okAlert = new Alert("错误","本地空间已满\n无法保存！",null,AlertType.ERROR);
				if(ret == 1) 
					okAlert = new Alert("成功","空间不足\n部分图片无法保存！",null,AlertType.INFO);
				if(ret == 2) 
					okAlert = new Alert("成功","已成功保存",null,AlertType.INFO);
				okAlert.setTimeout(2000);
				// An alert shown without a next screen returns to this canvas when it times out.
				Display.getDisplay(PicViewer.instance).setCurrent(okAlert);
				saving = false;
			}
			if(this.mode == MODE_LOCAL)
			{
				// In local mode the first press opens the delete menu. Entry 1 closes it, and
				// entry 0 deletes the page and returns to the previous screen.
				if(menuState == 0)
				{
					menuState = 2;
					menuSelection = 0;
					this.repaint();
					return;
				}
				if(menuState == 2 && menuSelection == 1)
				{
					menuState = 0;
					this.repaint();
					return;
				}
				menuState = 0;
				deletePage(recordId);
				Alert okAlert = new Alert("成功","记录已删除！",null,AlertType.INFO);
				okAlert.setTimeout(2000);
				showAlert(okAlert);
				// Rebuilds the list screen's text from the updated index.
				PicViewer.listScreen.setText(this.buildIndexText());
				return;
			}
		}
		handleGameKey(key);
        System.gc();
		this.repaint();
	}
	
	/**
	 * Converts each line's page y to screen y as y - (offset - topMargin). Lines more than 10 px
	 * above the top are skipped. Because y never decreases along the list, drawing stops after the
	 * first line below bottomEdge.
	 */
	public void drawText(Graphics g,int offset)
	{
		try{
			g.setClip(leftMargin,topMargin,rightEdge - leftMargin,bottomEdge - topMargin);
			for(int i=0;i<lineTexts.size();i++)
			{
				int[] style = (int[])lineStyles.elementAt(i);
				int yy = style[1]-(offset-topMargin);
				if(yy+10>topMargin)
				{
					g.setColor(style[2]);
					g.drawString((String)lineTexts.elementAt(i),leftMargin+style[0],yy,Graphics.LEFT | Graphics.TOP);
				}
				if(yy > this.bottomEdge) return;
			}
		}catch(Exception ex){}
	}
	/**
	 * Clips each visible image to its own rectangle within the view. A missing image, or one
	 * replaced by the splash placeholder after a failed fetch, gets an outline box of its declared
	 * size.
	 */
	public void drawImages(Graphics g,int offset)
	{
	    try{
	    	
		if(images == null || imageBounds== null) return;
		for(int i=0;i<images.length;i++)
		{
			int yy = imageBounds[(i<<2)+1]-(offset-topMargin);
			int hh = yy + imageBounds[(i<<2)+3];
			if(hh<=topMargin || yy >= bottomEdge) continue;
			
			int top=yy,bottom = hh+1;
			if(top < topMargin) top = topMargin;
			if(bottom > this.bottomEdge) bottom = this.bottomEdge;

			int left = imageBounds[i<<2] + leftMargin,
				right = imageBounds[(i<<2)] + leftMargin + imageBounds[(i<<2)+2] + 1;
			if(right > this.rightEdge) right = rightEdge;

			if(bottom - top > 0 && (right - left) > 0)
				g.setClip(left,top,right-left,bottom - top);
			if(images[i] != null)
				g.drawImage(images[i],leftMargin+imageBounds[i<<2],yy,Graphics.LEFT | Graphics.TOP);
			if(images[i] == null || images[i] == PicViewer.splashImage)g.drawRect(leftMargin+imageBounds[i<<2],yy,imageBounds[(i<<2)+2],imageBounds[(i<<2)+3]);
		}
	    }catch(Exception ex){}
	}
	
	/**
	 * size and pos are percentages capped at 100, and pos is floored at 0. A 3 px white track is
	 * drawn, then a grey thumb size% long, moved through the rest of the track by pos%. Example:
	 * width 200, size 40, pos 50 puts the thumb at y+60 with length 80.
	 */
	private void drawScrollbar( Graphics g, boolean horizontal, 
			int x, int y,
			int width, int size,
			int pos ) 
	{
		if (pos > 100) {
			pos = 100;
		}
		if (pos < 0) {
			pos = 0;
		}
		if (size > 100) {
			size = 100;
		}

		int startX;
		int startY;
		int endX;
		int endY;

		g.setColor( 0x00ffffff );
		
		startX = x;
		startY = y;
		if( horizontal ) {
			endX = startX + width;
			endY = startY + 3;
		} else {
			endX = startX + 3;
			endY = startY + width;
		}
		g.fillRect( startX, startY, endX - startX, endY - startY );
		
		if( horizontal ) {
			startX = 
				x + width * (100 - size) * pos / 10000;
			endX = 
				startX + width * size / 100;
		} else {
			startY = 
				y + width * (100 - size) * pos / 10000;
			endY = 
				startY + width * size / 100;
		}
		g.setColor( 0x00808080 );
		g.fillRect( startX, startY, endX - startX, endY - startY );
	}
	/**
	 * Draws a 70 by 48 box centred on the canvas, with light top and left edges and dark bottom
	 * and right ones. It shows s and a fixed second line, then restores textFont for later
	 * drawing.
	 */
	public void drawLoading(Graphics g,String s)
	{
		int x = (this.getWidth() - 70)/2;
		int y = (this.getHeight() - 48)/2;
		g.setColor(0xff48f0);
		g.drawLine(x,y,x+70,y);
		g.drawLine(x,y,x,y+48);
		g.setColor(0x7e2070);
		g.drawLine(x+70,y+48,x+70,y);
		g.drawLine(x+70,y+48,x,y+48);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_LARGE));
		g.setColor(0);
		g.drawString(s,x+4,y+4,0);
		g.drawString("请稍候...",x+4,y+24,0);
		g.setFont(textFont);
	}
	
	/**
	 * The icons at the left and right edges are placed just below the top-left icon, at its
	 * height.
	 */
	private void drawCornerIcons(Graphics g)
	{
		int h=0;
		if(topLeftIcon != null){
            g.drawImage(topLeftIcon,0,0,Graphics.LEFT | Graphics.TOP);
			h = topLeftIcon.getHeight();
		}
		if(leftBelowIcon != null)
			g.drawImage(leftBelowIcon,0,h,Graphics.LEFT | Graphics.TOP);
		if(topRightIcon != null)
			g.drawImage(topRightIcon,this.getWidth()-1,h,Graphics.TOP | Graphics.RIGHT);
		if(bottomLeftIcon != null)
			g.drawImage(bottomLeftIcon,0,this.getHeight()-1,Graphics.LEFT | Graphics.BOTTOM);
	}
	/**
	 * Runs at most once until leaveLowMemoryMode: it calls the menu and list screens' loaders with
	 * -1, and leaveLowMemoryMode calls them again with 5 and 9.
	 */
	public void enterLowMemoryMode()
	{
		System.gc();
	    if(lowMemoryMode) return;
	    lowMemoryMode = true;
	    PicViewer.menuScreen.loadIcons(-1);
	    PicViewer.listScreen.loadBanners(-1);
	}
	public void leaveLowMemoryMode()
	{
	    if(!lowMemoryMode) return;
	    lowMemoryMode = false;
	    PicViewer.menuScreen.loadIcons(5);
	    PicViewer.listScreen.loadBanners(9);
	}
	/**
	 * Worker body. Local mode hands off to loadFromStore. Otherwise the page bytes are fetched:
	 * PNG bytes become a single centred picture, and anything else is decoded as UTF-8 and parsed.
	 * Each image source is then fetched in turn. Network failures show an error alert only if this
	 * worker is still current.
	 */
	public void run( )
	{
		loading = true;
	    Thread thisThread = Thread.currentThread();
		
		pageType = 1;
		this.repaint();
        
        String s = null;

        if(this.mode == MODE_LOCAL)
        {
    	    loadFromStore(thisThread);
    		return;
        }

        byte content[] = null;
        try{
        	content = PicViewer.fetchBytes(baseUrl,PicViewer.serverUrl);
        }catch(Exception ex){
            if(thisThread != this.loaderThread) return;
            this.loaderThread = null;
			Alert information = new Alert("错误","GPRS网络中断",null,AlertType.ERROR);
			information.setTimeout(2000);
			showAlert(information);
			loading = false;
			return;
        }
		try{
            if(this.loaderThread != thisThread) 
            {
    	        content = null;
    	        System.gc();
            	return;
            }
            
            if(isPngData(content))
            {
            	this.pageType = 0;
            	this.images = new Image[1];
            	this.images[0] = null;
            	this.imageData = new byte[1][];
            	this.imageDataSize = 0;
            	this.imageSources = new String[1];
            	this.imageBounds = new int[4];
                System.gc();
                images[0] = Image.createImage(content,0,content.length);
            	this.imageData[0] = content;
            	this.imageDataSize = content.length;
    			imageBounds[0] = 0;
    			imageBounds[1] = 0;
    			imageBounds[2] = images[0].getWidth();
    			imageBounds[3] = images[0].getHeight();
    			// A picture smaller than the view is centred. Example: a 100 px image in a 176 px
    			// area gets left 38.
    			if(imageBounds[2] < (rightEdge - leftMargin))	imageBounds[0] = (this.rightEdge-leftMargin-imageBounds[2]) / 2;
    			if(imageBounds[3] < (bottomEdge - topMargin))	imageBounds[1] = (this.bottomEdge-topMargin-imageBounds[3]) / 2;

    			lineTexts = new Vector();
    			lineStyles = new Vector();
    			
			    this.contentHeight = imageBounds[3] + imageBounds[1];
			    s = null;
        	    this.upLink = null;
        	    this.downLink = null;
                loading = false;
                this.repaint();
                System.gc();
                loaderThread = null;
                this.repaint();
                return;
            }
            
			s = new String(content,0,content.length,"UTF-8");
			// skip a UTF-8 byte order mark
            if(content[0] == (byte)0xEF && content[1] == (byte)0xBB)
            {
            	s = s.substring(1);
            }
            content = null;
            if(this.loaderThread == thisThread) parsePage(s);
            
			s = null;
			
            loading = false;
            this.repaint();
            
            System.gc();
            this.repaint();
		}catch(Exception ex){
            if(thisThread != this.loaderThread) return;
            this.loaderThread = null;
			Alert information = new Alert("错误","GPRS网络中断",null,AlertType.ERROR);
			information.setTimeout(2000);
			showAlert(information);
			loading = false;
			return;
		}
        // With no images, clearing loaderThread ends the loop below at its first check, so
        // imageSources is never read.
        if(this.loaderThread == thisThread && this.imageSources == null)
        {
        	loaderThread = null;
	        System.gc();
        }
		
		this.imageDataSize = 0;
		for(int i=0;this.loaderThread == thisThread && i<imageSources.length;i++)
		{
			try{
                if(imageSources[i] == null) continue;
                
                // Free memory is checked before and after each fetch, and other screens are told
                // to shed images when it runs low.
                if(Runtime.getRuntime().freeMemory() < 15000) this.enterLowMemoryMode();
                content = PicViewer.fetchBytes(resolveUrl(baseUrl,imageSources[i]),PicViewer.serverUrl);
                if(Runtime.getRuntime().freeMemory() < 30000 && this.loaderThread == thisThread) this.enterLowMemoryMode();
                if(this.loaderThread == thisThread)
                {
    				// An image is decoded only when more than 20000 bytes are free and more than
    				// four times its byte size.
    				if(Runtime.getRuntime().freeMemory() > 20000 && Runtime.getRuntime().freeMemory() > content.length*4)
    					images[i] = Image.createImage(content,0,content.length);
    				if(Runtime.getRuntime().freeMemory() > 10000){
    					this.imageDataSize += content.length;
    				    // imageDataSize counts every fetched image, and bytes are kept for saving
    				    // only while that total stays under 18000. Example: 10000 then 9000 bytes
    				    // makes 19000, so the second image's bytes are not kept.
    				    if(this.imageDataSize < 18000)
    				    	imageData[i] = content;
    				}
                    content = null;
                    this.repaint();
                }
			}catch(Exception ex)
			{
			    if(this.loaderThread != thisThread) continue;
				images[i] = PicViewer.splashImage;
				this.repaint();
			}
		}
		if(this.loaderThread == thisThread)
		{
			loading = false;
			this.repaint();
            
	        System.gc();
	        loaderThread = null;
	        this.repaint();
		}
		thisThread = null;
	}
	public String resolveUrl(String baseUrl, String resourceUrl)
	{
		int ptr = baseUrl.lastIndexOf('\\');
		int slash = baseUrl.lastIndexOf('/');
		if(slash > ptr ) ptr = slash;
		
		if(ptr > -1 && (!resourceUrl.startsWith("http://")) )
		{
			return baseUrl.substring(0,ptr+1)+resourceUrl.replace('\\','/');
		}
		return resourceUrl.replace('\\','/');
	}
	/**
	 * Compares the first four bytes with the start of the PNG signature.
	 */
	public boolean isPngData(byte buf[])
	{
		if(buf != null && buf[0] == (byte)0x89 && buf[1] == (byte)0x50 && buf[2] == (byte)0x4e && buf[3] == (byte) 0x47) return true;
		return false;
	}
	/**
	 * Builds the list screen's text as a name line followed by a ":id" line for each entry. It
	 * returns an empty string when the index cannot be read.
	 */
	public String buildIndexText()
	{
		int index = 0;
		String result = "";
		byte[] pageIds = null;
		String name,pageNames;
	    try{
	        pageIds = indexStore.getRecord(1);
			byte[] buf = indexStore.getRecord(2);
	        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	        DataInputStream dis = new DataInputStream(bais);
			pageNames = dis.readUTF();
	        bais.reset();
	        bais.close();bais=null;
	        dis.close();dis=null;
	        buf = null;
	    }catch(Exception ex)
	    {
	    	return result;
	    }
	    // a name line, then an ":id" line, per saved page: the list's two lines an entry
        for(int i=1;i<=pageIds[0];i++)
        {
        	int lineEnd = pageNames.indexOf("\n",index);
        	name = pageNames.substring(index,lineEnd+1);
        	// name already ends with its newline, so an entry looks like "name\n:3\n".
        	result += name + ":" + pageIds[i] +"\n";
        	index = lineEnd+1;
        	name = null;
        }
	    return result.trim()+"\n";
	}
	/**
	 * Deletes the page's own store, then rewrites both index records without it. The remaining ids
	 * move down to close the gap, and the names keep their order.
	 */
	public void deletePage(int wantId)
	{
	    try{
	    	RecordStore.deleteRecordStore(recordPrefix+wantId);
	    }catch(Exception ex)
	    {
	    }
	    String newPageNames = "";
	    int index = 0,lineEnd = 0;
	    try{
	        byte[] pageIds = indexStore.getRecord(1);
			byte[] buf = indexStore.getRecord(2);
	        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	        DataInputStream dis = new DataInputStream(bais);
	        String pageNames = dis.readUTF();
	        
	        bais.reset();
	        bais.close();bais=null;
	        dis.close();dis=null;
	        // copy every entry except the deleted one, both ids and name lines
	        int writePos = 1;
	        for(int i=1;i<=pageIds[0];i++)
	        {
	        	lineEnd = pageNames.indexOf("\n",index);
	        	// On the matching id, its name line is skipped and the next entry is copied in its
	        	// place.
	        	if(pageIds[i] == wantId)
	        	{
	        		i++;
	        		index = lineEnd+1;
	        		lineEnd = pageNames.indexOf("\n",index);
	        	}
	        	if(lineEnd != -1)newPageNames += pageNames.substring(index,lineEnd+1);
	        	index = lineEnd+1;
	        	pageIds[writePos++] = pageIds[i];
	        }
	        pageIds[0]--;
	        
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(newPageNames);
			dos.flush();
			byte pagesUtfs[] = baos.toByteArray();
			baos.reset();
	        baos.close();baos=null;
	        dos.close();dos=null;

			indexStore.setRecord(1,pageIds,0,pageIds.length);
			indexStore.setRecord(2,pagesUtfs,0,pagesUtfs.length);
			
	    }catch(Exception ex){
	    }
	}
	/**
	 * Returns the smallest id from 1 to 99 not in the index, -1 when the index cannot be read, and
	 * 0 when all are taken. Example: ids {1, 2, 4} give 3.
	 */
	public int nextFreeId()
	{
		byte[] pageIds = null;
	    try{
	        pageIds = indexStore.getRecord(1);
	    }catch(Exception ex)
	    {
	    }
	    boolean taken = false;
		if(pageIds == null) 
			return -1;
		for(int i=1;i<100;i++)
		{
			taken = false;
			for(int ii=0;ii<pageIds[0];ii++)
				if(i == pageIds[ii+1]) taken = true;
			if(!taken) return i;
		}
		return 0;
	}
	/**
	 * Stores the page under wantId and adds it to the index. The index is read first and any old
	 * store with that id is removed. Record 1 gets the page text or the picture bytes, then the
	 * index records are rewritten, then in non-zero mode the image bytes go in as records 2
	 * onward. Returns 0, 1 or 2 as keyPressed expects.
	 */
	public int savePage(int wantId,byte mode)throws Exception
	{
	    RecordStore pageStore = null;
	    
		byte[] pageIds = indexStore.getRecord(1);
		byte[] buf = indexStore.getRecord(2);
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);
        String pageNames = dis.readUTF();
        bais.reset();
        bais.close();
        bais=null;
        dis.close();
        dis=null;
        buf = null;

		// Record 1 has room for 99 ids after the count byte.
		if(pageIds == null || pageIds[0] >= 99) return 0;

	    try{
	        pageStore = RecordStore.openRecordStore(recordPrefix+wantId,false);
	        pageStore.closeRecordStore();
		    RecordStore.deleteRecordStore(recordPrefix+wantId);
	    }catch(Exception ex){
	    }
	    try{
	        pageStore = RecordStore.openRecordStore(recordPrefix+wantId,true);
	        
	        if(this.pageName == null)
	            if(this.pageSummary != null) pageNames += this.pageSummary +"\n";
	            else pageNames += "noname" + "\n";
	        else
	        {
	        	// Names longer than 9 characters are cut to 8 plus "...". Example: "ABCDEFGHIJ" is
	        	// stored as "ABCDEFGH...", while a 9-character name is kept whole.
	        	if(this.pageName.length() > 9) pageNames += pageName.substring(0,8)+"..."+"\n";
	        	else pageNames += pageName+"\n";
	        }
	        
	        byte[] record;
	        // A text page stores its raw tagged text, which loadFromStore parses again; a picture
	        // page stores its PNG bytes directly.
	        if(pageType != 0){
	            String text= pageText;
	            if(pageText == null) text = "";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(text);
				dos.flush();
				record = baos.toByteArray();
				baos.reset();
		        baos.close();baos=null;
		        dos.close();dos=null;
		        
	            text = null;
	        }
	        else record = imageData[0];
	        pageStore.addRecord(record,0,record.length);
	    }catch(Exception ex){
	    	if(pageStore != null){
	    		pageStore.closeRecordStore();
	    		RecordStore.deleteRecordStore(recordPrefix+wantId);
	    	}
	    	pageStore=null;
	    	return 0;
	    }
	    pageIds[0]++;
	    pageIds[pageIds[0]] = (byte)wantId;
	    
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(pageNames);
		dos.flush();
		byte pagesUtfs[] = baos.toByteArray();
		baos.reset();
        baos.close();baos=null;
        dos.close();dos=null;
		
		try{
			indexStore.setRecord(2,pagesUtfs,0,pagesUtfs.length);
			indexStore.setRecord(1,pageIds,0,pageIds.length);
		}catch(Exception ex){
			pageStore.closeRecordStore();
			RecordStore.deleteRecordStore(recordPrefix+wantId);
			return 0;
		}
	    
	    pageIds = null;
		// Images are stored in page order so loadFromStore can read image i from record 2+i. An
		// image with no kept bytes is stored as an empty record to keep that numbering.
		if(mode != 0 && imageBounds != null && imageBounds.length != 0  && pageType != 0)
		{
    	    int j=0;
        	try{
			for(j=0;j<imageData.length;j++)
			{
				if(imageData[j] != null) pageStore.addRecord(imageData[j],0,imageData[j].length);
				else pageStore.addRecord(imageData[j],0,0);
			}
        	}catch(Exception ex)
        	{
        	    pageStore.closeRecordStore();pageStore = null;
        	    return 1;
        	}
            pageStore.closeRecordStore();pageStore = null;
        	return 2;
		}
	    
	    pageStore.closeRecordStore();pageStore = null;
	    return 2;
	}
	/**
	 * Opens a saved page by its id string. loaderThread is assigned and cancelled cleared before
	 * the thread starts, so the worker passes its identity checks.
	 */
	public void openLocalPage(String wantId,Displayable parentScreen)
	{
		recordId = Integer.parseInt(wantId);
		this.mode = MODE_LOCAL;
		scrollOffset = 0;
		this.menuState = 0;
		this.loading = true;
		previousScreen = parentScreen;
		loaderThread = new Thread(this);
		Display.getDisplay(PicViewer.instance).setCurrent(this);
		this.repaint();
		cancelled = false;
		loaderThread.start();
		System.gc();
		this.repaint();
	}
	/**
	 * Parses and lays out the page on the calling thread. Each image source is read as a number
	 * and passed to PicViewer.loadImage as a resource index.
	 */
	public void showPageSync(String pageContent,Displayable parentScreen)
	{
		this.mode = MODE_SYNCHRO;
		scrollOffset = 0;
		this.menuState = 0;
		this.loading = false;
		loaderThread = null;
		pageType = 1;
		previousScreen = parentScreen;
		Display.getDisplay(PicViewer.instance).setCurrent(this);
		this.repaint();
		cancelled = false;
		try{
			parsePage(pageContent);
		}catch(Exception ex){
		}
		this.repaint();
		this.serviceRepaints();
        if(imageSources == null) return;
		for(int i=0;i<imageSources.length;i++)
			if(imageSources[i] != null)
				images[i] = PicViewer.loadImage(Integer.parseInt(imageSources[i]));
		this.repaint();
	}
	/**
	 * Reads record 1 as either PNG bytes or UTF text. For text, the page is parsed and then
	 * images.length records from 2 onward are read as image bytes. Loading ends and the store is
	 * closed whatever the outcome.
	 */
	public void loadFromStore(Thread thisThread)
	{
		RecordStore thisStore = null;
		byte[] content = null;
		try{
		    thisStore = RecordStore.openRecordStore(recordPrefix+this.recordId,false);
		    content = thisStore.getRecord(1);
		    if(isPngData(content))
		    {
		    	this.pageType = 0;
		    	this.images = new Image[1];
		    	this.images[0] = null;
		    	this.imageData = null;
		    	this.imageDataSize = 0;
		    	this.imageSources = null;
		    	this.imageBounds = new int[4];
                System.gc();
                images[0] = Image.createImage(content,0,content.length);
                imageBounds[0] = 0;
    			imageBounds[1] = 0;
    			imageBounds[2] = images[0].getWidth();
    			imageBounds[3] = images[0].getHeight();
    			if(imageBounds[2] < (rightEdge - leftMargin))	imageBounds[0] = (this.rightEdge-leftMargin-imageBounds[2]) / 2;
    			if(imageBounds[3] < (bottomEdge - topMargin))	imageBounds[1] = (this.bottomEdge-topMargin-imageBounds[3]) / 2;
    			this.lineTexts = new Vector();
    			this.lineStyles = new Vector();
                this.contentHeight = imageBounds[3] + imageBounds[1];
		    }
		    else
		    {
			    ByteArrayInputStream bais = new ByteArrayInputStream(content);
			    DataInputStream dis = new DataInputStream(bais);
			    this.pageText = dis.readUTF();
			    bais.reset();
			    bais.close();
			    bais = null;
			    content = null;
			    dis.close();
			    dis = null;
	            loading = false;
	            this.repaint();
				if(thisThread == this.loaderThread) parsePage(this.pageText);
	            System.gc();
	            // the page's images follow the text as records 2, 3, ...
	            if(thisStore.getNumRecords() > 1)
	            {
		            // The image count comes from parsing the stored text, which matches the order
		            // savePage wrote the records in.
		            for(int i=0;i<this.images.length;i++)
		            {
		                content = thisStore.getRecord(2+i);
		                // An image saved as an empty record reads back as null and stays unloaded.
		                if(thisThread == this.loaderThread && content != null) this.images[i] = Image.createImage(content,0,content.length);
		                System.gc();
		            }
	            }
		    }
		}catch(Exception ex){
		}
		try{
			thisStore.closeRecordStore();
		}catch(Exception ex){
		}
		thisStore = null;
		content = null;
        loading = false;
        this.repaint();
        
        System.gc();
        loaderThread = null;

        this.repaint();
	}
	/**
	 * Clearing the page first abandons any earlier worker; the new thread becomes the current one
	 * before it starts.
	 */
	public void downloadPage(String url,String pageName,Displayable parentScreen)
	{
		clearPage();
		this.mode = MODE_GPRS;

		previousScreen = parentScreen;
		baseUrl = url;
		this.pageName = pageName;
		loaderThread = new Thread(this);
		scrollOffset = 0;
		loading = true;
		Display.getDisplay(PicViewer.instance).setCurrent(this);
		this.repaint();

		cancelled = false;
		loaderThread.start();
		System.gc();
		this.repaint();
	}
	/**
	 * Values are in single quotes. Example: "<OIMG left='10' src='a.png'>" with "left" gives "10".
	 * Returns null when the name or its quotes are missing.
	 */
	public String getAttribute(String s,String attr)
	{
	    int attrStart = -1;
	    while(true)
	    {
			attrStart = s.indexOf(attr,attrStart+1);
			if(attrStart == -1) return null;
			// A match counts only when preceded by a space and followed by a space or '=', so e.g.
			// "top" inside "stop" is skipped.
			if(s.charAt(attrStart-1) == ' ' && (s.charAt(attrStart+attr.length()) == ' ' || s.charAt(attrStart+attr.length()) == '='))
			   break;
	    }
	    // The value is the first quoted string after the matched name.
	    int valueBegin = s.indexOf("'",attrStart);
	    if(valueBegin == -1) return null;
	    int valueEnd = s.indexOf("'",valueBegin+1);
	    if(valueEnd == -1) return null;
	    String ret = s.substring(valueBegin+1,valueEnd).trim();
	    s = null;
	    return ret;
	}
	/**
	 * A "0x" prefix means hexadecimal, so "0xFF0000" gives 16711680. A missing attribute leads to
	 * an exception, which callers catch.
	 */
	public int getIntAttribute(String s,String attr) throws Exception
	{
		String value = getAttribute(s,attr);
		if(value.startsWith("0x")) return Integer.parseInt(value.substring(2),16);
		else return Integer.parseInt(value);
	}
	/**
	 * Sizes the image arrays from the count of "<OIMG" in the whole text. It reads the tag lines
	 * at the start, takes the body summary, and lays out the rest. Without any newline the whole
	 * text is the body.
	 */
	public void parsePage(String pageContent) throws Exception
	{

		int imageCount = 0,lineStart = 0,pos;
		this.pageText = pageContent;
		this.upLink = null;
		this.downLink = null;
		pos = pageContent.indexOf("<OIMG");
        while(pos != -1) 
        {
        	// Searching from pos+4 moves past the current match, so every occurrence is counted
        	// once.
        	pos = pageContent.indexOf("<OIMG",pos+4);
            imageCount++;
        }
        images = new Image[imageCount];
        imageBounds = new int[imageCount<<2];
        imageSources = new String[imageCount];
        imageData = new byte[imageCount][];
        if(imageCount != 0)
        {
	        for(int i=0;i<imageCount;i++)
	        {
	            images[i] = null;
	            imageSources[i] = null;
	            imageData[i] = null;
	        }
        }
        else
        {
            images = null;
            imageBounds = null;
            imageSources = null;
        }
        lineTexts = new Vector();
        lineStyles = new Vector();
        int imageId=0;

        System.gc();
        // leading tag lines describe images, title and links; the body text starts at the first other line
        do{
            if((pos = pageContent.indexOf("\n",lineStart)) == -1) break;
        	if(cancelled) return;
        	// Each leading line is one tag; the first line that is not one of these tags starts
        	// the body.
        	String line = pageContent.substring(lineStart,pos).trim();
            if(line.startsWith("<OIMG"))
            {
                try{
                    // Image rectangles are filled in tag order; a tag with a bad attribute leaves
                    // its slot unfilled and does not advance imageId.
                    imageBounds[imageId*4] = getIntAttribute(line,"left");
                    imageBounds[imageId*4+1] = getIntAttribute(line,"top");
                    imageBounds[imageId*4+2] = getIntAttribute(line,"width");
                    imageBounds[imageId*4+3] = getIntAttribute(line,"height");
                    imageSources[imageId] = getAttribute(line,"src");
                    imageId++;
                }catch(Exception exx){
                	
                }
            }
            else if(line.startsWith("<OTITLE"))
            {
                try{
                    title = null;
                    this.title = getAttribute(line,"title");
                    this.pageName = title;
                    titleColor = 0;
                    titleColor = getIntAttribute(line,"color");
                    // An invisible title is not drawn, but pageName keeps it for saving.
                    if(getAttribute(line,"invisible").equals("true")) title = null;
                }catch(Exception ex){
                }
            }
            else if(line.startsWith("<OUP"))
            {
                try{
                    this.upLink = getAttribute(line,"uplink");
                }catch(Exception ex){
                }
            }
            else if(line.startsWith("<ODOWN"))
            {
                try{
                    this.downLink = getAttribute(line,"downlink");
                }catch(Exception ex){
                }
            }
            else break;
            lineStart = pos+1;
        }while(true);
        System.gc();
        // The summary is the first 8 characters of the body plus "..."; savePage uses it as the
        // name when the page has no title.
        int summaryEnd = lineStart+8;
        if(summaryEnd > pageContent.length()) this.pageSummary = pageContent.substring(lineStart) + "...";
        else this.pageSummary = pageContent.substring(lineStart,summaryEnd) + "...";
        
        // The body is laid out in coordinates relative to leftMargin, so the width passed is the
        // text area's width.
        layoutText(pageContent.substring(lineStart),rightEdge - leftMargin);
	}
	
	/**
	 * Paints the background, then either the loading box or the page. A title takes the top 30 px,
	 * matching calcContentHeight, and text pages get 10 px of top padding. Link icons sit just
	 * above the content start and just below contentHeight, where the extended scroll positions
	 * show them.
	 */
	public void paint(Graphics g)
	{
		g.setClip(0,0,this.getWidth(),this.getHeight());
		g.setColor(backgroundColor);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		g.setColor(textColor);
		if(loading)
		{
			if(this.mode == MODE_GPRS) drawLoading(g,"正在下载");
			else drawLoading(g,"正在加载");
			System.gc();
			return;
		}
		if(loaderThread != null && Runtime.getRuntime().freeMemory() < 20000) System.gc();
		if(title != null)
		{
			g.setClip(leftMargin,topMargin,rightEdge - leftMargin,bottomEdge - topMargin);
			g.setColor(titleColor);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_LARGE));
			g.drawString(title,this.getWidth()/2,-scrollOffset+5+topMargin,Graphics.TOP | Graphics.HCENTER);
			g.setFont(textFont);
			drawText(g,scrollOffset-30);
			drawImages(g,scrollOffset-30);
		}
		else
		{
			g.setFont(textFont);
			if(pageType == 1)
			{
				drawText(g,scrollOffset-10);
				drawImages(g,scrollOffset-10);
			}
			else
			{
				drawText(g,scrollOffset);
				drawImages(g,scrollOffset);
			}
		}
		g.setClip(leftMargin,topMargin,rightEdge - leftMargin,bottomEdge - topMargin);
		if(upLink != null && upLinkIcon != null && this.mode == MODE_GPRS)
			g.drawImage(upLinkIcon,this.getWidth()/2-15,-scrollOffset-15+topMargin+1,Graphics.LEFT | Graphics.TOP);
		if(downLink != null && downLinkIcon != null && this.mode == MODE_GPRS)
			g.drawImage(downLinkIcon,this.getWidth()/2-15,contentHeight-scrollOffset+topMargin+1,Graphics.LEFT | Graphics.TOP);
		g.setClip(0,0,this.getWidth(),this.getHeight());
		drawCornerIcons(g);
		// Example: a view of 208 and contentHeight 520 give a thumb size of 40%, and scrollOffset
		// 156 of the 312 range puts it at 50%.
		if(contentHeight > this.getHeight())
			drawScrollbar(g,false,rightEdge,topMargin,bottomEdge - topMargin,(bottomEdge - topMargin)*100/contentHeight,scrollOffset*100/(contentHeight - bottomEdge + topMargin));
		if(this.mode == MODE_LOCAL && backIcon != null)
			g.drawImage(backIcon,8,this.getHeight()-7,Graphics.HCENTER | Graphics.VCENTER);
		if(this.mode == MODE_GPRS && downloadIcon != null)
			g.drawImage(downloadIcon,8,this.getHeight()-7,Graphics.HCENTER | Graphics.VCENTER);
		if(cornerImage != null)
			g.drawImage(cornerImage,this.getWidth()-8,this.getHeight()-7,Graphics.HCENTER | Graphics.VCENTER);
		// The popup is drawn translucent with the Nokia DirectGraphics alpha fill. The selected
		// entry is drawn twice, one pixel apart, in dark red under its white label.
		if(menuState != 0)
		{
			// translucent popup menu above the left soft key
			DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{2,62,62,2,2},0,
					new int[]{this.getHeight()-53,this.getHeight()-53,this.getHeight()-13,this.getHeight()-13,this.getHeight()-53},0,5,0xD02488BC);
			g.setColor(0xff8c00);
			g.drawRoundRect(2,this.getHeight()-53,60,40,5,5);
			g.drawRoundRect(4,this.getHeight()-51,56,36,10,10);
			g.setColor(0x800000);
			if(menuSelection == 0)
			{
				g.drawString(menuLabels[menuState-1][menuSelection],8,this.getHeight()-48,0);
				g.drawString(menuLabels[menuState-1][menuSelection],7,this.getHeight()-47,0);
			}
			else
			{
				g.drawString(menuLabels[menuState-1][menuSelection],8,this.getHeight()-32,0);
				g.drawString(menuLabels[menuState-1][menuSelection],7,this.getHeight()-31,0);
			}
			g.setColor(0xffffff);
			g.drawString(menuLabels[menuState-1][0],7,this.getHeight()-48,0);
			g.drawString(menuLabels[menuState-1][1],7,this.getHeight()-32,0);
		}
		// While saving, a translucent white layer covers the page under the saving box.
		if(saving)
		{
			DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{0,this.getWidth(),this.getWidth(),0,0},0,
					new int[]{0,0,this.getHeight(),this.getHeight(),0},0,5,0xAFFFFFFF);
			drawLoading(g,"正在保存");
		}
	}

}
