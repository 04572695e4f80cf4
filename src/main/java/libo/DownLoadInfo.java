package libo;

// One download's record, saved field by field by MIDlet.saveDownloads
class DownLoadInfo {
	String url = "";
	String file = "";	// saved file's URL
	String name = "";	// file name
	String status = "";
	/**
	 * Also the offset the next request resumes from.
	 */
	int downloaded;	// bytes
	int size;	// 0 or less: unknown
	boolean resumable;	// the server can resume
	boolean finished;
}
