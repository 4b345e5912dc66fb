/*
 * Holds one page template's eight index slots (name, value and parameter-type code) and renders
 * them as command text ending in a literal backslash-n. The setters fill the slots, clear resets
 * them, and the three format methods read them. Each format method first logs a template number
 * outside 0..3 and replaces it with 4, but none of them uses that number otherwise.
 */
package com.dalratix.pa.wirelessdcp;

import app.scp.log.Logger;

public class PageInfoTemplate {

	private static Logger logger = new Logger("PageInfo", true);

	private String					templateName		= null;
	private int						templateNumber		= -1;
	/**
	 * Entries stay null until clear or a setter fills them, and a null entry prints as "null" in
	 * the formatted text.
	 */
	private String[]				indexNames			= new String[8];
	private String[]				indexValues			= new String[8];
	private String[] 				indexPrmTypes		= new String[8];

	PageInfoTemplate() {
	}

	private String toPrmTypeName(String strCode) {
		// The start value 6 reaches the default case, so a code that is not a number becomes
		// "none", as does any number outside 0..5.
		int prmCode = 6;
		String prmName = "none";
		try {
			prmCode = Integer.valueOf(strCode);
		} catch (java.lang.NumberFormatException e) {
			// not a number: treated as "none"
		}
		switch(prmCode) {
		case 0:
			prmName = "any";
			break;
		case 1:
			prmName = "fader";
			break;
		case 2:
			prmName = "latchsw";
			break;
		case 3:
			prmName = "unLatch";
			break;
		case 4:
			prmName = "list";
			break;
		case 5:
			prmName = "knob";
			break;
		default:
			prmName = "none";
			break;
		}
		return prmName; 
	}


	public String formatIndexNames(int page) {
		if (templateNumber < 0 || templateNumber >= 4) {
			logger.error("out of range templateNumber:" + templateNumber);
			templateNumber = 4;
		}
		String[] names = indexNames;
		String cmdValue = "";
		int i = 0; 
		for(String name: names) {
			// The global index is page*8+i, so page 2, slot 3 gives "IndexName 19 name".
			cmdValue += "IndexName " + (page * 8 + i) +" "  + name +"\\n";
			i++;
		}
		return cmdValue;
	}

	public String formatIndexValues() {
		if (templateNumber < 0 || templateNumber >= 4) {
			logger.error("out of range templateNumber:" + templateNumber);
			templateNumber = 4;
		}

		String[] values_ = indexValues;
		String cmdValue = "IndexValues";
		for(String value: values_) {
			cmdValue +=" " + value;
		}
		return cmdValue+" \\n";
	}

	public String formatPrmTypes() {
		if (templateNumber < 0 || templateNumber >= 4) {
			logger.error("out of range templateNumber:" + templateNumber);
			templateNumber = 4;
		}
		String[] prmTypes_ = indexPrmTypes;
		String cmdValue = "IndexPrmTypes";
		for(String prm: prmTypes_) {
			cmdValue +=" " + toPrmTypeName(prm);
		}
		return cmdValue+" \\n";
	}

	public void clear() {
		templateName			= null;
		templateNumber			= -1;
		for (int i = 0; i < 8; i++) {
			setIndexName(i, "");
			setIndexValue(i, "0");
			// clear stores the name "none" rather than a code; toPrmTypeName cannot parse it, so
			// it still renders as "none".
			setIndexPrmType(i, "none");
		}
	}

	public void setIndexName(int index, String name) {
		// The index wraps modulo 8, so 11 writes slot 3; a negative index leaves a negative
		// remainder and throws ArrayIndexOutOfBoundsException.
		indexNames[index % 8] = name;
	}

	public void setTemplateName(String name) {
		templateName = name;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateNumber(int number) {
		templateNumber = number;
	}

	public void setIndexPrmType(int index, String prmType) {
		indexPrmTypes[index % 8] = prmType;
	}
	public int getTemplateNumber() {
		return templateNumber;
	}

	public void setIndexValue(int index, String value) {
		indexValues[index % 8] = value;
	}

}
