/*
 * Keeps per-device user settings in one SQLite table keyed by product name and serial number, one
 * row per device. The constructor opens the writable database at once, which makes
 * SQLiteOpenHelper run onCreate on first use, so every method can use the shared database field
 * without opening it again. findSetting turns a row into a DeviceInfo2, and insertSetting and
 * updateSetting write every column from one. updateUserFlags, updateIndex and updateStyle each
 * rewrite only some columns of a row that already exists. None of the update methods inserts, so a
 * row must exist first or they change nothing and return 0.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.scp.log.Logger;

/**
 * 設定を保存する場所
 */
public class DeviceDatabase extends SQLiteOpenHelper {
	/**
	 * Used to log the values that are read and written below.
	 */
	private static Logger logger = new Logger("DeviceDbHelper", true);
	
	/**
	 * Opened in the constructor and shared by every query and update method below.
	 */
	private SQLiteDatabase database = null;

	public DeviceDatabase(Context context) {
		// Schema version 1; SQLiteOpenHelper calls onUpgrade below if this number is raised.
		super(context, "devicesetting.db", null, 1);
		// Opening here creates the file and the table on first run, through onCreate.
		database = this.getWritableDatabase();
	}

	// DB
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key allows one row per productname and serialno pair, so a second
		// insertSetting for the same device fails. SQLite stores the boolean columns as integers 0
		// or 1, which is why findSetting reads them with getInt.
		String sql = "create table if not exists deviceusersettings(productname text not null, serialno text not null, upage0 boolean, upage1 boolean, upage2 boolean, upage3 boolean, avc0index int, avc1index int, uvc0index int, uvc1index int, stylemode int, styleaction int, upreset boolean, uplayer boolean, uadjustdevicetime boolean, primary key(productname, serialno))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 検索
	public DeviceInfo2 findSetting(String productName, String serialNo) {
		// A missing key returns null, the same result as a device with no saved row, so callers
		// cannot tell the two cases apart.
		if(productName == null) {
			logger.error("productName null");
			return null;
		}
		
		if(serialNo == null) {
			logger.error("serialNo null");
			return null;
		}

		// This column order is the order read by position below, from 0 productname to 14
		// uadjustdevicetime, so adding or moving a column means changing both lists together.
		Cursor cursor = database.query("deviceusersettings", // 抽出するカラム
				new String[] { "productname", "serialno", "upage0", "upage1",
						"upage2", "upage3", "avc0index", "avc1index",
						"uvc0index", "uvc1index", "stylemode", "styleaction",
						"upreset", "uplayer", "uadjustdevicetime" }, "productname=? and serialno=?", 
						// where句の条件
						new String[] { productName, serialNo }, // whereの条件の「?」に入る文字列
						null, // 集約
						null, // 集約の条件
						null); // ソート

		// The finally block closes the cursor on every path, including the early return when no
		// row matches.
		try {
			if (cursor.getCount() == 0) {
				logger.debug("count 0");
				return null;
			}
			// Only the first row is read; the primary key allows at most one match.
			cursor.moveToFirst();
			String cpn = cursor.getString(0);
			String cserialno = cursor.getString(1);
			// Any positive stored value reads as true and 0 reads as false.
			boolean upage0 = (cursor.getInt(2) > 0) ? true : false;
			boolean upage1 = (cursor.getInt(3) > 0) ? true : false;
			boolean upage2 = (cursor.getInt(4) > 0) ? true : false;
			boolean upage3 = (cursor.getInt(5) > 0) ? true : false;
			int avc0index = cursor.getInt(6);
			int avc1index = cursor.getInt(7);
			int uvc0index = cursor.getInt(8);
			int uvc1index = cursor.getInt(9);
			int stylemode = cursor.getInt(10);
			int styleaction = cursor.getInt(11);
			boolean upreset = (cursor.getInt(12) > 0) ? true : false;
			boolean uplayer = (cursor.getInt(13) > 0) ? true : false;
			boolean upadt = (cursor.getInt(14) > 0) ? true : false;

			logger.debug("current db productname : " + cpn);
			logger.debug("current db serialno    : " + cserialno);
			logger.debug("current db upage0      : " + upage0);
			logger.debug("current db upage1      : " + upage1);
			logger.debug("current db upage2      : " + upage2);
			logger.debug("current db upage3      : " + upage3);
			logger.debug("current db avc0index   : " + avc0index);
			logger.debug("current db avc1index   : " + avc1index);
			logger.debug("current db uvc0index   : " + uvc0index);
			logger.debug("current db uvc1index   : " + uvc1index);
			logger.debug("current db stylemode   : " + stylemode);
			logger.debug("current db styleaction : " + styleaction);
			logger.debug("current db upreset     : " + upreset);
			logger.debug("current db uplayer     : " + uplayer);
			logger.debug("current db upadt       : " + upadt);

			// The arguments follow the same order as the columns read above.
			return new DeviceInfo2(cpn, cserialno, upage0, upage1, upage2, upage3,
					avc0index, avc1index, uvc0index, uvc1index,
					stylemode, styleaction,
					upreset, uplayer, upadt);
		} finally {
			cursor.close();
		}
	}

	// 追加
	public long insertSetting(DeviceInfo2 info) {
		// Returns -1, the value SQLiteDatabase.insert returns on failure, so callers check for a
		// single failure value.
		if (info == null)
			return -1;
		ContentValues values = new ContentValues(); // キーと値
		// Each column comes from the matching DeviceInfo2 getter. getIndex takes (isAvc, isIndex0)
		// in the same sense as updateIndex, so getIndex(true, false) fills avc1index.
		values.put("productname", info.getProductName());
		values.put("serialno", info.getSerialNo());
		values.put("upage0", info.isPageEnabled(0));
		values.put("upage1", info.isPageEnabled(1));
		values.put("upage2", info.isPageEnabled(2));
		values.put("upage3", info.isPageEnabled(3));
		values.put("avc0index", info.getIndex(true, true));
		values.put("avc1index", info.getIndex(true, false));
		values.put("uvc0index", info.getIndex(false, true));
		values.put("uvc1index", info.getIndex(false, false));
		values.put("stylemode", info.getStyleMode());
		values.put("styleaction", info.getStyleAction());
		values.put("upreset", info.isPresetEnabled());
		values.put("uplayer", info.isPlayer());
		values.put("uadjustdevicetime", info.isAdjustDeviceTime());

		logger.debug("insert db productname : " + info.getProductName());
		logger.debug("insert db serialno    : " + info.getSerialNo());
		logger.debug("insert db upage0      : " + info.isPageEnabled(0));
		logger.debug("insert db upage1      : " + info.isPageEnabled(1));
		logger.debug("insert db upage2      : " + info.isPageEnabled(2));
		logger.debug("insert db upage3      : " + info.isPageEnabled(3));
		logger.debug("insert db avc0index   : " + info.getIndex(true, true));
		logger.debug("insert db avc1index   : " + info.getIndex(true, false));
		logger.debug("insert db uvc0index   : " + info.getIndex(false, true));
		logger.debug("insert db uvc1index   : " + info.getIndex(false, false));
		logger.debug("insert db stylemode   : " + info.getStyleMode());
		logger.debug("insert db styleaction : " + info.getStyleAction());
		logger.debug("insert db upreset     : " + info.isPresetEnabled());
		logger.debug("insert db uplayer     : " + info.isPlayer());
		logger.debug("insert db upadt       : " + info.isAdjustDeviceTime());

		// Returns the new row id, or -1 if the insert fails, for example when a row for the same
		// productname and serialno already exists.
		return database.insert("deviceusersettings", null, values);
	}

	// 更新
	public int updateSetting(DeviceInfo2 info) {
		// Returns 0, the same result as an update that matches no row.
		if (info == null)
			return 0;
		ContentValues values = new ContentValues(); // キーと値
		// The key columns are written too, with the same values the where clause matches, so the
		// row keeps its key.
		values.put("productname", info.getProductName());
		values.put("serialno", info.getSerialNo());
		values.put("upage0", info.isPageEnabled(0));
		values.put("upage1", info.isPageEnabled(1));
		values.put("upage2", info.isPageEnabled(2));
		values.put("upage3", info.isPageEnabled(3));
		values.put("avc0index", info.getIndex(true, true));
		values.put("avc1index", info.getIndex(true, false));
		values.put("uvc0index", info.getIndex(false, true));
		values.put("uvc1index", info.getIndex(false, false));
		values.put("stylemode", info.getStyleMode());
		values.put("styleaction", info.getStyleAction());
		values.put("upreset", info.isPresetEnabled());
		values.put("uplayer", info.isPlayer());
		values.put("uadjustdevicetime", info.isAdjustDeviceTime());
		
		logger.debug("update db productname : " + info.getProductName());
		logger.debug("update db serialno    : " + info.getSerialNo());
		logger.debug("update db upage0      : " + info.isPageEnabled(0));
		logger.debug("update db upage1      : " + info.isPageEnabled(1));
		logger.debug("update db upage2      : " + info.isPageEnabled(2));
		logger.debug("update db upage3      : " + info.isPageEnabled(3));
		logger.debug("update db avc0index   : " + info.getIndex(true, true));
		logger.debug("update db avc1index   : " + info.getIndex(true, false));
		logger.debug("update db uvc0index   : " + info.getIndex(false, true));
		logger.debug("update db uvc1index   : " + info.getIndex(false, false));
		logger.debug("update db stylemode   : " + info.getStyleMode());
		logger.debug("update db styleaction : " + info.getStyleAction());
		logger.debug("update db upreset     : " + info.isPresetEnabled());
		logger.debug("update db uplayer     : " + info.isPlayer());
		logger.debug("update db upadt       : " + info.isAdjustDeviceTime());
		
		// Returns the number of rows changed, which the primary key limits to 0 or 1.
		// String.valueOf turns a null name into the text "null", not a SQL NULL.
		return database.update("deviceusersettings", values, "productname=? and serialno=?",
				new String[] { String.valueOf(info.getProductName()), String.valueOf(info.getSerialNo()) });
	}

	/**
	 * Rewrites the seven flag columns of one device and sets both uvc indexes to the first enabled
	 * page. The avc indexes and the style columns are left as they are.
	 */
	public int updateUserFlags(boolean isPage0, boolean isPage1, boolean isPage2,
			boolean isPage3, boolean isPreset, boolean isPlayer,
			boolean isAdjustDeviceTime, String PRODUCTNAME, String SERIALNO) {
		ContentValues values = new ContentValues(); // キーと値
		values.put("upage0", isPage0);
		values.put("upage1", isPage1);
		values.put("upage2", isPage2);
		values.put("upage3", isPage3);
		values.put("upreset", isPreset);
		values.put("uplayer", isPlayer);
		values.put("uadjustdevicetime", isAdjustDeviceTime);

		// The first enabled page in the order 0 to 3 wins, and 4 means no page is enabled. For
		// example, with isPage0 and isPage1 false and isPage2 and isPage3 true, both uvc0index and
		// uvc1index get 2.
		int index = 0;
		if(isPage0) {
	        index = 0;
	        values.put("uvc0index", index);
	        values.put("uvc1index", index);
		} else if(isPage1) {
	        index = 1;
	        values.put("uvc0index", index);
	        values.put("uvc1index", index);
		} else {
	        if(isPage2) {
		        index = 2;
	        } else if(isPage3) {
		        index = 3;
	        } else {
		        index = 4;
	        }
	        values.put("uvc0index", index);
	        values.put("uvc1index", index);
		}

		// Returns 0 when no row exists for this device, because nothing is inserted.
		return database.update("deviceusersettings", values, "productname=? and serialno=?",
				new String[] { String.valueOf(PRODUCTNAME), String.valueOf(SERIALNO) });
	}
	/**
	 * isAvc picks the avc or uvc pair and isIndex0 picks column 0 or 1 within it, so exactly one
	 * of the four index columns is written. For example, isAvc false and isIndex0 false writes
	 * uvc1index.
	 */
	public int updateIndex(boolean isAvc, boolean isIndex0, String PRODUCTNAME, String SERIALNO, int index) {
		ContentValues values = new ContentValues(); // キーと値
		if(isAvc) {
			if(isIndex0) {
				values.put("avc0index", index);
				logger.debug("update db avc0index   : " + index);
			} else {
				values.put("avc1index", index);
				logger.debug("update db avc1index   : " + index);
			}
		} else {
			if(isIndex0) {
				values.put("uvc0index", index);
				logger.debug("update db uvc0index   : " + index);
			} else {
				values.put("uvc1index", index);
				logger.debug("update db uvc1index   : " + index);
			}
			
		}

		return database.update("deviceusersettings", values, "productname=? and serialno=?",
				new String[] { String.valueOf(PRODUCTNAME), String.valueOf(SERIALNO) });
	}
	/**
	 * Writes only stylemode and styleaction; their value ranges are not checked here.
	 */
	public int updateStyle(int _style, int _action, String PRODUCTNAME, String SERIALNO) {
		ContentValues values = new ContentValues(); // キーと値
		values.put("stylemode", _style);
		values.put("styleaction", _action);

		logger.debug("update db stylemode   : " + _style);
		logger.debug("update db styleaction : " + _action);
		
		return database.update("deviceusersettings", values, "productname=? and serialno=?",
				new String[] { String.valueOf(PRODUCTNAME), String.valueOf(SERIALNO) });
	}

}
