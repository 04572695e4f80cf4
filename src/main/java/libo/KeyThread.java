/*
 * Waits 700 ms, then sets the panel's menuOpen and repaints; if interrupted sooner, it calls DOWN
 * then UP with Panel.key.
 */
package libo;

public class KeyThread extends Thread {
	private Panel panel;

	KeyThread(Panel panel) {
		this.panel = panel;
	}

	public void run() {
		try {
			Thread.sleep(700L);
			this.panel.menuOpen = true;
			this.panel.repaint();
		} catch (InterruptedException e) {
			this.panel.DOWN(Panel.key);
			this.panel.UP(Panel.key);
		}

	}
}
