package cn.galmeria.ui;

/**
 * Unit conversion by the display density of the app's resources.
 */
public class DensityUtil {

	/**
	 * Rounded to the nearest pixel. Needs UIApplication to have been created.
	 */
	public static int dp2px(float dp) {
		float density = UIApplication.getMainResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
