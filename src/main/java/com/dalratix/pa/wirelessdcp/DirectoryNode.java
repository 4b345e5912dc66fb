/*
 * Holds one directory listing decoded from a pipe-separated string: a numeric path, a directory
 * name, and lists of subdirectory and file entries whose counts come from that string. parse fills
 * this state, setEntryValue then names the entries by index, and the getters read the path, parent
 * path, name and lists back. reset returns everything to the root path "0" with no name and no
 * entries; the constructor calls it, so a fresh node starts there.
 */
package com.dalratix.pa.wirelessdcp;

import java.util.ArrayList;

import app.scp.log.Logger;

//パスとファイル情報を保持するクラス
public class DirectoryNode {
	private static Logger LOG = new Logger("DirectoryPath", true);

	/**
	 * Path segments as integers; reset leaves it as [0], which getDirName treats as the root.
	 */
	private ArrayList<Integer> dirPath;
	private String dirName;
	/**
	 * Placeholder entries created by parse from the "subdirnum=" count, named afterwards through
	 * setEntryValue.
	 */
	private ArrayList<TextHolder> subDirs;
	private ArrayList<TextHolder> files;

	DirectoryNode() {
		this.dirPath = new ArrayList<Integer>();
		this.subDirs = new ArrayList<TextHolder>();
		this.files = new ArrayList<TextHolder>();
		this.reset();
	}

	public String getPathString() {
		String pathString = "";

		for (int i = 0; i < this.dirPath.size(); i++) {
			pathString += this.dirPath.get(i).toString();
			if (i < this.dirPath.size() - 1)
				pathString += "/";
		}

		return pathString;
	}

	public void parse(String fullString) {
		if (fullString == null) {
			LOG.log("fullString null");
		} else {
			// The separator is escaped because split takes a regular expression, where a bare "|"
			// would match the empty string.
			String[] lines = fullString.split("\\|");

			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("dirpath=")) {
					String path = lines[i].substring(8);

					this.dirPath.clear();
					String[] parts = path.split("/");
					if (parts != null) {
						for (int j = 0; j < parts.length; j++) {
							try {
								this.dirPath.add(Integer.valueOf(parts[j]));
							}
							catch (NumberFormatException localNumberFormatException1) {
								// A segment that is not a number is kept as 0, so "dirpath=1/x/3"
								// gives [1, 0, 3].
								this.dirPath.add(Integer.valueOf(0));
							}
						}
					} else {
						this.dirPath.add(Integer.valueOf(0));
					}
				} else if (lines[i].startsWith("dirname=")) {
					this.dirName = lines[i].substring(8);
				} else if (lines[i].startsWith("subdirnum=")) {
					String sub = lines[i].substring(10);
					int subDirNumber = 0;
					try {
						subDirNumber = Integer.valueOf(sub).intValue();
					} catch (NumberFormatException localNumberFormatException2) {
						subDirNumber = 0;
					}

					this.subDirs.clear();
					// Each "subdirnum=" line replaces the list with that many empty holders; a
					// count that fails to parse gives none.
					for (int j = 0; j < subDirNumber; j++) {
						this.subDirs.add(new TextHolder());
					}
				} else if (lines[i].startsWith("filenum=")) {
					String fil = lines[i].substring(8);
					int fileNumber = 0;
					try {
						fileNumber = Integer.valueOf(fil).intValue();
					} catch (NumberFormatException localNumberFormatException3) {
						fileNumber = 0;
					}

					this.files.clear();
					for (int j = 0; j < fileNumber; j++) {
						this.files.add(new TextHolder());
					}
				}
			}
			LOG.log("dirName   : " + this.dirName);
			LOG.log("subDirNum : " + this.subDirs.size());
			LOG.log("fileNum   : " + this.files.size());
		}
	}

	/**
	 * Returns false when the index is outside the chosen list, so names must come after parse has
	 * sized the lists.
	 */
	public boolean setEntryValue(boolean isDir, int index, String name) {
		ArrayList<TextHolder> entries = isDir ? this.subDirs : this.files;
		if (index < 0 || index >= entries.size()) {
			return false;
		}
		TextHolder holder = entries.get(index);

		if (holder != null) {
			holder.setTitle(name);
		}
		return holder != null;
	}

	public ArrayList<TextHolder> getFiles() {
		return this.files;
	}

	public String getDirName() {
		String dirName = null;
		// Only a path below the root reports its name: [0] gives null, [0, 2] gives the parsed
		// name.
		if (this.dirPath.size() > 1) {
			dirName = this.dirName;
		}
		return dirName;
	}

	public String getParentPath() {
		String parentPath = "";

		// Joins every segment but the last, e.g. [0, 2, 5] gives "0/2" and [0] gives "".
		for (int i = 0; i < this.dirPath.size() - 1; i++) {
			parentPath = parentPath + this.dirPath.get(i).toString();
			if (i < this.dirPath.size() - 2)
				parentPath = parentPath + "/";
		}
		return parentPath;
	}

	public ArrayList<TextHolder> getSubDirs() {
		return this.subDirs;
	}

	public void reset() {
		this.dirPath.clear();
		this.dirPath.add(Integer.valueOf(0));

		this.dirName = null;
		this.subDirs.clear();
		this.files.clear();
	}
}
