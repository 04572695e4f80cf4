/*
 * TextBox that adds a shared list of saved text snippets, or cuts, which MIDlet keeps in the
 * chen_cut_rms store. Each instance handles its own commands and passes any others to the listener
 * given through setCommandListener. The static list is shared by all instances, and its listener
 * is switched to whichever instance opens it. Edit boxes made from the list send their commands to
 * the same handler.
 */
package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TextBox extends javax.microedition.lcdui.TextBox implements CommandListener {

	/**
	 * Receives the commands this class does not handle.
	 */
	private CommandListener commandListener;
	public static final List list = new List("BaZa",List.IMPLICIT);
	private static final Command
	bazaCommand = new Command("BaZa", Command.OK, 1),
	backCommand = new Command("Ortga",Command.BACK,1),
	insertCommand = new Command("Tushurish", Command.EXIT, 1),
	editCommand = new Command("O`zgartirish", Command.OK, 1),
	saveCommand = new Command("Saqlash",Command.OK,1),
	returnCommand = new Command("Qayt.",Command.CANCEL,1),
	insertNewCommand = new Command("Qo`shish", Command.OK, 1),
	copyCommand = new Command("Nusxalash", Command.OK, 1),
	deleteCommand = new Command("O`chirish", Command.SCREEN, 1),
	clearCommand = new Command("Tozalash",Command.CANCEL,1);

	/**
	 * Runs once when the class is loaded, filling the list from the stored cuts.
	 */
	static
	{
		MIDlet.loadCuts(list);
		list.addCommand(insertCommand);
		list.setSelectCommand(insertCommand);
		list.addCommand(deleteCommand);
		list.addCommand(editCommand);		
		list.addCommand(backCommand);
	}

	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title,text,maxSize,constraints);
		super.setCommandListener(this);
		super.addCommand(bazaCommand);
		super.addCommand(copyCommand);
		super.addCommand(clearCommand);
	}

	/**
	 * Stores the listener instead of replacing the one on the screen, so this object keeps
	 * receiving commands first.
	 */
	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	public void commandAction(Command cmd, Displayable d) {
		if(cmd == clearCommand){
			setString("");
		}else if(cmd == bazaCommand) {
			// The list's listener is reassigned so that inserting goes back to the instance that
			// opened it.
			list.setCommandListener(this);
			MIDlet.display.setCurrent(list);
		} else if (cmd == insertCommand) {
			if (list.size() > 0 && list.getSelectedIndex()>=0){
				try{
					// Inserts at the caret; a result longer than maxSize makes insert throw, and
					// the text is left unchanged.
					insert(list.getString(list.getSelectedIndex()),getCaretPosition());
				}catch (Exception e) {}
			}
			MIDlet.display.setCurrent(this);
		}else if(cmd == deleteCommand){
			if (list.size()>0) {
				int index=list.getSelectedIndex();
				if (index >= 0) {
					// updateCut with null removes every stored entry equal to this text, but only
					// the selected row leaves the list.
					MIDlet.updateCut(list.getString(index),null);
					list.delete(index);
				}
			}
		}else if(cmd == backCommand){
			MIDlet.display.setCurrent(this);
		}else if(cmd == copyCommand){
			String cut = getString();
			// addCut ignores empty text, but the empty row is still inserted at the top of the
			// list.
			MIDlet.addCut(cut);
			list.insert(0,cut,null);
		}else if(cmd == editCommand){
			if (list.size()>0) {
				int index=list.getSelectedIndex();
				if (index >= 0){
					String cut = list.getString(index);
					// Allows the edited text to grow by 4096 characters.
					javax.microedition.lcdui.TextBox box=new javax.microedition.lcdui.TextBox("O`zgartirish",cut,cut.length()+4096,TextField.ANY);
					box.addCommand(saveCommand);
					box.addCommand(returnCommand);
					box.addCommand(insertNewCommand);
					box.setCommandListener(this);
					MIDlet.display.setCurrent(box);
				}
			}
		}else if(cmd == saveCommand){
			// Uses the list's current selection and the edit box passed in as d.
			int index=list.getSelectedIndex();
			String newcut=((javax.microedition.lcdui.TextBox)d).getString();
			String oldcut=list.getString(index); 
			// Unchanged text skips the store rewrite.
			if(!oldcut.equals(newcut)){
				MIDlet.updateCut(oldcut,newcut);
				list.set(index,newcut,null);
			}
			MIDlet.display.setCurrent(list);
		}else if(cmd == insertNewCommand){
			String cut = ((javax.microedition.lcdui.TextBox)d).getString();
			MIDlet.addCut(cut);
			list.insert(0,cut,null);
			MIDlet.display.setCurrent(list);
		}else if(cmd == returnCommand){
			MIDlet.display.setCurrent(list);
		}else if (commandListener != null) commandListener.commandAction(cmd, d);
	}
}
