// Stand-in for the AMap 3D map SDK's UiSettings: keeps which map controls are on; nothing is drawn.
package com.amap.api.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = false;
	private boolean compassEnabled = false;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
