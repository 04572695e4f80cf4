/*
 * Keeps the shared lists of running downloads and finished download records, and draws them as a
 * scrollable list of two groups with a pop-up action menu and a detail view of one record. Static
 * methods add and remove entries, keep infoMap keyed by URL in step with both lists, and repaint
 * the panel when it is shown. The single instance handles key presses passed in from the panel and
 * paints onto its Graphics. The row cursor indexes a flat list: row 0 is the downloading header,
 * then the expanded downloads, then the completed header, then the expanded completed records.
 * Text boxes for a new URL or a rename report back through commandAction, which returns to the
 * saved panel.
 */
package libo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public class DownLoadView implements CommandListener, ItemCommandListener {
	private int width;
	private int height;
	/**
	 * Row index in the flat layout; the key handler keeps it within 0 .. getRowCount()-1 after
	 * moves and menu actions.
	 */
	private int cursor = 0;
	/**
	 * Row height in pixels: font height plus 4, set by init.
	 */
	private int itemHeight;
	private String leftLabel;
	private String title;
	/**
	 * Screen to return to after a text box closes; set on each key press, or in editName from the
	 * current screen.
	 */
	private static Panel panel;

	private static final Vector completedList = new Vector();
	private static final Vector downloadingList = new Vector();
	/**
	 * Records of both running and completed entries keyed by URL; putting a second entry with the
	 * same URL replaces the map value while both list entries remain.
	 */
	private static final Hashtable infoMap = new Hashtable();
	/**
	 * Expanded flags of the two groups; a collapsed group adds no rows to getRowCount.
	 */
	private boolean showDownloading;
	private boolean showCompleted;
	/**
	 * Row of menuItems shown in the pop-up, or -1 when it is closed: 0 on a header, 1 on a running
	 * download, 2 on a stopped one, 3 on a completed record.
	 */
	private int menuIndex = -1;
	/**
	 * Highlighted entry inside the open pop-up; up and down wrap around.
	 */
	private int menuCursor = 0;

	private static Command backCommand = new Command("OrtGa", Command.BACK, 1);
	static DownLoadView instance = new DownLoadView();
	/**
	 * Download whose name is being edited; commandAction uses it and clears it once the rename box
	 * returns non-empty text.
	 */
	private static DownLoad pendingDownload;

	/**
	 * Vertical translation applied to the list area so the cursor row stays visible; always 0 in
	 * the detail view.
	 */
	private int scrollOffset = 0;
	/**
	 * When non-null, paint and keyPressed switch to the detail layout for this record.
	 */
	private DownLoadInfo detail;
	/**
	 * Highlighted field of the detail view, 0..7.
	 */
	private int detailIndex;
	/**
	 * Each inner array lists labels in the order keyPressed dispatches on menuCursor, so moving a
	 * label changes which action it triggers; group 0 has two entries and groups 1 to 3 have five.
	 */
	private String[][] menuItems = new String[][]{
		new String[]{
        "YaNGi", "O`chirish.bar"
        },
		new String[]{
        "To`HTa", "Haqida", "Заново", "O`chirish", "YaNGi"
        },
		new String[]{
        "Davom ETT.", "Haqida", "Заново", "O`chirish", "YaNGi"
        },
		new String[]{
        "O`chiRiSH", "Haqida", "Заново", "O`chirish", "YaNGi"
        }};

	/**
	 * Appends a finished record to the completed list and indexes it by URL.
	 */
	static void addInfo(DownLoadInfo dlInfo) {
		completedList.addElement(dlInfo);
		infoMap.put(dlInfo.url, dlInfo);
		refresh();
	}

	private static void removeInfo(DownLoadInfo dlInfo) {
		completedList.removeElement(dlInfo);
		infoMap.remove(dlInfo.url);
		refresh();
	}

	/**
	 * Reads downloadThread.info.url, so info must be set before this call.
	 */
	static void addDownload(DownLoad downloadThread) {
		downloadingList.addElement(downloadThread);
		infoMap.put(downloadThread.info.url, downloadThread.info);
		refresh();
	}

	static void removeDownload(DownLoad downloadThread) {
		downloadingList.removeElement(downloadThread);
		infoMap.remove(downloadThread.info.url);
		refresh();
	}

	/**
	 * Yields one record per distinct URL across running and completed entries.
	 */
	static Enumeration elements() {
		return infoMap.elements();
	}

	/**
	 * Skips the repaint when no panel has been captured yet or it is not on screen.
	 */
	static void refresh() {
		if (panel != null && panel.isShown()) {
			panel.repaint();
		}
	}

	/**
	 * Stores the download, shows a box preloaded with its current name and captures the current
	 * screen as panel if none is held; the cast means the current screen must be a Panel at that
	 * point.
	 */
	static void editName(DownLoad downloadThread) {
		pendingDownload = downloadThread;
        TextBox renameBox = new TextBox("SaqLash", downloadThread.info.name, 1024, TextField.ANY);
		renameBox.setCommandListener(instance);
		renameBox.addCommand(new Command("OK", Command.OK, 0));
		if (panel == null) {
			panel = (Panel)MIDlet.display.getCurrent();
		}
		MIDlet.display.setCurrent(renameBox);
	}

	public void commandAction(Command command, Displayable displayable) {
		// The rename box is told apart only by its title, so this string must match the one used
		// in editName; any other box is treated as the URL box.
		if (!displayable.getTitle().equals("SaqLash")) {
			String url;
            if (command != backCommand && (url = ((TextBox)displayable).getString()) != null) {
				if (!url.startsWith("http")) {
					url = "http://" + url;
				}
				new DownLoad(url).start();
			}
			// Both Back and submit return to the panel.
			MIDlet.display.setCurrent(panel);
		} else {
			String name;
            // Null or empty text leaves the rename box on screen and pendingDownload set, so a
            // name must be entered to leave.
            if ((name = ((TextBox)displayable).getString()) != null && name.length() > 0) {
				// The new name is stored before the download thread is interrupted.
				pendingDownload.info.name = name;
				pendingDownload.interrupt();
				pendingDownload = null;
				MIDlet.display.setCurrent(panel);
			}
		}
	}

	/**
	 * Copies the text field's contents to the front of TextBox.list and to MIDlet.addCut; the item
	 * must be a TextField.
	 */
	public void commandAction(Command command, Item item) {
		String text = ((TextField)item).getString();
        TextBox.list.insert(0, text, null);
        MIDlet.addCut(text);
	}

	/**
	 * Opens the detail view with field 0 highlighted; key -7 there restores the title and label
	 * set by init.
	 */
	private void openDetail(DownLoadInfo info) {
		title = "Haqida";
		detail = info;
        leftLabel = "NuSXaLaSH";
		detailIndex = 0;
	}

	/**
	 * Closes the pop-up first; the box reports to commandAction, which treats any box not titled
	 * for renaming as a URL box.
	 */
	private void showUrlBox() {
		menuIndex = -1;
        TextBox urlBox = new TextBox("URL Ma`lumot", "", 1024, TextField.ANY);
		urlBox.setCommandListener(this);
		urlBox.addCommand(backCommand);
        urlBox.addCommand(new Command("YukLash", Command.SCREEN, 1));
		MIDlet.display.setCurrent(urlBox);
	}

	/**
	 * Must run before paint, which divides the height by itemHeight.
	 */
	final void init(int width, int height) {
		this.width = width;
		this.height = height;
        itemHeight = Panel.font.getHeight() + 4;
        leftLabel = "Menyu";
        title = "YuklaGiCh";
	}

    /**
     * Fills the row one pixel in from each side and one pixel short of itemHeight, leaving a gap
     * line between rows; y++ puts the text one pixel below the row top.
     */
    private void drawItem(Graphics graphics, int y, int color, String text) {
        graphics.setColor(color);
        graphics.fillRect(1, y++, width - 2, itemHeight - 1);
        graphics.setColor(0);
        graphics.drawString(text, 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one detail field, highlighted when index equals detailIndex, and returns the y of the
     * next field. Text that fits uses one row; longer text is laid out glyph by glyph, starting a
     * new row whenever the next glyph would pass width, with wrapped rows stepping itemHeight - 1.
     */
    private int drawWrappedItem(Graphics graphics, int y, int index, String text) {
        int color = detailIndex == index ? 3386623 : 13619199;
        if (Panel.font.stringWidth(text) < width - 3) {
            graphics.setColor(color);
            graphics.fillRect(1, y, width - 2, itemHeight - 1);
            graphics.setColor(0);
            graphics.drawString(text, 3, y + 1, Graphics.TOP | Graphics.LEFT);
            return y + itemHeight;
        } else {
            int x = 3;
            int i = 0;
            while (i < text.length()) {
                graphics.setColor(color);
                graphics.fillRect(1, y, width - 2, itemHeight - 1);
                graphics.setColor(0);
                while (i < text.length()) {
                    char c = text.charAt(i);
                    int charWidth = Panel.font.charWidth(c);
                    // Wrap test, e.g. width 100, x 95 and a glyph 7 wide give 102 > 100, so that
                    // glyph starts the next row at x 3.
                    if (x + charWidth > width) {
                        x = 3;
                        y += itemHeight - 1;
                        break;
                    }
                    graphics.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
                    x += charWidth;
                    ++i;
                }
            }
            // The last wrapped row still advances by a full itemHeight.
            return y + itemHeight;
        }
    }

	protected void paint(Graphics graphics) {
        // List rows that fit between the title and footer bars, e.g. height 200 and itemHeight 16
        // give 12 - 2 = 10.
        int maxItems = height / itemHeight - 2;

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setFont(Panel.font);

        // Scrolling starts only once the cursor reaches maxItems. With maxItems 10, 15 rows and
        // cursor 12, 15 - 12 = 3 < 10, so the offset is (10 - 15) * 16 = -80 and the list moves up
        // five rows; with 30 rows and cursor 10 it is -10 * 16 = -160.
        if (detail == null && cursor >= maxItems) {
            if (getRowCount() - cursor < maxItems) {
                scrollOffset = (maxItems - getRowCount()) * itemHeight;
            } else {
                scrollOffset = -cursor * itemHeight;
            }
        } else {
            scrollOffset = 0;
        }

        // Footer top expressed in translated list coordinates, so rows can be tested against it
        // directly.
        int bottomY = height - itemHeight - scrollOffset;
        graphics.translate(0, scrollOffset);

		// drawing of the list stops as soon as the downloads run past the bottom bar
		content:
		if (detail != null) {
            // Rows start one pixel below the title bar.
            int y = itemHeight + 1;
            y = this.drawWrappedItem(graphics, y, 0, "NoMi: " + detail.name);
            y = this.drawWrappedItem(graphics, y, 1, "URL: " + detail.url);
            y = this.drawWrappedItem(graphics, y, 2, "\u041f\u0443\u0442\u044c: " + detail.file);
            y = this.drawWrappedItem(graphics, y, 3, "HaJMi: " + (detail.size > 0 ? String.valueOf(detail.size) : "Noto`g`ri"));
            y = this.drawWrappedItem(graphics, y, 4, "Yuklan: " + String.valueOf(detail.downloaded));
            y = this.drawWrappedItem(graphics, y, 5, "\u0414\u043e\u043a\u0430\u0447\u043a\u0430: " + (detail.resumable ? "" : "\u041d\u0435 ") + "\u041f\u043e\u0434\u0434\u0435\u0440\u0436");
            y = this.drawWrappedItem(graphics, y, 6, "Ahvol: " + detail.status);

			this.drawWrappedItem(graphics, y, 7, "Bajarildi: " + detail.finished);
		} else {
			int itemY = itemHeight + 1;
			this.drawItem(graphics, itemY, cursor == 0 ? 3386623 : 13619199, "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u044e\u0442\u0441\u044f(" + downloadingList.size() + ")");
			if (showDownloading) {
				itemY += itemHeight;

				for (int i = 0; i < downloadingList.size(); ++i) {
                    DownLoad download = (DownLoad)downloadingList.elementAt(i);
					boolean isCurrent = cursor == i + 1;
                    DownLoadInfo info = download.info;
                    int progressWidth;
                    // Progress width is 0 before any byte, half the row when the size is unknown
                    // (<= 0), else proportional; the long cast keeps the product from overflowing,
                    // e.g. width 102, 500 of 2000 bytes gives 100 * 500 / 2000 = 25.
                    if (info.downloaded == 0) {
                        progressWidth = 0;
                    } else if (info.size <= 0) {
                        progressWidth = width / 2 - 1;
                    } else {
                        progressWidth = (int)((long)(width - 2) * info.downloaded / info.size);
                    }

                    String name = info.name == null ? "Noto`g`ri" : info.name;
                    String speed;
                    long downloadSpeed = download.speed;
                    // Below 1024 the speed is shown in bytes; below 5242880 in units of 1024, e.g.
                    // 1536 gives "1.5"; above that in units of 1048576.
                    if (downloadSpeed < 1024L) {
                        speed = downloadSpeed + " \u0431";
                    } else if (downloadSpeed < 5242880L) {
                        String s = String.valueOf(downloadSpeed / 1024.0);
                        // Keeps at most two digits after the point; Math.min guards shorter
                        // strings such as "1.5".
                        speed = s.substring(0, Math.min(s.indexOf(".") + 3, s.length())) + " \u043a";
                    } else {
                        String s = String.valueOf(downloadSpeed / 1048576.0);
                        speed = s.substring(0, Math.min(s.indexOf(".") + 3, s.length())) + " M";
                    }

                    speed = speed + "/\u0441";
					// An unselected row is one line high; the selected row is twice as high so the
					// byte counts fit under the name.
					if (!isCurrent) {
						graphics.setColor(11184810);
                        graphics.fillRect(1, itemY, width - 2, itemHeight - 1);
						graphics.setColor(15654314);
                        graphics.fillRect(1, itemY++, progressWidth, itemHeight - 1);
					} else {
						graphics.setColor(3386623);
                        graphics.fillRect(1, itemY, width - 2, (itemHeight << 1) - 1);
						graphics.setColor(11184861);
                        graphics.fillRect(1, itemY++, progressWidth, (itemHeight << 1) - 1);
					}

					graphics.setColor(0);
                    graphics.drawString(speed, width - 1, itemY, Graphics.TOP | Graphics.RIGHT);
					int speedWidth;
                    // When name and speed fit together the name is left-aligned; otherwise it is
                    // right-aligned against the speed, so its end stays visible and its start runs
                    // off the left edge.
                    if ((speedWidth = Panel.font.stringWidth(speed)) + Panel.font.stringWidth(name) < width - 4) {
                        graphics.drawString(name, 2, itemY, Graphics.TOP | Graphics.LEFT);
					} else {
                        graphics.drawString(name, width - 2 - speedWidth, itemY, Graphics.TOP | Graphics.RIGHT);
					}

					if (isCurrent) {
                        itemY += itemHeight;
						graphics.drawString(info.downloaded + "/" + info.size, width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
					}

                    // Together with the itemY++ above, the next row starts a full itemHeight after
                    // this one.
                    itemY += itemHeight - 1;
                    if (itemY > bottomY) {
						break content;
					}
				}

				// Steps back one row because the header drawn next adds itemHeight before drawing.
				itemY -= itemHeight;
			}

			// Row of the completed header, matching the formula in keyPressed; the post-increment
			// below leaves selectionIndex on the first completed row.
			int selectionIndex = showDownloading ? 1 + downloadingList.size() : 1;
			this.drawItem(graphics, itemY += itemHeight, cursor == selectionIndex++ ? 3386623 : 13619199, "\u0421\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0435(" + completedList.size() + ")");
			if (showCompleted) {
				for (int i = 0; i < completedList.size(); ++i) {
                    DownLoadInfo info = (DownLoadInfo)completedList.elementAt(i);
                    itemY += itemHeight;
					boolean isCurrent = cursor == selectionIndex + i;
                    graphics.setColor(isCurrent ? 3386623 : 10526624);
                    graphics.fillRect(1, itemY, width - 2, itemHeight - 1);
                    graphics.setColor(0);
                    graphics.drawString(info.name == null ? "Noto`g`ri" : info.name, 2, itemY + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(String.valueOf(info.size), width - 1, itemY + 1, Graphics.TOP | Graphics.RIGHT);
					// The test comes after drawing, so at most one row past bottomY is drawn, and
					// the footer painted later covers it.
					if (itemY > bottomY) {
						break;
					}
				}
			}
		}

		// Undoes the translation so the menu and both bars stay fixed on screen.
		graphics.translate(0, -scrollOffset);
		if (menuIndex >= 0) {
			// The menu width comes from one label's width, not from the longest label.
			int menuWidth = Panel.font.stringWidth("Haqida") + 4;
            int menuLength = menuItems[menuIndex].length;
            int menuHeight = (itemHeight - 2) * menuLength + 3;
            // The menu sits directly above the footer and grows upward with its entry count.
            int menuY = height - itemHeight - menuHeight - 1;
			graphics.setColor(16777215);
			graphics.drawRect(0, menuY, menuWidth, menuHeight);
			graphics.setColor(13688831);
            graphics.fillRect(1, menuY + 1, menuWidth - 1, menuHeight - 1);
			graphics.setColor(0);

			int i;
			for (i = 0; i < menuLength; ++i) {
                graphics.drawString(menuItems[menuIndex][i], 2, menuY + 2 + (itemHeight - 2) * i, Graphics.TOP | Graphics.LEFT);
			}

			graphics.setColor(0);
            // The highlighted entry is drawn inverted: a dark fill with text in the menu
            // background color.
            graphics.fillRect(1, menuY + 1 + (itemHeight - 2) * menuCursor, menuWidth - 1, itemHeight - 1);
			graphics.setColor(13688831);
            graphics.drawString(menuItems[menuIndex][menuCursor], 2, menuY + 2 + (itemHeight - 2) * menuCursor, Graphics.TOP | Graphics.LEFT);
		}

		int shade = 0;
		int footerY;
        // Each line adds glowStep to all three 8-bit channels, e.g. itemHeight 16 gives 170 / 16 +
        // 1 = 11, so the 17 lines of a bar reach 187 per channel; the title bar is drawn bottom up
        // and so is brightest at its top.
        int glowStep = 170 / itemHeight + 1;
        int glowDelta = glowStep | glowStep << 8 | glowStep << 16;
        int line;

        for (line = itemHeight; line >= 0; --line) {
            shade += glowDelta;
			graphics.setColor(shade);
			graphics.drawLine(0, line, width, line);
		}

		shade = 0;

        for (line = footerY = height - itemHeight; line <= height; ++line) {
            shade += glowDelta;
			graphics.setColor(shade);
			graphics.drawLine(0, line, width, line);
		}

		graphics.setColor(13688831);
		graphics.drawString(title, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(leftLabel, 2, footerY + 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("OrtGa", width - 2, footerY + 2, Graphics.TOP | Graphics.RIGHT);
	}

	// number of rows: the two group headers plus the expanded entries
	public int getRowCount() {
        return 2 + (showDownloading ? downloadingList.size() : 0) + (showCompleted ? completedList.size() : 0);
	}

	/**
	 * Keys are handled in three modes (open menu, plain list, detail view), and the panel is
	 * repainted after every key.
	 */
	protected void keyPressed(int keyCode, Panel activePanel) {
		panel = activePanel;
		if (detail == null) {
			if (menuIndex >= 0) {
                leftLabel = "Menyu";
				switch (keyCode) {
					// Keys -6 and -5 both confirm the highlighted entry; the action depends on
					// menuCursor and then on the menu group.
					case -6:
					case -5:
						switch (menuCursor) {
							case 0:
								switch (menuIndex) {
									case 0:
										this.showUrlBox();
										break;
									case 1:
                                        this.selectedDownload().running = false;
										break;
									case 2:
										DownLoad thread = this.selectedDownload();
										// A thread can be started only once, so a live thread gets
										// its running flag set and is interrupted instead.
										if (!thread.isAlive()) {
											thread.start();
										} else {
											thread.running = true;
											thread.interrupt();
										}
										break;
									case 3:
										DownLoad.deleteFile(this.selectedInfo());
								}
								break;
							case 1:
								if (menuIndex == 0) {
									int i;
									// Clears the group under the cursor: on row 0 every running
									// download is deleted, otherwise every completed record is
									// removed and the list is saved. Both loops go back to front,
									// so removals from a list during the loop skip no entries.
									if (cursor == 0) {
										for (i = downloadingList.size() - 1; i >= 0; --i) {
											((DownLoad)downloadingList.elementAt(i)).delete();
										}
									} else {
										for (i = completedList.size() - 1; i >= 0; --i) {
											removeInfo((DownLoadInfo)completedList.elementAt(i));
										}
										MIDlet.saveDownloads();
									}
								} else if (menuIndex == 3) {
									this.openDetail(this.selectedInfo());
								} else {
									this.openDetail(this.selectedDownload().info);
								}
								break;
							case 2:
								if (menuIndex == 3) {
                                    DownLoadInfo info = this.selectedInfo();
									DownLoad.deleteFile(info);
									removeInfo(info);
									new DownLoad(info.url).start();
								} else {
                                    DownLoad download = this.selectedDownload();
                                    download.restart = true;
                                    download.reconnect = true;
								}
								break;
							case 3:
								if (menuIndex == 3) {
									removeInfo(this.selectedInfo());
									MIDlet.saveDownloads();
								} else {
                                    this.selectedDownload().delete();
								}
								break;
							case 4:
								this.showUrlBox();
						}

						// Menu actions can shrink the lists, so the cursor is clamped after each
						// one.
						if (cursor > this.getRowCount() - 1) {
							cursor = this.getRowCount() - 1;
						}
						menuIndex = -1;
						break;
					case -7:
						menuIndex = -1;
						break;
					case -2:
						++menuCursor;
						if (menuCursor >= menuItems[menuIndex].length) {
							menuCursor = 0;
						}
						break;
					case -1:
						--menuCursor;
						if (menuCursor < 0) {
							menuCursor = menuItems[menuIndex].length - 1;
						}
				}
			} else {
				switch (keyCode) {
					case -6:
						// The menu group follows the row type: headers get 0, downloads get 1
						// while running and 2 otherwise, and completed records get 3.
						if (cursor == 0 || cursor == (showDownloading ? 1 + downloadingList.size() : 1)) {
							menuIndex = 0;
						} else if (showDownloading && cursor <= downloadingList.size()) {
							menuIndex = ((DownLoad)downloadingList.elementAt(cursor - 1)).running ? 1 : 2;
						} else {
							menuIndex = 3;
						}

						menuCursor = 0;
                        leftLabel = "TaNLaSH";
						break;
					case -7:
						activePanel.inView = false;
						break;
					case -5:
						// Confirming on a header toggles that group; on an entry it opens the
						// detail view.
						if (cursor == 0) {
							showDownloading = !showDownloading;
						} else if (cursor == (showDownloading ? 1 + downloadingList.size() : 1)) {
							showCompleted = !showCompleted;
						} else if (showDownloading && cursor <= downloadingList.size()) {
							this.openDetail(this.selectedDownload().info);
						} else {
							this.openDetail(this.selectedInfo());
						}
						break;
					// Keys -4 and -3 move four rows and stop at the ends, while -2 and -1 move one
					// row and wrap.
					case -4:
						cursor += 4;
						if (cursor > this.getRowCount() - 1) {
							cursor = this.getRowCount() - 1;
						}
						break;
					case -3:
						cursor -= 4;
						if (cursor < 0) {
							cursor = 0;
						}
						break;
					case -2:
						++cursor;
						if (cursor > this.getRowCount() - 1) {
							cursor = 0;
						}
						break;
					case -1:
						--cursor;
						if (cursor < 0) {
							cursor = this.getRowCount() - 1;
						}
				}
			}
		} else {
			switch (keyCode) {
				// Copies the highlighted field's text as painted, without its label except for
				// field 7, to TextBox.list and MIDlet.addCut.
				case -6:
                    String item;
					switch (detailIndex) {
						case 0:
							item = detail.name;
							break;
						case 1:
							item = detail.url;
							break;
						case 2:
							item = detail.file;
							break;
						case 3:
							item = detail.size > 0 ? String.valueOf(detail.size) : "Noto`g`ri";
							break;
						case 4:
							item = String.valueOf(detail.downloaded);
							break;
						case 5:
							item = (detail.resumable ? "" : "\u041d\u0435 ") + "\u041f\u043e\u0434\u0434\u0435\u0440\u0436";
							break;
						case 6:
							item = detail.status;
							break;
						case 7:
							item = "Bajarildi: " + detail.finished;
							break;
						default:
							item = "";
					}

                    TextBox.list.insert(0, item, null);
					MIDlet.addCut(item);
					break;
				case -7:
                    leftLabel = "Menyu";
                    title = "YuklaGiCh";
                    detail = null;
					break;
				// The highlight wraps over the eight fields 0..7.
				case -2:
                    ++detailIndex;
                    if (detailIndex > 7) {
                        detailIndex = 0;
                    }
					break;
				case -1:
                    --detailIndex;
                    if (detailIndex < 0) {
                        detailIndex = 7;
                    }
			}
		}

		activePanel.repaint();
	}

	/**
	 * Valid only while the downloading group is expanded and the cursor is on one of its rows, 1
	 * .. size.
	 */
	private DownLoad selectedDownload() {
		return (DownLoad)downloadingList.elementAt(cursor - 1);
	}

	private DownLoadInfo selectedInfo() {
        // Subtracts the two headers and any expanded downloads, e.g. with 3 downloads shown,
        // cursor 6 gives element 6 - 2 - 3 = 1.
        return (DownLoadInfo)completedList.elementAt(cursor - 2 - (showDownloading ? downloadingList.size() : 0));
	}
}
