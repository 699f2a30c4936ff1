// Stand-in for the Umeng analytics SDK's u.aly.bi: a screen resolution in pixels.
package u.aly;

public class bi extends ReportPart {
	public bi(int height, int width) {
		put("height", height);
		put("width", width);
	}
}
