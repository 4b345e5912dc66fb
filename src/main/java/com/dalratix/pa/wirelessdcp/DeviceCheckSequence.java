/*
 * Runs a fixed eight-step query exchange with one device over the inherited socket and reports the
 * outcome through the abstract callbacks. onConnected sends the first request, and each reply
 * arrives in onReceive. There it is parsed into an MtxCmdResponse and checked in handleResponse
 * against the current syncStep, which then sends the next request or ends the run. syncStep ties
 * each reply to its request: sendNextSyncStep increments it before choosing what to send, and
 * handleResponse reads it to know what the reply should contain. Every failed check resets
 * syncStep to 0 and disconnects, so replies arriving afterwards are ignored.
 */
package com.dalratix.pa.wirelessdcp;

import app.scp.response.ScpCommands;
import app.scp.response.ScpSocket;
import app.scp.log.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//1) runmodeのチェック
//2) paramset_verのチェック
//3) dcp_existのチェック
//4) encodingのチェック
//5) devicenameの取得
//6) serial_noの取得
//7) productnameの取得
//8) unitidの取得

public abstract class DeviceCheckSequence extends ScpSocket {
	private static Logger LOG2 = new Logger("DeviceCheck", true);

	//チェック手順のステップ番号
	private int syncStep = 0;

	private String lastPacket = null;

	private String deviceAddress; 

	/**
	 * Filled from the step-2 reply, e.g. "MTX:1.2.3" gives prefix "MTX" and versions "1", "2" and
	 * "3"; all four stay null when the reply does not match.
	 */
	private String paramsetPrefix;
	private String majorVersion;
	private String minorVersion;
	private String manageVersion;

	/**
	 * Device details captured at steps 5 to 8 and handed to onSyncComplete once step 8 succeeds.
	 */
	private String deviceName;
	private String productName;
	private String serialNo;
	private String unitId;
	
	/**
	 * The address is passed unchanged to every callback, so each result names the device it
	 * belongs to.
	 */
	DeviceCheckSequence(String deviceAddress) {
		super();
		this.deviceAddress = deviceAddress;

		paramsetPrefix = null;
		majorVersion = null;
		minorVersion = null;
		manageVersion = null;
	}

	// Checks the response for the current step and moves on or stops.
	private void handleResponse(MtxCmdResponse response) {
		// A null parse result ends the run without any callback.
		if (response == null) {
			LOG2.error("arg null");
			syncStep = 0;
			disconnect();
			return;
		}

		// OK and OKM replies go on to the step check; a reply that is neither these nor an error
		// ends the run silently in the final else.
		if (response.isOk() || response.isOkm()) {
			if (syncStep == 1) {
				if (!response.isRunModeStatus()) {
					LOG2.error("error runmode sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				String run_mode = response.getDevStatusValue();
				// Only the run mode "normal" continues; any other value, or none, is passed to
				// onRunModeFailed as received.
				if ( (run_mode == null) || (!run_mode.equals("normal")) ) {
					//未対応のランモード
					onRunModeFailed(this.deviceAddress, run_mode);
					syncStep = 0;
					disconnect();
					return;
				}
			} else if (syncStep == 3) { //Dcp_Exist
				if (!response.isDcpExist()) {
					LOG2.error("error dcp_exist sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				String dcpExistCode = response.getExtraArg();
				LOG2.debug("DcpExistCode : " + dcpExistCode);
				// The step-3 reply must carry the extra argument "1"; anything else is reported
				// through onDcpExistMismatch.
				if ( (dcpExistCode == null) || (!dcpExistCode.equals("1")) ) { //ERROR
					//未対応のDcp_Exist
					this.onDcpExistMismatch(deviceAddress);
					syncStep = 0;
					disconnect();
					return;
				}
			} else if (syncStep == 4) { //Encoding
				// Step 4 asks the device to set utf8, but the reply is still accepted when it
				// reports ascii.
				if (!response.isEncodingScpMode()) {
					LOG2.error("error scpmode encoding sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				String encode = response.getScpModeValue();
				//utf8またはasciiであることが条件（最低ascii）
				if ( encode == null ||
					 ( !encode.equals("utf8") && !encode.equals("ascii") )
				) { //ERROR
					LOG2.debug("ENCODING_UTF8(ASCII) check NG");
					this.onEncodingError(deviceAddress);
					syncStep = 0;
					disconnect();
					return;
				}
			} else if (syncStep == 5) {
				if (!response.isDeviceNameInfo()) {
					LOG2.error("error devinfo devicename sequence");
					syncStep = 0;
					disconnect();
					return;
				}
				
				this.deviceName = response.getDevInfoValue();
			} else if (syncStep == 7) {
				if (!response.isProductNameInfo()) {
					LOG2.error("error devinfo productname sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				this.productName = response.getDevInfoValue();
			} else if (syncStep == 6) {
				if (!response.isSerialNoInfo()) {
					LOG2.error("error devinfo serialno sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				this.serialNo = response.getDevInfoValue();
			} else if (syncStep == 8) {
				if (!response.isDeviceIdInfo()) {
					LOG2.error("error devinfo unitid sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				this.unitId = response.getDevInfoValue();
			} else if (syncStep == 2) {
				if (!response.isParamSetVerInfo()) {
					LOG2.error("error devinfo paramsetver sequence");
					syncStep = 0;
					disconnect();
					return;
				}

				String paramset_version = response.getDevInfoValue();
				LOG2.debug("paramsetver : " + paramset_version);

				Pattern pat = Pattern.compile("(.+):(\\d+)\\.(\\d+)\\.(\\d+)");
				Matcher mat = pat.matcher(paramset_version);
				if(mat.find() && mat.groupCount() == 4 ) {
					paramsetPrefix = mat.group(1);
					majorVersion   = mat.group(2);
					minorVersion   = mat.group(3);
					manageVersion  = mat.group(4);
				}

				LOG2.debug("paramset_prefix  : " + paramsetPrefix);
				LOG2.debug("paramset_majorversion  : " + majorVersion);
				LOG2.debug("paramset_minorversion  : " + minorVersion);
				LOG2.debug("paramset_manageversion : " + manageVersion);

				// The version numbers are only logged; the prefix alone decides whether the
				// sequence continues.
				if ( (paramsetPrefix == null) || (!paramsetPrefix.equals("MTX")) ) {
					//未対応のParamSet_Ver
					this.onParamsetMismatch(deviceAddress);
					syncStep = 0;
					disconnect();
					return;
				}
			}

			// Step 8 is the last reply. syncStep is reset before disconnecting so onReceive drops
			// anything still arriving, and onSyncComplete runs only after disconnect() has been
			// called.
			if(syncStep == 8) {
				//途中の処理がすべて正常にくれば、ここへ到達するはず。
				LOG2.debug("syncSeq SEQ_FINAL");
				syncStep = 0;
				this.disconnect();
				
				onSyncComplete(deviceAddress, deviceName, productName, unitId, serialNo);
			} else {
				sendNextSyncStep(); //syncStep値が更新されることで送付要求\パケットが変わる
			}
		} else if (response.isError()) {
			onPacketError(deviceAddress);
			LOG2.error("ERROR packet received");
			syncStep = 0;
			disconnect();
			return;
		} else {
			syncStep = 0;
			disconnect();
		}
	}

	//Send Sequential multi-packets.
	private void sendNextSyncStep() {
		// Incrementing first means a call at syncStep 0 sends step 1; steps 1 to 8 each map to one
		// request, and any other value ends the run.
		++syncStep;
		LOG2.debug("called syncSeq = " + syncStep);

		String s;
		
		if (syncStep == 1 ) {
			s = ScpCommands.buildRunModeQuery();
		} else if(syncStep == 3) {
			s = ScpCommands.buildGet("MTX:Dcp_Exist", "0", "0");
		} else if (syncStep == 4) {
			s = ScpCommands.buildEncodingSet("utf8");
		}else if(syncStep == 5) {
			s = ScpCommands.buildDeviceNameQuery();
		} else if (syncStep == 6) {
			s = ScpCommands.buildSerialNoQuery();
		} else if (syncStep == 7) {
			s = ScpCommands.buildProductNameQuery();
		} else if (syncStep == 8) {
			s = ScpCommands.buildDeviceIdQuery();
		}else if(syncStep == 2) {
			s = ScpCommands.buildParamSetVerQuery();
		} else {
			LOG2.error("SEQ_NONE");
			syncStep = 0;
			disconnect();
			return;
		}

		lastPacket = s;
		LOG2.debug("out send(to device) packet:" + lastPacket);
		send2(s);
	}

	@Override
	public void onConnected() {
		sendNextSyncStep();
	}

	@Override
	public void onDisconnected() {
		// Every disconnect notification is reported as a packet error, whatever syncStep was at
		// the time.
		this.onPacketError(this.deviceAddress);
	}

	@Override
	public void onReceive(String result) {
		LOG2.debug("recv Packet:" + result);

		MtxCmdResponse mtxResp = MtxCmdResponse.splitArgs(result);
		// syncStep 0 means no run is active, so replies before the first request, or after
		// completion or failure, are parsed but dropped.
		if (syncStep != 0) {
			handleResponse(mtxResp);
		}
	}

	/**
	 * Result callbacks, each receiving the address given to the constructor; within handleResponse
	 * at most one of them runs per reply.
	 */
	protected abstract void onSyncComplete(String deviceAddress, String deviceName,
			String productName, String unitId, String serialNo);
	protected abstract void onRunModeFailed(String deviceAddress, String runMode);
	protected abstract void onParamsetMismatch(String deviceAddress);
	protected abstract void onDcpExistMismatch(String deviceAddress);
	protected abstract void onEncodingError(String deviceAddress);
	protected abstract void onPacketError(String deviceAddress);

}
