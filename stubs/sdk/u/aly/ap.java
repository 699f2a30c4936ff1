// Stand-in for the Umeng analytics SDK's u.aly.ap: the identity part of a report header (the device's ids).
package u.aly;

public class ap extends ReportPart {
	void androidId(String id) {
		put("android_id", id);
	}
}
