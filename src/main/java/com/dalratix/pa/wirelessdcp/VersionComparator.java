package com.dalratix.pa.wirelessdcp;

import java.util.Comparator;

class VersionComparator implements Comparator<DeviceInfo> {
	@Override
	public int compare(DeviceInfo o1, DeviceInfo o2) {	
		String s1 = o1.getHostAddress();
		String s2 = o2.getHostAddress();
		
		int vmajor1 = 0;
		int vminor1 = 0;
		int vupdate1 = 0;
		int vbuild1 = 0;
		
		int vmajor2 = 0;
		int vminor2 = 0;
		int vupdate2 = 0;
		int vbuild2 = 0;
		
		if (s1 != null) {
			String[] strver = s1.split("\\.");
			if ( strver.length == 4 ) {
				try {
					vmajor1 = Integer.valueOf(strver[0]);
					vminor1 = Integer.valueOf(strver[1]);
					vupdate1 = Integer.valueOf(strver[2]);
					vbuild1 = Integer.valueOf(strver[3]);
				} catch ( NumberFormatException e) {
					// the bad part and the parts after it stay 0
				}
			}
		}
		
		if (s2 != null) {
			String[] strver = s2.split("\\.");
			if ( strver.length == 4 ) {
				try {
					vmajor2 = Integer.valueOf(strver[0]);
					vminor2 = Integer.valueOf(strver[1]);
					vupdate2 = Integer.valueOf(strver[2]);
					vbuild2 = Integer.valueOf(strver[3]);				
				} catch ( NumberFormatException e) {
					// the bad part and the parts after it stay 0
				}
			}
		}
		// Only the sign of each difference is used; the first unequal part decides, and the result
		// is always -1, 0 or 1.
		int diff_major  = vmajor1  - vmajor2;
		int diff_minor  = vminor1  - vminor2;
		int diff_update = vupdate1 - vupdate2;
		int diff_build  = vbuild1  - vbuild2;

		if ( diff_major > 0 ) return 1;
		if ( diff_major < 0 ) return -1;
		if ( diff_minor > 0 ) return 1;
		if ( diff_minor < 0 ) return -1;
		if ( diff_update > 0 ) return 1;
		if ( diff_update < 0 ) return -1;
		if ( diff_build > 0 ) return 1;
		if ( diff_build < 0 ) return -1;

		return 0;
	}
}
