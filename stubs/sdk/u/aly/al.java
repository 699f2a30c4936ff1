// Stand-in for the Umeng analytics SDK's u.aly.al: how the device reaches the network.
package u.aly;

public enum al {
	ACCESS_TYPE_UNKNOWN, ACCESS_TYPE_2G_3G, ACCESS_TYPE_WIFI
}
