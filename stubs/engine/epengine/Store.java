package epengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native engine epEngine and the server behind it (which cannot be had): the
 * state that the calls store. Users, families, tags, lost reports, outings, statistics and, per
 * phone, the saved login, settings, alert sounds and app version. The school data is loaded from
 * school.json beside this file, as no call creates it.
 */
class Store {

    static class User {
        String uid, mobile, token, pushToken;
        JSONObject detail = new JSONObject();                       // name, mobile, img, vip
        JSONObject location;
        List<String> offline = new ArrayList<>();                   // events kept until get_offline
    }

    static class Family {
        String id, name, owner, img;
        Set<String> members = new LinkedHashSet<>();
    }

    static class Tag {
        String mac, owner, share = "0", status = "normal", name = "", img = "", reporter;
        JSONObject pos;
        long posTime;
        int newReports;
        final Set<String> verifiers = new HashSet<>();              // the users who checked it
    }

    /** One report of a tag as lost, with the sightings (trace) that helpers sent. */
    static class Report {
        String mac, owner, finder;
        long time;
        JSONObject location;
        List<JSONObject> trace = new ArrayList<>();
        boolean open = true;
    }

    /** A family outing (or a started school activity): who takes part and who sees which tag. */
    static class Outing {
        String ssid, owner, schoolActivity;
        Set<String> users = new LinkedHashSet<>(), subscribers = new HashSet<>(), lost = new LinkedHashSet<>();
        Map<String, Set<String>> seers = new LinkedHashMap<>();   // mac -> users that see it now
        Map<String, String> lastUser = new HashMap<>();           // mac -> last user that saw it
    }

    /** What the engine keeps on one phone: code, saved login, session, help-find list, settings, sounds. */
    static class Phone {
        JSONObject helpFind = new JSONObject(true);                 // mac -> {time, owner}
        String codeMobile, session, version;
        boolean online;
        JSONObject saved;
        JSONObject settings = JSON.parseObject("{\"voice\":true,\"vibrator\":true,\"disturb\":true,\"last_scan_check_time\":0}");
        JSONObject alerts = new JSONObject(), current = new JSONObject();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> uidByMobile = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Family> families = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, Outing> outings = new LinkedHashMap<>();
    Phone app = new Phone();
    final Map<String, Phone> phones = new HashMap<>();   // other mobiles, as other phones
    int reportTimes, foundTimes, seq;
    final JSONObject school = loadSchool();

    String newId(String prefix) {
        return prefix + (++seq);
    }

    User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    /** The user of a mobile; created the first time, with the school's id when it is a teacher. */
    User userByMobile(String mobile, String name) {
        User u = users.get(uidByMobile.get(mobile));
        if (u == null) {
            u = new User();
            JSONObject teacher = teacherByMobile(mobile);
            u.uid = teacher != null ? teacher.getString("userid") : newId("u");
            u.mobile = mobile;
            u.detail.put("mobile", mobile);
            u.detail.put("name", teacher != null ? teacher.getJSONObject("detail").getString("user_show_name") : (name == null ? "" : name));
            u.detail.put("img", "");
            u.detail.put("vip", false);
            users.put(u.uid, u);
            uidByMobile.put(mobile, u.uid);
        }
        return u;
    }

    JSONObject teacherByMobile(String mobile) {
        for (Object t : school.getJSONArray("teachers")) {
            if (mobile.equals(((JSONObject) t).getJSONObject("detail").getString("mobile_phone"))) return (JSONObject) t;
        }
        return null;
    }

    Tag tag(String mac) {
        Tag t = tags.get(mac);
        if (t == null) {
            t = new Tag();
            t.mac = mac;
            tags.put(mac, t);
        }
        return t;
    }

    /** Everyone who shares a family with uid, without uid. */
    Set<String> relatives(String uid) {
        Set<String> ret = new LinkedHashSet<>();
        for (Family f : families.values()) if (f.members.contains(uid)) ret.addAll(f.members);
        ret.remove(uid);
        return ret;
    }

    /** Who sees a tag: its owner, and the owner's relatives when it is shared. */
    Set<String> viewers(Tag t) {
        Set<String> ret = new LinkedHashSet<>();
        if (t.owner == null) return ret;
        ret.add(t.owner);
        if ("1".equals(t.share)) ret.addAll(relatives(t.owner));
        return ret;
    }

    /** Who is asked to help find a lost tag: volunteers and the owner's relatives. */
    Set<String> helpers(String owner) {
        Set<String> ret = relatives(owner);
        for (User u : users.values()) if (u.detail.getBooleanValue("vip")) ret.add(u.uid);
        ret.remove(owner);
        return ret;
    }

    Report openReport(String mac) {
        for (Report r : reports) if (r.open && r.mac.equals(mac)) return r;
        return null;
    }

    Outing outingOf(String uid) {
        for (Outing o : outings.values()) if (o.users.contains(uid)) return o;
        return null;
    }

    JSONObject userJson(User u) {
        JSONObject j = new JSONObject();
        j.put("userid", u.uid);
        j.put("detail", u.detail.clone());
        return j;
    }

    JSONObject familyJson(Family f) {
        JSONObject info = new JSONObject();
        info.put("name", f.name);
        info.put("owner", f.owner);
        info.put("detail", obj("img", f.img));
        JSONArray member = new JSONArray();
        for (String m : f.members) member.add(userJson(users.get(m)));
        JSONObject j = obj("id", f.id);
        j.put("info", info);
        j.put("member", member);
        return j;
    }

    JSONObject tagJson(Tag t) {
        JSONObject j = obj("mac", t.mac);
        j.put("owner", t.owner == null ? "" : t.owner);
        j.put("share", t.share);
        j.put("status", t.status);
        JSONObject detail = obj("name", t.name);
        detail.put("img", t.img);
        j.put("detail", detail);
        return j;
    }

    static JSONObject obj(String key, Object value) {
        JSONObject j = new JSONObject();
        j.put(key, value);
        return j;
    }

    /** school.json from the class path, or from the source folder when it is not copied there. */
    private static JSONObject loadSchool() {
        try (InputStream in = Store.class.getResourceAsStream("school.json")) {
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : new String(Files.readAllBytes(new File("stubs/engine/epengine/school.json").toPath()), StandardCharsets.UTF_8);
            return JSON.parseObject(text);
        } catch (Exception e) {
            throw new IllegalStateException("school.json not readable", e);
        }
    }
}
