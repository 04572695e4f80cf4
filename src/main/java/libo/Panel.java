/*
 * Full-screen Canvas base that sends keys and painting to the subclass hooks DOWN, UP and draw, to
 * a three-row popup menu, or to DownLoadView.instance while inView is set. Pressing the configured
 * menu key starts a KeyThread, and releasing it interrupts that thread. Menu row 0 opens the
 * download view, row 1 clears the display and pauses, and row 2 opens the settings through
 * MIDlet.setSys.
 */
package libo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Canvas;

public class Panel extends Canvas {
	/**
	 * While true, keys move through the menu and paint draws it over the subclass content.
	 */
	boolean menuOpen;
	private int menuX, menuY, menuWidth, menuHeight, selection;
	static final Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/**
	 * While true, every key press and paint goes to DownLoadView.instance, which is given this
	 * Panel.
	 */
	boolean inView = false;
	/**
	 * Key code that opens the menu; replaced by MIDlet.loadState and the settings form.
	 */
	public static int key = Canvas.KEY_NUM0;
	private Thread keyThread;

	protected void keyPressed(int key)
	{
		if(inView){
			DownLoadView.instance.keyPressed(key,this);
			return;
		}
		if(menuOpen) {
			switch(getGameAction(key)) {
			case UP: 
				// Selection wraps over rows 0 to 2; for example UP at row 0 goes to row 2.
				if(selection > 0) selection--;
				else selection = 2;
				break;
			case DOWN: 
				if(selection < 2) selection++;
				else selection = 0;
				break;
			case FIRE:
				menuOpen = false;
				switch(selection)
				{
				case 0:
					inView = true;
					repaint();
					return;
				case 1:
					MIDlet.display.setCurrent(null);
					MIDlet.m.notifyPaused();
					repaint();
					return;
				case 2:
					MIDlet.setSys(this);
					repaint();
					return;
				default: repaint();
				}
				return;
			// Any other game action closes the menu without choosing a row.
			default: 	
				menuOpen = false;
			}
			repaint();
			return;
		}
		if(key==Panel.key){
			keyThread=new KeyThread(this);
			keyThread.start();
			return;
		}
		DOWN(key);
	}
	protected void DOWN(int key)
	{
	}
	protected void UP(int key)
	{
	}

	protected void keyReleased(int key) {
		if(menuOpen || inView) return;
		// keyThread is not cleared, so later releases of the menu key interrupt the same thread
		// object again.
		if(Panel.key==key && keyThread!=null){
			keyThread.interrupt(); 
			return;
		}
		UP(key);
	}
	
	protected void draw(Graphics g){};
	
	protected void paint(Graphics g) {
		// Resets the translation and the clip so the view and draw both start from the screen
		// origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight()); 

		if(inView) {
			DownLoadView.instance.paint(g);
			return;
		}
		
		draw(g);

		if(menuOpen) {
			// Moves the origin to the menu's corner and clips to its box, so the rows below use
			// menu-relative coordinates.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(menuX, menuY, menuWidth, menuHeight);
			g.translate(menuX, menuY);
			g.setFont(font);
			g.setColor(0x000000);
			g.fillRect(0,0,menuWidth,menuHeight);
			// Row height w is the font height plus 1; the highlight sits at w times selection plus
			// 1, to match the text rows at 1, w+1 and 2w+1.
			int w = font.getHeight() + 1;
			g.setColor(0xBA0911);
			g.fillRoundRect(0,w*selection + 1,menuWidth,w,10,w);
			g.setColor(0xD0DFFF);
			
			g.drawString("YukLagicH",menuWidth>>1,1,Graphics.TOP | Graphics.HCENTER);
			g.drawString("Berkitish",menuWidth>>1,w + 1,Graphics.TOP | Graphics.HCENTER);
			g.drawString("SozLamaLar",menuWidth>>1,(w<<1) + 1,Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Full-screen mode is set before the size is read, so the menu is centred on the whole screen;
	 * its width is the width of "Berkitish" plus 6.
	 */
	public Panel() {
		super.setFullScreenMode(true);
		int width = super.getWidth();
		int height = super.getHeight();
		DownLoadView.instance.init(width, height);

		menuWidth = font.stringWidth("Berkitish") + 6;
		menuHeight = font.getHeight()*3 + 6;
		menuX = (width - menuWidth) >> 1;
		menuY = (height - menuHeight) >> 1;
	}
}
