/*
 * Holds the current song location, reported as a bar-separated key=value string, which parse fills
 * in and reset clears. Fields not named in a later string keep the values from an earlier parse,
 * because parse calls reset only for null or one of the two status messages.
 */
package com.dalratix.pa.wirelessdcp;

import app.scp.log.Logger;

public class SongInfo {
	private static Logger logger = new Logger("SongInfo", true);
	String dirPath = "0";
	String dirName = null;
	int fileIndex = -1;
	String fileName = null;
	
	SongInfo() {
		
	}
	
	public String getDirName() {
		return dirName;
	}
	
	public void parse(String _info) {
		// dirpath=/21|dirname=SONG|fileindex=0|filename=DDD
		if(_info == null || _info.equals("song is not set up") || _info.equals("sdcard is not inserted")) {
			logger.debug("not set up");
			this.reset();
			return;
		}
		// split takes a regex, so the bar is escaped. Each substring length equals its key's
		// length, so dirpath=/21 gives /21.
		String[] info = _info.split("\\|");
		for (int i = 0; i < info.length; i++) {
			if (info[i].startsWith("dirpath=")) {
				this.dirPath = info[i].substring(8);
			} else if (info[i].startsWith("dirname=")) {
				this.dirName = info[i].substring(8);
			} else if (info[i].startsWith("fileindex=")) {
				String target = info[i].substring(10);
				try {
					this.fileIndex = Integer.valueOf(target);
				} catch (NumberFormatException e) {
					// A non-numeric index becomes 0, unlike the -1 that reset uses.
					this.fileIndex = 0;
				}
			} else if (info[i].startsWith("filename=")) {
				this.fileName = info[i].substring(9);
			}
		}
		
		// rootのときは空白にしとく
		if(this.dirPath.equals("0")) {
			this.dirName = "";
		}
		logger.debug("parse dirPath   : " + this.dirPath);
		logger.debug("parse dirName   : " + this.dirName);
		logger.debug("parse fileIndex : " + this.fileIndex);
		logger.debug("parse fileName  : " + this.fileName);
		
	}
	public String getDirPath() {
		return dirPath;
	}
	public int getFileIndex() {
		return fileIndex;
	}
	public String getFileName() {
		return fileName;
	}
	public void reset() {
		dirPath = "0";
		dirName = null;
		fileIndex = -1;
		fileName = null;
	}
}
