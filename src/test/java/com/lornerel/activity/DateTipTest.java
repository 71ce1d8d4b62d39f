/*
 * Robolectric tests for date tips, the 咚咚 message tab and Home's unread badge. Each test seeds
 * server state through call and tip, using tokens from signUp, then logs in. It then drives the
 * screens and checks what they show against what the server holds. The helpers share phone from
 * JobTest and the home field: messageTab opens Home once and caches it, and badge reads that
 * cached Home, so badge must come after messageTab or an explicit assignment to home. row waits
 * 100 ms and maps a list index past headers and scrolling; texts flattens a view's visible text
 * for one-line assertions.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lornerel.JobTest;
import com.lornerel.R;
import com.lornerel.view.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Date tips, the reminder pop-up, the 咚咚 tab and Home's badge, system messages, push. */
public class DateTipTest extends JobTest {
    /**
     * Phone numbers of the two accounts most tests use, and their common password.
     */
    static final String MOM = "13800000001", DAD = "13800000002", PW = "abc123";
    /**
     * Starts null in every test because JUnit builds a new instance per test method; set by
     * messageTab or directly by messageTabCountsShowOnHomeBadge.
     */
    HomeActivity home;

    @Test
    public void tipListOpensFromTheMessageTab() throws Exception {
        String mom = signUp(MOM, PW, "妈妈");
        // Due in three days with notice_type 7, so the tip falls inside its notice window and
        // counts as triggered (3 ≤ 7).
        tip(mom, "结婚纪念日", LocalDate.now().plusDays(3) + " 09:00", 7);
        loggedIn(MOM, PW);
        messageTab().findViewById(R.id.rl_date_tip).performClick();
        View row = row(R.id.list_greeting_tip_info, 0);
        // The marker on row 0 shows a triggered tip not yet opened.
        assertEquals(View.VISIBLE, row.findViewById(R.id.riv_is_triggered_tip).getVisibility());
        row.performClick();
        assertEquals("提醒详情", ((TextView) view(R.id.top_title)).getText());
        phone.current().onBackPressed();
        // Opening the detail clears the marker, and the badge empties with it, since this tip was
        // the only thing it counted.
        assertEquals(View.GONE, row(R.id.list_greeting_tip_info, 0).findViewById(R.id.riv_is_triggered_tip).getVisibility());
        assertEquals("", badge());
        row(R.id.list_greeting_tip_info, 0).findViewById(R.id.bt_tip_send_greeting).performClick();
        assertEquals(PushRegardsActivity.class, phone.current().getClass());
        phone.current().finish();
        // The long-press keeps DateTipActivity in front and opens a menu dialog; item 1 deletes,
        // after a confirmation dialog.
        longPress(row(R.id.list_greeting_tip_info, 0));
        assertEquals(DateTipActivity.class, phone.current().getClass());
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.simple_list)).performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confim).performClick();
        // One second lets the delete request return before the toast and the list are read.
        phone.advance(1000);
        assertEquals("删除提醒成功", toast());
        // The server copy is gone as well, and the empty list shows its no-data view.
        assertEquals(0, call("GET", "v1/regards/tips", mom, "last_item_time", "").getJSONArray("data").length());
        assertEquals(View.VISIBLE, view(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void addAndEditATip() throws Exception {
        String mom = signUp(MOM, PW, "妈妈");
        loggedIn(MOM, PW);
        phone.start(new Intent(RuntimeEnvironment.getApplication(), DateTipActivity.class));
        // Top-right on the list opens the add form; submitting it at once hits each required-field
        // check in turn, name before date.
        click(R.id.iv_top_right);
        click(R.id.tv_top_right);
        assertEquals("请填写事件名称", toast());
        type(R.id.et_date_tip_title, "爸爸生日");
        click(R.id.tv_top_right);
        assertEquals("请填写事件日期", toast());
        click(R.id.tv_date_tip);
        // Wheel indices are zero-based: year 1 is next year, month 2 is March and day 7 the 8th,
        // so the stored date is (this year + 1)-03-08; hour 8 and minute 30 give 08:30:00.
        pick(R.id.btn_ok, R.id.wheel_year, 1, R.id.wheel_month, 2, R.id.wheel_day, 7);
        click(R.id.tv_time);
        pick(R.id.btn_ok, R.id.wheel_hour, 8, R.id.wheel_minute, 30);
        click(R.id.tv_setting);
        // pick with no wheels only taps the button; tv_date1_3 is the three-days-ahead option,
        // stored as notice_type 3.
        pick(R.id.tv_date1_3);
        type(R.id.et_remark, "买蛋糕");
        click(R.id.tv_top_right);
        assertEquals("提交成功", toast());
        assertTrue(texts(row(R.id.list_greeting_tip_info, 0)).startsWith("爸爸生日 3月8日"));
        longPress(row(R.id.list_greeting_tip_info, 0));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.simple_list)).performItemClick(null, 0, 0);
        assertEquals("提前3天提醒", ((TextView) view(R.id.tv_setting)).getText().toString());
        type(R.id.et_date_tip_title, "爸爸六十大寿");
        click(R.id.tv_top_right);
        assertTrue(texts(row(R.id.list_greeting_tip_info, 0)).startsWith("爸爸六十大寿 3月8日"));
        JSONObject t = call("GET", "v1/regards/tips", mom, "last_item_time", "").getJSONArray("data").getJSONObject(0);
        // Only the title changed, so date, notice 3 and remark all survive the edit, joined here
        // into one string.
        assertEquals((LocalDate.now().getYear() + 1) + "-03-08 08:30:00 3 买蛋糕 爸爸六十大寿",
                t.getString("spec_date") + " " + t.getInt("notice_type") + " " + t.getString("desc") + " " + t.getString("title"));
    }

    @Test
    public void editingATipPicksDaysOfItsOwnMonth() throws Exception {
        String mom = signUp(MOM, PW, "妈妈");
        int y = LocalDate.now().getYear();
        // Last year's date, a 31st and a February date: whatever today is, the day wheel offers the stored month's days.
        for (String d : new String[] {(y - 1) + "-12-20", (y + 1) + "-03-31", (y + 1) + "-02-10"}) tip(mom, d, d + " 09:00", 0);
        loggedIn(MOM, PW);
        phone.start(new Intent(RuntimeEnvironment.getApplication(), DateTipActivity.class));
        for (int i = 0; i < 3; i++) {
            longPress(row(R.id.list_greeting_tip_info, i));
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.simple_list)).performItemClick(null, 0, 0);
            // Each title was set to its own date, so its first seven characters give the stored
            // year and month whatever order the rows come in, e.g. (y+1)-02-10 gives (y+1)-02.
            String stored = ((TextView) view(R.id.et_date_tip_title)).getText().toString();
            click(R.id.tv_date_tip);
            pick(R.id.btn_ok, R.id.wheel_day, -1); // turned back from the 1st to the month's last day
            // Expected value is that month's last day: March and December give 31, February 28 or
            // 29 by its year.
            assertEquals(YearMonth.parse(stored.substring(0, 7)).atEndOfMonth().toString(),
                    ((TextView) view(R.id.tv_date_tip)).getText().toString());
            // Leaves the form by the top-left button so the next pass starts from the list again.
            click(R.id.iv_top_left);
        }
    }

    @Test
    public void listHeaderIsHiddenUntilPulled() throws Exception {
        signUp(MOM, PW, "妈妈");
        loggedIn(MOM, PW);
        phone.start(new Intent(RuntimeEnvironment.getApplication(), DateTipActivity.class));
        phone.advance(100);
        // Child 0 is the list's header, the one row skips through getHeaderViewsCount; after 100
        // ms it still has zero height.
        assertEquals(0, ((ListView) view(R.id.list_greeting_tip_info)).getChildAt(0).getHeight());
    }

    @Test
    public void messageTabCountsShowOnHomeBadge() throws Exception {
        String mom = signUp(MOM, PW, "妈妈"), dad = signUp(DAD, PW, "爸爸");
        // The triggered tip gives one count; dad's regard below gives the second.
        tip(mom, "结婚纪念日", LocalDate.now().plusDays(3) + " 09:00", 7);
        int me = loggedIn(MOM, PW).id;
        // rid is mom's user id, so dad's token sends mom one unread regard.
        call("POST", "v1/regards/send", dad, "type", "S", "info", "早上好", "rid", "" + me);
        // Assigned here so messageTab reuses this Home instead of starting another.
        home = phone.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertEquals("2", badge());
        Activity tab = messageTab();
        assertEquals("1", ((TextView) tab.findViewById(R.id.tv_date_tip_count)).getText().toString());
        View row = row(tab, R.id.list_news_info, 0);
        // Row text is sender, message, time and unread count; once the row has been opened the
        // count goes and only the tip is left on the badge.
        assertEquals("爸爸 早上好 刚刚 1", texts(row));
        row.performClick();
        assertEquals(RegardsActivity.class, phone.current().getClass());
        phone.current().onBackPressed();
        assertEquals("爸爸 早上好 刚刚", texts(row(tab, R.id.list_news_info, 0)));
        assertEquals("1", badge());
    }

    @Test
    public void systemMessagesTellOfFamilyEvents() throws Exception {
        signUp(DAD, PW, "爸爸");
        signUp(MOM, PW, "妈妈");
        // Logs mom in through the API directly for her token and family id.
        JSONObject mom = call("POST", "v1/auth/login", null, "username", MOM, "password", PW);
        int fid = mom.getJSONObject("data").getInt("family");
        // Adding dad to mom's family leaves him a system message.
        call("POST", "v1/families/" + fid + "/users", mom.getString("token"), "phone", DAD, "name", "老公", "fid", "" + fid);
        loggedIn(DAD, PW);
        Activity tab = messageTab();
        assertEquals("1", badge());
        // The system row opens a list of system messages whose first entry names the event and who
        // caused it.
        row(tab, R.id.list_news_info, 0).performClick();
        assertEquals("加入家庭 刚刚 妈妈将您加入了家庭", texts(row(R.id.list_system_news_info, 0)));
        phone.current().onBackPressed();
        assertEquals("加入家庭 刚刚", texts(row(tab, R.id.list_news_info, 0)));
        // Reading it clears the count from both the row and the badge.
        assertEquals("", badge());
    }

    @Test
    public void pushRefreshesTheTabAndPopsUpATipReminder() throws Exception {
        signUp(MOM, PW, "妈妈");
        String dad = signUp(DAD, PW, "爸爸");
        int me = loggedIn(MOM, PW).id;
        Activity tab = messageTab();
        call("POST", "v1/regards/send", dad, "type", "S", "info", "晚安", "rid", "" + me);
        // msg_type R, sent with no title, updates the open tab: row and badge reflect the regard
        // with no manual reload.
        push(null, "晚安", "{\"msg_type\":\"R\"}");
        assertEquals("爸爸 晚安 刚刚 1", texts(row(tab, R.id.list_news_info, 0)));
        assertEquals("1", badge());
        LocalDate day = LocalDate.now().plusDays(3);
        // msg_type T with an item_time three days out shows a reminder pop-up: title, month and
        // day, days left, the message and two buttons.
        push("结婚纪念日", "记得买花", "{\"msg_type\":\"T\",\"id\":0,\"item_time\":\"" + day + " 09:00:00\"}");
        assertEquals("结婚纪念日 " + day.getMonthValue() + "月" + day.getDayOfMonth() + "日 还有 3 天 记得买花 知道了 确定",
                texts(phone.current().getWindow().getDecorView()));
        // Confirming leads to the tip list.
        click(R.id.btn_confim);
        assertEquals(DateTipActivity.class, phone.current().getClass());
        // The same push while the list is open shows DateTipPopping; a minute later it has gone
        // without any tap.
        push("结婚纪念日", "记得买花", "{\"msg_type\":\"T\",\"id\":0,\"item_time\":\"" + day + " 09:00:00\"}");
        assertEquals(DateTipPopping.class, phone.current().getClass());
        phone.advance(60000);
        assertEquals(DateTipActivity.class, phone.current().getClass());
    }

    @Test
    public void daysLeftCountWholeDaysFromToday() throws Exception {
        String mom = signUp(MOM, PW, "妈妈");
        String[] titles = {"昨天", "今天", "明天", "后天", "十天后"};
        int[] days = {-1, 0, 1, 2, 10};
        // Every tip is at 09:00 on its day, so the count must come from whole dates, not hours;
        // yesterday's tip is included too.
        for (int i = 0; i < days.length; i++) tip(mom, titles[i], LocalDate.now().plusDays(days[i]) + " 09:00", 0);
        loggedIn(MOM, PW);
        phone.start(new Intent(RuntimeEnvironment.getApplication(), DateTipActivity.class));
        Map<String, String> left = new HashMap<>();
        for (int i = 0; i < days.length; i++) {
            View r = row(R.id.list_greeting_tip_info, i);
            // Strips the title and date at the front and " 送祝福" at the end, e.g. "十天后 M月D日 还有 10 天
            // 送祝福" leaves "还有 10 天"; keyed by title so row order does not matter.
            left.put(((TextView) r.findViewById(R.id.tv_tip_title)).getText().toString(), texts(r).replaceAll("^\\S+ \\S+ | 送祝福$", ""));
        }
        // Today and an already passed day both read 今 天; one and two days ahead get their own
        // words.
        assertEquals(Map.of("昨天", "今 天", "今天", "今 天", "明天", "明 天", "后天", "后 天", "十天后", "还有 10 天"), left);
    }

    @Test
    public void aTipTriggersItsNoticeDaysAhead() throws Exception {
        String mom = signUp(MOM, PW, "妈妈");
        LocalDateTime now = LocalDateTime.now();
        // Two days away with one day's notice is outside the window, three with notice 3 sits on
        // the edge and counts, 10 with 7 is outside and 20 with 30 inside, so the tab count is 2.
        tip(mom, "差一天", fmt(now.plusDays(2)), 1);
        tip(mom, "正好三天", fmt(now.plusDays(3)), 3);
        tip(mom, "一周", fmt(now.plusDays(10)), 7);
        tip(mom, "一个月", fmt(now.plusDays(20)), 30);
        loggedIn(MOM, PW);
        assertEquals("2", ((TextView) messageTab().findViewById(R.id.tv_date_tip_count)).getText().toString());
        phone.start(new Intent(RuntimeEnvironment.getApplication(), DateTipActivity.class));
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            View r = row(R.id.list_greeting_tip_info, i);
            order.append(((TextView) r.findViewById(R.id.tv_tip_title)).getText())
                    .append(r.findViewById(R.id.riv_is_triggered_tip).getVisibility() == View.VISIBLE ? "* " : " ");
        }
        // Triggered tips come first, then the rest, each group by date: 3 then 20 days, then 2
        // then 10.
        assertEquals("正好三天* 一个月* 差一天 一周 ", order.toString());
    }

    @Test
    public void unreadCountsAddUpAndCapAt99() throws Exception {
        signUp(MOM, PW, "妈妈");
        String dad = signUp(DAD, PW, "爸爸");
        String grandma = signUp("13800000003", PW, "奶奶");
        int me = loggedIn(MOM, PW).id;
        // A hundred unread regards from dad, the last one 想你99, plus one from grandma below: 101
        // in all.
        for (int i = 0; i < 100; i++) call("POST", "v1/regards/send", dad, "type", "S", "info", "想你" + i, "rid", "" + me);
        call("POST", "v1/regards/send", grandma, "type", "S", "info", "吃饭了吗", "rid", "" + me);
        Activity tab = messageTab();
        // Compared as a set since the two rows' order is not fixed; dad's row shows 99 for 100
        // unread, and the badge total of 101 also shows 99.
        assertEquals(Set.of("奶奶 吃饭了吗 刚刚 1", "爸爸 想你99 刚刚 99"),
                Set.of(texts(row(tab, R.id.list_news_info, 0)), texts(row(tab, R.id.list_news_info, 1))));
        assertEquals("99", badge());
    }

    /**
     * Adds a tip on the server for the token's user; date is "yyyy-MM-dd HH:mm" and notice is the
     * days-ahead value sent as notice_type.
     */
    void tip(String token, String title, String date, int notice) throws Exception {
        call("POST", "v1/regards/tips", token, "title", title, "spec_date", date, "notice_type", "" + notice);
    }

    /**
     * The pattern tip expects: seconds dropped, current time of day kept.
     */
    static String fmt(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** Home (opened for the logged-in user if not yet open) switched to its 咚咚 tab; returns the tab's screen. */
    Activity messageTab() {
        if (home == null) home = phone.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.getTabHost().setCurrentTab(1);
        phone.idle();
        // The tab's content is an embedded activity, read from Home's LocalActivityManager after
        // idle has let it start.
        return home.getLocalActivityManager().getCurrentActivity();
    }

    /** Home's 咚咚 badge as shown, "" when hidden. */
    String badge() {
        // Child 1 of the NEWSS_TAB indicator is the count text; throws if home was never set.
        TextView b = (TextView) home.indicators.get(HomeActivity.NEWSS_TAB).getChildAt(1);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    /** A custom message as JPush hands it to the app. */
    void push(String title, String message, String extra) {
        // Title may be null, as the regard push sends it; the extra carries the JSON with msg_type
        // and, for tips, id and item_time.
        Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.lornerel")
                .putExtra(JPushInterface.EXTRA_TITLE, title).putExtra(JPushInterface.EXTRA_MESSAGE, message)
                .putExtra(JPushInterface.EXTRA_EXTRA, extra);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        // Settling lets the receiver and any screen it opens run before the test looks.
        phone.settle();
    }

    View row(int list, int i) {
        return row(phone.current(), list, i);
    }

    View row(Activity a, int list, int i) {
        // Waits 100 ms first so a list still loading has its rows.
        phone.advance(100);
        ListView lv = a.findViewById(list);
        // Adapter position of data row i: headers come first, so one header and i = 2 gives 3.
        int at = lv.getHeaderViewsCount() + i;
        // ListView holds children only for visible positions, so the child index is position minus
        // first visible, e.g. position 3 with first visible 1 is child 2.
        View v = lv.getChildAt(at - lv.getFirstVisiblePosition());
        // A row scrolled out of view is built from the adapter instead, detached from the list.
        return v != null ? v : lv.getAdapter().getView(at, null, lv);
    }

    /** The visible texts of a view, in order, space-separated. */
    static String texts(View v) {
        // A hidden view hides its children too; nothing under it is read.
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String c = texts(((ViewGroup) v).getChildAt(i));
            // Joins only non-empty parts so empty views add no extra spaces, e.g. "" then "爸爸"
            // then "早上好" gives "爸爸 早上好".
            s = s.isEmpty() ? c : c.isEmpty() ? s : s + " " + c;
        }
        return s;
    }

    /** Sets the wheels of the showing picker (id, index pairs), then taps its button. */
    void pick(int button, int... wheels) {
        View c = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // wheels alternates view id and item index, so its length must be even; the index goes to
        // setCurrentItem as given, -1 included.
        for (int i = 0; i < wheels.length; i += 2) ((WheelView) c.findViewById(wheels[i])).setCurrentItem(wheels[i + 1]);
        c.findViewById(button).performClick();
    }

    /** A finger held on the view past the long-press time, then lifted. */
    void longPress(View v) {
        // Both events share the down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Held one second, beyond Android's long-press timeout, before the finger lifts.
        phone.advance(1000);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Lets the dialog or screen the long-press opens appear.
        phone.settle();
    }
}
