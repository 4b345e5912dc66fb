/*
 * Holds what is known about one discovered device and builds its display label, either from a full
 * unit id string or from separate id and model values. All parsing happens in the constructor, and
 * afterwards only ready can change, through setReady. A failed parse returns from the constructor
 * early, leaving state at 2, ready false and label null, so callers can test getState or isReady
 * to find a usable entry.
 */
package com.dalratix.pa.wirelessdcp;

import app.scp.log.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
	private static Logger logger = new Logger("ServerScpInfo", true);

	// state
	// 1 : 解析OK
	// 2 : まだ解析してない
	private String fullUnitId = null;
	private String modelName = null;
	private String hostAddress = null;
	private String unitId = null;
	private String label = null;
	private boolean ready = false;
	private boolean visible = false;
	private String deviceName = null;
	private String reason = null;
	private String serialNo = null;
	private int state = 2;

	DeviceInfo(String fullUnitIdParam, String deviceName,
			String modelNameParam, String unitIdParam, String hostAddressParam,
			String serialNoParam, String reason, boolean visible) {
		if (fullUnitIdParam != null) {
			// The id is the three characters after the leading Y. The model is everything between
			// the fixed word and a six-character tail. The model and unit id parameters are
			// ignored on this path.
			Pattern p = Pattern.compile("^Y(...)-Yamaha-(.+)-......$");
			Matcher m = p.matcher(fullUnitIdParam);
			if (!m.find()) {
				return;
			}

			if (m.groupCount() != 2) {
				return;
			}

			String unitIdHex = null;

			try {
				unitIdHex = m.group(1);
				// The id is parsed as hex and rewritten in uppercase with at least two digits, so
				// 01f becomes 1F. Text that is not hex ends construction here with state 2.
				unitIdHex = String.format("%02X", Integer.parseInt(unitIdHex, 16));
			} catch(Exception e) {
				logger.error("illegal unitID : " + unitIdHex);
				return;
			}
			this.fullUnitId = fullUnitIdParam;
			this.modelName = m.group(2);
			this.hostAddress = hostAddressParam;
			this.serialNo = serialNoParam;
			this.unitId = unitIdHex;
			this.label = "ID:" + this.unitId.toUpperCase() + " " + this.modelName;
			this.ready = true;
			this.deviceName = deviceName;
			this.reason = reason;
			this.visible = visible;
			this.state = 1;
		} else {
			try {
				this.fullUnitId = null;
				this.modelName = modelNameParam;
				this.hostAddress = hostAddressParam;
				this.serialNo = serialNoParam;
				// If this parse fails, modelName, hostAddress and serialNo are already set, but
				// ready stays false and state stays 2.
				this.unitId = (unitIdParam != null)
						? String.format("%02X", Integer.parseInt(unitIdParam, 16)) : null;
			} catch(Exception e) {
				logger.error("illegal unitID : " + unitIdParam);
				return;
			}

			// The label is "(address)" when the id or model is missing, otherwise it looks like
			// "ID:1F Model (address)".
			if (this.unitId == null || this.modelName == null) {
				this.label = "(" + this.hostAddress + ")";
			} else {
				this.label = "ID:" + this.unitId + " " + this.modelName
						+ " (" + this.hostAddress + ")";
			}
			this.ready = true;
			this.deviceName = deviceName;
			this.reason = reason;
			this.visible = visible;
			this.state = 1;
		}

	}

	public int getState() {
		return state;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getLabel() {
		return label;
	}

	public String getReason() {
		return reason;
	}

	public String getModelName() {
		return modelName;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public String getFullUnitId() {
		return fullUnitId;
	}

	public String getUnitId() {
		return unitId;
	}

	public boolean hasReason() {
		return reason != null;
	}

	public boolean isReady() {
		return this.ready;
	}

	/*
	 * Reasonがないときにのみ有効
	 */
	public boolean isAvailable() {
		return reason == null && visible;
	}

	/*
	 * reasonか表示状態をログに出す
	 */
	public boolean isListable() {
		// A device with a reason is listed even when it is not visible, although isAvailable is
		// false for it.
		if (reason != null) {
			logger.debug("reason : " + reason);
			return true;
		}

		if (visible) {
			logger.debug("visible : " + visible);
			return true;
		}

		return false;
	}
}
