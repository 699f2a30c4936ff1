package epengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.galmeria.log.LogWarpper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caltazo.JavaCaller.JavaCaller;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import epengine.Store.Family;
import epengine.Store.Outing;
import epengine.Store.Phone;
import epengine.Store.Report;
import epengine.Store.Tag;
import epengine.Store.User;

import static epengine.Store.obj;

/**
 * Stand-in for the native engine epEngine and the server behind it (which cannot be had). Each
 * call that JavaCaller hands to EJRouter is answered on the engine's own thread, computed from
 * what earlier calls stored (Store), in the envelopes JavaCaller and BizProxy both route. What a
 * server pushes to a user when another user's action changes that user's data goes to the bridge
 * while that user is signed in on this phone, and is kept for get_offline otherwise.
 * Static API: verifyCode(mobile) reads the sign-in code sent to a mobile (a plain stand-in for
 * the SMS service); callAs(mobile, method, args) makes a call as another mobile on another phone.
 * The engine's link to its server follows the phone's network, as Android's ConnectivityManager
 * reports it at each call and at each connectivity broadcast.
 */
public class Server {

    static final Store store = new Store();
    private static JavaCaller.RunnableWrap bridge;
    private static String dataPath;
    private static final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "epEngine");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom random = new SecureRandom();
    private static boolean linked = true;                   // the link to the server, as the engine last found it
    /**
     * What the engine answers from this phone's own data, without its server: the calls that the
     * app sends whatever the network (BizProxy's considerNetwork false), and the offline sign-in.
     */
    private static final Set<String> LOCAL = Set.of("biz.get_info", "biz.logoff", "biz.get_version",
            "biz.set_version", "biz.get_login_history", "biz.get_settings", "biz.set_settings",
            "biz.get_alerts", "biz.add_alert", "biz.remove_alert", "biz.get_current_alert",
            "biz.set_current_alert", "biz.get_help_find_device", "biz.add_help_find_device",
            "biz.remove_help_find_device", "biz.get_family", "get_family_ble", "biz.leave_family",
            "biz.start_activity", "biz.stop_activity", "biz.report_ble", "biz.get_report_info",
            "biz.reset_report_info");

    /** A refused call: the reason code the app compares and the text the user reads. */
    static class Fail extends RuntimeException {
        final String reason, trans;
        final JSONObject ret = new JSONObject();

        Fail(String reason, String trans) {
            super(reason);
            this.reason = reason;
            this.trans = trans;
        }
    }

    // ---- engine side: EJRouter's shadow hands over here ----

    static void attach(JavaCaller.RunnableWrap b, String path) {
        bridge = b;
        dataPath = path;
        if (b != null) {
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    thread.execute(Server::follow);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The link follows the phone's network. When it goes, the user signed in on this phone gets
     * on_disconnect and pushes are kept for get_offline; when it comes back, the engine reconnects
     * that user and pushes on_connect.
     */
    private static void follow() {
        synchronized (store) {
            NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean up = network != null && network.isConnected();
            if (up == linked) return;
            linked = up;
            if (store.app.session == null) return;
            store.app.online = up;
            send(event(up ? "on_connect" : "on_disconnect", obj("stanza", obj("userid", store.app.session))).toJSONString());
        }
    }

    static void receive(final String data) {
        thread.execute(() -> answer(JSON.parseObject(data)));
    }

    private static void answer(JSONObject req) {
        JSONObject aux = req.getJSONObject("aux");
        if (aux == null) {
            LogWarpper.LogI("engine log: " + req.getString("info"));
            return;
        }
        String reply;
        synchronized (store) {
            follow();
            JSONObject raux = obj("action", "callback");
            raux.put("from", aux.getJSONArray("from"));
            raux.put("id", aux.getString("id"));
            JSONObject out = obj("txfl_type", "call");
            out.put("aux", raux);
            out.put("ret", call(store.app, aux.getString("to"), req.getJSONObject("args")));
            reply = out.toJSONString();
        }
        if (aux.getJSONArray("from") != null) deliver(reply);   // events made by the call are queued behind it
    }

    private static void deliver(String msg) {
        if (bridge == null) return;
        try {
            bridge.run(msg);
        } catch (RuntimeException e) {
            LogWarpper.LogE(e.toString());
        }
    }

    private static void send(final String msg) {
        thread.execute(() -> deliver(msg));
    }

    // ---- static API of the stand-in ----

    /** The sign-in code last sent to this mobile, as the SMS would bring it; null once used or if none. */
    public static String verifyCode(String mobile) {
        synchronized (store) {
            return store.codes.get(mobile);
        }
    }

    /** The user id of a mobile, or null when it never signed in or was added. */
    public static String userid(String mobile) {
        synchronized (store) {
            return store.uidByMobile.get(mobile);
        }
    }

    /** The help-find list that this phone's engine keeps: mac -> {time, owner}. */
    public static JSONObject helpFindList() {
        synchronized (store) {
            return store.app.helpFind.clone();
        }
    }

    /** This phone's engine data starts anew, as after a fresh install of the app. */
    public static void freshInstall() {
        synchronized (store) {
            store.app = new Phone();
        }
    }

    /** Makes a call as another mobile signed in on another phone; returns the answer's ret. */
    public static JSONObject callAs(String mobile, String method, JSONObject args) {
        synchronized (store) {
            Phone p = store.phones.get(mobile);
            if (p == null) {
                p = new Phone();
                store.phones.put(mobile, p);
            }
            p.session = store.userByMobile(mobile, null).uid;
            p.online = true;
            return call(p, method, args);
        }
    }

    // ---- dispatch ----

    static JSONObject call(Phone p, String method, JSONObject args) {
        JSONObject ret;
        try {
            ret = dispatch(p, method, args == null ? new JSONObject() : args);
            ret.put("result", "success");
        } catch (Fail f) {
            ret = f.ret;
            ret.put("result", "fail");
            ret.put("reason", f.reason);
            ret.put("trans", f.trans);
        } catch (RuntimeException e) {
            LogWarpper.LogE(method + ": " + e);
            ret = obj("result", "fail");
            ret.put("reason", "server error");
            ret.put("trans", "服务器错误，请稍后再试");
        }
        return ret;
    }

    private static JSONObject dispatch(Phone p, String method, JSONObject a) {
        if (p == store.app && !linked && !LOCAL.contains(method) && !(method.equals("biz.login") && a.getBooleanValue("offline"))) {
            throw new Fail("network_problem", "网络连接失败，请检查网络后重试");
        }
        switch (method) {
            case "biz.get_info": return obj("myinfo", obj("uri_base", imageDir().getPath() + "/"));
            // A signed-in user who logs off loses the saved login too. The app's call at start-up finds
            // no one signed in on the engine yet, so the saved login stays for signing in by itself.
            case "biz.logoff": if (p.session != null) p.saved = null; p.session = null; p.online = false; return new JSONObject();
            case "biz.get_version": return obj("value", p.version);
            case "biz.set_version": p.version = a.getString("version"); return new JSONObject();
            case "biz.get_login_history": return p.saved == null ? new JSONObject() : obj("value", p.saved.clone());
            case "biz.get_verify_code": return sendCode(p, a);
            case "biz.verify_phone_number": return verifyPhone(p, a);
            case "biz.login": return login(p, a);
            case "biz.get_settings": return obj("value", p.settings.clone());
            case "biz.set_settings": p.settings.put(a.getString("name"), a.get("value")); return new JSONObject();
            case "biz.get_alerts": return obj("value", p.alerts.clone());
            case "biz.add_alert": p.alerts.put(a.getString("name"), a.getString("file")); return new JSONObject();
            case "biz.remove_alert": return removeAlert(p, a);
            case "biz.get_current_alert": return obj("value", p.current.clone());
            case "biz.set_current_alert": return setCurrentAlert(p, a);
            case "get_offline": return offline(me(p));
            case "biz.set_device_token": me(p).pushToken = a.getString("token"); return new JSONObject();
            case "biz.get_family": return getFamily(me(p));
            case "biz.create_family": return createFamily(me(p), a);
            case "biz.set_family_info": return setFamilyInfo(me(p), a);
            case "biz.add_family_member": return addMember(me(p), a);
            case "biz.remove_family_member": return removeMember(me(p), a);
            case "biz.leave_family": return leaveFamily(me(p), a);
            case "biz.get_user_info": return getUserInfo(me(p), a);
            case "biz.set_user_info": return setUserInfo(me(p), a);
            case "get_family_ble": return familyBle(me(p), a);
            case "biz.get_free_ble": return freeBle(me(p), a);
            case "biz.get_ble_info": return bleInfo(me(p), a);
            case "biz.occupy_ble": return occupy(me(p), a);
            case "biz.release_ble": return release(me(p), a);
            case "biz.set_ble_info": return setBleInfo(me(p), a);
            case "biz.report_share_pos": return sharePos(me(p), a);
            case "biz.get_last_pos": return lastPos(me(p), a);
            case "biz.anti_forgery": store.tag(a.getString("mac")).verifiers.add(me(p).uid); return obj("verifier_num", store.tag(a.getString("mac")).verifiers.size());
            case "biz.report_lose": return reportLose(me(p), a);
            case "biz.cancel_lose": return cancelLose(me(p), a);
            case "biz.report_item": return reportItem(me(p), a);
            case "biz.report_find_item": return reportFind(me(p), a);
            case "biz.get_help_find_device": return obj("value", p.helpFind.clone());
            case "biz.add_help_find_device": p.helpFind.put(a.getString("mac"), helpEntry(a.getString("owner"))); return new JSONObject();
            case "biz.remove_help_find_device": p.helpFind.remove(a.getString("mac")); return new JSONObject();
            case "biz.get_lost_history": return lostHistory(me(p));
            case "biz.get_report_trace": return reportTrace(me(p), a);
            case "biz.get_statistic_info": return statistic(me(p));
            case "biz.get_report_info": return reportInfo(me(p), a);
            case "biz.reset_report_info": me(p); store.tag(a.getString("mac")).newReports = 0; return new JSONObject();
            case "biz.start_activity": return startActivity(me(p), a);
            case "biz.stop_activity": return stopActivity(me(p), a);
            case "biz.get_my_activity": return myActivity(me(p));
            case "biz.report_ble": return reportBle(me(p), a);
            case "biz.report_user_trace": return userTrace(me(p), a);
            case "biz.subscribe_activity": return subscribe(me(p), a);
            case "biz.unsubscribe_activity": return unsubscribe(me(p), a);
            case "biz.get_all_classes": me(p); return obj("classes", school(a).getJSONArray("classes").clone());
            case "biz.get_child_list": return childList(me(p), a);
            case "biz.bind_device_child": return bindChild(me(p), a);
            case "biz.get_children_device": return childrenDevice(me(p), a);
            case "biz.get_all_teachers": me(p); return obj("teachers", school(a).getJSONArray("teachers").clone());
            case "biz.create_activity": return createSchoolActivity(me(p), a);
            case "biz.get_activity_list": me(p); return obj("data", school(a).getJSONArray("activities").clone());
            default: throw new Fail("unknown method", "不支持的操作");
        }
    }

    private static User me(Phone p) {
        User u = store.user(p.session);
        if (u == null) throw new Fail("not login", "请先登录");
        return u;
    }

    // ---- sign-in ----

    private static JSONObject sendCode(Phone p, JSONObject a) {
        String mobile = a.getString("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) throw new Fail("invalid mobile", "手机号码不正确");
        String code = String.format("%04d", random.nextInt(10000));
        store.codes.put(mobile, code);
        p.codeMobile = mobile;
        LogWarpper.LogW("短信验证码 " + mobile + " : " + code);
        return new JSONObject();
    }

    private static JSONObject verifyPhone(Phone p, JSONObject a) {
        String mobile = p.codeMobile;
        if (mobile == null || store.codes.get(mobile) == null) throw new Fail("no verify code", "请先获取验证码");
        if (!store.codes.get(mobile).equals(a.getString("code"))) throw new Fail("wrong code", "验证码错误，请重新输入");
        store.codes.remove(mobile);
        User u = store.userByMobile(mobile, null);
        u.token = UUID.randomUUID().toString();
        p.saved = obj("mobile", mobile);
        p.saved.put("token", u.token);
        p.saved.put("role", role(u));
        return signIn(p, u, true);
    }

    private static JSONObject login(Phone p, JSONObject a) {
        if (p.saved == null) throw new Fail("no login history", "请先获取验证码登录");
        User u = store.user(store.uidByMobile.get(p.saved.getString("mobile")));
        if (u == null || !p.saved.getString("token").equals(u.token)) throw new Fail("token expired", "登录已过期，请重新获取验证码");
        boolean offline = a.getBooleanValue("offline");
        JSONObject ret = signIn(p, u, !offline);
        ret.put("isoffline", offline);
        return ret;
    }

    private static JSONObject signIn(Phone p, User u, boolean online) {
        p.session = u.uid;
        p.online = online;
        if (online && p == store.app) {
            send(event("on_connect", obj("stanza", obj("userid", u.uid))).toJSONString());
        }
        JSONObject ret = store.userJson(u);
        ret.put("role", role(u));
        return ret;
    }

    private static String role(User u) {
        return store.teacherByMobile(u.mobile) != null ? "teacher" : "relative";
    }

    private static JSONObject offline(User me) {
        for (String e : me.offline) send(e);
        int n = me.offline.size();
        me.offline.clear();
        return obj("num", n);
    }

    // ---- alert sounds ----

    private static JSONObject removeAlert(Phone p, JSONObject a) {
        String name = a.getString("name");
        p.alerts.remove(name);
        p.current.values().removeIf(v -> v.equals(name));
        return new JSONObject();
    }

    private static JSONObject setCurrentAlert(Phone p, JSONObject a) {
        String key = a.containsKey("mac") ? a.getString("mac") : "global";
        if (a.getString("name") == null) p.current.remove(key);
        else p.current.put(key, a.getString("name"));
        return new JSONObject();
    }

    // ---- families and users ----

    private static JSONObject getFamily(User me) {
        JSONArray list = new JSONArray();
        for (Family f : store.families.values()) if (f.members.contains(me.uid)) list.add(store.familyJson(f));
        return obj("family", list);
    }

    private static JSONObject createFamily(User me, JSONObject a) {
        for (Family f : store.families.values()) {
            if (me.uid.equals(f.owner)) throw new Fail("family exists", "您已经创建了家庭");
        }
        Family f = new Family();
        f.id = store.newId("f");
        f.name = a.getString("name");
        f.owner = me.uid;
        JSONObject detail = a.getJSONObject("detail");
        f.img = detail == null ? "" : upload(detail.getString("img"));
        f.members.add(me.uid);
        store.families.put(f.id, f);
        JSONObject ret = obj("family", f.id);
        if (!f.img.isEmpty()) ret.put("detail", obj("img", f.img));
        return ret;
    }

    private static Family family(String fid) {
        Family f = store.families.get(fid);
        if (f == null) throw new Fail("no such family", "家庭不存在");
        return f;
    }

    private static Family ownFamily(User me, JSONObject a) {
        Family f = family(a.getString("family"));
        if (!me.uid.equals(f.owner)) throw new Fail("not family owner", "只有家庭创建者才能管理家庭");
        return f;
    }

    private static JSONObject setFamilyInfo(User me, JSONObject a) {
        Family f = ownFamily(me, a);
        if (a.containsKey("name")) f.name = a.getString("name");
        if (a.getJSONObject("detail") != null) f.img = upload(a.getJSONObject("detail").getString("img"));
        JSONObject stanza = store.familyJson(f);
        stanza.remove("member");
        stanza.put("act", "family_info_change");
        push(others(f.members, me), me, "on_family_change", stanza);
        return obj("detail", obj("img", f.img));
    }

    private static JSONObject addMember(User me, JSONObject a) {
        Family f = ownFamily(me, a);
        String mobile = a.getString("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) throw new Fail("invalid mobile", "手机号码不正确");
        User u = store.userByMobile(mobile, a.getString("name"));
        if (f.members.contains(u.uid)) throw new Fail("already member", "该成员已经在家庭中");
        Set<String> before = others(f.members, me);
        f.members.add(u.uid);
        JSONObject stanza = obj("act", "add_user");
        stanza.put("fid", f.id);
        stanza.put("member", store.userJson(u));
        push(before, me, "on_family_change", stanza);
        JSONObject mine = stanza.clone();
        mine.put("family", store.familyJson(f));
        push(List.of(u.uid), me, "on_family_change", mine);
        return obj("userid", u.uid);
    }

    private static JSONObject removeUser(String fid, String uid) {
        JSONObject stanza = obj("act", "remove_user");
        stanza.put("fid", fid);
        stanza.put("member", obj("userid", uid));
        return stanza;
    }

    private static JSONObject removeMember(User me, JSONObject a) {
        Family f = ownFamily(me, a);
        String uid = a.getString("remove");
        if (!f.members.contains(uid) || uid.equals(f.owner)) throw new Fail("not member", "该成员不在家庭中");
        Set<String> told = others(f.members, me);
        f.members.remove(uid);
        push(told, me, "on_family_change", removeUser(f.id, uid));
        return new JSONObject();
    }

    /** A member leaves; when the owner leaves, the family ends and every member is removed. */
    private static JSONObject leaveFamily(User me, JSONObject a) {
        Family f = family(a.getString("family"));
        if (!f.members.contains(me.uid)) throw new Fail("not member", "您不在这个家庭中");
        f.members.remove(me.uid);
        if (me.uid.equals(f.owner)) {
            store.families.remove(f.id);
            for (String m : f.members) push(List.of(m), me, "on_family_change", removeUser(f.id, m));
        } else {
            push(f.members, me, "on_family_change", removeUser(f.id, me.uid));
        }
        return new JSONObject();
    }

    private static JSONObject getUserInfo(User me, JSONObject a) {
        User u = store.user(a.getString("userid"));
        if (u == null) throw new Fail("no such user", "用户不存在");
        return obj("info", store.userJson(u));
    }

    private static JSONObject setUserInfo(User me, JSONObject a) {
        JSONObject d = a.getJSONObject("detail");
        if (d != null && d.containsKey("name")) me.detail.put("name", d.getString("name"));
        if (d != null && d.containsKey("img")) me.detail.put("img", upload(d.getString("img")));
        if (d != null && d.containsKey("volunteer")) me.detail.put("vip", d.getBooleanValue("volunteer"));
        JSONObject stanza = obj("act", "user_info_change");
        stanza.put("info", store.userJson(me));
        push(store.relatives(me.uid), me, "on_family_change", stanza);
        return obj("detail", me.detail.clone());
    }

    /** An uploaded picture: a phone file is copied into the server's image folder under a name. */
    private static String upload(String path) {
        if (path == null || !path.contains("/")) return path == null ? "" : path;
        File src = new File(path);
        if (!src.isFile()) throw new Fail("upload failed", "图片上传失败");
        String name = UUID.randomUUID() + (path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.')) : "");
        try {
            imageDir().mkdirs();
            Files.copy(src.toPath(), new File(imageDir(), name).toPath());
        } catch (IOException e) {
            throw new Fail("upload failed", "图片上传失败");
        }
        return name;
    }

    private static File imageDir() {
        return new File(dataPath == null ? "." : dataPath, "txguard/engine/img");
    }

    // ---- tags ----

    private static JSONObject familyBle(User me, JSONObject a) {
        List<String> asked = strs(a, "userlist");
        Set<String> relatives = store.relatives(me.uid);
        JSONArray ble = new JSONArray();
        for (Tag t : store.tags.values()) {
            if (me.uid.equals(t.owner) || ("1".equals(t.share) && asked.contains(t.owner) && relatives.contains(t.owner))) {
                ble.add(store.tagJson(t));
            }
        }
        return obj("ble", ble);
    }

    private static JSONObject freeBle(User me, JSONObject a) {
        JSONArray free = new JSONArray();
        for (String mac : strs(a, "devices")) {
            if (store.tags.get(mac) == null || store.tags.get(mac).owner == null) free.add(mac);
        }
        return obj("free_device", free);
    }

    private static JSONObject bleInfo(User me, JSONObject a) {
        JSONArray info = new JSONArray();
        for (String mac : strs(a, "devices")) info.add(store.tagJson(store.tag(mac)));
        return obj("info", info);
    }

    private static Tag ownTag(User me, JSONObject a) {
        Tag t = store.tags.get(a.getString("mac"));
        if (t == null || !me.uid.equals(t.owner)) throw new Fail("not owner", "这个云豆不属于您");
        return t;
    }

    private static JSONObject occupy(User me, JSONObject a) {
        Tag t = store.tag(a.getString("mac"));
        if (t.owner != null && !me.uid.equals(t.owner)) throw new Fail("ble occupied", "该云豆已经被其他人绑定");
        t.owner = me.uid;
        return new JSONObject();
    }

    private static JSONObject release(User me, JSONObject a) {
        Tag t = ownTag(me, a);
        Set<String> saw = others(store.viewers(t), me);
        Report r = store.openReport(t.mac);
        if (r != null) r.open = false;
        t.owner = null;
        t.share = "0";
        t.status = "normal";
        t.name = "";
        t.img = "";
        push(saw, me, "on_ble_change", store.tagJson(t));
        return new JSONObject();
    }

    private static JSONObject setBleInfo(User me, JSONObject a) {
        Tag t = ownTag(me, a);
        Set<String> told = others(store.viewers(t), me);
        JSONObject info = a.getJSONObject("info");
        if (info != null && info.containsKey("name")) t.name = info.getString("name");
        if (info != null && info.containsKey("img")) t.img = upload(info.getString("img"));
        if (a.containsKey("share")) t.share = a.getBooleanValue("share") ? "1" : "0";
        told.addAll(others(store.viewers(t), me));
        push(told, me, "on_ble_change", store.tagJson(t));
        return new JSONObject();
    }

    private static void setPos(Tag t, JSONObject loc, long timeMs, User by) {
        t.pos = loc;
        t.posTime = timeMs;
        t.reporter = by.uid;
    }

    private static JSONObject sharePos(User me, JSONObject a) {
        JSONObject loc = a.getJSONObject("location");
        long time = a.containsKey("time") ? a.getLongValue("time") * 1000 : System.currentTimeMillis();
        for (String mac : strs(a, "macs")) {
            Tag t = store.tags.get(mac);
            if (t == null || t.owner == null) continue;
            setPos(t, loc, time, me);
            JSONObject stanza = obj("macs", List.of(mac));
            stanza.put("location", loc);
            stanza.put("last_user", me.uid);
            stanza.put("time", String.valueOf(time / 1000));
            push(others(store.viewers(t), me), me, "on_share_ble_change", stanza);
        }
        return new JSONObject();
    }

    private static JSONObject lastPos(User me, JSONObject a) {
        Tag t = store.tags.get(a.getString("mac"));
        JSONObject ret = new JSONObject();
        if (t != null && t.pos != null) {
            ret.put("time", format(t.posTime));
            ret.put("reporter", t.reporter);
            ret.put("location", t.pos);
        }
        return ret;
    }

    // ---- lost tags and help-find ----

    private static Tag lostTag(JSONObject a) {
        Tag t = store.tags.get(a.getString("mac"));
        if (t == null || !("lose".equals(t.status) || "report".equals(t.status))) throw new Fail("not lost item", "该物品没有挂失");
        return t;
    }

    /** The owner's phones and the helpers are asked to look out for the tag. */
    private static JSONObject reportLose(User me, JSONObject a) {
        Tag t = ownTag(me, a);
        if ("lose".equals(t.status) || "report".equals(t.status)) throw new Fail("already lost", "云豆已经挂失");
        t.status = "lose";
        t.newReports = 0;
        Report r = new Report();
        r.mac = t.mac;
        r.owner = me.uid;
        r.time = System.currentTimeMillis();
        r.location = a.getJSONObject("location");
        store.reports.add(r);
        JSONObject stanza = obj("mac", t.mac);
        stanza.put("owner", me.uid);
        Set<String> asked = store.helpers(me.uid);
        asked.add(me.uid);
        push(asked, me, "on_help_find", stanza);
        return new JSONObject();
    }

    /**
     * Closes the tag's lost report; every phone's engine drops the tag from its help-find list.
     * Returns the helpers, who are told the search is over.
     */
    private static Set<String> closeReport(Tag t, User finder) {
        Report r = store.openReport(t.mac);
        if (r != null) {
            r.open = false;
            r.finder = finder == null ? null : finder.uid;
        }
        t.status = "normal";
        store.app.helpFind.remove(t.mac);
        for (Phone p : store.phones.values()) p.helpFind.remove(t.mac);
        return store.helpers(t.owner);
    }

    private static JSONObject cancelLose(User me, JSONObject a) {
        Tag t = ownTag(me, a);
        lostTag(a);
        push(closeReport(t, null), me, "on_cancel_help_find", obj("mac", t.mac));
        return new JSONObject();
    }

    private static JSONObject reportItem(User me, JSONObject a) {
        Tag t = lostTag(a);
        JSONObject seen = obj("location", a.getJSONObject("location"));
        seen.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        seen.put("reporter", me.uid);
        store.openReport(t.mac).trace.add(seen);
        t.status = "report";
        t.newReports++;
        store.reportTimes++;
        setPos(t, a.getJSONObject("location"), System.currentTimeMillis(), me);
        JSONObject stanza = obj("mac", t.mac);
        stanza.put("location", a.getJSONObject("location"));
        push(others(List.of(t.owner), me), me, "on_report_item", stanza);
        return new JSONObject();
    }

    private static JSONObject reportFind(User me, JSONObject a) {
        Tag t = lostTag(a);
        setPos(t, a.getJSONObject("location"), System.currentTimeMillis(), me);
        store.foundTimes++;
        Set<String> asked = closeReport(t, me);
        JSONObject stanza = obj("mac", t.mac);
        stanza.put("location", a.getJSONObject("location"));
        push(others(List.of(t.owner), me), me, "on_report_find_item", stanza);
        push(others(asked, me), me, "on_cancel_help_find", obj("mac", t.mac));
        return new JSONObject();
    }

    private static JSONObject helpEntry(String owner) {
        JSONObject e = obj("time", String.valueOf(System.currentTimeMillis() / 1000));
        e.put("owner", owner);
        return e;
    }

    private static JSONObject lostHistory(User me) {
        JSONArray logs = new JSONArray();
        for (Report r : store.reports) {
            if (!me.uid.equals(r.owner)) continue;
            JSONObject log = obj("mac", r.mac);
            log.put("location", r.location);
            log.put("action_time", format(r.time));
            logs.add(0, log);
        }
        return obj("logs", logs);
    }

    private static JSONObject reportTrace(User me, JSONObject a) {
        JSONArray trace = new JSONArray();
        for (Report r : store.reports) {
            if (r.mac.equals(a.getString("mac"))) trace = new JSONArray(new ArrayList<>(r.trace));
        }
        return obj("trace", trace);
    }

    private static JSONObject statistic(User me) {
        Set<String> owners = new LinkedHashSet<>();
        for (Report r : store.reports) owners.add(r.owner);
        JSONObject ret = obj("user_num", store.users.size());
        ret.put("helper_num", owners.size());
        ret.put("lost_items", store.reports.size());
        ret.put("report_times", store.reportTimes);
        ret.put("found_times", store.foundTimes);
        return ret;
    }

    private static JSONObject reportInfo(User me, JSONObject a) {
        Tag t = store.tag(a.getString("mac"));
        JSONObject info = obj("mac", t.mac);
        info.put("status", t.status);
        info.put("num", t.newReports);
        return obj("info", info);
    }

    // ---- outings: family outings and started school activities ----

    private static JSONObject outingStanza(Outing o) {
        JSONObject devices = new JSONObject(true);
        for (Map.Entry<String, Set<String>> e : o.seers.entrySet()) devices.put(e.getKey(), obj("users", new ArrayList<>(e.getValue())));
        JSONObject stanza = obj("ssid", o.ssid);
        stanza.put("owner", o.owner);
        stanza.put("users", new ArrayList<>(o.users));
        stanza.put("devices", devices);
        return stanza;
    }

    private static JSONObject startActivity(User me, JSONObject a) {
        Set<String> users = new LinkedHashSet<>();
        List<String> macs;
        JSONObject act = null;
        if (a.containsKey("activity")) {
            act = schoolActivity(a.getString("activity"));
            users.addAll(strs(act, "teachers"));
            if (!users.contains(me.uid)) throw new Fail("not in activity", "你不在活动中，不能开始活动");
            macs = a.containsKey("devices") ? strs(a, "devices") : classTags(strs(act, "classes"));
        } else {
            users.addAll(strs(a, "userlist"));
            users.add(me.uid);
            macs = new ArrayList<>(a.getJSONObject("devices").keySet());
        }
        JSONArray busy = new JSONArray();
        for (String u : users) if (store.outingOf(u) != null) busy.add(u);
        if (!busy.isEmpty()) {
            Fail f = new Fail("user in other sessions", "有成员已经在其他活动中");
            f.ret.put("usrlist", busy);
            throw f;
        }
        Outing o = new Outing();
        o.ssid = store.newId("s");
        o.owner = me.uid;
        o.users.addAll(users);
        for (String mac : macs) o.seers.put(mac, new LinkedHashSet<>());
        if (act != null) {
            o.schoolActivity = act.getString("id");
            act.put("status", "processing");
        }
        store.outings.put(o.ssid, o);
        push(o.users, me, "active_start", outingStanza(o));
        return obj("ssid", o.ssid);
    }

    private static Outing outing(User me, JSONObject a) {
        Outing o = store.outings.get(a.getString("ssid"));
        if (o == null || !o.users.contains(me.uid)) throw new Fail("no activity", "活动已经结束");
        return o;
    }

    /** The owner ends the outing; anyone else leaves it. */
    private static JSONObject stopActivity(User me, JSONObject a) {
        Outing o = outing(me, a);
        o.users.remove(me.uid);
        o.subscribers.remove(me.uid);
        if (me.uid.equals(o.owner)) {
            store.outings.remove(o.ssid);
            if (o.schoolActivity != null) schoolActivity(o.schoolActivity).put("status", "finished");
            push(o.users, me, "on_activity_stop", obj("ssid", o.ssid));
        } else {
            for (Set<String> seers : o.seers.values()) seers.remove(me.uid);
            JSONObject stanza = obj("ssid", o.ssid);
            stanza.put("userid", me.uid);
            push(o.users, me, "on_leave_activity", stanza);
            checkLost(o, me);
        }
        return new JSONObject();
    }

    private static JSONObject myActivity(User me) {
        Outing o = store.outingOf(me.uid);
        return o == null ? new JSONObject() : obj("activity", obj("stanza", outingStanza(o)));
    }

    /** A phone tells which outing tags it sees now (add) or no longer sees (remove). */
    private static JSONObject reportBle(User me, JSONObject a) {
        Outing o = outing(me, a);
        for (String mac : strs(a, "add")) {
            if (o.seers.containsKey(mac)) {
                o.seers.get(mac).add(me.uid);
                o.lastUser.put(mac, me.uid);
            }
        }
        for (String mac : strs(a, "remove")) {
            if (o.seers.containsKey(mac)) o.seers.get(mac).remove(me.uid);
        }
        if (a.getJSONObject("location") != null) moved(o, me, a.getJSONObject("location"));
        checkLost(o, me);
        return new JSONObject();
    }

    private static JSONObject userTrace(User me, JSONObject a) {
        me.location = a.getJSONObject("location");
        Outing o = store.outingOf(me.uid);
        if (o != null) moved(o, me, me.location);
        return new JSONObject();
    }

    /** The tags a user sees are where the user is: their positions go to the outing's map viewers. */
    private static void moved(Outing o, User me, JSONObject loc) {
        me.location = loc;
        for (Map.Entry<String, Set<String>> e : o.seers.entrySet()) {
            if (!e.getValue().contains(me.uid)) continue;
            setPos(store.tag(e.getKey()), loc, System.currentTimeMillis(), me);
            JSONObject stanza = obj("mac", List.of(e.getKey()));
            stanza.put("location", loc);
            stanza.put("users", new ArrayList<>(e.getValue()));
            push(others(o.subscribers, me), me, "ble_pos_change", stanza);
        }
    }

    /** A tag once seen that nobody sees any more raises lost_warn; an empty object means all safe. */
    private static void checkLost(Outing o, User actor) {
        Set<String> lost = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : o.seers.entrySet()) {
            if (e.getValue().isEmpty() && o.lastUser.containsKey(e.getKey())) lost.add(e.getKey());
        }
        if (lost.equals(o.lost)) return;
        o.lost = lost;
        JSONArray devices = new JSONArray();
        for (String mac : lost) {
            JSONObject d = obj("ble", mac);
            d.put("last_user", o.lastUser.get(mac));
            devices.add(d);
        }
        JSONObject stanza = obj("ssid", o.ssid);
        stanza.put("devices", lost.isEmpty() ? new JSONObject() : devices);
        push(o.users, actor, "lost_warn", stanza);
    }

    private static JSONObject subscribe(User me, JSONObject a) {
        Outing o = outing(me, a);
        o.subscribers.add(me.uid);
        JSONObject devices = new JSONObject(true);
        for (Map.Entry<String, Set<String>> e : o.seers.entrySet()) {
            JSONObject d = obj("num", e.getValue().size());
            d.put("users", new ArrayList<>(e.getValue()));
            Tag t = store.tags.get(e.getKey());
            if (t != null && t.pos != null) d.put("location", t.pos);
            devices.put(e.getKey(), d);
        }
        return obj("info", obj("stanza", obj("devices", devices)));
    }

    private static JSONObject unsubscribe(User me, JSONObject a) {
        Outing o = store.outings.get(a.getString("ssid"));
        if (o != null) o.subscribers.remove(me.uid);
        return new JSONObject();
    }

    // ---- school (data from school.json) ----

    private static JSONObject school(JSONObject a) {
        if (!store.school.getString("org_id").equals(a.getString("org_id"))) throw new Fail("no such org", "机构不存在");
        return store.school;
    }

    private static JSONObject child(String id) {
        for (Object c : store.school.getJSONArray("children")) {
            if (((JSONObject) c).getString("id").equals(id)) return (JSONObject) c;
        }
        throw new Fail("no such child", "学生不存在");
    }

    private static JSONObject schoolActivity(String id) {
        for (Object act : store.school.getJSONArray("activities")) {
            if (((JSONObject) act).getString("id").equals(id)) return (JSONObject) act;
        }
        throw new Fail("no such activity", "活动不存在");
    }

    private static List<String> classTags(List<String> classes) {
        List<String> macs = new ArrayList<>();
        for (Object c : store.school.getJSONArray("children")) {
            if (classes.contains(((JSONObject) c).getString("classid"))) macs.addAll(strs((JSONObject) c, "mac"));
        }
        return macs;
    }

    private static JSONObject childList(User me, JSONObject a) {
        String type = a.getString("childtype");
        JSONArray children = new JSONArray();
        for (Object o : school(a).getJSONArray("children")) {
            JSONObject c = (JSONObject) o;
            boolean tagged = !c.getJSONArray("mac").isEmpty();
            if (!c.getString("classid").equals(a.getString("classid"))
                    || ("ble_assign".equals(type) && !tagged) || ("ble_unassign".equals(type) && tagged)) continue;
            JSONObject child = obj("id", c.getString("id"));
            child.put("name", c.getString("name"));
            child.put("detail", c.getJSONObject("detail"));
            children.add(child);
        }
        JSONObject ret = obj("count_all", children.size());
        ret.put("children", children);
        return ret;
    }

    /** A tag goes to one child at most; without childid it is taken from its child. */
    private static JSONObject bindChild(User me, JSONObject a) {
        JSONObject to = a.containsKey("childid") ? child(a.getString("childid")) : null;
        for (Object c : store.school.getJSONArray("children")) ((JSONObject) c).getJSONArray("mac").remove(a.getString("mac"));
        if (to != null) to.getJSONArray("mac").add(a.getString("mac"));
        return new JSONObject();
    }

    private static JSONObject childrenDevice(User me, JSONObject a) {
        JSONArray data = new JSONArray();
        for (Object o : a.getJSONArray("children")) {
            JSONObject c = child(((JSONObject) o).getString("id"));
            JSONObject d = obj("id", c.getString("id"));
            d.put("mac", c.getJSONArray("mac").clone());
            data.add(d);
        }
        return obj("data", data);
    }

    private static JSONObject createSchoolActivity(User me, JSONObject a) {
        JSONObject act = obj("id", store.newId("a"));
        act.put("name", a.getString("name"));
        act.put("status", "pending");
        act.put("teachers", strs(a, "teachers"));
        act.put("classes", strs(a, "classes"));
        act.put("detail", a.containsKey("detail") ? a.getJSONObject("detail") : new JSONObject());
        school(a).getJSONArray("activities").add(act);
        return obj("id", act.getString("id"));
    }

    // ---- events and helpers ----

    private static JSONObject event(String name, JSONObject msg) {
        JSONObject e = obj("aux", obj("to", name));
        e.put("args", obj("msg", msg));
        return e;
    }

    /** A server push to each user: at once while signed in on this phone, else kept for get_offline. */
    private static void push(Collection<String> to, User actor, String name, JSONObject stanza) {
        JSONObject msg = obj("stanza", stanza);
        msg.put("msg_time", String.valueOf(System.currentTimeMillis() / 1000));
        msg.put("sender", obj("from", actor.uid));
        String e = event(name, msg).toJSONString();
        for (String uid : to) {
            if (uid.equals(store.app.session) && store.app.online) send(e);
            else if (store.user(uid) != null) store.user(uid).offline.add(e);
        }
    }

    private static Set<String> others(Collection<String> users, User me) {
        Set<String> ret = new LinkedHashSet<>(users);
        ret.remove(me.uid);
        return ret;
    }

    private static List<String> strs(JSONObject a, String key) {
        List<String> ret = new ArrayList<>();
        JSONArray arr = a.getJSONArray(key);
        if (arr != null) for (Object o : arr) ret.add(String.valueOf(o));
        return ret;
    }

    private static String format(long timeMs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMs));
    }
}
