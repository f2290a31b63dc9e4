/*
 * Runs the MIDlet. On its first start it passes a trial check and takes an optional server address
 * from the descriptor. It then builds the menu, browser and page canvases while a loading image
 * shows. Static helpers serve the canvases: readResource and loadImage pull indexed blobs from one
 * packed resource file, and fetchText and fetchBytes download over HTTP, following redirects and
 * retrying once. All state sits in static fields, so the constructor must set instance before any
 * helper runs, and shutdown clears it last.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PicViewer extends MIDlet {
	/**
	 * Static, so the trial check runs once per process even if startApp is called again after a
	 * pause.
	 */
	private static boolean isMasTrialStarted = false;
	public static String serverUrl = "http://203.0.113.93";
	public static int retryCount = 2;//用于标识网路请求出错时的重试次数
	public static Image splashImage, logoImage, menuImage;
	public static boolean isLoading = false; //数据是否正在加载中
	public static PageCanvas dataScreen;//数据主界面
	public static BrowserCanvas listScreen;//分类列表
	public static MenuCanvas menuScreen;//菜单主界面
	public static PicViewer instance = null; //保存运行的实例
	
	//启动
	protected void startApp() throws MIDletStateChangeException{
		if (isMasTrialStarted == false) {
			// When the trial check reports expiry, startApp returns without building any screen.
			if(com.fourthpass.billing.midp.TrialOnLaunches.expirationOnLaunches(this)) {
				return;
			}
			isMasTrialStarted = true;
			com.fourthpass.billing.midp.TrialOnLaunches.setIsCheckedExpiration();
		}
		if (getAppProperty("Server-URL") != null) serverUrl = getAppProperty("Server-URL");//JAD中的服务器地址
		showMainScreen();
	}

	
	//读取指定顺序数据
	public static byte[] readResource(int idx) throws Exception {
		// The layout is one count byte, then count big-endian 16-bit lengths, then the blobs back
		// to back. This caps the file at 255 blobs of at most 65535 bytes each.
		DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/oj.res"));
		int count =stream.read(), size = 0, i = 0;
		// An empty file makes read() return -1, so any idx lands here and returns null.
		if (idx >= count || idx < 0) return null; //超出范围
		byte[] bs = new byte[2*count];
		stream.readFully(bs);
		// Sums the lengths of the blobs before idx; with idx 2 and lengths 100 and 300 it skips
		// 400 bytes.
		for (i = 0; i < idx; i++) {
			size += ((0x000000ff&bs[2*i])<<8)+(0x000000ff&bs[2*i+1]); //前面数据长度
		}
		stream.skipBytes(size);//定位指定位置
		bs = new byte[((0x000000ff&bs[2*idx])<<8)+(0x000000ff&bs[2*idx+1])]; //数据长度
		stream.readFully(bs);//读取数据
		stream.close();
		return bs;
	}
	
	//读取指定顺序数据图片
	public static Image loadImage(int idx) {
		try {
			byte[] bs = readResource(idx);
			// A missing blob gives a null array, and the resulting exception is caught so the
			// caller gets null.
			return  Image.createImage(bs, 0, bs.length);
		} catch (Exception e) {
			return null;
		}
	}
	
	//获取网页文本
	public static String fetchText(String url, String server) throws Exception {
		String text = null;
		byte[] bs = fetchBytes(url, server);
		text = new String(bs,0,bs.length,"UTF-8");
		//去掉头部无效utf8字符
		if(bs[0]==-17 && bs[1]==-69) text = text.substring(1);
		bs = null;
		return text;
	}
	
	//获取网络URL文本内容
	public static byte[] fetchBytes(String url, String server) throws Exception {
		InputStream is = null;
		HttpConnection hcon = null;
		byte[] bs = null;
		if (url.trim().equals("")) {
			throw new Exception("null Url");
		}

		if (server != null && !url.startsWith("http://")) {
			//拼接http请求URL地址
			url = server + url ;
		}
		System.gc();
		// This resets the shared counter on every call. The first failure drops it to 0 and the
		// loop tries again; a second failure drops it to -1, which returns null. Redirects do not
		// count as failures.
		retryCount = 1;//失败后重试一次
		try {
			while (url != null) {
				try {
					hcon = (HttpConnection) Connector.open(url);
					hcon.setRequestProperty("ODevice", "N_S40");
					
					hcon.setRequestProperty("OApp", "fengqing");//应用程序
					hcon.setRequestProperty("Type", "Special");
					// A missing descriptor property can make these calls throw, and swallowing
					// that still lets the request go out.
					try{
						hcon.setRequestProperty("Ver",instance.getAppProperty("MIDlet-Version"));//应用程序版本号
						hcon.setRequestProperty("MJS-User-ID",instance.getAppProperty("MJS-User-ID"));//商店用户ID
					}catch(Exception e){}
					
					int code = hcon.getResponseCode();
					switch (code) {
					case HttpConnection.HTTP_OK:
						// A null url ends the loop while hcon is still open for reading.
						url = null;
						break;
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
					case HttpConnection.HTTP_TEMP_REDIRECT:
						// A path-only Location is appended after the current host and port, a full address is taken whole.
						String location = hcon.getHeaderField("Location");
						url = location.startsWith("http://") ? location : "http://" + hcon.getHost() + ":" + hcon.getPort() + location;
						hcon.close();
						hcon = null;
						System.gc();
						break;
					default:
						throw new Exception("code = " + code);
					}
				} catch (Exception e) {
					retryCount--;
					if (hcon != null)
						hcon.close();
					hcon = null;
					if (retryCount < 0)
						return null;
				}
			}
			is = hcon.openInputStream();
			
			// getLength gives -1 when the length is unknown, and then reading runs to end of
			// stream. A known length caps each read: 2500 bytes are read as 1024, 1024 and 452.
			int len = (int) hcon.getLength(), remaining = len;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (len <= 0 || remaining > 0) {
				int max = (len > 0 && remaining < buf.length) ? remaining : buf.length;
				int count = is.read(buf, 0, max);
				if (count == -1) {
					if (len > 0)
						throw new Exception("incomplete data");
					break;
				}
				bos.write(buf, 0, count);
				remaining -= count;
			}
			bs = bos.toByteArray();
			bos.close();
			bos = null;
			buf = null;
		} finally {
			if (is != null)
				is.close();
			if (hcon != null)
				hcon.close();
			is = null;
			hcon = null;
			System.gc();
		}
		return bs;
	}
	

	//停止应用
	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	
	//退出
	public void destroyApp(boolean unconditional) {
		try {
            // A null dataScreen throws here and is swallowed by the catch below.
            if(dataScreen.indexStore!=null){
            	dataScreen.indexStore.closeRecordStore();
            }
        } catch (Exception e) {}
	}
	
	public void pauseApp() {}




	
	//打开主菜单
	public void showMainScreen() {
		menuScreen = new MenuCanvas("欲望之路\n本地存储\n帮助信息\n公司信息\n退出程序\n=\n");
		// isLoading stays true until both pauses are done and the final repaint is requested.
		isLoading = true;
		menuScreen.showImage(19);
		Display.getDisplay(this).setCurrent(menuScreen); //显示界面
		//显示banner和相关语句
		long startPageTime =System.currentTimeMillis();
		listScreen = new BrowserCanvas("");
		listScreen.loadBanners(9);//图片
		// Busy-waits until 1.5 s have passed since the menu appeared, counting the banner load
		// time.
		while (System.currentTimeMillis()-startPageTime<1500) { } //做一个停顿
		
		menuScreen.showImage(20);
		menuImage = loadImage(17);
		logoImage = loadImage(18);
		splashImage = loadImage(22);
		menuScreen.setOverlays(5, menuImage, 1, logoImage);
		listScreen.loadFolderIcon(0);//图片
		dataScreen = new PageCanvas("", null,null, logoImage,13);
		menuImage = null;
		System.gc();
		
		while (System.currentTimeMillis()-startPageTime<2000) { } //做一个停顿
		isLoading = false;
		menuScreen.repaint();
	}
	
    public PicViewer() {
		// Set before startApp runs, because readResource, fetchBytes and shutdown all go through
		// instance.
		instance = this;
		//程序初始化
	}
}
