/*
 * Turns one text reply line from a device control link into typed fields and yes/no queries about
 * it. parseResponse splits the line into an announce word, a command word and an argument string.
 * handleKeys maps the two words onto the cmdAnnounce, cmdBasic, cmdExtend and cmdNotify enums.
 * splitArgs tokenizes the rest into argArray, and dispatchResponse passes it to one parse method,
 * which fills one holder object such as devInfo or addrParam. The public is…/get… methods then
 * read those enums and holders, so they return meaningful results only after parseResponse has
 * run.
 */
package app.scp.response;

import app.scp.log.Logger;
import com.dalratix.pa.wirelessdcp.PresetInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScpCmdResponse {
	
	private static Logger log = new Logger("ScpCmdResponse", true);
	
	/**
	 * Announce word of the reply (OK, OKm, ERROR, NOTIFY); it stays NONE when the first word is
	 * unrecognised, and parseResponse then returns false.
	 */
	protected ResultCode cmdAnnounce = ResultCode.NONE;
	/**
	 * Set only for OK, OKm and ERROR replies, from the same second word as cmdExtend; at most one
	 * of the two leaves NONE because their word lists differ.
	 */
	protected RequestType cmdBasic = RequestType.NONE;
	protected InfoType cmdExtend = InfoType.NONE;
	/**
	 * Set only for NOTIFY replies; cmdBasic and cmdExtend are left untouched in that case, so on a
	 * new instance they stay NONE.
	 */
	protected CommandCategory cmdNotify = CommandCategory.NONE;
	/**
	 * Filled only by parseErrorCode for ERROR replies; an unrecognised error word leaves the
	 * previous value in place.
	 */
	protected ErrorCode errorCode = ErrorCode.NONE;
	/**
	 * The holder fields below stay null until the matching parse method runs, and each is created
	 * once and then reused, so a second parseResponse on the same instance overwrites some fields
	 * and keeps others (extraArgs keeps growing).
	 */
	protected AddrParam addrParam = null;
	protected DevInfo devInfo = null;
	protected DevStatus devStatus = null;
	protected ScpMode scpMode = null;
	protected Event event = null;
	protected SsNum ssNum = null;
	protected SsInfo ssInfo = null;
	protected SsRecall ssRecall = null;
	protected SsCurrent ssCurrent = null;

	/** スペースで分割した引数です */
	private ArrayList<String> argArray = null;
	
	/**
	 * Instances are created only by subclasses or by classes in the same package, which then call
	 * parseResponse.
	 */
	protected ScpCmdResponse() {
	}

	/** 受信した応答の種類に応じて argArray を解析します */
	private void dispatchResponse() {
		// Announce別に処理を分岐します
		if (argArray == null) {
			log.error("arg null");
			return;
		}

		// OK and OKm replies are handled the same way; the basic command checks come first, and
		// the extended ones are reached only when cmdBasic is NONE or a basic command without a
		// parser, such as getn.
		if ( (cmdAnnounce==ResultCode.OK) || (cmdAnnounce==ResultCode.OKM)) {
			// "OK" または "OKm" を受信しました
			log.debug("OK or OKM");
			if ( cmdBasic == RequestType.DEVSTATUS ){
				log.debug("cmdBasic:DEVSTATUS");
				parseDevStatus();
			} else if ( cmdBasic == RequestType.SCPMODE ){
				log.debug("cmdBasic:SCPMODE");
				parseScpMode();
			} else if ( ( cmdBasic == RequestType.GET ) || ( cmdBasic == RequestType.GETT ) || 
						( cmdBasic == RequestType.SET) ) {
				log.debug("cmdBasic:GET or GETT or SET");
				// GET, GETT and SET replies all share the address layout, so one parser serves all
				// three.
				parseAddressArgs();
			} else if ( cmdBasic == RequestType.SSCURRENT ) {
				log.debug("cmdBasic:SSCURRENT");
				parseSsCurrent();
			} else if ( cmdBasic == RequestType.SSRECALL ) {
				log.debug("cmdBasic:SSRECALL");
				parseSsRecall();
			} else if ( cmdExtend == InfoType.DEVINFO ) {
				log.debug("cmdExtend:DEVINFO");
				parseDevInfo();
			} else if ( cmdExtend == InfoType.EVENT ) {
				log.debug("cmdExtend:EVENT");
				parseEvent();
			} else if ( cmdExtend == InfoType.SSNUM ) {
				log.debug("cmdExtend:SSNUM");
				parseSsNum();
			} else if ( cmdExtend == InfoType.SSINFO ) {
				log.debug("cmdExtend:SSINFO");
				parseSsInfo();
			}
		} else if ( cmdAnnounce == ResultCode.NOTIFY ){
			// "NOTIFY" を受信しました
			log.debug("cmdNotify:" + cmdNotify);
			// NOTIFY replies are routed by cmdNotify alone; categories without a branch here, such
			// as setn or mtr, leave every holder untouched.
			if ( cmdNotify == CommandCategory.DEVSTATUS ) {
				parseDevStatus();
			} else if ( cmdNotify == CommandCategory.SET ) {
				parseAddressArgs();
			} else if ( cmdNotify == CommandCategory.SSCURRENT ) {
				parseSsCurrent();
			} else if ( cmdNotify == CommandCategory.EVENT) {
				parseEvent();
			}
		} else if ( cmdAnnounce == ResultCode.ERROR ){
			// "ERROR" を受信しました
			log.debug("cmdAnnounce:" + cmdAnnounce);
			// For ERROR replies cmdBasic or cmdExtend still records which command failed, and
			// isBusySet and isInvalidArgumentEvent rely on that together with errorCode.
			parseErrorCode();
		}
	}

	/** argArray からサブアドレスを取り出して変数に分けます */
	private void parseAddressArgs() {
		int i = 0;
		
		// At least three arguments are required. ["a", "1", "2", "v"] gives address "a", X "1",
		// Y "2" and extraArgs ["v"]. With exactly three arguments extraArgs stays null, so
		// the isGet...Address and isSetNotify checks return false.
		if ( ( argArray == null) || ( argArray.size()<3 ) ){
			log.error("arg null");
			return;
		}
		// The address plus the X and Y sub-addresses take the first three slots, so extra
		// arguments start at index 3.
		final int maxSubAddress = 3;
		
		// A new AddrParam is made only on first use; on later calls the existing object is reused,
		// and its fields are overwritten.
		if ( addrParam == null ) {
			addrParam = new AddrParam();
		}
		
		// サブアドレスを取り出し
		// サブアドレスは3個取り出し、
		// 残りはすべてextraArgs[] に格納します。
		for ( i=0; i<argArray.size(); i++ ) {
			log.debug("argArray.get(" + i + "):" + argArray.get(i));
		}
		addrParam.address = argArray.get(0);
		addrParam.subAddressX = argArray.get(1);
		addrParam.subAddressY = argArray.get(2);
		
		if ( argArray.size()>maxSubAddress ) {
			for ( i=maxSubAddress; i<argArray.size(); i++ ){
				// extraArgs is created lazily, so it stays null, rather than empty, when there are
				// exactly three arguments.
				if ( addrParam.extraArgs == null ) addrParam.extraArgs = new ArrayList<String>();
				addrParam.extraArgs.add(argArray.get(i));
			}
		}
	}

	/** argArray を解析します (devinfo) */
	private void parseDevInfo() {
		PropertyKey e = PropertyKey.NONE;
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg null");
			return;
		}
		
		if ( devInfo == null ) {
			devInfo = new DevInfo();
		}
		// The first argument selects the property; tag matching is exact and case-sensitive.
		String str = argArray.get(0);
		if ( str.equals("protocolver") ){
			e = PropertyKey.PROTOCOLVER;
		} else if ( str.equals("paramsetver") ) {
			e = PropertyKey.PARAMSETVER;
		} else if ( str.equals("version") ) {
			e = PropertyKey.VERSION;
		} else if ( str.equals("version_a") ) {
			e = PropertyKey.VERSIONA;
		} else if ( str.equals("version_b") ) {
			e = PropertyKey.VERSIONB;
		} else if ( str.equals("version_c") ) {
			e = PropertyKey.VERSIONC;
		} else if ( str.equals("version_d") ) {
			e = PropertyKey.VERSIOND;
		} else if ( str.equals("version_e") ) {
			e = PropertyKey.VERSIONE;
		} else if ( str.equals("productname") ) {
			e = PropertyKey.PRODUCTNAME;
		} else if ( str.equals("manufacturer") ) {
			e = PropertyKey.MANUFACTURER;
		} else if ( str.equals("serialno") ) {
			e = PropertyKey.SERIALNO;
		} else if ( str.equals("category") ) {
			e = PropertyKey.CATEGORY;
		} else if ( str.equals("deviceid") ) {
			e = PropertyKey.DEVICEID;
		} else if ( str.equals("devicename") ) {
			e = PropertyKey.DEVICENAME;
		} else if ( str.equals("description") ) {
			e = PropertyKey.DESCRIPTION;
		} else if ( str.equals("inputport") ) {
			e = PropertyKey.INPUTPORT;
		} else if ( str.equals("outputport") ) {
			e = PropertyKey.OUTPUTPORT;
		} else if ( str.equals("inputch") ) {
			e = PropertyKey.INPUTCH;
		} else if ( str.equals("mixbus") ) {
			e= PropertyKey.MIXBUS;
		} else if ( str.equals("matrixbus") ) {
			e = PropertyKey.MATRIXBUS;
		} else if ( str.equals("myslot") ) {
			e = PropertyKey.MYSLOT;
		} else if ( str.equals("pcslot") ) {
			e = PropertyKey.PCSLOT;
		} else if ( str.equals("hcslot") ) {
			e = PropertyKey.HCSLOT;
		} else if ( str.equals("gpi") ) {
			e = PropertyKey.GPI;
		} else if ( str.equals("gpo") ) {
			e = PropertyKey.GPO;
		} else {
			// An unknown tag returns before propertyKey is set, so devInfo exists but keeps its
			// earlier key (NONE on a new instance), and no values are stored.
			log.error("illegal tagName:" + str);
			return;
		}
		devInfo.propertyKey = e;

		// All arguments after the tag go into propertyValues; for "OK devinfo serialno ABC123" the
		// key is SERIALNO and the values are ["ABC123"]. With a lone tag the list stays null.
		if ( argArray.size()>1 ) {
			for ( int i=1; i<argArray.size(); i++ ){
				if ( devInfo.propertyValues == null ) devInfo.propertyValues = new ArrayList<String>();
				devInfo.propertyValues.add(argArray.get(i));
			}
		}
	}

	/** argArray を解析します (devstatus) */
	private void parseDevStatus() {
		// Same layout as parseDevInfo: the first argument is the status tag and the rest are
		// values; for "NOTIFY devstatus runmode emergency" the key is RUNMODE and the values are
		// ["emergency"].
		StatusItem e = StatusItem.NONE;
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg = null");
			return;
		}
		
		if ( devStatus == null ) {
			devStatus = new DevStatus();
		}
		String str = argArray.get(0);
		if ( str.equals("runmode") ) {
			e = StatusItem.RUNMODE;
		} else if (str.equals("error") ) {
			e = StatusItem.ERROR;
		} else if (str.equals("fs") ) {
			e = StatusItem.FS;
		} else if (str.equals("lockstatus") ) {
			e = StatusItem.LOCKSTATUS;
		} else if (str.equals("power1") ) {
			e = StatusItem.POWER1;
		} else if (str.equals("power2") ) {
			e = StatusItem.POWER2;
		} else {
			// ここにとんだら、コードが悪い
			log.error("Else tagname");
			return;
		}
		devStatus.statusKey = e;

		if ( argArray.size()>1 ) {
			for ( int i=1; i<argArray.size(); i++ ){
				if ( devStatus.statusValues == null ) devStatus.statusValues = new ArrayList<String>();
				devStatus.statusValues.add(argArray.get(i));
			}
		}
	}

	/** argArray を解析します (error) */
	private void parseErrorCode() {
		ErrorCode e = ErrorCode.NONE;
		if ( argArray == null ){
			log.error("argArray = null");
			return;
		}
		// Only the first argument is read; for "ERROR set Busy" it is "Busy", which maps to BUSY.
		String errorStr = argArray.get(0);
		if ( errorStr == null ) {
			log.error("errorStr = null");
		} else {
			if ( errorStr.equals("UnknownCommand") ) {
				e = ErrorCode.UNKNOWNCOMMAND;
			} else if ( errorStr.equals("WrongFormat") ) {
				e = ErrorCode.WRONGFORMAT;
			} else if ( errorStr.equals("InvalidArgument") ) {
				e = ErrorCode.INVALIDARGUMENT;
			} else if ( errorStr.equals("UnknownAddress") ) {
				e = ErrorCode.UNKNOWNADDRESS;
			} else if ( errorStr.equals("UnknownEventID") ) {
				e = ErrorCode.UNKNOWNEVENTID;
			} else if ( errorStr.equals("TooLongCommand") ) {
				e = ErrorCode.TOOLONGCOMMAND;
			} else if ( errorStr.equals("AccessDenied") ) {
				e= ErrorCode.ACCESSDENIED;
			} else if ( errorStr.equals("Busy") ) {
				e = ErrorCode.BUSY;
			} else if ( errorStr.equals("ReadOnly") ) {
				e = ErrorCode.READONLY;
			} else if ( errorStr.equals("NoPermission") ) {
				e = ErrorCode.NOPERMISSION;
			} else if ( errorStr.equals("Overload") ) {
				e = ErrorCode.OVERLOAD;
			} else if ( errorStr.equals("Overflow") ) {
				e = ErrorCode.OVERFLOW;
			} else if ( errorStr.equals("TooManyFilters") ) {
				e = ErrorCode.TOOMANYFILTERS;
			} else if ( errorStr.equals("InternalError") ) {
				e = ErrorCode.INTERNALERROR;
			} else {
				// なにもしない
				return;
			}
			errorCode = e;
		}
	}

	/** ScpEvent を解析します */
	private void parseEvent() {
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg null");
			return;
		}
		
		// "event" に対する処理
		if ( event == null ){
			event = new Event();
		}
		// The first argument is the name and the optional second one is the value. Any further
		// arguments are ignored.
		event.eventName = argArray.get(0);
		if ( argArray.size()>=2 ) {
			event.eventValue = argArray.get(1);
		}
	}

	/** argArray を解析します (scpmode) */
	private void parseScpMode() {
		// The same tag-and-values layout as devstatus; for "OK scpmode keepalive 10" the key is
		// KEEPALIVE and the values are ["10"].
		ParamType e = ParamType.NONE;
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg null");
			return;
		}
		
		if ( scpMode == null ) {
			scpMode = new ScpMode();
		}
		String str = argArray.get(0);
		if ( str.equals("encoding") ) {
			e = ParamType.ENCODING;
		} else if ( str.equals("valuetype") ) {
			e = ParamType.VALUETYPE;
		} else if ( str.equals("resolution") ) {
			e = ParamType.RESOLUTION;
		} else if ( str.equals("keepalive") ) {
			e = ParamType.KEEPALIVE;
		} else {
			// ここにとんだら、コードが悪い
			log.error("Else tagname");
			return;
		}
		scpMode.paramKey = e;
		
		if ( argArray.size()>1 ) {
			for ( int i=1; i<argArray.size(); i++ ){
				if ( scpMode.paramValues == null ) scpMode.paramValues = new ArrayList<String>();
				scpMode.paramValues.add(argArray.get(i));
			}
		}
	}
	
	/** sscurrent のパラメータを保存 */
	private void parseSsCurrent() {
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg null");
			return;
		}
		if ( ssCurrent == null ) {
			ssCurrent = new SsCurrent();
		}
		// The first argument must be a decimal integer; Integer.valueOf throws
		// NumberFormatException otherwise, and nothing in this method catches it.
		ssCurrent.categoryNum = Integer.valueOf(argArray.get(0)).intValue();
		// The name is optional; with only a number, categoryName keeps its earlier value (null on
		// a new holder).
		if ( argArray.size()>=2 ) {
			ssCurrent.categoryName = argArray.get(1);
		}
	}

	/** ssinfo のパラメータを保存 */
	private void parseSsInfo() {
		if ( ( argArray == null) || ( argArray.size()<1 ) ) {
			log.error("arg null");
			return;
		}
	
		if ( ssInfo == null ) {
			ssInfo = new SsInfo();
		}
		// The number is always stored; the other four fields are set only when all five arguments
		// (number, name, owner, model, creator) are present, so a shorter reply leaves them at
		// their earlier values.
		ssInfo.categoryNum = Integer.valueOf(argArray.get(0)).intValue();
	
		if ( argArray.size()>=5 ) {
			ssInfo.categoryName = argArray.get(1);
			OwnerType e = OwnerType.NONE;
			String str = argArray.get(2);
			if ( str.equals("empty") ) {
				e = OwnerType.EMPTY;
			} else if ( str.equals("reserve") ) {
				e = OwnerType.RESERVE;
			} else if ( str.equals("preinst") ) {
				e = OwnerType.PREINST;
			} else if ( str.equals("user") ) {
				e = OwnerType.USER;
			}
			// An owner word not listed above is stored as OwnerType.NONE.
			ssInfo.categoryOwner = e;
			ssInfo.categoryModel = argArray.get(3);
			ssInfo.categoryCreator = argArray.get(4);
		}	
	}

	/** ssnum のカテゴリ数を保存 */
	private void parseSsNum() {
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg null");
			return;
		}
	
		if ( ssNum == null ) {
			ssNum = new SsNum();
		}
		// Only the category count is kept; any further arguments are ignored.
		ssNum.categoryNum = Integer.valueOf(argArray.get(0)).intValue();
	}

	/** ssrecall のカテゴリ数を保存 */
	private void parseSsRecall() {
		if ( ( argArray == null) || ( argArray.size()<1 ) ){
			log.error("arg null");
			return;
		}
		if ( ssRecall == null ) {
			ssRecall = new SsRecall();
		}
		// Only the first argument is used, parsed as an integer in the same way as in
		// parseSsCurrent.
		ssRecall.categoryNum = Integer.valueOf(argArray.get(0)).intValue();
	}

	/** cmdAnnounce, cmdBasic, cmdExtend を設定 */
	private void handleKeys(String key1st, String key2nd) {
		// Both words come from the parseResponse regex and are non-null there; this guard covers
		// any other caller.
		if ( ( key1st==null ) || ( key2nd==null ) ) {
			log.error("key1st or key2nd null");
			return;
		}
		setAnnounce(key1st);

		// Both setBasicCmd and setExtCmd are run on the same word because the reply does not state
		// which table it belongs to; for "devinfo" cmdBasic becomes NONE and cmdExtend becomes
		// DEVINFO.
		if ( ( cmdAnnounce==ResultCode.OK) || (cmdAnnounce==ResultCode.OKM) || (cmdAnnounce==ResultCode.ERROR)) {
			// cmdBasic, cmdExtend に key を設定
			setBasicCmd(key2nd);
			setExtCmd(key2nd);
		} else if ( cmdAnnounce == ResultCode.NOTIFY ){
			// An unknown announce word sets no command field, and parseResponse then stops on
			// cmdAnnounce being NONE.
			setNotifyCmd(key2nd);
		}
	}

	/** strX 配列に str1 を追加 */
	private void addArgument(StringBuffer str1, ArrayList<String> strX){
		
		if ( strX == null ) {
			log.error("array = null");
			return;
		}
		
		if ( str1 == null ) {
			log.error("buff = null");
			return;
		}
		
		log.debug("addArgArray buff:" + str1.toString());
		strX.add(str1.toString());
		// Clearing the buffer after each add lets splitArgs reuse one StringBuffer for every
		// token.
		str1.setLength(0);
	}

	/** 受信データをスペースで分割し、配列に格納 */
	private void splitArgs(String arg) {
		// escaped means the previous character was a backslash; quated means the scan is inside
		// double quotes, where spaces are kept.
		boolean escaped = false;
		boolean quated = false;
	
		// argArray is replaced before the null check, so a null input leaves an empty list rather
		// than the previous one.
		argArray = new ArrayList<String>();
		StringBuffer str1 = new StringBuffer();
	
		if (arg == null) {
			// 引数がない場合はこの処理に入る場合があります
			log.error("arg null");
			return;
		}
	
		int str0Len = arg.length();
		
		log.debug("getArgs argStrLen:" + str0Len);
	
		for (int counter = 0; counter < str0Len; counter++) {
			char c = arg.charAt(counter);

			if (escaped) {
				// The character after a backslash is appended as-is, even if it is a quote, space
				// or backslash; for input a\ b the result is ["a b"].
				escaped = false;
			} else {
				if (c == '\\') {
					escaped = true;
					continue;
				}
		
				if (c == '"') {
					if (quated == false) {
						quated = true;
						continue;
					}
					// 二重引用符(") が終了された場合
					addArgument(str1, argArray);
					quated = false;
					continue;
				}
		
				// Runs of unquoted spaces are collapsed, because an empty buffer is not flushed.
				if ((c == ' ') && (quated == false)) {
					if (str1.length() > 0) {
						addArgument(str1, argArray);
					}
					continue;
				}
		
			}
			str1.append(c);
		}
	
		// The final flush is unconditional, so input ending in a space or a closing quote adds a
		// trailing empty string: x "y z" gives ["x", "y z", ""].
		addArgument(str1, argArray);
	}

	/** ResultCode (Announce) を設定 */
	private void setAnnounce(String param) {
		// Matching is exact and case-sensitive: "OKm" is OKM, while "OKM" or "ok" leaves NONE.
		ResultCode announce = ResultCode.NONE;
		
		if ( param == null ){
			log.debug("error param = null");
			cmdAnnounce = ResultCode.NONE;
			return;
		}

		if ( param.equals("OK") ) {
			log.debug("STR_ANNOUNCE_OK");
			announce = ResultCode.OK;
		} else if ( param.equals("OKm") ){
			log.debug("STR_ANNOUNCE_OKM");
			announce = ResultCode.OKM;
		} else if ( param.equals("ERROR") ){
			log.debug("STR_ANNOUNCE_ERROR");
			announce = ResultCode.ERROR;
		} else if ( param.equals("NOTIFY") ){
			log.debug("STR_ANNOUNCE_NOTIFY");
			announce = ResultCode.NOTIFY;
		} else {
			log.debug("Else param");
		}
		cmdAnnounce = announce;
	}
	
	/** RequestType(BasicCmd) を設定 */
	private void setBasicCmd(String param) {
		// Words missing from the list below, including extended ones such as "devinfo", leave
		// cmdBasic as NONE; that is expected, since setExtCmd handles them.
		RequestType basicCmd = RequestType.NONE;
		
		if ( param == null ) {
			log.error("param = null");
			cmdBasic = RequestType.NONE;
			return;
		}
		
		if ( param.equals("devstatus") ) {
			basicCmd = RequestType.DEVSTATUS;
		} else if ( param.equals("devmode") ) {
			basicCmd = RequestType.DEVMODE;
		} else if ( param.equals("scpmode") ) {
			basicCmd = RequestType.SCPMODE;
		} else if ( param.equals("get") ) {
			basicCmd = RequestType.GET;
		} else if ( param.equals("getn") ) {
			basicCmd = RequestType.GETN;
		} else if ( param.equals("gett") ) {
			basicCmd = RequestType.GETT;
		} else if ( param.equals("set") ) {
			basicCmd = RequestType.SET;
		} else if ( param.equals("setn") ) {
			basicCmd = RequestType.SETN;
		} else if ( param.equals("sett") ) {
			basicCmd = RequestType.SETT;
		} else if ( param.equals("setr") ) {
			basicCmd = RequestType.SETR;
		} else if ( param.equals("mtrstart") ) {
			basicCmd = RequestType.MTRSTART;
		} else if ( param.equals("mtrstop") ) {
			basicCmd = RequestType.MTRSTOP;
		} else if ( param.equals("sscurrent") ) {
			basicCmd = RequestType.SSCURRENT;
		} else if ( param.equals("ssrecall") ) {
			basicCmd = RequestType.SSRECALL;
		}
		cmdBasic = basicCmd;
	}

	/** InfoType (ExtCmd) を設定 */
	private void setExtCmd(String param) {
		InfoType extCmd = InfoType.NONE;
		
		if ( param == null ) {
			log.error("param = null");
			cmdExtend = InfoType.NONE;
			return;
		}
		
		if ( param.equals("devinfo") ) {
			extCmd = InfoType.DEVINFO;
		} else if ( param.equals("prmnum") ) {
			extCmd = InfoType.PRMNUM;
		} else if ( param.equals("prminfo") ) {
			extCmd = InfoType.PRMINFO;
		} else if ( param.equals("mtrnum") ) {
			extCmd = InfoType.MTRNUM;
		} else if ( param.equals("mtrinfo") ) {
			extCmd = InfoType.MTRINFO;
		} else if ( param.equals("ssnum") ) {
			extCmd = InfoType.SSNUM;
		} else if ( param.equals("ssinfo") ) {
			extCmd = InfoType.SSINFO;
		} else if ( param.equals("ssupdate") ) {
			extCmd = InfoType.SSUPDATE;
		} else if ( param.equals("event") ) {
			extCmd = InfoType.EVENT;
		}
		cmdExtend = extCmd;
	}

	/** CommandCategory (NotifyCmd) を設定 */
	private void setNotifyCmd(String param) {
		// Some words, such as "set", appear both here and in setBasicCmd; which one applies is
		// decided only by the announce word in handleKeys.
		CommandCategory notifyCmd = CommandCategory.NONE;

		if ( param == null ) {
			log.error("param = null");
			cmdNotify = CommandCategory.NONE; 
			return;
		}
		
		if ( param.equals("devstatus") ) {
			notifyCmd = CommandCategory.DEVSTATUS;
		} else if ( param.equals("set") ) {
			notifyCmd = CommandCategory.SET;
		} else if ( param.equals("setn") ) {
			notifyCmd = CommandCategory.SETN;
		} else if ( param.equals("mtr") ) {
			notifyCmd = CommandCategory.MTR;
		} else if ( param.equals("ssrecall") ) {
			notifyCmd = CommandCategory.SSRECALL;
		} else if ( param.equals("sscurrent") ) {
			notifyCmd = CommandCategory.SSCURRENT;
		} else if ( param.equals("event") ) {
			notifyCmd = CommandCategory.EVENT;
		}
		cmdNotify = notifyCmd;
	}
	
	/** Serial No を取得できたかどうかを戻します */
	public boolean isSerialNoInfo(){
		// Only the key is checked, so this is true even when no value followed the tag.
		if ( ( cmdExtend == InfoType.DEVINFO ) && ( devInfo != null ) && ( devInfo.propertyKey == PropertyKey.SERIALNO ) ) {
			return true;
		} else {
			return false;
		}
	}

	/** RunMode を取得できたかどうかを戻します */
	public boolean isRunModeStatus(){
		// Unlike isSerialNoInfo, this also requires at least one value, so "OK devstatus runmode"
		// alone gives false.
		if ( cmdBasic != RequestType.DEVSTATUS ) return false;
		if ( devStatus == null ) return false;
		if ( devStatus.statusKey != StatusItem.RUNMODE ) return false;
		if ( devStatus.statusValues == null ) return false;
		return true;
	}
	
	/** イベントが返ってきたかを戻します */
	public boolean isEventComplete(){
		// Both the event name and the value must be present. A reply carrying only the name counts as
		// incomplete.
		if ( ( cmdExtend != InfoType.EVENT ) || ( event == null ) || ( event.eventName == null ) || ( event.eventValue == null ) ) return false;
		return true;
	}
	
	/**
	 * True only for a get reply with at least four arguments, because extraArgs exists only then;
	 * "OK get a 1 2 100" qualifies.
	 */
	public boolean isGetAddress(){
		if ( ( cmdBasic != RequestType.GET ) || ( addrParam == null ) || 
			 (addrParam.subAddressX == null ) || ( addrParam.subAddressY == null ) || (addrParam.extraArgs == null ) ){
			return false;
		}
		log.debug("addrParam:" + addrParam);
		return true;
	}
	
	public boolean isEncodingScpMode(){
		if ( ( cmdBasic == RequestType.SCPMODE) && ( scpMode != null ) && ( scpMode.paramKey == ParamType.ENCODING ) && ( scpMode.paramValues != null ) ) {
			return true;
		} else {
			return false;
		}
	}

	/** 取得する値は、文字列値です。 */
	public boolean isGetTAddress(){
		// Same test as isGetAddress, but for gett replies.
		if ( ( cmdBasic != RequestType.GETT ) || ( addrParam == null ) || 
				 (addrParam.subAddressX == null ) || ( addrParam.subAddressY == null ) || (addrParam.extraArgs == null ) ){
				return false;
			}
			log.debug("addrParam:" + addrParam);
			return true;
	}

	public boolean isKeepAliveScpMode(){
		if ( ( cmdBasic == RequestType.SCPMODE )&&( scpMode != null) && 
			 ( scpMode.paramKey == ParamType.KEEPALIVE) && ( scpMode.paramValues != null ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/** get または set の応答でアドレスを取得できたかどうかを戻します */
	public boolean isGetOrSetAddress(){
		// Accepts both get and set replies; as in the other address checks, at least one argument
		// after Y is required.
		if ( ( ( cmdBasic != RequestType.GET ) && ( cmdBasic != RequestType.SET ) ) ||
			 ( addrParam == null ) || (addrParam.subAddressX == null ) || ( addrParam.subAddressY == null )
			 || (addrParam.extraArgs == null ) ){
			return false;
		} 
		log.debug("addrParam subAddressX:" + addrParam.subAddressX);
		log.debug("addrParam subAddressY:" + addrParam.subAddressY);
		return true;
	}

	/** sscurrent の応答を受信したかどうかを戻します */
	public boolean isSsCurrentReady(){
		// Checks only that the reply was sscurrent and the holder exists, so a reply that carried
		// no name still counts.
		if ( ( cmdBasic == RequestType.SSCURRENT ) && ( ssCurrent != null ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/** ソリューションシーンのカテゴリ名とステータスを取得する場合に使う */
	public boolean isSsInfoReady(){
		// The holder exists once the number is parsed, so this is true even when the reply had
		// fewer than five arguments and the name, model and creator were not filled.
		if ( cmdExtend == InfoType.SSINFO && ( ssInfo != null) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/** ソリューションシーンのカテゴリ数を保持する場合に使う */
	public boolean isSsNumReady(){
		if ( cmdExtend == InfoType.SSNUM && ssNum != null ) {
			return true;
		} else {
			return false;
		}
	}

	/** ssrecall の応答を受信したかどうかを戻します */
	public boolean isSsRecallReady(){
		if ( ( cmdBasic == RequestType.SSRECALL ) && ( ssRecall != null) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the preset from the ssInfo holder; it is meant to be called after isSsInfoReady
	 * returns true.
	 */
	public PresetInfo getSsInfoData(){
		return new PresetInfo(ssInfo.categoryName, ssInfo.categoryModel, ssInfo.categoryCreator, ssInfo.categoryOwner);
	}
	
	/**
	 * Parses only the first extra argument; both a missing and a non-numeric value give 0, so a
	 * genuine 0 looks the same as a failure.
	 */
	public int getExtraArgInt(){
		int n = 0;
		
		if ( ( addrParam != null ) && ( addrParam.extraArgs != null ) ) {
			try {
				n = Integer.valueOf(addrParam.extraArgs.get(0)).intValue();
			} catch ( NumberFormatException e ) {
				log.error("NumberFormatException");
			}
		}
		return n;
	}

	protected boolean parseResponse(String responceLine ) {
		// The first two words must each be free of spaces, and at least one character must follow
		// them; "OK get a 1 2 100" gives "OK", "get" and "a 1 2 100", while "OK devinfo" with no
		// argument fails.
		Pattern p1 = Pattern.compile("^([^ ]+) ([^ ]+) (.+)$");
		Matcher m = p1.matcher(responceLine);

		// groupCount reports the pattern's group count, which is always 3 here, so success depends
		// only on find.
		if ((m.find() != false) && (m.groupCount() == 3)) {
			log.debug("matcher.group(1):" + m.group(1));
			log.debug("matcher.group(2):" + m.group(2));
			log.debug("matcher.group(3):" + m.group(3));
			handleKeys(m.group(1), m.group(2) );
			// Returning here skips splitArgs and dispatchResponse, so no argument fields are
			// filled for an unknown announce word.
			if (cmdAnnounce == ResultCode.NONE) {
				log.error("CmdAnnounce NONE");
				return false;
			}
			
			// Splitting must come after handleKeys, because dispatchResponse picks its parser from
			// the enums that handleKeys sets.
			splitArgs( m.group(3) );
			dispatchResponse();
	 	} else {
			log.error("matcher failed group count = " + m.groupCount());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the first extra argument as raw text, such as "100" for "OK get a 1 2 100", or null
	 * when the reply had only three arguments.
	 */
	public String getExtraArg(){
		if ( ( addrParam != null ) && ( addrParam.extraArgs != null ) ) {
			return addrParam.extraArgs.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Only the first value is returned; any further values stay in propertyValues.
	 */
	public String getDevInfoValue(){
		if ( ( devInfo != null )&&( devInfo.propertyValues != null ) ) {
			return devInfo.propertyValues.get(0);
		} else {
			return null;
		}
	}
	
	public String getDevStatusValue(){
		if ( ( devStatus != null ) && ( devStatus.statusValues != null ) ) {
			return devStatus.statusValues.get(0);
		} else {
			return null;
		}
	}
	
	public String getEventValue(){
		String eventValue = null;
		
		if ( ( event != null ) && ( event.eventValue != null ) ) {
			eventValue = event.eventValue;
		}
		return eventValue;
	}
	
	/**
	 * Works like getExtraArgInt: the first scpmode value as an int, with 0 when it is absent or
	 * not numeric; "OK scpmode keepalive 10" gives 10.
	 */
	public int getScpModeInt(){
		int n = 0;
		
		if ( ( scpMode != null ) && ( scpMode.paramValues != null ) ) {
			try {
				n = Integer.valueOf((scpMode.paramValues.get(0))).intValue();
			} catch ( NumberFormatException e ) {
				log.error("NumberFormatException");
			}
		}
		return n;
	}

	public String getScpModeValue(){
		if ( ( scpMode != null ) && ( scpMode.paramValues != null ) ){
			return scpMode.paramValues.get(0);
		} else {
			return null;
		}
	}

	/**
	 * -1 means no sscurrent reply has been parsed, which keeps it apart from a real category 0.
	 */
	public int getSsCurrentNumber(){
		return ssCurrent != null ? ssCurrent.categoryNum : -1;
	}
	
	public int getSsInfoNumber(){
		return ssInfo != null ? ssInfo.categoryNum : -1;
	}

	public int getSsNumNumber(){
		return ssNum != null ? ssNum.categoryNum : -1;
	}

	/**
	 * Parses subAddressY. A null or non-numeric value gives 0.
	 */
	public int getSubAddressY(){
		int n = 0;
	
		// Integer.valueOf(null) throws NumberFormatException, so a null subAddressY also ends in
		// the catch and yields 0.
		if ( addrParam != null ) {
			try {
				n = Integer.valueOf((addrParam.subAddressY)).intValue();
			} catch ( NumberFormatException e ) {
				log.error("NumberFormatException");
			}
		}
		return n;
	}
	
	public boolean isError(){
		return cmdAnnounce == ResultCode.ERROR;
	}
	
	/**
	 * True for a reply like "ERROR event InvalidArgument", which needs all three: the ERROR
	 * announce, the event extended command and the mapped error code.
	 */
	public boolean isInvalidArgumentEvent(){
		if ( ( isError() == false ) || ( cmdExtend != InfoType.EVENT ) || ( errorCode != ErrorCode.INVALIDARGUMENT ) ) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * True for "ERROR set Busy", which combines the ERROR announce, the set command and the BUSY
	 * code.
	 */
	public boolean isBusySet(){
		if ( ( isError() == false ) || ( cmdBasic != RequestType.SET ) || ( errorCode != ErrorCode.BUSY ) ) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isNotify(){
		return cmdAnnounce == ResultCode.NOTIFY;
	}
	
	/**
	 * Matches "NOTIFY devstatus runmode emergency"; the comparison is exact and case-sensitive,
	 * and only the first value is checked.
	 */
	public boolean isEmergency(){
		if ( cmdNotify != CommandCategory.DEVSTATUS ) return false;
		if ( devStatus.statusKey != StatusItem.RUNMODE ) return false;
		if ( devStatus.statusValues == null ) return false;
		return devStatus.statusValues.get(0).equals("emergency");
	}
	
	public boolean isEventNotify(){
		return ( cmdNotify == CommandCategory.EVENT ) && ( event != null ) && ( event.eventName != null ) && ( event.eventValue != null );
	}
	
	/**
	 * Requires a set notification with at least four arguments, so the changed value is present in
	 * extraArgs.
	 */
	public boolean isSetNotify(){
		if ( ( cmdNotify != CommandCategory.SET ) || ( addrParam == null ) || ( addrParam.subAddressX == null ) || 
			 ( addrParam.subAddressY == null ) || (addrParam.extraArgs == null )) {
			return false;
		}
	
		log.debug("addrParam subAddressX:" + addrParam.subAddressX);
		log.debug("addrParam subAddressY:" + addrParam.subAddressY);
		return true;
	}
	
	/**
	 * Checks only the category, not whether ssCurrent was filled.
	 */
	public boolean isSsCurrentNotify(){
		return isNotify() && (cmdNotify == CommandCategory.SSCURRENT);
	}
	
	public boolean isSsRecallNotify(){
		return isNotify() && (cmdNotify == CommandCategory.SSRECALL );
	}
	
	public boolean isOk(){
		return cmdAnnounce == ResultCode.OK;
	}
	
	public boolean isOkm(){
		return cmdAnnounce == ResultCode.OKM;
	}
	
	public boolean isDeviceIdInfo(){
		if ( ( cmdExtend != InfoType.DEVINFO ) || ( devInfo == null ) || ( devInfo.propertyKey != PropertyKey.DEVICEID ) ) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isDeviceNameInfo(){
		if ( ( cmdExtend != InfoType.DEVINFO ) || ( devInfo == null ) || ( devInfo.propertyKey != PropertyKey.DEVICENAME ) ) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isParamSetVerInfo(){
		if ( ( cmdExtend != InfoType.DEVINFO ) || ( devInfo == null ) || ( devInfo.propertyKey != PropertyKey.PARAMSETVER ) ) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isProductNameInfo(){
		// Unlike the other devinfo checks, this one also requires an OK or OKm announce, so an
		// ERROR reply to devinfo can never match.
		if ( ( ( isOk() == false ) && ( isOkm() == false ) ) || ( cmdExtend != InfoType.DEVINFO ) || ( devInfo == null ) || ( devInfo.propertyKey != PropertyKey.PRODUCTNAME ) ) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Filled by parseEvent; a null eventValue means the reply carried only the name.
	 */
	public static class Event {
		public String eventName = null;
		public String eventValue = null;
	}

	public static class DevInfo {
		public PropertyKey propertyKey = PropertyKey.NONE;
		public ArrayList<String> propertyValues = null;
	}
	
	public static class DevStatus {
		public StatusItem statusKey = StatusItem.NONE;
		public ArrayList<String> statusValues = null;
	}
	
	public static class ScpMode {
		public ParamType paramKey = ParamType.NONE;
		public ArrayList<String> paramValues = null;
	}
	
	/**
	 * address, X and Y are the first three arguments as raw strings; extraArgs holds the rest, or
	 * null when there are none.
	 */
	public static class AddrParam {
		public String address = null;
		public String subAddressX = null;
		public String subAddressY = null;
		public ArrayList<String> extraArgs = null;
	}
	
	public static class SsNum {
		/** Number of scene memory categories */
		public int categoryNum = -1;
	}
	
	public static class SsInfo {
		/** Category number */
		public int categoryNum = -1; 
		/** Category name */
		public String categoryName = null; 
		/** Category model name */
		public String categoryModel = null; 
		/** Category creator name */
		public String categoryCreator = null; 
		/** OwnerType (owner) */
		public OwnerType categoryOwner = OwnerType.NONE; 
	}
	
	/**
	 * Defaults to 0 rather than -1, and there is no getter for it; read it after isSsRecallReady.
	 */
	public static class SsRecall {
		public int categoryNum = 0;
	}
	
	/**
	 * categoryNum stays -1 until parseSsCurrent runs, and getSsCurrentNumber uses that value to
	 * mean no reply.
	 */
	public static class SsCurrent {
		public int categoryNum = -1;
		public String categoryName = null;
	}

}
