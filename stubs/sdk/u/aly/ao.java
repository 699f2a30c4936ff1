// Stand-in for the Umeng analytics SDK's u.aly.ao: the app part of a report header.
package u.aly;

/**
 * Each setter stores one app field by name for logging; nulls are dropped.
 */
public class ao extends ReportPart {
	public void a(String appKey) {
		put("appkey", appKey);
	}

	public void e(String channel) {
		put("channel", channel);
	}

	public void f(String wrapperType) {
		put("wrapper_type", wrapperType);
	}

	public void g(String wrapperVersion) {
		put("wrapper_version", wrapperVersion);
	}

	public void c(String packageName) {
		put("package", packageName);
	}

	public void a(bk sdkType) {
		put("sdk_type", sdkType);
	}

	public void d(String sdkVersion) {
		put("sdk_version", sdkVersion);
	}

	public void b(String versionName) {
		put("version_name", versionName);
	}

	public void a(int versionCode) {
		put("version_code", versionCode);
	}

	public void c(int verticalType) {
		put("vertical_type", verticalType);
	}
}
