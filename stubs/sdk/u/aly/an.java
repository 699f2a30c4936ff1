// Stand-in for the Umeng analytics SDK's u.aly.an: the signed-in user of a report (provider and user id).
package u.aly;

public class an extends ReportPart {
	public an(String provider, String userId) {
		put("provider", provider);
		put("uid", userId);
	}
}
