/*
 * Downloads one URL over HTTP into a file on its own thread, resuming with a Range request where
 * the server allows it. run() calls load() once per connection, in a loop that ends when the
 * download is deleted or finished and that polls every second while stopped. Other threads steer
 * it only through the flags running, restart, reconnect and deleted, which load() checks between
 * chunks. Progress and status go into the shared DownLoadInfo, which the view shows and
 * MIDlet.saveDownloads stores.
 */
package libo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class DownLoad extends Thread {
	static String path;
	static String savepath;
	DownLoadInfo info;
	long speed;	// bytes a second
	boolean running;
	boolean restart;	// start over from byte 0
	boolean reconnect;	// connect again
	private boolean deleted;

	DownLoad(String url) {
		info = new DownLoadInfo();
		info.url = url;
		String name = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
		info.name = name.substring(name.lastIndexOf('/') + 1);
		info.status = "Kutilmoqda";
		DownLoadView.addDownload(this);
	}

	/**
	 * Wraps an existing record and, unlike the other constructor, does not list itself.
	 */
	DownLoad(DownLoadInfo info) {
		this.info = info;
	}

	public void run() {
		running = true;
		// A load() that returns with running still true was ended by restart or reconnect, so the
		// loop connects again.
		while (!deleted && !info.finished) {
			if (running) {
				try {
					load();
					if (!running) info.status = "To`xtatildi";
				} catch (Exception e) {
					running = false;
					info.status = "Xato: " + e.getMessage();
				}
				speed = 0;
				if (!running && !deleted) {
					MIDlet.saveDownloads();
					DownLoadView.refresh();
				}
			} else {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// one connection: returns when finished, stopped or told to connect again
	private void load() throws IOException {
		HttpConnection hc = null;
		InputStream in = null;
		FileConnection fc = null;
		OutputStream out = null;
		try {
			if (restart || !info.resumable) info.downloaded = 0;
			restart = reconnect = false;
			info.status = "Ulanmoqda";
			hc = (HttpConnection)Connector.open(info.url);
			String cookie = MIDlet.getCookie(hc.getHost());
			if (cookie != null) hc.setRequestProperty("Cookie", cookie);
			// Asks only for the rest: after 12000 bytes the header is bytes=12000-.
			if (info.downloaded > 0) hc.setRequestProperty("Range", "bytes=" + info.downloaded + "-");
			int code = hc.getResponseCode();
			if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code);
			info.resumable = code == HttpConnection.HTTP_PARTIAL || "bytes".equals(hc.getHeaderField("Accept-Ranges"));
			// A 200 carries the whole file, so writing starts again at byte 0.
			if (code == HttpConnection.HTTP_OK) info.downloaded = 0;
			long length = hc.getLength();
			// The reply's length counts only what is left: 28000 left after 12000 kept gives
			// 40000.
			info.size = length < 0 ? -1 : (int)length + info.downloaded;
			if (info.file.length() == 0) {
				// Clears a pending interrupt, so the wait below lasts until a new interrupt ends
				// it, such as the one delete() sends.
				Thread.interrupted();
				DownLoadView.editName(this);
				try {
					sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
				}
				if (deleted) return;
				info.file = savepath + "/" + info.name;
			}
			fc = (FileConnection)Connector.open(savepath + "/");
			if (!fc.exists()) fc.mkdir();
			fc.close();
			fc = (FileConnection)Connector.open(info.file);
			if (!fc.exists()) fc.create();
			out = fc.openOutputStream(info.downloaded);
			in = hc.openInputStream();
			info.status = "Yuklanmoqda";
			byte[] buf = new byte[4096];
			long start = System.currentTimeMillis();
			int bytes = 0;
			int n = 0;
			// Flags set by other threads end the loop between chunks, and then n is not -1.
			while (running && !restart && !reconnect && !deleted && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				info.downloaded += n;
				bytes += n;
				long now = System.currentTimeMillis();
				if (now - start >= 1000) {
					// For example, 50000 bytes over 1250 ms give 40000 bytes a second.
					speed = bytes * 1000L / (now - start);
					start = now;
					bytes = 0;
				}
				DownLoadView.refresh();
			}
			if (n == -1) {
				info.size = info.downloaded;
				info.finished = true;
				info.status = "Bajarildi";
				DownLoadView.removeDownload(this);
				DownLoadView.addInfo(info);
				MIDlet.saveDownloads();
			}
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
				if (fc != null) fc.close();
				if (hc != null) hc.close();
			} catch (IOException e) {
			}
		}
	}

	// ends the thread and takes it off the list
	void delete() {
		deleted = true;
		running = false;
		interrupt();
		DownLoadView.removeDownload(this);
		MIDlet.saveDownloads();
	}

	// deletes the saved file
	static void deleteFile(DownLoadInfo info) {
		if (info.file.length() == 0) return;
		try {
			FileConnection fc = (FileConnection)Connector.open(info.file);
			if (fc.exists()) fc.delete();
			fc.close();
		} catch (Exception e) {
		}
	}
}
