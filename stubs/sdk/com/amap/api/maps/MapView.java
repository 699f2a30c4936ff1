// Stand-in for the AMap 3D map SDK's MapView: a plain View that holds its AMap; no rendering.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final AMap map = new AMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	// Nothing is drawn, so the lifecycle has no tiles or renderer to create, save, start or stop.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * The map lets go of its location source, as the SDK does when its view is destroyed.
	 */
	public void onDestroy() {
		map.destroy();
	}
}
