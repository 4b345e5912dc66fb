package com.dalratix.pa.wirelessdcp;

import app.scp.response.OwnerType;
import app.scp.log.Logger;

/**
 * PresetInfo - container for a preset
 * Contains basic preset attribute information
 */
public class PresetInfo {
	private static Logger LOG = new Logger("PresetInfo", true);

	private String number = null;
	private String title = null;
	private String comment = null;
	private OwnerType type = null;
	
	/**
	 * PresetInfo - constructor for a preset
	 * Takes explicit attribute information used to construct this instance of a preset
	 * @param number
	 * @param title
	 * @param comment
	 * @param type
	 */
	public PresetInfo(String number, String title, String comment, OwnerType type) {
		this.number = number;
		this.title = title;
		this.comment = comment;
		this.type = type;
		
		LOG.debug("number  : " + this.number);
		LOG.debug("title   : " + this.title);
		LOG.debug("comment : " + this.comment);
	}

	/**
	 * format - returns preset name
	 * Returns concatenated string based on preset type
	 * e.g. type = preset -> "01: preset"
	 * e.g. type != preset -> "01: "
	 * @param escapePercent true to escape "%" in the result
	 * @return String
	 */
	public String format(boolean escapePercent) {
		String result;
		if (isPreinstOrUser() == true) {
			result = number + ": " + title;
		} else {
			result = number + ": ";
		}
		
		if (escapePercent) {
			//escape "%" in string
			result = result.replaceAll("%", "%%");
		}
		
		return result;
	}

	/**
	 * isPreinstOrUser - determines if preset type is factory pre-installed or created by user
	 * @return boolean
	 */
	public boolean isPreinstOrUser() {
		return ((type == OwnerType.PREINST) || (type == OwnerType.USER)) ? true : false;
	}

	/**
	 * isReserved - determines if preset type is reserved
	 * @return boolean
	 */
	public boolean isReserved() {
		return (type == OwnerType.RESERVE) ? true : false;
	}
}
