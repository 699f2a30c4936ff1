// Stand-in for the Umeng analytics SDK's u.aly.am: a session, one page from resume to pause.
package u.aly;

public class am extends ReportPart {
	public am(String page, long startMillis, long endMillis) {
		put("page", page);
		put("start", startMillis);
		put("duration_ms", endMillis - startMillis);
	}
}
