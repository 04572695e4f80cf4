package libo;

// One download's record, saved field by field by MIDlet.saveDownloads
class DownLoadInfo {
	String a = "";	// URL
	String b = "";	// saved file's URL
	String c = "";	// file name
	String d = "";	// status
	int b_2;	// bytes downloaded
	int a_3;	// total size, 0 or less: unknown
	boolean a_4;	// the server can resume
	boolean b_3;	// finished
}
