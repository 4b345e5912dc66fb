package com.dalratix.pa.wirelessdcp;

/**
 * One row of devicesetting.db: the pages, tabs and time adjusting that staff may use, the page shown
 * in each controller slot for the administrator (avc) and staff (uvc), and the controller style.
 */
public class DeviceInfo2 {
	private String productName;
	private String serialNo;
	private boolean[] pages;
	private int avc0Index;
	private int avc1Index;
	private int uvc0Index;
	private int uvc1Index;
	private int styleMode;
	private int styleAction;
	private boolean preset;
	private boolean player;
	private boolean adjustDeviceTime;

	/**
	 * The defaults of a device with no stored row: every page on, pages 1 and 2 in the two
	 * controller slots, style 1 with action 1, and no preset, player or time adjusting for staff.
	 */
	public DeviceInfo2(String productName, String serialNo) {
		this(productName, serialNo, true, true, true, true, 0, 1, 0, 1, 1, 1, false, false, false);
	}

	public DeviceInfo2(String productName, String serialNo, boolean page0, boolean page1,
			boolean page2, boolean page3, int avc0Index, int avc1Index, int uvc0Index,
			int uvc1Index, int styleMode, int styleAction, boolean preset, boolean player,
			boolean adjustDeviceTime) {
		this.productName = productName;
		this.serialNo = serialNo;
		this.pages = new boolean[] { page0, page1, page2, page3 };
		this.avc0Index = avc0Index;
		this.avc1Index = avc1Index;
		this.uvc0Index = uvc0Index;
		this.uvc1Index = uvc1Index;
		this.styleMode = styleMode;
		this.styleAction = styleAction;
		this.preset = preset;
		this.player = player;
		this.adjustDeviceTime = adjustDeviceTime;
	}

	public String getProductName() {
		return productName;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public boolean isPageEnabled(int page) {
		return pages[page];
	}

	/**
	 * avc picks the administrator's slots and slot0 the first controller tab.
	 */
	public int getIndex(boolean avc, boolean slot0) {
		if (avc) {
			return slot0 ? avc0Index : avc1Index;
		}
		return slot0 ? uvc0Index : uvc1Index;
	}

	public int getStyleMode() {
		return styleMode;
	}

	public int getStyleAction() {
		return styleAction;
	}

	/** True when staff may use the preset tab. */
	public boolean isPresetEnabled() {
		return preset;
	}

	public boolean isPlayer() {
		return player;
	}

	public boolean isAdjustDeviceTime() {
		return adjustDeviceTime;
	}
}
