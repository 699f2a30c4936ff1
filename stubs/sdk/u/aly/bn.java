// Stand-in for the Umeng analytics SDK's u.aly.bn: one report, its header parts and entries, logged instead of sent.
package u.aly;

import java.util.ArrayList;
import java.util.List;

public class bn extends ReportPart {
	private final List<String> entries = new ArrayList<String>();

	public void a(am session) {
		put("session", session);
	}

	public void a(ao app) {
		put("app", app);
	}

	public void a(ar device) {
		put("device", device);
	}

	public void a(bf network) {
		put("network", network);
	}

	public void a(ap identity) {
		put("identity", identity);
	}

	public void a(ba location) {
		put("location", location);
	}

	public void a(az sim) {
		put("sim", sim);
	}

	public void a(an user) {
		put("user", user);
	}

	/**
	 * An event or error that a queued entry writes into the report.
	 */
	public void addEntry(String entry) {
		entries.add(entry);
	}

	@Override
	public String toString() {
		return super.toString() + " " + entries;
	}
}
