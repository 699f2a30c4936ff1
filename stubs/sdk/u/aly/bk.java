// Stand-in for the Umeng analytics SDK's u.aly.bk: the platform a report comes from.
package u.aly;

public enum bk {
	ANDROID
}
