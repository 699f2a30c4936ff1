/*
 * Static helpers for joining strings, converting between bytes and hex text, formatting
 * second-based timestamps, comparing string collections, checking phone numbers and reading
 * whether the app is debuggable. Each method stands alone; the only shared state is the cached
 * debug flag and one date format used by both time methods.
 */
package cn.galmeria.util;

import android.content.pm.ApplicationInfo;

import cn.galmeria.log.LogWarpper;
import cn.galmeria.ui.UIApplication;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class Util {

	/**
	 * A single element is returned as is; otherwise each element is followed by the token and the
	 * final token is cut off, e.g. {"a","b"} with "," gives "a,b,", then "a,b". An empty array
	 * gives "".
	 */
	public static String join(String[] strings, String token) {
		String str = null;
		if (strings.length == 1) {
			str = strings[0];
		}
		else {
			StringBuffer sb = new StringBuffer();
			for (String string : strings) {
				sb.append(string).append(token);
			}
			if(sb.length() > 1)
				sb.delete(sb.length() - token.length(), sb.length());
			str = sb.toString();
		}
		return str;
	}
	public static String join(List<String> strings, String token) {
		String str = null;
		if (strings.size() == 1) {
			str = strings.get(0);
		}
		else {
			StringBuffer sb = new StringBuffer();
			for (String string : strings) {
				sb.append(string).append(token);
			}
			if(sb.length() > 2)
				sb.delete(sb.length() - token.length(), sb.length());
			str = sb.toString();
		}
		return str;
	}
	
	public static String bytesToHexString(byte[] src){   
		if (src != null && src.length > 0) {
	        StringBuilder stringBuilder = new StringBuilder();   
	        for (int i = 0; i < src.length; i++) {   
	            // Masking with 0xFF turns a negative byte into 0 to 255; values below 16 get a
	            // leading zero, so {0x0A, -1} gives "0aff". Null or empty input gives null.
	            int v = src[i] & 0xFF;   
	            String hv = Integer.toHexString(v);   
	            if (hv.length() < 2) {   
	                stringBuilder.append(0);   
	            }   
	            stringBuilder.append(hv);   
	        }   
	        return stringBuilder.toString();   
		}
		return null;
    }
	
	public static byte[] hexStringToBytes(String hexString) {   
        if (hexString == null || hexString.equals("")) {   
            return null;   
        }   
        // Upper-casing lets lower-case input match the digit table; each pair of characters forms
        // one byte, high nibble first, so "0aff" gives {0x0A, 0xFF}. An odd last character is
        // dropped.
        hexString = hexString.toUpperCase();   
        int length = hexString.length() / 2;   
        char[] hexChars = hexString.toCharArray();   
        byte[] result = new byte[length];   
        for (int i = 0; i < length; i++) {   
            int pos = i * 2;   
            result[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));   
        }   
        return result;   
    } 
	
	
	private static byte charToByte(char c) {   
        return (byte) "0123456789ABCDEF".indexOf(c);   
    }
	
	/**
	 * Cache: -1 not yet read, 0 debuggable, 1 not debuggable or the lookup failed.
	 */
	private static int debug = -1;
	public static boolean isInDebug() {
		if (debug >= 0) {
			return debug == 0;
		}
		try {
			ApplicationInfo info = UIApplication.getContext()
					.getApplicationInfo();
			boolean isDebuggble = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			if (isDebuggble) {
				debug = 0;
			} else {
				debug = 1;
			}
		} catch (Exception e) {
			debug = 1;
			return false;
		}
		return debug == 0;
	}
	
	private static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static String getTimeByTimestamp(String time) {
		String timeStr = null;
		try {
			// Input is seconds since the epoch, scaled to milliseconds, e.g. "60" becomes 60000.
			// Text that does not parse is logged and null is returned.
			long millis = Long.parseLong(time) * 1000;
			Timestamp ts = new Timestamp(millis);
			timeStr = sdf.format(ts);
		} catch (Exception e) {
			LogWarpper.LogE(e.getMessage());
		}
		
		return timeStr;
	}
	
	public static String getCurrentTime() {
		Date date = new Date();
		return sdf.format(date);
	}
	
	/**
	 * Order is ignored: two lists of the same size match when each element of the first is
	 * contained in the second.
	 */
	public static boolean isArrayEqual(List<String> array1, List<String> array2) {
		if (array1 == null && array2 == null) {
			return true;
		}
		if (array1 == null || array2 == null) {
			return false;
		}
		if (array1.size() != array2.size()) {
			return false;
		}
		for (String str : array1) {
			if (!array2.contains(str)) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isSetEqual(Set<String> array1, Set<String> array2) {
		if (array1 == null && array2 == null) {
			return true;
		}
		if (array1 == null || array2 == null) {
			return false;
		}
		if (array1.size() != array2.size()) {
			return false;
		}
		for (String str : array1) {
			if (!array2.contains(str)) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isPhoneNum(String phone) {
		// Accepts exactly 11 ASCII digits starting with 1.
		if (phone == null || "".equals(phone.trim()) || phone.length() != 11 || !phone.startsWith("1") || !isDigit(phone)) {
			return false;
		}
		return true;
	}
	
	public static boolean isDigit(String strNum) {
	    // Needs at least one character, so an empty string returns false.
	    return strNum.matches("[0-9]{1,}");
	}
}
