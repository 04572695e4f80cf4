/*
 * Runs real downloads in the emulated host against an HTTP server on the loopback address,
 * steering the app only with key presses and commands, as a user would. The server handler records
 * the last Range and Cookie headers and counts requests in volatile fields. The tests read these
 * from their own thread to see what the app sent. Helpers open the download view, name a new
 * download and move the cursor to a row, and each test then checks the saved bytes, the lists and
 * the record store.
 */
package libo;

import static libo.Emu.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Downloads from a server on the loopback address, driven through the download view and the host
public class DownloadTest {
	static final byte[] DATA = new byte[40000];
	static String server;
	/**
	 * Written by the server's handler thread and read by the tests, hence volatile.
	 */
	static volatile String range, cookie;
	static volatile int requests;
	/**
	 * While set, every request gets a 404 without a body.
	 */
	static volatile boolean missing;

	// serves DATA at every path: slowly where the path has "slow", ignoring Range where it has "plain"
	@BeforeClass
	public static void boot() throws Exception {
		new Random(1).nextBytes(DATA);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			range = ex.getRequestHeaders().getFirst("Range");
			cookie = ex.getRequestHeaders().getFirst("Cookie");
			requests++;
			// Takes the Range start by dropping every non-digit: bytes=12000- gives 12000.
			int from = range == null || path.contains("plain") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (!path.contains("plain")) ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			// A resumed request gets 206 with the remaining length, 28000 for a start at 12000.
			ex.sendResponseHeaders(missing ? 404 : from > 0 ? 206 : 200, missing ? -1 : DATA.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = from; i < DATA.length && !missing; i += 1000) {
					out.write(DATA, i, Math.min(1000, DATA.length - i));
					out.flush();
					if (path.contains("slow")) Thread.sleep(40);
				}
			} catch (Exception e) {
			}
		});
		http.start();
		server = "127.0.0.1:" + http.getAddress().getPort() + "/";
		start();
	}

	static Vector downloading() {
		return (Vector)get(DownLoadView.instance, "downloadingList");
	}

	static Vector completed() {
		return (Vector)get(DownLoadView.instance, "completedList");
	}

	// "YaNGi" in the download view, the URL typed, "YukLash"
	static void open(String url) throws Exception {
		if (!panel.inView) menu(0);
		for (int i = 0; i < 5; i++) keys(-3);
		keys(-6, -5);
		((TextBox)current()).setString(url);
		command("YukLash");
	}

	// waits for the "SaqLash" box that names a new download
	static void nameBox() throws InterruptedException {
		until(() -> "SaqLash".equals(MIDlet.display.getCurrent().getTitle()));
	}

	// a new download named in the "SaqLash" box
	static DownLoad begin(String file) throws Exception {
		// A bare name goes to this server; anything with a colon is taken as a full address.
		open(file.contains(":") ? file : server + file);
		nameBox();
		// The constructor lists the download before the name box shows, so it is already the last
		// one.
		DownLoad d = (DownLoad)downloading().lastElement();
		command("OK");
		return d;
	}

	// the cursor on a row with both groups open: 0 header, then the downloads, the other header, the completed ones
	static void pick(int row) throws Exception {
		for (int i = 0; i < 5; i++) keys(-3);
		if (!(Boolean)get(DownLoadView.instance, "showDownloading")) keys(-5);
		// Moving down one row more than there are downloads reaches the completed header, which is
		// opened if closed.
		for (int i = 0; i <= downloading().size(); i++) keys(-2);
		if (!(Boolean)get(DownLoadView.instance, "showCompleted")) keys(-5);
		for (int i = 0; i < 5; i++) keys(-3);
		for (int i = 0; i < row; i++) keys(-2);
	}

	// a line of the menu of the row's entry
	static void act(int row, int line) throws Exception {
		pick(row);
		keys(-6);
		for (int i = 0; i < line; i++) keys(-2);
		keys(-5);
	}

	static int row(DownLoad d) {
		// Rows count headers too: with two downloads, the first completed entry is row 2 + 2 + 0 =
		// 4.
		return downloading().contains(d) ? 1 + downloading().indexOf(d) : 2 + downloading().size() + completed().indexOf(d.info);
	}

	// stopped and saved, waiting to go on
	static boolean waiting(DownLoad d) {
		// TIMED_WAITING matches the one-second sleep that run() takes while stopped.
		return !d.running && d.getState() == Thread.State.TIMED_WAITING;
	}

	static byte[] saved(String name) throws Exception {
		return Files.readAllBytes(new File(card, "Download/" + name).toPath());
	}

	static String savedList() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("chen_download_rms", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data == null ? "" : new String(data, "UTF-8");
	}

	@Test
	public void newDownloadIsNamedSavedAndListed() throws Exception {
		open(server + "file.bin");
		nameBox();
		TextBox name = (TextBox)current();
		assertEquals("file.bin", name.getString());
		// An empty name is refused and the box stays.
		name.setString("");
		command("OK");
		assertSame(name, current());
		name.setString("job8.bin");
		DownLoad d = (DownLoad)downloading().lastElement();
		DownLoadInfo info = d.info;
		command("OK");
		until(() -> !d.isAlive());
		assertEquals("http://" + server + "file.bin", info.url);
		assertTrue(completed().contains(info));
		assertArrayEquals(DATA, saved("job8.bin"));
		assertTrue(savedList().contains("job8.bin"));
	}

	@Test
	public void runningDownloadStopsGoesOnStartsOverAndIsDeleted() throws Exception {
		DownLoad d = begin("slow/job9.bin");
		until(() -> d.info.downloaded > 0);
		int sent = requests;
		// The entry's menu item 2 starts over: the next request carries no Range.
		act(row(d), 2);
		until(() -> requests > sent && d.info.downloaded > 0);
		assertNull(range);
		// Item 0 stops, item 1 shows details, and item 0 again resumes with a Range from the byte
		// count at the stop.
		act(row(d), 0);
		until(() -> waiting(d));
		assertEquals("To`xtatildi", d.info.status);
		int stopped = d.info.downloaded;
		assertTrue(savedList().contains("job9.bin"));
		act(row(d), 1);
		assertSame(d.info, get(DownLoadView.instance, "detail"));
		keys(-7);
		act(row(d), 0);
		until(() -> !d.isAlive());
		assertEquals("bytes=" + stopped + "-", range);
		assertArrayEquals(DATA, saved("job9.bin"));

		DownLoad one = begin("slow/one.bin");
		// Item 3 deletes a running download and ends its thread.
		act(row(one), 3);
		until(() -> !one.isAlive());
		assertFalse(downloading().contains(one));
		begin("slow/two.bin");
		begin("slow/three.bin");
		// With the cursor on a header, item 1 clears its whole group; once the downloads are gone,
		// the completed header is row 1.
		act(0, 1);
		assertTrue(downloading().isEmpty());
		act(1, 1);
		assertTrue(completed().isEmpty());
		assertFalse(savedList().contains("job9.bin"));
	}

	@Test
	public void completedDownloadIsDeletedFetchedAgainAndRemoved() throws Exception {
		DownLoad d = begin("job10.bin");
		until(() -> !d.isAlive());
		act(row(d), 1);
		assertSame(d.info, get(DownLoadView.instance, "detail"));
		keys(-7);
		// Item 0 on a completed entry deletes its file, and item 2 fetches it again through a new
		// name box.
		act(row(d), 0);
		assertFalse(new File(card, "Download/job10.bin").exists());
		act(row(d), 2);
		assertFalse(completed().contains(d.info));
		nameBox();
		DownLoad again = (DownLoad)downloading().lastElement();
		command("OK");
		until(() -> !again.isAlive());
		assertArrayEquals(DATA, saved("job10.bin"));
		act(row(again), 3);
		// After the removal the cursor stays on the last row.
		assertEquals(DownLoadView.instance.getRowCount() - 1, get(DownLoadView.instance, "cursor"));
		assertFalse(completed().contains(again.info));
		assertFalse(savedList().contains("job10.bin"));
	}

	@Test
	public void hostLinksAreDownloadedInTheApp() throws Exception {
		if (panel.inView) keys(-7);
		// Key 49 opens the host's text box, whose Ochish command hands the link to the app.
		keys(49);
		((TextBox)current()).setString("http://" + server + "job12.bin");
		command("Ochish");
		nameBox();
		DownLoad d = (DownLoad)downloading().lastElement();
		command("OK");
		until(() -> !d.isAlive());
		assertArrayEquals(DATA, saved("job12.bin"));
		int count = downloading().size() + completed().size();
		// A link that is not HTTP is turned down and adds no download.
		assertFalse(MIDlet.m.qlatformRequest("tel:123"));
		assertEquals(count, downloading().size() + completed().size());
	}

	@Test
	public void cookiesAreEditedSavedAndSentToTheirHost() throws Exception {
		if (panel.inView) keys(-7);
		menu(2);
		command("Cookie");
		List list = (List)current();
		command("Qo`SHiSH");
		((TextField)((Form)current()).get(0)).setString("127.0.0.1");
		((TextField)((Form)current()).get(1)).setString("a=1");
		// Bekor Q leaves the list unchanged.
		command("Bekor Q");
		assertEquals(0, list.size());
		command("Qo`SHiSH");
		((TextField)((Form)current()).get(0)).setString("127.0.0.1");
		((TextField)((Form)current()).get(1)).setString("a=1");
		command("\u041eK");
		command("Qo`SHiSH");
		((TextField)((Form)current()).get(0)).setString("other");
		command("\u041eK");
		// The second entry, for other, is deleted and the first is edited to a=2 before the list
		// is saved.
		list.setSelectedIndex(1, true);
		command("O`chirish");
		list.setSelectedIndex(0, true);
		command("Almashtirish");
		((TextField)((Form)current()).get(1)).setString("a=2");
		command("\u041eK");
		command("Saqlash");
		assertEquals("a=2", MIDlet.getCookie("127.0.0.1"));
		assertNull(MIDlet.getCookie("other"));
		RecordStore rs = RecordStore.openRecordStore("chen_cookie_rms", false);
		assertTrue(new String(rs.getRecord(1), "UTF-8").contains("a=2"));
		rs.closeRecordStore();
		command("Ortga");
		begin("c.bin");
		assertEquals("a=2", cookie);
		// Cookies go by host string, so the same server reached as localhost gets none.
		begin(server.replace("127.0.0.1", "localhost") + "d.bin");
		assertNull(cookie);
	}

	@Test
	public void downloadThatIgnoresRangeStartsOver() throws Exception {
		// A plain path ignores Range and never offers Accept-Ranges, so resuming after a stop
		// starts from byte 0 and the file still ends up equal to DATA.
		DownLoad d = begin("slow/plain/p.bin");
		until(() -> d.info.downloaded > 5000);
		act(row(d), 0);
		until(() -> waiting(d));
		act(row(d), 0);
		until(() -> !d.isAlive());
		assertFalse(d.info.resumable);
		assertArrayEquals(DATA, saved("p.bin"));
	}

	@Test
	public void httpErrorIsKeptAndTheDownloadGoesOn() throws Exception {
		missing = true;
		// Uses open rather than begin, since the 404 comes before any name box.
		open(server + "e.bin");
		DownLoad d = (DownLoad)downloading().lastElement();
		until(() -> waiting(d));
		assertEquals("Xato: HTTP 404", d.info.status);
		missing = false;
		act(row(d), 0);
		// The name box appears only now, as the first try failed before reaching it.
		nameBox();
		command("OK");
		until(() -> !d.isAlive());
		assertArrayEquals(DATA, saved("e.bin"));
	}
}
