/*
 * Changes settings, a cookie and both kinds of download record, then starts a second copy of the
 * app in a fresh class loader and checks that each comes back from the record stores.
 */
package libo;

import static libo.Emu.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// What libo.MIDlet restores when the host starts again
public class StartTest {

	@Test
	public void settingsCookiesAndDownloadsAreBackAfterARestart() throws Exception {
		start();
		// The menu key expected before any setting is saved.
		assertEquals(35, Panel.key);
		menu(2);
		Form form = (Form)current();
		((TextField)form.get(0)).setString("file:///E:/B.rms");
		((TextField)form.get(2)).setString("42");
		command("Saqlash");
		menu(2);
		command("Cookie");
		command("Qo`SHiSH");
		((TextField)((Form)current()).get(0)).setString("h");
		((TextField)((Form)current()).get(1)).setString("c=1");
		command("\u041eK");
		command("Saqlash");
		DownLoadInfo done = new DownLoadInfo();
		done.url = "http://h/done";
		done.finished = true;
		DownLoadView.addInfo(done);
		DownLoadInfo part = new DownLoadInfo();
		part.url = "http://h/part";
		// This constructor does not list the download, so it is added by hand.
		DownLoadView.addDownload(new DownLoad(part));
		MIDlet.saveDownloads();

		// the same program started afresh, on the same memory card and record stores
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++) urls[i] = new File(path[i]).toURI().toURL();
		// With the platform loader as parent, app and emulator classes load again with empty
		// statics, while the card and stores under user.home stay.
		ClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		fresh.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object)ARGS);
		Class<?> midlet = fresh.loadClass("libo.MIDlet");
		java.lang.reflect.Method cookie = midlet.getDeclaredMethod("getCookie", String.class);
		cookie.setAccessible(true);
		// Waits for the restored cookie, the sign that the new copy has loaded its stores.
		until(() -> {
			try {
				return "c=1".equals(cookie.invoke(null, "h"));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(42, fresh.loadClass("libo.Panel").getField("key").getInt(null));
		assertEquals("file:///E:/B.rms", stat(fresh, "libo.DownLoad", "path"));
		assertEquals(1, ((Vector)stat(fresh, "libo.DownLoadView", "completedList")).size());
		assertEquals(1, ((Vector)stat(fresh, "libo.DownLoadView", "downloadingList")).size());
	}

	static Object stat(ClassLoader loader, String type, String name) throws Exception {
		Field f = loader.loadClass(type).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
