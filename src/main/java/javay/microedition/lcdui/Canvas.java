package javay.microedition.lcdui;

// Hands the device's key events on to KeyPressed/KeyReleased, which libo.Panel overrides
public abstract class Canvas extends javax.microedition.lcdui.Canvas {

	protected void keyPressed(int key) {
		KeyPressed(key);
	}

	protected void keyReleased(int key) {
		KeyReleased(key);
	}

	protected void KeyPressed(int key) {
	}

	protected void KeyReleased(int key) {
	}
}
