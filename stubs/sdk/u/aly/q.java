// Stand-in for the Umeng analytics SDK's u.aly.q: a queued entry (event, error) that writes itself into a report.
package u.aly;

public interface q {
	void a(bn report, String appKey);
}
