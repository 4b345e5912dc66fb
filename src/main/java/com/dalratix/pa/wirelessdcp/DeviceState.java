/*
 * Holds an in-memory model of a device. It covers four template pages of eight indexed slots each
 * (value, parameter type and name), a preset list, a selected index, a demo flag, integer status
 * codes for card, playback and play mode, two directory browsers, the current song and a stack of
 * list positions. Global slot numbers 0..31 are routed to a page by dividing by INDEX_SIZE before
 * delegating. Page getters also accept PAGE_COUNT as an extra page, which, like demo mode, yields
 * placeholder text. initialize fills sample data and ends with loadDefaults, while reset,
 * onSdcardRemoved and resetPlayback return parts of the state to constructor values.
 */
package com.dalratix.pa.wirelessdcp;

import app.scp.log.Logger;
import app.scp.response.OwnerType;
import java.util.ArrayList;

public class DeviceState {
	public int getPageTemplateNumber(int pageIndex) {
		// The upper bound is inclusive, unlike in the setters, so the extra page PAGE_COUNT can be
		// queried; anything outside 0..PAGE_COUNT logs an error and returns -1.
		if (pageIndex < 0 || pageIndex > PAGE_COUNT) {
			log.error("out of range pageIndex:" + pageIndex);
			return -1;
		}
		// the extra page past the last template page always reports 4
		if (pageIndex == PAGE_COUNT) 
			return PAGE_COUNT;
		else
			return pages[pageIndex].getTemplateNumber();
	}
	/**
	 * Page objects are cleared in place rather than replaced, and every other field returns to the
	 * value the constructor gives it, including sdCardStatus 2 and selectedIndex -1.
	 */
	public void reset() {
		for (int i = 0; i < PAGE_COUNT; i++)
			pages[i].clear();
		presets.clear();
		selectedIndex = -1;
		demoMode = false;
		sdCardStatus = 2;
		playStatus = 1;
		playMode = 1;
		folderBrowser.reset();
		songBrowser.reset();
		player.reset();
		positionStack.clear();
	}
	public void setPageTemplate(int pageIndex, int number) {
		log.debug("called pageIndex:" + pageIndex + " number:" + number);
		// Only real pages 0..PAGE_COUNT-1 are writable; the extra page has no backing object.
		if (pageIndex < 0 || pageIndex >= PAGE_COUNT) {
			log.error("out of range pageIndex:" + pageIndex);
			return;
		}
		pages[pageIndex].setTemplateNumber(number);
	}
	public void setIndexName(int index, String name) {
		log.debug("called index:" + index + " buff:" + name);
		if (index < 0 || index >= INDEX_COUNT) {
			log.error("out of range index:" + index);
			return;
		}
		// escape backslashes and quotes
		if (name != null) {
			// replaceAll treats both arguments as regex and replacement syntax, so this turns each
			// single backslash into two. It must run before the quote steps, or the backslashes
			// they add would be doubled again. For example, a"b becomes a\"b and a\b becomes a\\b.
			name = name.replaceAll("\\\\", "\\\\\\\\");
			name = name.replaceAll("\"", "\\\\\"");
			name = name.replaceAll("'", "\\\\'");
		}
		// The page is found by integer division, e.g. index 13 / 8 = page 1, but the page receives
		// the global index, not the offset within the page.
		int pageIndex = index / INDEX_SIZE;
		pages[pageIndex].setIndexName(index, name);
	}
	public void addPreset(PresetInfo preset) {
		presets.add(preset);
	}
	public void pushListPosition(Coordinates p) {
		positionStack.add(p);
	}
	public void loadSongList(String pathname) {
		// The descriptor's filenum=10 matches the ten entries Song1.mp3..Song10.mp3 added at
		// positions 0..9 below.
		browseSongs("dirpath=" + pathname + "|" +
				"dirname=|subdirnum=0|filenum=10");
		for (int i = 0; i < 10; i++)
			addSong(i, "Song" + (i + 1) + ".mp3");
	}
	public void initialize(String templateA, String templateB,
			String templateC, String templateD) {
		// Page i gets template number i, so pages 0..3 report template numbers 0..3.
		for (int i = 0; i < PAGE_COUNT; i++)
			setPageTemplate(i, i);
		setPageName(0, templateA);
		setPageName(1, templateB);
		setPageName(2, templateC);
		setPageName(3, templateD);
		// Sample values by global index: 0-3 and 8-11 get "100", slots 4-7 get 10/20/30/40, 12
		// gets "20", 13-15 and 20-23 get "-", and 16-19 and 24-31 fall to "0".
		for (int i = 0; i < INDEX_COUNT; i++) {
			String value;
			switch (i) {
			case 0: case 1: case 2: case 3: case 8: case 9: case 10: case 11:
				value = "100";
				break;
			case 4:
				value = "10";
				break;
			case 5: case 12:
				value = "20";
				break;
			case 6:
				value = "30";
				break;
			case 7:
				value = "40";
				break;
			case 13: case 14: case 15: case 20: case 21: case 22: case 23:
				value = "-";
				break;
			default:
				value = "0";
			}
			setIndexValue(i, value);
		}
		// Slots 4-7 and 12 get type "1", 13-15 and 20-23 get "6", and all remaining slots get "2".
		for (int i = 0; i < INDEX_COUNT; i++) {
			String paramType;
			switch (i) {
			case 4: case 5: case 6: case 7:
			case 12:
				paramType = "1";
				break;
			case 20: case 21: case 22: case 23:
				paramType = "6";
				break;
			case 13: case 14: case 15:
				paramType = "6";
				break;
			default:
				paramType = "2";
			}
			setIndexParamType(i, paramType);
		}
		// Names cycle Lobby, Bar, Hall, Patio over slots 0-11, with 12 as Lobby again; the "-"
		// slots match the value loop, and 16-19 and 24-31 get SAMPLE000. Names pass through
		// setIndexName, so the escaping applies.
		for (int i = 0; i < INDEX_COUNT; i++) {
			String name;
			switch (i) {
			case 0: case 4: case 8: case 12:
				name = "Lobby";
				break;
			case 1: case 5: case 9:
				name = "Bar";
				break;
			case 2: case 6: case 10:
				name = "Hall";
				break;
			case 3: case 7: case 11:
				name = "Patio";
				break;
			case 13: case 14: case 15: case 20: case 21: case 22: case 23:
				name = "-";
				break;
			default:
				name = "SAMPLE000";
			}
			setIndexName(i, name);
		}
		// Creates 50 presets with ids "01".."50" and names "Preset 01".."Preset 50"; the list is
		// not cleared first, so a second call appends another 50.
		for (int i = 0; i < USER_COUNT; i++)
			addPreset(new PresetInfo(String.format("%02d", i + 1),
					String.format("Preset %02d", i + 1), "", OwnerType.USER));
		// Moves the selection from the constructor's -1 to the first entry.
		selectedIndex = 0;
		loadDefaults();
	}
	public String getIndexNames(int pageIndex) {
		log.debug("called pageIndex:" + pageIndex);
		if (pageIndex < 0 || pageIndex > PAGE_COUNT) {
			log.error("out of range pageIndex:" + pageIndex);
			return null;
		}
		String buff;
		// Demo mode or the extra page gives INDEX_SIZE lines "IndexName i -", each ending in a
		// literal backslash and n, since "\\n" is two characters and not a newline.
		if (!demoMode && pageIndex != PAGE_COUNT) {
			buff = pages[pageIndex].formatIndexNames(pageIndex);
		} else {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < INDEX_SIZE; i++)
				b.append("IndexName " + i + " -\\n");
			buff = b.toString();
		}
		return buff;
	}
	public void clearPresets() {
		presets.clear();
	}
	public void setIndexParamType(int index, String value) {
		log.debug("called index:" + index + " buff:" + value);
		if (index < 0 || index >= INDEX_COUNT) {
			log.error("out of range index:" + index );
			return;
		}
		int pageIndex = index / INDEX_SIZE;
		pages[pageIndex].setIndexPrmType(index, value);
	}
	/**
	 * Reset handlers run before parsing, so the player sees the message with cleared state; a null
	 * message throws at equals.
	 */
	public void updateCurrentSong(String message) {
		if (message.equals("sdcard is not inserted"))
			onSdcardRemoved();
		if (message.equals("song is not set up"))
			resetPlayback();
		player.parse(message);
	}
	public String getIndexParamTypes(int pageIndex) {
		log.debug("called pageIndex:" + pageIndex);
		if (pageIndex < 0 || pageIndex > PAGE_COUNT) {
			log.error("out of range pageIndex:" + pageIndex);
			return null;
		}
		// The placeholder is "IndexPrmTypes" followed by eight " -" and a literal backslash-n.
		if (!demoMode && pageIndex != PAGE_COUNT) {
			return pages[pageIndex].formatPrmTypes(); 
		} else {
			StringBuilder b = new StringBuilder();
			b.append("IndexPrmTypes");
			for (int i = 0; i < INDEX_SIZE; i++)
				b.append(" -");
			b.append(" \\n");
			return b.toString();
		}
	}
	/**
	 * Returns the live list, so changes made by callers alter this state.
	 */
	public ArrayList<PresetInfo> getPresets() {
		return presets;
	}
	public void setIndexValue(int index, String value) {
		log.debug("called index:" + index + " buff:" + value);
		if (index < 0 || index >= INDEX_COUNT) {
			log.error("out of range index:" + index);
			return;
		}
		int pageIndex = index / INDEX_SIZE;
		pages[pageIndex].setIndexValue(index, value);
	}
	public void browseDirectory(String arg) {
		folderBrowser.parse(arg);
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public String getIndexValues(int pageIndex) {
		log.debug("called pageIndex:" + pageIndex);
		if (pageIndex < 0 || pageIndex > PAGE_COUNT) {
			log.error("out of range pageIndex:" + pageIndex);
			return null;
		}
		String buff;
		// The page formatter gets no page index here, unlike formatIndexNames.
		if (!demoMode && pageIndex != PAGE_COUNT) {
			buff = pages[pageIndex].formatIndexValues();
		} else {
			StringBuilder b = new StringBuilder();
			b.append("IndexValues");
			for (int i = 0; i < INDEX_SIZE; i++)
				b.append(" -");
			b.append(" \\n");
			buff = b.toString();
		}
		return buff;
	}
	public void setPageName(int pageIndex, String title) {
		if (pageIndex < 0 || pageIndex >= PAGE_COUNT) {
			log.error("out of range pageIndex:" + pageIndex);
			return;
		}
		pages[pageIndex].setTemplateName(title);
	}
	public void browseSongs(String arg) {
		songBrowser.parse(arg);
	}
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	public void addSongEntry(int index, String name) {
		folderBrowser.setEntryValue(false, index, name);
	}
	public void setPlayMode(String arg) {
		// A null or unrecognised argument falls back to mode 1, whereas setPlayStatus leaves the
		// status unchanged; for example "playmode=all" gives 3.
		int mode = 1;
		if (arg != null) {
			if (arg.equals("playmode=one"))
				mode = 1;
			else if (arg.equals("playmode=repeat one"))
				mode = 2;
			else if (arg.equals("playmode=all"))
				mode = 3;
			else if (arg.equals("playmode=repeat all"))
				mode = 4;
			else if (arg.equals("playmode=shuffle"))
				mode = 5;
		}
		playMode = mode;
	}
	public String[] getAllPageNames() {
		// The extra slot at PAGE_COUNT is null, so the array lines up with getPageTemplateNumbers.
		String[] names = new String[PAGE_COUNT + 1];
		for (int i = 0; i < PAGE_COUNT; i++)
			names[i] = pages[i].getTemplateName();
		names[PAGE_COUNT] = null;
		return names;
	}
	public String getPlayingDirName() {
		return player.getDirName();
	}
	public void loadFolder(int index) {
		// For index 2 this sends "dirpath=0/2|dirname=Folder3|subdirnum=0|filenum=10", then fills
		// folderBrowser, not songBrowser, with ten songs.
		browseDirectory("dirpath=0/" + index + "|" +
				"dirname=Folder" + (index + 1) + "|subdirnum=0|" +
				"filenum=10");
		for (int i = 0; i < 10; i++)
			addSongEntry(i, "Song" + (i + 1) + ".mp3");
	}
	public void addFolderEntry(int index, String name) {
		folderBrowser.setEntryValue(true, index, name);
	}
	public void setPlayStatus(String arg) {
		// "status=" and "operation=" forms are synonyms; a null argument skips the checks and sets
		// 1.
		int status = 1;
		if (arg != null) {
			if (arg.equals("status=play") || arg.equals("operation=play"))
				status = 2;
			else if (arg.equals("status=pause") || arg.equals("operation=pause"))
				status = 3;
			else if (arg.equals("status=stop") || arg.equals("operation=stop"))
				status = 1;
			else
				// unknown messages leave the status unchanged
				return;
		}
		playStatus = status;
	}
	public String getPlayingDirPath() {
		return player.getDirPath();
	}
	public void addSong(int index, String name) {
		songBrowser.setEntryValue(false, index, name);
	}
	public int getPlayingFileIndex() {
		return player.getFileIndex();
	}
	public String getPlayingFileName() {
		return player.getFileName();
	}
	public int getPlayStatus() {
		return playStatus;
	}
	public int getCurrentTrackIndex() {
		String p0 = folderBrowser.getPathString();
		String p1 = player.getDirPath();
		// The comparison is null-safe, and two null paths count as a match; any mismatch gives -1.
		boolean eq = p0 == null ? p1 == null : p0.equals(p1);
		if (eq)
			return player.getFileIndex();
		return -1;
	}
	public ArrayList<TextHolder> getFolderFiles() {
		return folderBrowser.getFiles();
	}
	public String getFolderName() {
		return folderBrowser.getDirName();
	}
	public String getParentFolderPath() {
		return folderBrowser.getParentPath();
	}
	public String getSelectedDirPath() {
		return folderBrowser.getPathString();
	}
	public ArrayList<TextHolder> getFolderSubDirs() {
		return folderBrowser.getSubDirs();
	}
	public int getSdCardStatus() {
		return sdCardStatus;
	}
	public ArrayList<TextHolder> getSongList() {
		return songBrowser.getFiles();
	}
	public int getPlayMode() {
		return playMode;
	}
	public int[] getPageTemplateNumbers() {
		// This holds PAGE_COUNT + 1 entries, and the last one is always 4 (see getPageTemplateNumber).
		int[] counts = new int[PAGE_COUNT + 1];
		for (int i = 0; i < counts.length; i++)
			counts[i] = getPageTemplateNumber(i);
		return counts;
	}
	public boolean isDemoMode() {
		return demoMode;
	}
	public Coordinates popListPosition() {
		// An empty stack yields a fresh (0, 0) rather than failing; otherwise the top entry's
		// fields are copied into a new object and that entry is removed.
		Coordinates r = new Coordinates();
		int size = positionStack.size();
		if (size == 0) {
			r.index = 0;
			r.top = 0;
		} else {
			Coordinates p = positionStack.get(size - 1);
			r.index = p.index;
			r.top = p.top;
			positionStack.remove(size - 1);
		}
		return r;
	}
	public void clearDemoMode() {
		demoMode = false;
	}
	public void loadDefaults() {
		// Root "0" is described with ten subdirectories Folder1..Folder10 and ten songs.
		browseDirectory("dirpath=0|dirname=|subdirnum=10|filenum=10");
		for (int i = 0; i < 10; i++)
			addFolderEntry(i, "Folder" + (i + 1));
		for (int i = 0; i < 10; i++)
			addSongEntry(i, "Song" + (i + 1) + ".mp3");
	}
	public void enableDemoMode() {
		// Each slot is overwritten before the flag is set; clearDemoMode only resets the flag and
		// leaves these placeholder values in place.
		for (int i = 0; i < PAGE_COUNT; i++) {
			// Every page now reports template number 4, the same as the extra page.
			setPageTemplate(i, PAGE_COUNT);
			setPageName(i, "");
		}
		for (int i = 0; i < INDEX_COUNT; i++) {
			setIndexValue(i, "-");
			setIndexParamType(i, "6");
			setIndexName(i, "-");
		}
		demoMode = true;
	}
	/**
	 * Package-private, so instances come only from this package.
	 */
	DeviceState() {
		pages = new PageInfoTemplate[PAGE_COUNT];
		for (int i = 0; i < PAGE_COUNT; i++)
			pages[i] = new PageInfoTemplate();
		presets = new ArrayList<PresetInfo>();
		selectedIndex = -1;
		demoMode = false;
		sdCardStatus = 2;
		playStatus = 1;
		playMode = 1;
		folderBrowser = new DirectoryNode();
		songBrowser = new DirectoryNode();
		player = new SongInfo();
		positionStack = new ArrayList<Coordinates>();
	}
	public void onSdcardRemoved() {
		// Only removal of the card switches sdCardStatus to 1; resetPlayback leaves it as it is.
		sdCardStatus = 1;
		playStatus = 1;
		playMode = 1;
		folderBrowser.reset();
		songBrowser.reset();
		player.reset();
		positionStack.clear();
	}
	public void resetPlayback() {
		playStatus = 1;
		playMode = 1;
		folderBrowser.reset();
		songBrowser.reset();
		player.reset();
		positionStack.clear();
	}
	/**
	 * Restores 2, the value from the constructor and reset.
	 */
	public void resetSdCardStatus() {
		sdCardStatus = 2;
	}
	private static Logger log = new Logger("DeviceInfo", true);
	private static final int PAGE_COUNT = 4;
	private static final int INDEX_SIZE = 8;
	private static final int USER_COUNT = 50;
	/**
	 * 4 × 8 = 32 slots, so valid global indices run 0..31.
	 */
	private static final int INDEX_COUNT = PAGE_COUNT * INDEX_SIZE;
	private PageInfoTemplate[] pages;
	private ArrayList<PresetInfo> presets;
	/**
	 * -1 until initialize sets it to 0; setSelectedIndex does not validate.
	 */
	private int selectedIndex;
	private boolean demoMode;
	private int sdCardStatus;
	/**
	 * Set by setPlayStatus: 1 for stop, 2 for play, 3 for pause.
	 */
	private int playStatus;
	/**
	 * Set by setPlayMode as 1..5.
	 */
	private int playMode;
	private DirectoryNode folderBrowser;
	private DirectoryNode songBrowser;
	private SongInfo player;
	/**
	 * Used as a LIFO stack whose last element is the top.
	 */
	private ArrayList<Coordinates> positionStack;
}
