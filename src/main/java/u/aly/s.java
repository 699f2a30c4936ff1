/*
 * Gathers queued q items, one pending am and device-related objects into a bn report. a(q) and
 * a(am) store items under the object's lock. a(bn) hands over and clears both, then adds the
 * results of c() through i(), in the order c, d, e, h, f, g, i. c(), d() and e() build their
 * objects once and fill them from the Context through private helpers. f(), g() and h() fetch
 * fresh values on each call and catch any exception. a(bn) does nothing when z.g returns null for
 * the context.
 */
package u.aly;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;

public class s
{

    /**
     * Items that wait here until the next a(bn) passes them the report.
     */
    private List<q> a = new ArrayList<q>();
    /**
     * Holds at most one pending am; each new a(am) call overwrites the one before.
     */
    private am b = null;

    private ao c = null;
    private ar d_2 = null;
    private bf e_3 = null;

    private Context f_2 = null;

    public s(Context context) {
        this.f_2 = context;
    }

    public Context a() {
        return this.f_2;
    }

    /**
     * Returns true for every version.
     */
    protected boolean a(int version) {
        return true;
    }

    /**
     * For example, two queued q items plus a set b give 3.
     */
    public synchronized int b() {
        int count = this.a.size();
        if (this.b != null)
            ++count;
        return count;
    }

    public synchronized void a(q task) {
        this.a.add(task);
    }

    public void a(bn report) {
        String appKey = z.g(this.f_2);

        if (appKey != null) {
            synchronized (this) {
                // b is passed on and cleared, so it goes out once.
                if (this.b != null) {
                    report.a(this.b);
                    this.b = null;
                }

                // Each item gets the same report and appKey. Clearing inside the same lock means
                // items added later wait for the next report.
                for (q task : this.a)
                    task.a(report, appKey);

                this.a.clear();
            }

            // These getters run outside the lock and whether or not anything was queued. A null
            // from f(), g() or i() is passed on to report.a unchanged.
            report.a(c());
            report.a(d());
            report.a(e());
            report.a(h());
            report.a(f());
            report.a(g());
            report.a(i());
        }
    }

    public synchronized void a(am session) {
        this.b = session;
    }

    public synchronized ao c() {
        // The fill helper runs only once. If it throws partway, the partly filled object stays
        // cached and is not filled again.
        if (this.c == null) {
            this.c = new ao();
            a(this.f_2);
        }
        return this.c;
    }

    public synchronized ar d() {
        if (this.d_2 == null) {
            this.d_2 = new ar();
            b(this.f_2);
        }
        return this.d_2;
    }

    public synchronized bf e() {
        if (this.e_3 == null) {
            this.e_3 = new bf();
            c(this.f_2);
        }
        return this.e_3;
    }

    /**
     * Prints any exception and returns null.
     */
    public ba f() {
        ba locationInfo = null;
        try {
            locationInfo = f.a(this.f_2).a();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationInfo;
    }

    public az g() {
        az simInfo = null;
        try {
            simInfo = d.a(this.f_2).b();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return simInfo;
    }

    public ap h(){
        ap identityInfo = null;
        try {
            identityInfo = aa.a(this.f_2);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure gives an empty ap instead of null.
            identityInfo = new ap();
        }
        return identityInfo;
    }

    public an i() {
        String[] profile = com.umeng.analytics.e.a(this.f_2);
        an ai = null;
        // An an is built only when the array exists and its first two entries are non-empty;
        // otherwise i() returns null.
        if (profile != null
            && !TextUtils.isEmpty(profile[0])
            && !TextUtils.isEmpty(profile[1])) {
            ai = new an(profile[0],profile[1]);
        }
        return ai;
    }


    /**
     * Here c is the field, which is already assigned by c() before this call. An exception stops
     * the remaining setters, and the values set so far are kept.
     */
    private void a(Context context){
        try {
            c.a(AnalyticsConfig.getAppkey(context));
            c.e(AnalyticsConfig.getChannel(context));
            // Wrapper type and version are set only together, when both are non-null.
            if(com.umeng.analytics.AnalyticsConfig.mWrapperType != null && com.umeng.analytics.AnalyticsConfig.mWrapperVersion != null) {
                c.f(AnalyticsConfig.mWrapperType);
                c.g(AnalyticsConfig.mWrapperVersion);
            }
            c.c(bq.u(context));
            c.a(bk.ANDROID);
            c.d("5.5.2");
            c.b(bq.d(context));
            // A non-numeric string makes parseInt throw, which the catch below absorbs.
            c.a(Integer.parseInt(bq.c(context)));
            c.c(com.umeng.analytics.AnalyticsConfig.mVerticalType);
            c.d(AnalyticsConfig.getSDKVersion());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void b(Context context){
        try{
            d_2.f(bq.a());
            d_2.a(bq.f(context));
            d_2.b(bq.g(context));
            d_2.c(bq.p(context));
            d_2.e(Build.MODEL);
            d_2.g("Android");
            d_2.h(Build.VERSION.RELEASE);


            int[] resolution = bq.r(context);
            if (resolution != null) {
                // The two entries are passed in reverse order: entry 1 first, then entry 0.
                d_2.a(new bi(resolution[1], resolution[0]));
            }

            if(com.umeng.analytics.AnalyticsConfig.GPU_RENDERER != null &&
                    com.umeng.analytics.AnalyticsConfig.GPU_VENDER != null){
                // 暂不上传
            }
            d_2.i(Build.BOARD);
            d_2.j(Build.BRAND);
            d_2.a(Build.TIME);
            d_2.k(Build.MANUFACTURER);
            d_2.l(Build.ID); // 其实就是BUILD号
            d_2.m(Build.DEVICE);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void c(Context context){

        try {


            String[] accessType = bq.j(context);
            // An entry 0 other than these two literals, null included, maps to
            // ACCESS_TYPE_UNKNOWN.
            if ("Wi-Fi".equals(accessType[0]))
            {
                this.e_3.a(al.ACCESS_TYPE_WIFI);
            }
            else if ("2G/3G".equals(accessType[0]))
            {
                this.e_3.a(al.ACCESS_TYPE_2G_3G);
            }
            else
            {
                this.e_3.a(al.ACCESS_TYPE_UNKNOWN);
            }

            // Only the empty string is skipped; a null entry 1 is still passed to e.
            if (!"".equals(accessType[1])) {
                this.e_3.e(accessType[1]);
            }
            this.e_3.c(bq.s(context));

            String[] locale = bq.n(context);
            // Entry 0 goes to b and entry 1 goes to a.
            this.e_3.b(locale[0]);
            this.e_3.a(locale[1]);

            this.e_3.a(bq.m(context));
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
