package libo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the example host in MicroEmulator's headless mode and drives it as the device does
class Emu {
	/**
	 * start points user.home at a fresh temp directory first, so the card lies inside it.
	 */
	static final String[] ARGS = {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file",
		"example.Host", "--propertiesjad", Emu.class.getResource("/host.jad").getPath()};
	static File card;
	static Panel panel;

	static void start() throws Exception {
		// Once per JVM; every test class shares one running host.
		if (panel != null) return;
		File home = Files.createTempDirectory("libo").toFile();
		card = new File(home, ".microemulator/filesystem/E:");
		card.mkdirs();
		System.setProperty("user.home", home.getPath());
		Headless.main(ARGS);
		until(() -> MIDlet.display != null && MIDlet.display.getCurrent() instanceof Panel);
		panel = (Panel)MIDlet.display.getCurrent();
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(MIDlet.m).getDisplayAccess();
	}

	// waits until the events queued so far have been handled
	static void sync() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch falls once they are
		// handled.
		MIDlet.display.callSerially(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void until(BooleanSupplier ready) throws InterruptedException {
		// Up to 500 × 20 ms, ten seconds, then the assertion fails.
		for (int i = 0; i < 500 && !ready.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(ready.getAsBoolean());
	}

	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			access().keyPressed(code);
			access().keyReleased(code);
		}
		sync();
	}

	static void hold(int code) throws InterruptedException {
		access().keyPressed(code);
		// A 900 ms press counts as held.
		Thread.sleep(900);
		access().keyReleased(code);
		sync();
	}

	// opens the hidden menu and picks its line: 0 downloads, 1 hide, 2 settings
	static void menu(int line) throws InterruptedException {
		hold(Panel.key);
		// At most three steps down reach any line from 0 to 2.
		for (int i = 0; i < 3 && !get(panel, "selection").equals(line); i++) keys(-2);
		keys(-5);
	}

	static Displayable current() throws InterruptedException {
		sync();
		return MIDlet.display.getCurrent();
	}

	// the current screen's command with that label, as the device's command menu runs it
	static void command(String label) throws Exception {
		Displayable d = current();
		for (Object c : (Vector)get(d, "getCommands")) {
			if (((Command)c).getLabel().equals(label)) {
				// Run on the event thread, as the device runs commands.
				MIDlet.display.callSerially(() -> access().commandAction((Command)c, d));
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	// a member that MicroEmulator or the app keeps to itself: a method without arguments, else a field
	static Object get(Object o, String name) {
		// Walks up the superclasses and tries methods before fields at each level. Past Object it
		// fails with the name.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == 0) {
						m.setAccessible(true);
						return m.invoke(o);
					}
				}
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c == Object.class) throw new AssertionError(name);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
