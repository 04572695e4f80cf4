/*
 * Drives the host's hidden menu and the app's other screens through the emulator, one feature per
 * test: the menu key, hiding, settings, record store backups, the download view and the text
 * clipboard. The tests share one running host and whatever screen each one leaves behind, so most
 * end by returning to the panel.
 */
package libo;

import static libo.Emu.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// The hidden menu, hide, settings, backups, the download view and the clipboard
public class MenuTest {

	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	/**
	 * Syncs first so the key just sent has been handled before the panel's last event is read.
	 */
	static Object last() throws Exception {
		sync();
		return get(panel, "last");
	}

	@Test
	public void heldMenuKeyOpensTheMenuAndOtherKeysReachTheHost() throws Exception {
		// A short press of the menu key reaches the host as usual; only holding it opens the menu.
		keys(Panel.key);
		until(() -> ("UP " + Panel.key).equals(get(panel, "last")));
		keys(53);
		assertEquals("UP 53", last());
		hold(Panel.key);
		assertTrue(panel.menuOpen);
		keys(-2, 53);
		// The menu closes, and last still reads UP 53.
		assertFalse(panel.menuOpen);
		assertEquals("UP 53", last());
	}

	@Test
	public void hideLeavesTheMenu() throws Exception {
		menu(1);
		assertFalse(panel.menuOpen || panel.inView);
		assertSame(panel, current());
	}

	@Test
	public void settingsAreSavedAndTheNewMenuKeyOpensTheMenu() throws Exception {
		menu(2);
		Form form = (Form)current();
		((TextField)form.get(1)).setString("file:///E:/Yuklar");
		((TextField)form.get(2)).setString("36");
		command("Saqlash");
		assertSame(panel, current());
		assertEquals(36, Panel.key);
		assertEquals("file:///E:/Yuklar", DownLoad.savepath);
		hold(36);
		assertTrue(panel.menuOpen);
		keys(53);
	}

	// the backup's alert, its title matching, dismissed, and the settings left
	static void alert(String title) throws Exception {
		assertTrue(current().getTitle().matches(title));
		command("OK");
		command("Ortga");
		assertSame(panel, current());
	}

	@Test
	public void exportWritesEveryRecordStore() throws Exception {
		MIDlet.addCut("export");
		menu(2);
		command("Export Backup");
		alert("ok");
		Path file = new File(card, "File.rms").toPath();
		assertTrue(new String(Files.readAllBytes(file), "UTF-8").contains("chen_cut_rms"));
		Files.delete(file);
		// Writes to /dev/full fail, so the export must report fail with a reason.
		Files.createSymbolicLink(file, Paths.get("/dev/full"));	// a full card
		menu(2);
		command("Export Backup");
		alert("fail .+");
		Files.delete(file);
	}

	@Test
	public void importRestoresTheExportedStores() throws Exception {
		MIDlet.addCut("kept");
		menu(2);
		command("Export Backup");
		alert("ok");
		// Removes the cut so the import has something to bring back.
		MIDlet.updateCut("kept", null);
		List cuts = new List("", List.IMPLICIT);
		menu(2);
		command("Import Backup");
		alert("ok");
		MIDlet.loadCuts(cuts);
		assertEquals("kept", cuts.getString(0));
		Path file = new File(card, "File.rms").toPath();
		// A file cut to 20 bytes cannot be read back, so the import fails.
		Files.write(file, Arrays.copyOf(Files.readAllBytes(file), 20));
		menu(2);
		command("Import Backup");
		alert("fail .+");
	}

	@Test
	public void downloadViewMovesOpensDetailsAndCopiesALine() throws Exception {
		DownLoadInfo info = new DownLoadInfo();
		info.url = "http://host/view";
		DownLoadView.addInfo(info);
		menu(0);
		assertTrue(panel.inView);
		keys(-2, -5);
		// With the completed group open there are two headers and the one entry.
		assertEquals(3, DownLoadView.instance.getRowCount());
		keys(-2, -2);
		keys(-1, -5);
		assertSame(info, get(DownLoadView.instance, "detail"));
		keys(-2, -6);
		// Key -6 on the details copies the URL into the clipboard list.
		assertEquals("http://host/view", TextBox.list.getString(0));
		keys(-7, -7);
		assertFalse(panel.inView);
	}

	@Test
	public void textBoxClipboard() throws Exception {
		keys(49);
		TextBox box = (TextBox)current();
		box.setString("abc");
		// Nusxalash copies, Tozalash clears, BaZa opens the stored list and Tushurish pastes the
		// chosen entry.
		command("Nusxalash");
		command("Tozalash");
		assertEquals("", box.getString());
		command("BaZa");
		assertSame(TextBox.list, current());
		TextBox.list.setSelectedIndex(0, true);
		command("Tushurish");
		assertEquals("abc", box.getString());
		command("BaZa");
		command("O`zgartirish");
		((javax.microedition.lcdui.TextBox)current()).setString("abd");
		command("Saqlash");
		command("O`zgartirish");
		((javax.microedition.lcdui.TextBox)current()).setString("new");
		// Saqlash replaced abc with abd, while Qo`shish adds new in front.
		command("Qo`shish");
		assertEquals("new", TextBox.list.getString(0));
		assertEquals("abd", TextBox.list.getString(1));
		// Deletes the selected entry, new, leaving abd first in the store.
		command("O`chirish");
		List cuts = new List("", List.IMPLICIT);
		MIDlet.loadCuts(cuts);
		assertEquals("abd", cuts.getString(0));
		command("Ortga");
		assertSame(box, current());
		command("Ortga");
		assertSame(panel, current());
	}

	@Test
	public void itemCommandCopiesTheFieldText() throws Exception {
		// Key 50 opens a form whose field has its own copy command.
		keys(50);
		((TextField)((Form)current()).get(0)).setString("item");
		command("Nusxalash");
		assertEquals("item", TextBox.list.getString(0));
		command("Ortga");
	}
}
