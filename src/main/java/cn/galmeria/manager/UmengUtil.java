/*
 * Names the analytics events the app reports and sends them through Umeng's MobclickAgent. Each
 * constant is an event ID, and the string value, not the field name, is what the SDK records.
 * event uses the application context, so it can be called without an Activity at hand.
 */
package cn.galmeria.manager;

import cn.galmeria.ui.UIApplication;

import com.umeng.analytics.MobclickAgent;

public class UmengUtil {
    //登陆和帐号部分
    public static final String GET_VERIFY_CODE = "get_verify_code";     //获取验证码
    public static final String MONITOR_DEVICE_MAP = "monitor_device_map";       //监视设备在地图上显示
    public static final String OPEN_ASSISTENCE = "open_assistence";         //开启防止丢失助手
    public static final String CLOSE_ASSISTENCE = "close_assistence";       //关闭防止丢失助手
    public static final String SET_DISTRUBE = "set_distrube";           //开关防丢异常警报
    public static final String QUIT = "quit";               //切换账号
    public static final String LOGOFF = "logoff";           //注销账号
    public static final String ABOUT_US = "about_us";           //关于我们
    /**
     * The value "open_frq" differs from the field name; changing a value starts a new event
     * series, so counts would split from the earlier ones.
     */
    public static final String OPEN_FAQ = "open_frq";           //打开常见问题

    //个人账号信息
    public static final String SET_MY_HEAD = "set_my_head";     //设置我得头像
    public static final String SET_MY_NAME = "set_my_name";     //设置我得昵称

    //设备部分
    public static final String SHARE_DEVICE_TO_FAMILY = "share_device_to_family";   //分享设备到我的家人群
    public static final String FIND_MY_DEVICE = "find_my_device";                       //寻找我的设备
    public static final String BIND_DEVICE = "bind_device";                         //添加设备
    public static final String UNBIND_DEVICE = "unbind_device";                     //删除设备
    public static final String SET_DEVICE_NEAR_MODE = "set_device_near_mode";       //设置设备防走失距离
    public static final String SET_DEVICE_NAME = "set_device_name";                 //设置设备名字
    public static final String SET_DEVICE_HEAD = "set_device_head";                 //设置设备头像

    public static final String REPORT_DEVICE_LOST = "report_device_lost";               //挂失设备
    public static final String CANCEL_REPORT_DEVICE_LOST = "cancel_report_device_lost";     //取消挂失设备
    public static final String SET_DEVICE_ALERT_VOICE = "set_device_alert_voice";               //设置设备报警声音

    public static final String VIEW_DEVICE_ALERT_LOCATION = "view_device_alert_location";    //查看到此刻为止的防走失地理位置
    public static final String VIEW_DEVICE_AROUND_PERSON = "view_device_around_person";      //查看周围同样在使用防走失APP的用户
    public static final String VIEW_LOST_DEVICE_LOCATION = "view_lost_device_location";      //查看我的丢失设备的位置
    public static final String OPEN_LOST_HISTORY = "open_lost_history";         //防走失信息列表


    //家庭群各成员共有部分
    public static final String CREATE_MY_FAMILY = "create_my_family";           //创建群
    public static final String SET_FAMILY_HEAD = "set_family_head";             //设置群组头像
    public static final String SET_FAMILY_NAME = "set_family_name";             //设置群组名字
    public static final String ADD_MEMBER_TO_FAMILY = "add_member_to_family";       //添加成员
    public static final String REMOVE_MEMBER_FROM_FAMILY = "remove_member_from_family";     //删除成员（管理员）
    public static final String QUIT_FROM_FAMILY = "quit_from_family";           //退出家庭群

    //防走失功能设置
    public static final String SET_ALERT_VIBRATOR = "set_alert_vibrator";           //设置报警振动
    public static final String SET_ALERT_VOICE = "set_alert_voice";                   //设置报警声音
    public static final String SELECT_GLOABL_ALERT_VOICE = "select_gloabl_alert_voice";         //选择自己的报警声音
    public static final String RECORD_ALERT_VOICE = "record_alert_voice";                   //设置自己的报警声音

    //用户使用数据
    public static final String BEGIN_ACTIVITY_WITH_SINGLE_DEVICE = "begin_activity_with_single_device";
    public static final String BEGIN_ACTIVITY_WITH_MULTI_DEVICE = "begin_activity_with_multi_device";


    //进入防走失模式次数
    public static final String SET_DEVICE_NORMAL_MODE = "set_device_normal_mode";               //设置设备普通模式
    public static final String BEGIN_SINGLE_ACTIVITY = "begin_single_activity";
    public static final String BEGIN_MULTI_ACTIVITY = "begin_multi_activity";


    /**
     * Each call records one occurrence of eventID with no extra attributes. The ID is passed
     * through unchecked, so any string is accepted, not only these constants.
     */
    public static void event(String eventID) {
        MobclickAgent.onEvent(UIApplication.getContext(), eventID);
    }
}
