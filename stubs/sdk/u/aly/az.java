// Stand-in for the Umeng analytics SDK's u.aly.az: the SIM part of a report header.
package u.aly;

public class az extends ReportPart {
	az(String operator, String operatorName) {
		put("sim_operator", operator);
		put("sim_operator_name", operatorName);
	}
}
