// Stand-in for the Umeng analytics SDK's u.aly.bf: the network and locale part of a report header.
package u.aly;

public class bf extends ReportPart {
	public void a(al accessType) {
		put("access", accessType);
	}

	public void e(String accessSubtype) {
		put("access_subtype", accessSubtype);
	}

	public void c(String carrier) {
		put("carrier", carrier);
	}

	public void b(String country) {
		put("country", country);
	}

	public void a(String language) {
		put("language", language);
	}

	public void a(int timeZoneHours) {
		put("time_zone", timeZoneHours);
	}
}
