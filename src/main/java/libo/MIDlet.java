/*
 * Abstract MIDlet base that keeps the app's state in RMS record stores and runs the settings and
 * cookie screens. The constructor stores the single instance in m and calls loadState, which reads
 * the settings, the download list and the cookies, and fills in default paths. Most stores hold
 * one record, id 1, written as a run of DataOutputStream values; each reader loops until a read
 * throws at the end of the data. commandAction handles every screen by command type and priority,
 * so the priorities given in setSys and the cookie screens must match its branches. exportBackup
 * and importBackup copy every record store to and from the file named by DownLoad.path.
 */
package libo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet implements CommandListener {

	/**
	 * Set by the constructor; static code uses it as the command listener and as the source of app
	 * properties.
	 */
	public static MIDlet m;
	private static final Command backCommand = new Command("Ortga",Command.BACK,1);
	/**
	 * Maps host to cookie text. Filled by loadState, edited through the cookie screens, and
	 * written back only when the priority-21 command calls saveCookies.
	 */
	private static Hashtable cookies = new Hashtable();
	static Display display;
	/**
	 * Screen shown again on BACK and after the settings are saved; setSys assigns it.
	 */
	private static Displayable previous;
	private List cookieList;
	/**
	 * Row of cookieList being edited; -1 makes the form's OK append a new row.
	 */
	private int cookieIndex;

	/**
	 * Writes each entry from DownLoadView.elements() as url, file, name, status, downloaded, size,
	 * resumable, finished. loadDownloads reads the fields in this order, so the two must change
	 * together. Any failure is swallowed.
	 */
	static void saveDownloads()
	{
		Enumeration downs = DownLoadView.elements();
		try
		{
			RecordStore rs = RecordStore.openRecordStore("chen_download_rms",true);
			// With no downloads, record 1 is emptied rather than deleted, so id 1 stays valid for
			// later setRecord calls. If the store has no record yet, the else branch adds one with
			// no entries.
			if(!downs.hasMoreElements() && rs.getNumRecords()>0)
			{
				byte[] data = {};
				rs.setRecord(1,data,0,0);
			}else{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				while(downs.hasMoreElements())
				{
					DownLoadInfo info = (DownLoadInfo) downs.nextElement();
					dos.writeUTF(info.url);
					dos.writeUTF(info.file);
					dos.writeUTF(info.name);
					dos.writeUTF(info.status);
					dos.writeInt(info.downloaded);
					dos.writeInt(info.size);
					dos.writeBoolean(info.resumable);
					dos.writeBoolean(info.finished);
				}
				dos.flush();
				dos.close();
				byte[] data = bos.toByteArray();
				if(rs.getNumRecords()>0) rs.setRecord(1,data,0,data.length);
				else rs.addRecord(data,0,data.length);
			}
			rs.closeRecordStore();
		}catch(Exception e){};
	}
	/**
	 * The store is opened without create, so a missing store throws and loading is skipped.
	 */
	private static void loadDownloads()
	{
		byte[] data;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("chen_download_rms",false);
			// Records of two bytes or fewer are skipped, which covers the zero-length record
			// written when the list was empty.
			if((data=rs.getRecord(1))!=null && data.length>2)
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				// Ends when a read throws at the end of the data; a partly read last entry is
				// dropped.
				while(true)
				{
					try
					{
						String first = dis.readUTF();
						DownLoadInfo info = new DownLoadInfo();
						info.url = first;
						info.file = dis.readUTF();
						info.name = dis.readUTF();
						info.status = dis.readUTF();
						info.downloaded = dis.readInt();
						info.size = dis.readInt();
						info.resumable = dis.readBoolean();
						info.finished = dis.readBoolean();
						// Finished entries are only listed; the others are wrapped in a DownLoad
						// and registered through addDownload.
						if(info.finished)
						{
							DownLoadView.addInfo(info);
						}else{
							DownLoadView.addDownload(new DownLoad(info));
						}
					}catch(Exception e){break;}
				}
				dis.close();
			}
			rs.closeRecordStore();
		}catch(Exception e){};
	}
	/**
	 * Exact host match; returns null for an unknown host.
	 */
	static String getCookie(String host)
	{
		return (String)cookies.get(host);
	}
	/**
	 * Writes alternating key and value strings, which loadState reads back in pairs.
	 */
	private static void saveCookies()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("chen_cookie_rms",true);
			if(cookies.isEmpty() && rs.getNumRecords()>0)
			{
				byte[] data = {};
				rs.setRecord(1,data,0,0);
			}else{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				Enumeration keys = cookies.keys();
				while(keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					dos.writeUTF(key);
					dos.writeUTF((String)cookies.get(key));
				}
				dos.flush();
				dos.close();
				byte[] data = bos.toByteArray();
				if(rs.getNumRecords()>0) rs.setRecord(1,data,0,data.length);
				else rs.addRecord(data,0,data.length);
			}
			rs.closeRecordStore();
		}catch(Exception e){};
	}
public void commandAction(Command cmd, Displayable d)
{
	switch(cmd.getCommandType())
	{
		case Command.SCREEN:
		{
			List list = (List)d;
			// Priorities come from the HELP branch: 18 adds, 20 edits, 19 deletes, 21 saves.
			if(cmd.getPriority()==18)
			{
				cookieIndex=-1;
				showCookieForm("","");
			}else if(cmd.getPriority()==20){
				try
				{
					cookieIndex=list.getSelectedIndex();
					// With nothing selected the index is -1, getString throws, and the catch
					// leaves the list showing.
					showCookieForm(list.getString(cookieIndex),(String)cookies.get(list.getString(cookieIndex)));
				}catch(Exception e){}
			}else if(cmd.getPriority()==19){
				try
				{
					// Removes the map entry and the row at the same selected index; the change is
					// not stored until a save.
					cookies.remove(list.getString(list.getSelectedIndex()));
					cookieList.delete(list.getSelectedIndex());
				}catch(Exception e){}
			}else if(cmd.getPriority()==21){
				saveCookies();
			} break;
		}
		case Command.BACK:
			display.setCurrent(previous);
			break;
		case Command.ITEM:
			// Priority 22 is the form's OK; any other ITEM command, such as priority 23, just goes
			// back to the list.
			if(cmd.getPriority()==22)
			{
				Form frm = (Form)d;
				String host = ((TextField)frm.get(0)).getString();
				String cookie = ((TextField)frm.get(1)).getString();
				// When editing, the old host key is removed first, so a renamed host leaves no
				// stale entry. When adding a host already in the map, put replaces its value, but
				// the list gains a second row.
				if(cookieIndex>=0)
				{
					cookies.remove(cookieList.getString(cookieIndex));
					cookieList.set(cookieIndex,host,null);
				}else{
					cookieList.append(host,null);
				}
				cookies.put(host,cookie);
			}
			display.setCurrent(cookieList);
			break;
	// Reads the three setSys fields by index. parseInt runs outside the try, so non-integer menu
	// text throws out of this method after path and savepath are already assigned.
	case Command.OK:
		{
			Form frm = (Form)d;
			DownLoad.path = ((TextField)frm.get(0)).getString();
			DownLoad.savepath = ((TextField)frm.get(1)).getString();
			Panel.key = Integer.parseInt(((TextField)frm.get(2)).getString());
			try
			{
				RecordStore rs = RecordStore.openRecordStore("chen_set_rms", true);
				byte[] data;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Written as path, savepath, key; loadState reads them in the same order.
				dos.writeUTF(DownLoad.path);
				dos.writeUTF(DownLoad.savepath);
				dos.writeInt(Panel.key);
				dos.close();
				data = bos.toByteArray();
				if(rs.getNumRecords()>0)
					rs.setRecord(1,data,0,data.length);
				else
					rs.addRecord(data,0,data.length);
				rs.closeRecordStore();
			}catch(Exception e){}
			display.setCurrent(previous);
			break;
		}
	// Builds a new cookie list from the map on each visit, so cookieIndex always refers to the
	// current list.
	case Command.HELP:
		{
			cookieList = new List("Cookie", List.IMPLICIT);
			cookieList.setCommandListener(this);
			cookieList.addCommand(new Command("Qo`SHiSH",Command.SCREEN,18));
			Command editCommand = new Command("Almashtirish",Command.SCREEN,20);
			cookieList.addCommand(editCommand);
			cookieList.setSelectCommand(editCommand);
			cookieList.addCommand(new Command("O`chirish",Command.SCREEN,19));
			cookieList.addCommand(new Command("Saqlash",Command.SCREEN,21));
			cookieList.addCommand(backCommand);
			Enumeration keys=cookies.keys();
			while(keys.hasMoreElements())
			{
				cookieList.append((String)keys.nextElement(),null);
			}
			cookieList.setCommandListener(this);
			display.setCurrent(cookieList);
			break;
		}
	// STOP and EXIT are the types setSys gives its export and import commands; here they stop or
	// exit nothing.
	case Command.STOP:
		exportBackup();
		break;
	case Command.EXIT:
		importBackup();
		break;
	}
}
/**
 * A null cookie from a failed map lookup shows as empty in the TextField. Text longer than 512
 * characters makes the TextField throw, which the edit branch's catch absorbs.
 */
private void showCookieForm(String host,String cookie)
{
	Form frm = new Form("Almasht. Cookie");
	frm.append(new TextField("Host:",host,512,TextField.ANY));
	frm.append(new TextField("Cookie:",cookie,512,TextField.ANY));
	frm.setCommandListener(this);
	frm.addCommand(new Command("\u041eK",Command.ITEM,22));
	frm.addCommand(new Command("Bekor Q",Command.ITEM,23));
	display.setCurrent(frm);
}
/**
 * m must be set before loadState, whose fallback reads m.getAppProperty.
 */
protected MIDlet()
{
	m=this;
	display=Display.getDisplay(this);
	loadState();
}
// Replacement for platformRequest: http links are downloaded in-app and an exception is passed back unchecked
public final boolean qlatformRequest(String url)
{
	try{
		if(url.startsWith("http://"))
		{
			new DownLoad(url).start();
			// This branch never returns normally; the plain Exception reaches the caller in place
			// of a result.
			throw new Exception();
		}
		return platformRequest(url);
	}catch(Throwable t){
		throw MIDlet.<RuntimeException>uncheckedThrow(t);
	}
}
/**
 * The cast to the erased type parameter is unchecked, so t is rethrown unchanged. The
 * RuntimeException return type only lets callers write throw.
 */
private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable t) throws T
{
	throw (T)t;
}
/**
 * Replaces the list's rows with the stored cuts in stored order; if the store is missing, the list
 * is left untouched.
 */
static void loadCuts(List lst){
	byte[] data;
	try
	{
		RecordStore rs = RecordStore.openRecordStore("chen_cut_rms",false);
		if((data=rs.getRecord(1))!=null){
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			lst.deleteAll();
			while(true)
			{
				try
				{
					String cut = dis.readUTF();
					lst.append(cut,null);
				}catch(Exception e){break;}
			}
			dis.close();
		}
		rs.closeRecordStore();
	}catch(Exception e){};
}
/**
 * Writes the new cut first and then copies the stored ones after it, so the newest comes first, as
 * with list.insert(0) in TextBox. Null or empty input is ignored, and duplicates are kept.
 */
static void addCut(String cut){
	if(cut==null || cut.length()<=0) return;
	try
	{
		RecordStore rs = RecordStore.openRecordStore("chen_cut_rms",true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeUTF(cut);
		if(rs.getNumRecords()>0){
			byte[] data;
			if((data=rs.getRecord(1))!=null){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				while(true){
					try{
						String c = dis.readUTF();
						dos.writeUTF(c);
					}catch(Exception e){break;}
				}
				dis.close();		
			}
			dos.flush();
			dos.close();
			rs.setRecord(1,bos.toByteArray(),0,bos.size());
		}else{
			dos.flush();
			dos.close();
			rs.addRecord(bos.toByteArray(),0,bos.size());
		}
		rs.closeRecordStore();
	}catch(Exception e){};
}
/**
 * Rebuilds record 1, replacing every entry equal to cut with newcut, or dropping it when newcut is
 * null. Example: with a, b, a stored, updateCut("a", null) leaves only b.
 */
static void updateCut(String cut,String newcut){
	if(cut==null || cut.length()<=0) return;
	try
	{
		// Opened without create, so a missing store makes this a no-op through the swallowed
		// exception.
		RecordStore rs = RecordStore.openRecordStore("chen_cut_rms",false);
		if(rs.getNumRecords()>0){
			byte[] data;
			if((data=rs.getRecord(1))==null){
				rs.closeRecordStore();
				return;
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			while(true){
				try{
					String c = dis.readUTF();
					if(!cut.equals(c))
						dos.writeUTF(c);
					else if(newcut!=null)
						dos.writeUTF(newcut);
				}catch(Exception e){break;}
			}
			dis.close();
			dos.close();
			rs.setRecord(1,bos.toByteArray(),0,bos.size());
		}
		rs.closeRecordStore();
	}catch(Exception e){};
}
/**
 * The settings read fails when the store is missing. The menu key then comes from the menukey app
 * property, or 48 if that is absent or not a number. Downloads and cookies are then loaded on
 * their own.
 */
private static void loadState()
	{
		byte[] data;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("chen_set_rms",false);
			if((data=rs.getRecord(1))!=null){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				DownLoad.path=dis.readUTF();
				DownLoad.savepath=dis.readUTF();
				Panel.key=dis.readInt();
				dis.close();
			}
			rs.closeRecordStore();
		}catch(Exception e){
			try{
				Panel.key=Integer.parseInt(m.getAppProperty("menukey"));
			}catch(Exception ex){ Panel.key=48; }
		}
		loadDownloads();
		try{
			RecordStore rs = RecordStore.openRecordStore("chen_cookie_rms",false);
			if((data=rs.getRecord(1))!=null)
			{
				// Skips records of two bytes or fewer, such as the empty record saveCookies writes
				// when no cookies exist.
				if(data.length>2){
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
					while(true){
						try{
							cookies.put(dis.readUTF(),dis.readUTF());
						}catch(Exception e){break;}
					}
					dis.close();
				}
			}
			rs.closeRecordStore();
		}catch(Exception e){};
		// Defaults apply only when a value is still null; an empty string read from the store is
		// kept.
		if(DownLoad.path==null)
		{
			DownLoad.path="file:///E:/File.rms";
		}
		if(DownLoad.savepath==null)
		{
			DownLoad.savepath="file:///E:/Download";
		}
	}
	/**
	 * The field order of path, savepath and key must match the frm.get indexes in the OK branch.
	 * pre is where BACK and a save return.
	 */
	public static void setSys(Displayable pre)
	{
		previous = pre;
		Form frm = new Form("Sozlamalar");
		frm.setCommandListener(m);
		frm.addCommand(new Command("Saqlash",Command.OK,1));
		frm.addCommand(backCommand);
		frm.addCommand(new Command("Cookie",Command.HELP,1));
		frm.addCommand(new Command("Export Backup",Command.STOP,1));
		frm.addCommand(new Command("Import Backup",Command.EXIT,1));
		frm.append(new TextField("Saqlash Backup",DownLoad.path,256,TextField.ANY));
		frm.append(new TextField("Qayerga",DownLoad.savepath,256,TextField.ANY));
		frm.append(new TextField("Menyu",String.valueOf(Panel.key),10,TextField.ANY));
 		display.setCurrent(frm);
	}
	/**
	 * Writes each store as its UTF name, then an id, a length and the bytes for each record, then
	 * an int 0 as the end marker. Records with no data get length 0, and importBackup reads this
	 * layout.
	 */
	private static void exportBackup()
	{
		FileConnection fc=null;
		DataOutputStream dos;
		try{
				fc=(FileConnection)Connector.open(DownLoad.path,Connector.WRITE);
				try{
					// truncate throws when the file does not exist, and the file is then created.
					// If open fails, fc stays null and the next step returns without a message.
					fc.truncate(0);
				}catch(Exception e){
					fc.create();
				}
		}catch(Throwable e){};
		try{
			dos=fc.openDataOutputStream();
		}catch(Exception e){
			return;
		}
		try{
			String[] rss = RecordStore.listRecordStores();
			int len = rss.length;
			if(len>0){
				for(int i=0; i<len; i++){
					String storename = rss[i];
					dos.writeUTF(storename);
					RecordStore rs = RecordStore.openRecordStore(storename,false);
					RecordEnumeration record = rs.enumerateRecords(null, null, false);
					while(record.hasNextElement()){
						int recordId = record.nextRecordId();
						byte[] data = rs.getRecord(recordId);
						dos.writeInt(recordId);
						if(data!=null && data.length>0){
							dos.writeInt(data.length);
							dos.write(data);
							dos.flush(); //flush to release the buffer
						}else{
							dos.writeInt(0);
						}
					}
					// Record ids start at 1, so 0 cannot be mistaken for an id.
					dos.writeInt(0);
					rs.closeRecordStore();
				}
			}
		}catch(Throwable e){
			// The finally block still closes the streams before this return; the ok alert shows
			// only on success.
			display.setCurrent(new Alert("fail "+e.toString()));
			return;
		}finally{
			try{
				dos.flush();
				dos.close();
				fc.close();
			}catch(Exception e){}
		}
		display.setCurrent(new Alert("ok"));
	}
	/**
	 * Reads the whole file into memory and then replays it store by store, creating any store that
	 * is missing.
	 */
	private static void importBackup()
	{
		FileConnection fc;
		DataInputStream dis;
		try{
			fc=(FileConnection)Connector.open(DownLoad.path,Connector.READ);
		}catch(Throwable e){return;}
		try{

			InputStream iis = fc.openInputStream();
			int len = (int)fc.fileSize();
			byte[] buf = new byte[len];
			int read = len;
			while (len > 0)   len -= iis.read(buf, read-len, len);
			iis.close();
			fc.close();
			dis = new DataInputStream(new ByteArrayInputStream(buf));
			byte[] data_null = {};
			while(true){
				String recordname;
				try
				{
					recordname = dis.readUTF();
				}catch(Exception e){dis.close(); break;}
				RecordStore rs = RecordStore.openRecordStore(recordname, true);
				int recordId;
				// Reads records until the 0 end marker written by exportBackup.
				for(;(recordId=dis.readInt())>0;){
					int len_record = dis.readInt();
					while(rs.getNextRecordID()<=recordId) rs.addRecord(data_null,0,0);
					if(len_record>0){
						byte[] data = new byte[len_record];
						dis.readFully(data);
						rs.setRecord(recordId,data,0,data.length);
					}
				}
				rs.closeRecordStore();
			}
		}catch(Throwable e){
			display.setCurrent(new Alert("fail "+e.toString()));
			return;
		}
		display.setCurrent(new Alert("ok"));
	}
}
