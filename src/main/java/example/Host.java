/*
 * Runs a MIDlet that shows one Panel screen which records the last key press or release and
 * redraws it. Key 1 pushes a URL text box whose open command passes the typed string to
 * qlatformRequest, and key 2 pushes a form with one text field whose copy command goes to a
 * DownLoadView. Any other command returns to the screen.
 */
package example;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import libo.DownLoadView;
import libo.Panel;
import libo.TextBox;

// An example host app built on libo: 1 opens a URL box, 2 a form whose text can be copied
public class Host extends libo.MIDlet {
	/**
	 * The screen is created once with the MIDlet, so each startApp call shows the same instance
	 * and its last recorded key.
	 */
	final Screen screen = new Screen();

	protected void startApp() {
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	class Screen extends Panel implements CommandListener {
		/**
		 * Starts empty, so the first draw shows only the key hint.
		 */
		String last = "";
		final Command open = new Command("Ochish", Command.SCREEN, 1);
		final Command back = new Command("Ortga", Command.BACK, 1);
		final Command copy = new Command("Nusxalash", Command.ITEM, 1);
		final DownLoadView copier = new DownLoadView();

		protected void draw(Graphics g) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.drawString("1: URL, 2: Form " + last, 2, 2, Graphics.TOP | Graphics.LEFT);
		}

		protected void DOWN(int key) {
			last = "DOWN " + key;
			if (key == KEY_NUM1) {
				TextBox box = new TextBox("URL", "http://", 256, TextField.ANY);
				box.addCommand(open);
				box.addCommand(back);
				box.setCommandListener(this);
				Display.getDisplay(Host.this).setCurrent(box);
			} else if (key == KEY_NUM2) {
				Form form = new Form("Form");
				TextField field = new TextField("Matn", "", 256, TextField.ANY);
				field.setDefaultCommand(copy);
				field.setItemCommandListener(copier);
				form.append(field);
				// MicroEmulator shows no item commands: the form carries it too and hands it to the field's listener
				form.addCommand(copy);
				form.addCommand(back);
				form.setCommandListener(this);
				Display.getDisplay(Host.this).setCurrent(form);
			}
			// Other keys still update last and repaint.
			repaint();
		}

		protected void UP(int key) {
			last = "UP " + key;
			repaint();
		}

		public void commandAction(Command cmd, Displayable d) {
			// The early return keeps the form showing after a copy.
			if (cmd == copy) {
				// Item 0 is the form's only appended field, the one given the copier as its item
				// listener.
				copier.commandAction(cmd, ((Form)d).get(0));
				return;
			}
			// The screen becomes current before any request, so it stays shown even if the request
			// throws.
			Display.getDisplay(Host.this).setCurrent(this);
			if (cmd == open) {
				try {
					qlatformRequest(((TextBox)d).getString());
				} catch (Exception e) {
				}
			}
		}
	}
}
