package cn.galmeria.antilost;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import epengine.Server;

import java.util.List;

/** What other phones (or the same user on another phone) do on the server and read back from it. */
final class OtherPhones {

    private OtherPhones() {
    }

    /** The owner's phone makes a family of that name; returns its id. */
    static String family(String owner, String name) {
        return Server.callAs(owner, "biz.create_family", json("name", name)).getString("family");
    }

    /** The owner's phone makes a family of that name and adds the member's mobile under memberName; returns its id. */
    static String family(String owner, String name, String member, String memberName) {
        String fid = family(owner, name);
        Server.callAs(owner, "biz.add_family_member", json("family", fid, "mobile", member, "name", memberName));
        return fid;
    }

    /** The user's phone sets the name that the user's relatives see. */
    static void name(String mobile, String name) {
        Server.callAs(mobile, "biz.set_user_info", json("detail", json("name", name)));
    }

    /** The owner's phone binds the tag, then names it (unless name is null) and shares it with the family if asked. */
    static void tag(String owner, String mac, String name, boolean share) {
        Server.callAs(owner, "biz.occupy_ble", json("mac", mac));
        if (name != null || share) {
            JSONObject info = json("mac", mac);
            if (name != null) {
                info.put("info", json("name", name));
            }
            if (share) {
                info.put("share", true);
            }
            Server.callAs(owner, "biz.set_ble_info", info);
        }
    }

    /** The owner's phone reports the tag lost at that place. */
    static void lost(String owner, String mac, double lat, double lon) {
        Server.callAs(owner, "biz.report_lose", json("mac", mac, "location", json("lat", lat, "lon", lon)));
    }

    /** A stranger's phone passes by the lost tag and reports where it saw it. */
    static void seen(String finder, String mac, double lat, double lon) {
        Server.callAs(finder, "biz.report_item", json("mac", mac, "rssi", -70,
                "location", json("lat", lat, "lon", lon, "radius", 30)));
    }

    /** The tag as that phone reads it from the server. */
    static JSONObject tagInfo(String reader, String mac) {
        return Server.callAs(reader, "biz.get_ble_info", json("devices", List.of(mac))).getJSONArray("info").getJSONObject(0);
    }

    /** The user's details as that phone reads them from the server. */
    static JSONObject userDetail(String reader, String mobile) {
        return Server.callAs(reader, "biz.get_user_info", json("userid", Server.userid(mobile)))
                .getJSONObject("info").getJSONObject("detail");
    }

    /** The families of the user, as the user's other phone reads them from the server. */
    static JSONArray families(String mobile) {
        return Server.callAs(mobile, "biz.get_family", null).getJSONArray("family");
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }
}
