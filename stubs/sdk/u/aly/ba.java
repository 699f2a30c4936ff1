// Stand-in for the Umeng analytics SDK's u.aly.ba: the location part of a report header.
package u.aly;

public class ba extends ReportPart {
	ba(double latitude, double longitude, long time) {
		put("lat", latitude);
		put("lng", longitude);
		put("time", time);
	}
}
