/*
 * Boots PicViewer once inside MicroEmulator without a window, using a generated JAD whose
 * Server-URL points at an in-process HTTP server. The tests shape that server's answers through
 * the static maps. Each request checks failures, then redirects, then content, so a pending
 * failure hides a redirect or a body for that path. start returns at once if PicViewer.instance is
 * already set, so every test class can call it and share one emulator and one server. The wait
 * helpers poll every 20 ms for up to 10 seconds, and get and set reach private fields by
 * reflection.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts PicViewer in MicroEmulator headless, with its server setting on a test HTTP server. */
public class Emulator {
	/**
	 * Bodies by request path. A path that is absent here and not redirected answers 404.
	 */
	public static final Map<String, byte[]> content = new ConcurrentHashMap<String, byte[]>();
	public static final Map<String, String> redirects = new ConcurrentHashMap<String, String>();
	/**
	 * For each path, how many more requests answer 500. Each failure counts one down.
	 */
	public static final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	public static String server;

	public static void start() throws Exception {
		if (PicViewer.instance != null) return;
		// Port 0 lets the system pick a free port, which is read back into server below.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = content.get(path);
			Integer failing = failures.get(path);
			// MicroEmulator shows an Alert at once but queues other screens: a failure answers a
			// moment later, after the screen that asked is shown, as over a phone's network
			if (body == null || (failing != null && failing > 0)) LockSupport.parkNanos(200000000L);
			if (failing != null && failing > 0) {
				failures.put(path, failing - 1);
				exchange.sendResponseHeaders(500, -1);
			} else if (redirects.containsKey(path)) {
				exchange.getResponseHeaders().add("Location", redirects.get(path));
				exchange.sendResponseHeaders(302, -1);
			} else if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// a path ending in "chunked" is sent without a length
				exchange.sendResponseHeaders(200, path.endsWith("chunked") ? 0 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
		server = "http://127.0.0.1:" + http.getAddress().getPort();
		File jad = File.createTempFile("PicViewer", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		out.write(("MIDlet-1: PicViewer,,PicViewer\nMIDlet-Name: PicViewer\nMIDlet-Vendor: PicViewer\n"
			+ "MIDlet-Version: 1.0.0\nServer-URL: " + server + "\n").getBytes("UTF-8"));
		out.close();
		// --appclassloader system loads PicViewer through the class loader the tests use, so the
		// statics they read are the running app's.
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "PicViewer"});
	}

	public static void serve(String path, String text) throws Exception {
		content.put(path, text.getBytes("UTF-8"));
	}

	public static Displayable current() {
		return Display.getDisplay(PicViewer.instance).getCurrent();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ", showing " + current());
		}
	}

	public static void waitForCurrent(Displayable d) throws Exception {
		waitFor("screen " + d, () -> current() == d);
	}

	public static void waitForList(BrowserCanvas list, int entries) throws Exception {
		// The count is trusted only once loading is false, so a count left over from the previous
		// list cannot end the wait early.
		waitFor("list of " + entries, () -> list.entryCount == entries && !(Boolean) get(list, "loading"));
	}

	/** Reads a private field of the app's classes. */
	public static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
