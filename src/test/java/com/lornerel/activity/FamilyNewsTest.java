/*
 * Drives the family-feed screens end to end in Robolectric against the test server. Each test
 * builds a two-member family over the HTTP API, logs the app in as one member and opens Home. It
 * then acts on the real views and checks what is shown, what the server returns and what the local
 * database caches. Server setup (family, post, comment, comments), screen lookup (home, rows, row,
 * find, text) and gestures (tap, pull, confirm, menu, poll) are combined per test. mom, dad and
 * fid are set only by family(), so every test calls it first and every helper that reads them
 * relies on that order.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lornerel.JobTest;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.db.DatabaseApi;
import com.lornerel.service.MessageService;
import com.lornerel.util.MD5Util;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Home and the family feed: tabs, feed, post detail, comments, delete, my posts, comments on me, image viewers, count polling. */
public class FamilyNewsTest extends JobTest {

    /**
     * Picture bytes sent for every picture part of a multipart post; all parts carry the same
     * bytes, so pictures differ only by their part names.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /**
     * Auth tokens returned by signUp, passed as the token argument of call and post to act as that
     * member.
     */
    String mom, dad;
    /**
     * The family id taken from the admin's login response and used in family, count and cache
     * lookups.
     */
    int fid;

    /** Mom (family admin) and Dad (a member of her family); the app is logged in as Dad. */
    void family() throws Exception {
        mom = signUp("13800000001", "abc123", "妈妈");
        dad = signUp("13800000002", "abc123", "爸爸");
        // The admin's login response carries, under data.family, the id of the family her sign-up
        // created.
        fid = call("POST", "v1/auth/login", null, "username", "13800000001", "password", "abc123").getJSONObject("data").getInt("family");
        // Adds the second member to that family by phone, with a display name; only the admin's
        // token is used here.
        call("POST", "v1/families/" + fid + "/users", mom, "phone", "13800000002", "name", "老公");
        // The app's session belongs to the added member, so posts made with dad's token count as
        // "mine" on screen.
        loggedIn("13800000002", "abc123");
    }

    /** A post as a family member's phone sends it (multipart), with pics pictures and a voice when aud; returns its id. */
    int post(String token, String info, int pics, boolean aud) throws Exception {
        // info is sent as UTF-8 text so the Chinese text reaches the server intact.
        MultipartEntityBuilder b = MultipartEntityBuilder.create().addTextBody("info", info, ContentType.create("text/plain", "UTF-8"));
        // Parts are named pic, pic1, pic2, …; for example pics = 3 sends pic, pic1 and pic2, and
        // zero pictures sends none.
        for (int i = 0; i < pics; i++) b.addBinaryBody(i == 0 ? "pic" : "pic" + i, PNG, ContentType.APPLICATION_OCTET_STREAM, "p.jpg");
        // The voice part goes with its length in seconds; "3" is what the feed later shows as
        // "3秒".
        if (aud) b.addBinaryBody("aud", "#!AMR\n".getBytes(), ContentType.APPLICATION_OCTET_STREAM, "a.amr").addTextBody("aud_len", "3");
        HttpEntity e = b.build();
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "v1/posts").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token " + token);
        // The builder's Content-Type carries the boundary the body is written with; without it the
        // server could not split the parts.
        c.setRequestProperty("Content-Type", e.getContentType().getValue());
        try (OutputStream o = c.getOutputStream()) {
            e.writeTo(o);
        }
        // Reads the JSON reply and returns data.id; a non-success status makes getInputStream
        // throw, which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data").getInt("id");
    }

    int post(String token, String info) throws Exception {
        // A text-only post sent as form fields through call.
        return call("POST", "v1/posts", token, "info", info).getJSONObject("data").getInt("id");
    }

    int comment(String token, int pid, String info) throws Exception {
        return call("POST", "v1/posts/" + pid + "/comments", token, "info", info).getJSONObject("data").getInt("id");
    }

    JSONArray comments(int pid) throws Exception {
        // Reads the post as the admin and returns its full comment array in the server's order.
        return call("GET", "v1/posts/" + pid, mom).getJSONObject("data").getJSONArray("comments");
    }

    /** Opens the app at Home; returns the 动态 tab. */
    Activity home() {
        phone.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Tab 0 is the feed (动态) tab.
        return phone.tab(0);
    }

    /** The rows of the list in front, laid out tall enough to show them all. */
    List<View> rows(int list) {
        ListView l = view(list);
        // Measuring 1080×8000 lays out far more children than the tests create, so every row is
        // built at once.
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 1080, 8000);
        List<View> r = new ArrayList<>();
        // Skips header children and stops at the adapter count minus headers and footers; for
        // example, with one header, two posts and one footer the count is 4 and the limit is 2, so
        // children 1 and 2 are taken.
        for (int i = l.getHeaderViewsCount(); i < l.getChildCount() && r.size() < l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount(); i++) {
            r.add(l.getChildAt(i));
        }
        return r;
    }

    /** The feed row (or comment line) showing text. */
    View row(String text) {
        for (View r : rows(R.id.list_family_news_info)) {
            View t = find(r, text);
            // A match in a comment line returns that line (its parent), so a long press lands on
            // the comment; otherwise the whole post row is returned.
            if (t != null) return t.getId() == R.id.tv_fn_comment_info ? (View) t.getParent() : r;
        }
        return null;
    }

    static View find(View v, String text) {
        // Depth-first search returning the first match; only views that are shown count, so hidden
        // text views with equal text are skipped.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The user's next tap comes later than the app's 500 ms double-tap guard. */
    void tap(View v) {
        // Zeroing the shared timestamp makes the app see its last tap as long past.
        VAR.ExitTime = 0L;
        v.performClick();
        phone.settle();
    }

    void pull() {
        ListView l = view(R.id.list_family_news_info);
        // A drag from y 100 to y 800 pulls the list header down, and the release starts a refresh.
        l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 800, 0));
        l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 800, 0));
        // Gives the refresh 600 ms of clock time to finish.
        phone.advance(600);
    }

    void confirm() {
        // Presses the confirm button of the dialog on top.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confim).performClick();
        phone.settle();
    }

    /** Picks item i of the comment menu (a long press); returns the items offered. */
    int menu(String comment, int i) {
        row(comment).performLongClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.simple_list);
        // The item count is read before the click; the author's own comment offers two items,
        // another member's one.
        int n = items.getAdapter().getCount();
        items.performItemClick(null, i, i);
        phone.settle();
        return n;
    }

    /** Waits for MessageService's count poll (a timer on its own thread) to show on the screens. */
    void poll(int ms, BooleanSupplier shown) throws Exception {
        // Checks the real clock because the poll runs on another thread. Each pass runs queued
        // main-thread work so UI updates land. It stops once shown holds or ms elapse, without
        // failing, so callers assert afterwards.
        for (long end = System.currentTimeMillis() + ms; !shown.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            phone.idle();
        }
    }

    /** The badge on the 动态 tab, or null while hidden. */
    String badge() {
        HomeActivity home = (HomeActivity) phone.current();
        // Child 1 of the tab indicator is the badge text; child 0 carries the selected state. A
        // dot badge returns "".
        TextView b = (TextView) home.indicators.get(HomeActivity.NEWS_TAB).getChildAt(1);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    DatabaseApi db() {
        return DatabaseApi.getDataBaseApi(RuntimeEnvironment.getApplication());
    }

    /** The posts cached for a list ("news": the feed, "my": my posts). */
    List<FamilyNewsBean> cached(String list) {
        // Reads the cache for the logged-in user and this family, with 0 and the list name as the
        // remaining keys.
        return db().loadFamilyNews(UserInfoManager.getUserInfoInstance().id, fid, 0, list);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeSwitchesTabsOpensPlusMenuAndChecksForUpdate() throws Exception {
        family();
        // The property is set only around the start, where the update check runs. finally clears
        // it even if the start throws, so it cannot leak into later tests.
        System.setProperty("lornerel.version", "1.1");
        try {
            home();
        } finally {
            System.clearProperty("lornerel.version");
        }
        assertEquals("发现新版本: 1.1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Tab 2 is My; the plus bar is hidden there and shown again on the feed tab.
        assertTrue(phone.tab(2) instanceof MyActivity);
        assertTrue(((HomeActivity) phone.current()).indicators.get(HomeActivity.MY_TAB).getChildAt(0).isSelected());
        assertTrue(MyActivity.isForeground && !FamilyNewsActivity.isForeground);
        assertEquals(View.GONE, view(R.id.rl_mian_add).getVisibility());
        assertTrue(phone.tab(0) instanceof FamilyNewsActivity);
        assertEquals(View.VISIBLE, view(R.id.rl_mian_add).getVisibility());
        click(R.id.iv_mian_add);
        assertEquals(View.VISIBLE, view(R.id.iv_main_add_text).getVisibility());
        Activity push = click(R.id.iv_main_add_text);
        assertTrue(push instanceof PushRegardsActivity);
        // Opening from the plus menu's text item passes from = 2 to the post screen.
        assertEquals(2, push.getIntent().getIntExtra("from", 0));
        push.finish();
        click(R.id.iv_top_right);
        // The top-right button opens a popup window; its item opens the date-tip screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_add_date_tip).performClick();
        assertTrue(phone.current() instanceof AddDateTipActivity);
    }

    @Test
    public void feedShowsServerRowsThenCachedRowsAndRefreshes() throws Exception {
        family();
        // Aged 120 s on the server, so the row reads "2分钟前".
        server.age(post(mom, "早安", 1, true), 120);
        home();
        View r = row("早安");
        assertEquals("妈妈", text(r, R.id.tv_user_name));
        assertEquals("2分钟前", text(r, R.id.tv_time));
        assertEquals("3秒", text(r, R.id.tv_aud_len));
        assertTrue(r.findViewById(R.id.crv_family_pic).isShown() && r.findViewById(R.id.btn_play).isShown());
        post(mom, "晚安");
        pull();
        // After a pull the newer post is at index 0, so the feed is newest first.
        assertEquals("晚安", text(rows(R.id.list_family_news_info).get(0), R.id.tv_family_news_info));
        // With the server stopped, a fresh Home can show both posts only from the local cache.
        server.stop();
        phone.current().finish();
        home();
        assertEquals(2, rows(R.id.list_family_news_info).size());
        assertTrue(row("晚安") != null && row("早安") != null);
    }

    @Test
    public void commentReplyAndVoiceCommentReachTheServer() throws Exception {
        family();
        int pid = post(mom, "第一条");
        comment(mom, pid, "妈妈评论");
        home();
        // Opens the comment box for the post.
        tap(row("第一条").findViewById(R.id.tv_comment));
        type(R.id.et_comment_info, "爸爸评论");
        click(R.id.btn_comment_send);
        // Tapping another member's comment line makes the next comment a reply to them, shown in
        // the hint.
        tap(row("妈妈: 妈妈评论"));
        assertEquals("回复妈妈:", ((TextView) view(R.id.et_comment_info)).getHint().toString());
        type(R.id.et_comment_info, "回复内容");
        click(R.id.btn_comment_send);
        tap(row("第一条").findViewById(R.id.tv_comment));
        click(R.id.ll_is_recording);
        // A 1.3 s hold released low on the screen records a voice comment, and the screen closes
        // back to Home.
        hold(1300, 2000);
        assertTrue(phone.current() instanceof HomeActivity);
        JSONArray c = comments(pid);
        // In order: the admin's comment, the typed comment, the reply and the voice comment.
        assertEquals(4, c.length());
        assertEquals("爸爸评论", c.getJSONObject(1).getString("info"));
        assertEquals("妈妈", c.getJSONObject(2).getString("reply_to_nickname"));
        assertTrue(c.getJSONObject(3).getString("aud").endsWith(".amr") && c.getJSONObject(3).getInt("aud_len") >= 1);
        pull();
        assertEquals("评论 4", text(row("第一条"), R.id.tv_comment));
        // A voice comment has empty text, so its line reads "爸爸: " and shows a play button.
        assertTrue(row("爸爸回复妈妈: 回复内容") != null && row("爸爸: ").findViewById(R.id.btn_play).isShown());
    }

    @Test
    public void deletePostAndCommentAndCopyComment() throws Exception {
        family();
        // The admin's post is aged 60 s, so the member's own post sits above it.
        server.age(post(mom, "妈妈的"), 60);
        int mine = post(dad, "爸爸的");
        comment(dad, mine, "自己的评论");
        home();
        // Item 0 of the menu on the member's own comment copies its text to the clipboard.
        assertEquals(2, menu("爸爸: 自己的评论", 0));
        assertEquals("自己的评论", ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Item 1 deletes the comment on the server, on screen and in the local cache.
        menu("爸爸: 自己的评论", 1);
        assertEquals("删除评论成功", toast());
        assertEquals(0, comments(mine).length());
        assertNull(row("爸爸: 自己的评论"));
        assertEquals(0, db().loadFNComment(UserInfoManager.getUserInfoInstance().id, mine, 0).size());
        tap(row("爸爸的").findViewById(R.id.tv_delete));
        assertEquals("确认要删除吗?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_content)).getText().toString());
        confirm();
        assertEquals("删除动态成功", toast());
        // The server answers code 10006 for a post that no longer exists.
        assertEquals(10006, call("GET", "v1/posts/" + mine, mom).getInt("code"));
        rows(R.id.list_family_news_info);
        // The deleted row is gone only after the list is laid out and a second of clock time
        // passes.
        phone.advance(1000);
        assertEquals(1, rows(R.id.list_family_news_info).size());
        assertNull(row("爸爸的"));
        // The feed cache keeps only the admin's post.
        assertEquals(1, cached("news").size());
        assertEquals("妈妈的", cached("news").get(0).getInfo());
    }

    @Test
    public void myPostsShowOnlyMineAndOpenAllCommentsOnMe() throws Exception {
        family();
        post(mom, "妈妈的");
        int mine = post(dad, "爸爸的");
        comment(mom, mine, "赞");
        home();
        phone.tab(2);
        assertTrue(click(R.id.ll_my_news) instanceof MyFamilyNewsActivity);
        assertEquals("我的动态", ((TextView) view(R.id.top_title)).getText().toString());
        // My posts lists only the member's own post, with the admin's comment under it.
        assertEquals(1, rows(R.id.list_family_news_info).size());
        assertTrue(row("爸爸的") != null && row("妈妈: 赞") != null);
        // The top-right button opens comments made on the member's posts; each row shows
        // commenter, comment and the post's text.
        assertTrue(click(R.id.iv_top_right3) instanceof NewsActivity);
        View r = rows(R.id.list_news_info).get(0);
        assertEquals("妈妈", text(r, R.id.tv_user_name));
        assertEquals("赞", text(r, R.id.tv_news_info));
        assertEquals("爸爸的", text(r, R.id.tv_news_parent_info));
    }

    @Test
    public void newCommentBannerOpensCommentsOnMeThenPostDetail() throws Exception {
        family();
        int mine = post(dad, "爸爸的");
        comment(mom, mine, "好看");
        home();
        // The badge appears only once the service's count poll has run.
        poll(5000, () -> badge() != null);
        // A comment on the member's post shows as a numbered badge, "1", and in the new-message
        // banner.
        assertEquals("1", badge());
        assertEquals("1条新消息", ((TextView) view(R.id.tv_news_info)).getText().toString());
        assertTrue(click(R.id.tv_news_info) instanceof NewsActivity);
        assertEquals("好看", text(rows(R.id.list_news_info).get(0), R.id.tv_news_info));
        // Tapping a row's head opens that post's detail.
        tap(rows(R.id.list_news_info).get(0).findViewById(R.id.ll_item_head));
        assertTrue(phone.current() instanceof FamilyNewsDetailActivity);
        assertEquals("动态详情", ((TextView) view(R.id.top_title)).getText().toString());
        assertTrue(row("爸爸的") != null && row("妈妈: 好看") != null);
        // Closing detail and the comments screen returns to Home.
        phone.current().finish();
        phone.current().finish();
        phone.settle();
        // Reading the comments clears both the badge and the server's unread count, rel_msg_c.
        assertNull(badge());
        assertEquals(0, call("GET", "v1/families/" + fid + "/new_messages_count", dad).getInt("rel_msg_c"));
    }

    @Test
    public void picturesOpenInTheViewersFromTheServer() throws Exception {
        family();
        // Aged so the three-picture post is first in the feed.
        server.age(post(mom, "一张", 1, false), 60);
        post(mom, "三张", 3, false);
        home();
        tap(row("一张").findViewById(R.id.crv_family_pic));
        Activity one = phone.current();
        assertTrue(one instanceof OriginalImage);
        String url = one.getIntent().getStringExtra("OriginalImageUrl");
        assertTrue(url.startsWith(server.url() + "media/posts/"));
        // The viewer caches the picture in the temp folder as the MD5 of its URL plus ".jpg".
        assertTrue(new File(MyApplication.FILE_PATH_TEMP + MD5Util.encode(url) + ".jpg").isFile());
        one.finish();
        phone.settle();
        tap(row("三张").findViewById(R.id.crv_family_pic2));
        Activity more = phone.current();
        assertTrue(more instanceof MorePicShow);
        // Tapping the second of three pictures opens the viewer at "2/3".
        assertEquals("2/3", ((TextView) view(R.id.tv_pic_num)).getText().toString());
        ((ViewPager) view(R.id.gallery01)).setCurrentItem(2);
        phone.idle();
        assertEquals("3/3", ((TextView) view(R.id.tv_pic_num)).getText().toString());
        String pic = more.getIntent().getStringExtra("display");
        // The third picture's URL comes from the first's path with ".jpg" (4 characters) replaced
        // by "_2.jpg"; for example, "a.jpg" gives "a_2.jpg".
        String third = server.url() + pic.substring(0, pic.length() - 4) + "_2.jpg";
        assertTrue(new File(MyApplication.FILE_PATH_TEMP + MD5Util.encode(third) + ".jpg").isFile());
    }

    /** A tap on each picture of the viewer in front: the one fetched in full closes it. */
    boolean tapClosesViewer(View... pictures) {
        // The viewer is held from the start because the front activity changes once it finishes.
        Activity viewer = phone.current();
        for (View v : pictures) {
            touch(v, MotionEvent.ACTION_DOWN, 10);
            touch(v, MotionEvent.ACTION_UP, 10);
            // 400 ms between taps keeps each down/up pair a separate single tap.
            phone.advance(400);
        }
        // True if any tap finished the viewer.
        return viewer.isFinishing();
    }

    @Test
    public void unreadableCachedPictureIsFetchedAgain() throws Exception {
        family();
        // The first picture's path of each post is read from the server to build the same cache
        // names the app uses.
        String one = server.url() + call("GET", "v1/posts/" + post(mom, "一张", 1, false), mom).getJSONObject("data").getString("pic");
        String pic = server.url() + call("GET", "v1/posts/" + post(mom, "三张", 3, false), mom).getJSONObject("data").getString("pic");
        // The one-picture post's picture and the three-picture post's second picture are the ones
        // made unreadable.
        for (String url : new String[] {one, pic.substring(0, pic.length() - 4) + "_1.jpg"}) {
            new File(MyApplication.FILE_PATH_TEMP + MD5Util.encode(url) + ".jpg").mkdirs(); // there, but no file to read
        }
        home();
        tap(row("一张").findViewById(R.id.crv_family_pic));
        // The viewer still closes on a tap, so the picture was fetched again rather than read from
        // the broken cache path.
        assertTrue(tapClosesViewer(view(R.id.imageview)));
        phone.settle();
        tap(row("三张").findViewById(R.id.crv_family_pic2));
        ViewPager pages = view(R.id.gallery01);
        View[] pictures = new View[pages.getChildCount()];
        // Every page the pager has created is tapped, since the viewer may hold several pages.
        for (int i = 0; i < pictures.length; i++) pictures[i] = pages.getChildAt(i).findViewById(R.id.imageview);
        assertTrue(tapClosesViewer(pictures));
    }

    @Test
    public void countPollingShowsNewPostsUntilTheFeedIsFetched() throws Exception {
        family();
        home();
        // Posted after Home has loaded, so only the count poll can reveal it.
        post(mom, "新动态");
        poll(12000, () -> badge() != null);
        // New posts show as a dot badge with empty text, unlike the comment count.
        assertEquals("", badge());
        assertEquals("1条新动态", ((TextView) view(R.id.tv_family_news_tip)).getText().toString());
        // Tapping the tip fetches the feed, hides the badge and resets the server's post count,
        // pc.
        click(R.id.tv_family_news_tip);
        assertNull(badge());
        assertTrue(row("新动态") != null);
        assertEquals(0, call("GET", "v1/families/" + fid + "/new_messages_count", dad).getInt("pc"));
    }

    @Test
    public void countPollingEndsWithItsService() throws Exception {
        family();
        post(mom, "一");
        home();
        poll(5000, () -> badge() != null);
        click(R.id.tv_family_news_tip);
        // Stopping the service must stop its timer too.
        phone.stopService(MessageService.class);
        post(mom, "二");
        // A wait longer than the first poll needed; the badge stays hidden because no poll runs.
        poll(10500, () -> badge() != null);
        assertNull(badge());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void pagingCursorFetchesOlderPostsAndRefreshStartsOver() throws Exception {
        family();
        // Post i is (13 − i) minutes old; for example, 动态1 is 12 minutes old and 动态12 1 minute, so
        // the feed reads 动态12 down to 动态1.
        for (int i = 1; i <= 12; i++) server.age(post(mom, "动态" + i), (13 - i) * 60);
        home();
        // The first page holds 10 posts, 动态12 through 动态3.
        assertEquals(10, rows(R.id.list_family_news_info).size());
        assertEquals("动态3", text(rows(R.id.list_family_news_info).get(9), R.id.tv_family_news_info));
        // Load-more is wired but its footer is hidden (setPullLoadEnable(false)); the footer is tapped to run it.
        view(R.id.xlistview_footer_content).performClick();
        phone.advance(300);
        List<View> r = rows(R.id.list_family_news_info);
        // Load-more appends the two older posts after the first page.
        assertEquals(12, r.size());
        assertEquals("动态2", text(r.get(10), R.id.tv_family_news_info));
        assertEquals("动态1", text(r.get(11), R.id.tv_family_news_info));
        pull();
        // A refresh starts over at the first page of 10.
        assertEquals(10, rows(R.id.list_family_news_info).size());
    }

    @Test
    public void refreshReplacesOnlyItsOwnListsCache() throws Exception {
        family();
        int old = post(mom, "旧的");
        // Ages make the order 旧的, 留下的, then the member's own post as the newest.
        server.age(old, 120);
        int kept = post(mom, "留下的");
        server.age(kept, 60);
        int gone = comment(mom, kept, "删掉的评论");
        comment(dad, kept, "留下的评论");
        post(dad, "爸爸的");
        home();
        // The feed's first load caches all three posts.
        assertEquals(3, cached("news").size());
        call("DELETE", "v1/posts/" + old, mom);
        // Both deletions happen on the server behind the app's back.
        call("DELETE", "v1/posts/" + kept + "/comments/" + gone, mom);
        pull();
        // The refresh replaces the feed cache, dropping the deleted post.
        assertEquals(2, cached("news").size());
        // Index 1 is the kept post (the member's own post is index 0); only its surviving comment
        // is cached.
        assertEquals("留下的评论", cached("news").get(1).getCommentBeans().get(0).getInfo());
        assertTrue(row("旧的") == null && row("妈妈: 删掉的评论") == null && row("爸爸: 留下的评论") != null);
        phone.tab(2);
        click(R.id.ll_my_news);
        // Opening my posts caches under "my" without touching the two posts under "news".
        assertEquals(1, cached("my").size());
        assertEquals(2, cached("news").size());
    }

    @Test
    public void onlyTheAuthorOrTheFamilyAdminMayDelete() throws Exception {
        family();
        server.age(post(mom, "妈妈的"), 60);
        int mine = post(dad, "爸爸的");
        comment(mom, mine, "妈妈评论");
        comment(dad, mine, "爸爸评论");
        home();
        // Another member's post keeps its delete button INVISIBLE, so the row layout stays the
        // same.
        assertEquals(View.INVISIBLE, row("妈妈的").findViewById(R.id.tv_delete).getVisibility());
        assertEquals(View.VISIBLE, row("爸爸的").findViewById(R.id.tv_delete).getVisibility());
        // On another member's comment the menu offers only copy; on one's own it offers copy and
        // delete.
        assertEquals(1, menu("妈妈: 妈妈评论", 0));
        assertEquals(2, menu("爸爸: 爸爸评论", 0));
        phone.current().finish();
        // Logged in again as the family admin.
        loggedIn("13800000001", "abc123");
        home();
        // The admin sees a delete button on any member's post and can delete it.
        assertEquals(View.VISIBLE, row("爸爸的").findViewById(R.id.tv_delete).getVisibility());
        tap(row("爸爸的").findViewById(R.id.tv_delete));
        confirm();
        assertEquals("删除动态成功", toast());
        assertEquals(10006, call("GET", "v1/posts/" + mine, mom).getInt("code"));
    }
}
