// Stand-in for the AMap location SDK's fix error: holds the error code, 0 when the fix is good.
package com.amap.api.location;

public class AMapLocException extends Exception {
	private final int errorCode;

	public AMapLocException(int errorCode) {
		super("location error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
