// Stand-in for the Umeng analytics SDK's u.aly.ar: the device part of a report header.
package u.aly;

/**
 * Each setter stores one device field under a fixed name for logging; null values are skipped.
 */
public class ar extends ReportPart {
	public void f(String cpu) {
		put("cpu", cpu);
	}

	public void a(String deviceId) {
		put("device_id", deviceId);
	}

	public void b(String deviceIdMd5) {
		put("device_id_md5", deviceIdMd5);
	}

	public void c(String mac) {
		put("mac", mac);
	}

	public void e(String model) {
		put("model", model);
	}

	public void g(String os) {
		put("os", os);
	}

	public void h(String osVersion) {
		put("os_version", osVersion);
	}

	public void a(bi resolution) {
		put("resolution", resolution);
	}

	public void i(String board) {
		put("board", board);
	}

	public void j(String brand) {
		put("brand", brand);
	}

	public void a(long buildTime) {
		put("build_time", buildTime);
	}

	public void k(String manufacturer) {
		put("manufacturer", manufacturer);
	}

	public void l(String buildId) {
		put("build_id", buildId);
	}

	public void m(String device) {
		put("device", device);
	}
}
