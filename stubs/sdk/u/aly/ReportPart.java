// Stand-in's own base for the Umeng analytics SDK's u.aly report parts: keeps each named value that is set, for the log.
package u.aly;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class ReportPart {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/**
	 * A null value is left out, as a value that is not there is not reported.
	 */
	void put(String name, Object value) {
		if (value != null) {
			values.put(name, value);
		}
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
