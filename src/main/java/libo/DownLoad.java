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
	DownLoadInfo a_4;
	long a_3;	// speed, bytes a second
	boolean a;	// downloading
	boolean b;	// start over from byte 0
	boolean c;	// connect again
	private boolean deleted;

	DownLoad(String url) {
		a_4 = new DownLoadInfo();
		a_4.url = url;
		String name = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
		a_4.name = name.substring(name.lastIndexOf('/') + 1);
		a_4.status = "Kutilmoqda";
		DownLoadView.addDownload(this);
	}

	DownLoad(DownLoadInfo info) {
		a_4 = info;
	}

	public void run() {
		a = true;
		while (!deleted && !a_4.finished) {
			if (a) {
				try {
					load();
					if (!a) a_4.status = "To`xtatildi";
				} catch (Exception e) {
					a = false;
					a_4.status = "Xato: " + e.getMessage();
				}
				a_3 = 0;
				if (!a && !deleted) {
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
			if (b || !a_4.resumable) a_4.downloaded = 0;
			b = c = false;
			a_4.status = "Ulanmoqda";
			hc = (HttpConnection)Connector.open(a_4.url);
			String cookie = MIDlet.getCookie(hc.getHost());
			if (cookie != null) hc.setRequestProperty("Cookie", cookie);
			if (a_4.downloaded > 0) hc.setRequestProperty("Range", "bytes=" + a_4.downloaded + "-");
			int code = hc.getResponseCode();
			if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code);
			a_4.resumable = code == HttpConnection.HTTP_PARTIAL || "bytes".equals(hc.getHeaderField("Accept-Ranges"));
			if (code == HttpConnection.HTTP_OK) a_4.downloaded = 0;
			long length = hc.getLength();
			a_4.size = length < 0 ? -1 : (int)length + a_4.downloaded;
			if (a_4.file.length() == 0) {
				Thread.interrupted();
				DownLoadView.editName(this);
				try {
					sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
				}
				if (deleted) return;
				a_4.file = savepath + "/" + a_4.name;
			}
			fc = (FileConnection)Connector.open(savepath + "/");
			if (!fc.exists()) fc.mkdir();
			fc.close();
			fc = (FileConnection)Connector.open(a_4.file);
			if (!fc.exists()) fc.create();
			out = fc.openOutputStream(a_4.downloaded);
			in = hc.openInputStream();
			a_4.status = "Yuklanmoqda";
			byte[] buf = new byte[4096];
			long start = System.currentTimeMillis();
			int bytes = 0;
			int n = 0;
			while (a && !b && !c && !deleted && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				a_4.downloaded += n;
				bytes += n;
				long now = System.currentTimeMillis();
				if (now - start >= 1000) {
					a_3 = bytes * 1000L / (now - start);
					start = now;
					bytes = 0;
				}
				DownLoadView.refresh();
			}
			if (n == -1) {
				a_4.size = a_4.downloaded;
				a_4.finished = true;
				a_4.status = "Bajarildi";
				DownLoadView.removeDownload(this);
				DownLoadView.addInfo(a_4);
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

	// delete: ends the thread and takes it off the list
	void a() {
		deleted = true;
		a = false;
		interrupt();
		DownLoadView.removeDownload(this);
		MIDlet.saveDownloads();
	}

	// deletes the saved file
	static void a(DownLoadInfo info) {
		if (info.file.length() == 0) return;
		try {
			FileConnection fc = (FileConnection)Connector.open(info.file);
			if (fc.exists()) fc.delete();
			fc.close();
		} catch (Exception e) {
		}
	}
}
