package com.dalratix.pa.wirelessdcp;

/**
 * One row of the settings list: a title with an optional subtitle, or a section separator.
 */
class MenuItem2 {
	private String title;
	private String subTitle;
	private boolean separator;

	MenuItem2(String title, String subTitle) {
		this(title, subTitle, false);
	}

	MenuItem2(String title, String subTitle, boolean separator) {
		this.title = title;
		this.subTitle = subTitle;
		this.separator = separator;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public boolean isSeparator() {
		return separator;
	}
}
