/*
 * A callback that receives a Drawable through finish once a resource lookup completes.
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

public interface ResouceCacheCallback {
	
	public void finish(Drawable drawable);
}
