/*
 * Drives the post, record and playback screens in Robolectric against the test server, then checks
 * the server and the app's files. Media replaces the phone's media store with a list of real JPEG
 * paths that the album reads. home() and feedVoice() sign up, log in and launch the app. Publish
 * tests walk the real UI, then read the newest post and probe its stored files by HTTP status.
 * Playback tests capture the MediaPlayers that ShadowMediaPlayer creates and set their duration.
 * One test serves the clip from a local socket that cuts the first download short.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornerel.JobTest;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.photo.GalleryActivity;
import com.lornerel.util.Common;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Publish a post with pictures and voice, record audio, play audio: the real screens against the stand-in server. */
public class PublishTest extends JobTest {

    /** The phone's media store: the picture rows put in, each with its file. */
    public static class Media extends ContentProvider {
        /**
         * Paths in insert order; query ignores projection, selection and sort, and returns them
         * all under the DATA column.
         */
        final List<String> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String r : rows) c.addRow(new Object[] {r});
            return c;
        }
        /**
         * Keeps only the DATA path and hands back the given Uri.
         */
        public Uri insert(Uri u, ContentValues v) { rows.add(v.getAsString(MediaStore.Images.Media.DATA)); return u; }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The token of the one member, set by home() or feedVoice().
     */
    private String token;

    /** Signed up (with a family) and logged in; the app started on Home. */
    private void home() throws Exception {
        token = signUp("13800000001", "abc123", "妈妈");
        loggedIn("13800000001", "abc123");
        phone.launch();
        // 3.5 s of clock time lets the launch reach Home.
        phone.advance(3500);
    }

    /** Puts pictures in the media store, a JPEG file each. */
    private void pictures(String... names) throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers Media under the media store authority, so the app's album queries reach it.
        Robolectric.buildContentProvider(Media.class).create(info);
        for (String name : names) {
            File f = File.createTempFile("pic" + name, ".jpg");
            try (FileOutputStream o = new FileOutputStream(f)) {
                // A real 40×30 JPEG, so the app can decode the chosen picture.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
            }
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getPath());
            phone.current().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    private void tapCell(int grid, int position) {
        GridView g = view(grid);
        // Clicks the cell at position with its child view and id 0, as a tap on the grid would.
        g.performItemClick(g.getChildAt(position), position, 0);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private JSONObject newestPost() throws Exception {
        // Element 0 of the reply is taken as the newest post.
        return call("GET", "v1/posts", token, "last_item_time", "").getJSONArray("data").getJSONObject(0);
    }

    private int get(String rel) throws Exception {
        // Only the status is read: 200 when the server serves the file, 404 when it does not.
        return ((HttpURLConnection) new URL(server.url() + rel).openConnection()).getResponseCode();
    }

    /** A voice post on the server, sent as another client would. */
    private void voicePost() throws Exception {
        // A voice-only post with no text, sent through the Apache client as a separate client.
        HttpPost post = new HttpPost(server.url() + "v1/posts");
        post.addHeader("Authorization", "Token " + token);
        post.setEntity(MultipartEntityBuilder.create().addTextBody("aud_len", "3")
                .addBinaryBody("aud", "#!AMR\n".getBytes(), ContentType.DEFAULT_BINARY, "a.amr").build());
        new DefaultHttpClient().execute(post);
    }

    /** The floating player bar, a window of its own. */
    private View bar() {
        // The player bar is added to the window manager as its own window; it is the one holding
        // the close button.
        ShadowWindowManagerImpl wm = Shadow.extract(phone.current().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.btn_play_close) != null) return v;
        }
        return null;
    }

    // ---- job 1: publish a post

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postWithTextPictureAndVoiceReachesServerFeedAndMyPosts() throws Exception {
        home();
        pictures("a");
        // The feed activity is kept to read its list after posting.
        Activity feed = phone.tab(HomeActivity.NEWS_TAB);
        click(R.id.iv_mian_add);
        click(R.id.iv_main_add_pic);
        click(R.id.tv_top_right); // nothing written or attached: refused without a word
        assertEquals(PushRegardsActivity.class, phone.current().getClass());
        // A refused empty post shows no toast.
        assertEquals(null, toast());
        type(R.id.et_content, "今天天气好");
        tapCell(R.id.noScrollgridview, 0); // the add tile opens the album
        tapCell(R.id.myGrid, 1); // after the camera cell
        click(R.id.ok_button);
        click(R.id.tv_add_record);
        // A 1.2 s hold released low keeps a clip, shown as "1秒".
        hold(1200, 2000);
        assertEquals("1秒", text(R.id.tv_aud_len));
        click(R.id.tv_top_right);
        assertEquals("发送动态成功", toast());
        assertEquals(HomeActivity.class, phone.current().getClass());
        JSONObject p = newestPost();
        assertEquals("今天天气好", p.getString("info"));
        assertEquals(1, p.getInt("pic_num"));
        assertEquals(1, p.getInt("aud_len"));
        // The clip's path from the server's reply is served.
        assertEquals(200, get(p.getString("aud")));
        ListView list = feed.findViewById(R.id.list_family_news_info);
        // Position 1 because position 0 is the list header.
        assertEquals(p.getInt("id"), ((FamilyNewsBean) list.getItemAtPosition(1)).getId());
        // My posts shows the new post at the top as well.
        phone.tab(HomeActivity.MY_TAB).findViewById(R.id.ll_my_news).performClick();
        phone.advance(300);
        list = view(R.id.list_family_news_info);
        assertEquals(p.getInt("id"), ((FamilyNewsBean) list.getItemAtPosition(1)).getId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesAreStoredNumberedAsSentAfterGalleryAndCamera() throws Exception {
        home();
        pictures("a", "b", "c");
        Activity my = phone.tab(HomeActivity.MY_TAB);
        my.findViewById(R.id.iv_top_right).performClick();
        // Here the post screen is opened from the My tab's popup.
        shadowOf(my.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_push_family_news).performClick();
        tapCell(R.id.noScrollgridview, 0);
        tapCell(R.id.myGrid, 1);
        tapCell(R.id.myGrid, 2);
        tapCell(R.id.myGrid, 3);
        // Three album pictures are picked, at cells 1 to 3.
        click(R.id.ok_button);
        tapCell(R.id.noScrollgridview, 1); // reviewed in the gallery, where the second is removed
        assertEquals(GalleryActivity.class, phone.current().getClass());
        click(R.id.gallery_del);
        // The send button returns from the gallery with the second picture removed.
        click(R.id.send_button);
        tapCell(R.id.noScrollgridview, 2); // the add tile, then the album's camera cell; the camera hands back its picture
        tapCell(R.id.myGrid, 0);
        // The camera returns its picture as a Bitmap in the "data" extra.
        shadowOf(phone.current()).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        assertEquals(4, ((GridView) view(R.id.noScrollgridview)).getChildCount()); // three pictures and the add tile
        click(R.id.tv_top_right);
        JSONObject p = newestPost();
        assertEquals(3, p.getInt("pic_num"));
        // The stored name minus ".jpg" is the base of the numbered siblings.
        String pic = p.getString("pic"), base = pic.substring(0, pic.length() - 4);
        assertTrue(pic.endsWith(".jpg"));
        assertEquals(200, get(pic));
        assertEquals(200, get(base + "_1.jpg"));
        assertEquals(200, get(base + "_2.jpg"));
        // Two album pictures plus the camera's are stored as base, _1 and _2, with no _3.
        assertEquals(404, get(base + "_3.jpg"));
    }

    // ---- job 2: record audio

    @Test
    public void recordingFromHomeOpensAPostWithTheClip() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player the app creates, so the test can reach the one playing.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Every clip reports a duration of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        home();
        // The intent Home's "+" sends for a touch on its record item, drawn where the menu's animation left it;
        // Robolectric draws no frames, so that touch cannot be aimed.
        phone.start(new Intent(phone.current(), RecordActivity.class).putExtra("from", 3));
        hold(1200, 2000);
        assertEquals(PushRegardsActivity.class, phone.current().getClass());
        assertEquals("1秒", text(R.id.tv_aud_len));
        click(R.id.rl_aud); // listen to it
        // The newest player is the one playing the clip.
        MediaPlayer mp = players.get(players.size() - 1);
        assertTrue(mp.isPlaying());
        File[] clips = new File(MyApplication.FILE_PATH_TEMP).listFiles();
        assertEquals(1, clips.length);
        assertTrue(clips[0].getName().endsWith(".amr") && clips[0].length() > 0);
        // The player reads the single .amr file left in the temp folder.
        assertEquals(DataSource.toDataSource(clips[0].getPath()), shadowOf(mp).getDataSource());
    }

    @Test
    public void takeShorterThanASecondOrSlidUpIsDropped() throws Exception {
        home();
        click(R.id.iv_mian_add);
        click(R.id.iv_main_add_record);
        click(R.id.tv_add_record);
        // A 500 ms take is dropped: the record screen stays and the timer shows "00:00".
        hold(500, 2000);
        assertEquals(RecordActivity.class, phone.current().getClass());
        assertEquals("00:00", text(R.id.tv_record_time_tip));
        hold(1200, 0); // let go above the time
        assertEquals(RecordActivity.class, phone.current().getClass());
        assertEquals("00:00", text(R.id.tv_record_time_tip));
        // The record screen is still in front after the slid-up take.
        assertEquals("录音", text(R.id.top_title));
    }

    @Test
    public void takeEndsWhenTheSystemCancelsTheTouch() throws Exception {
        home();
        phone.start(new Intent(phone.current(), RecordActivity.class).putExtra("from", 3));
        // A 1.2 s press ended by the system's cancel still keeps the clip.
        touch(press(1200), MotionEvent.ACTION_CANCEL, 2000); // e.g. the window lost focus while held
        // 400 ms of clock time lets the screen hand the clip to the post screen.
        phone.advance(400);
        assertEquals(PushRegardsActivity.class, phone.current().getClass());
        assertEquals("1秒", text(R.id.tv_aud_len));
    }

    // ---- job 3: play audio

    /** The voice button of a post in the feed; the post is on the server before the feed loads. */
    private View feedVoice() throws Exception {
        token = signUp("13800000001", "abc123", "妈妈");
        // The voice post exists before login, so the feed's first load includes it.
        voicePost();
        loggedIn("13800000001", "abc123");
        phone.launch();
        phone.advance(3500);
        ListView list = phone.tab(HomeActivity.NEWS_TAB).findViewById(R.id.list_family_news_info);
        // Child 1 skips the list header and holds the voice post's row.
        return list.getChildAt(1).findViewById(R.id.btn_play);
    }

    @Test
    public void voiceInTheFeedPlaysPausesSeeksAndCloses() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Every clip reports a duration of 3000 ms, which becomes the seek bar's max.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = feedVoice();
        voice.performClick();
        MediaPlayer mp = players.get(0);
        View bar = bar();
        assertTrue(mp.isPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The first play downloads the clip into the audio folder.
        assertEquals(1, new File(MyApplication.FILE_PATH_AUDIO).list().length);
        phone.advance(1000);
        SeekBar seek = bar.findViewById(R.id.sb_voice_volume);
        assertEquals(3000, seek.getMax());
        // After one second of clock time the bar tracks playback.
        assertTrue(seek.getProgress() >= 1000);
        Thread.sleep(600); // the rows take one tap in half a second, by the wall clock
        voice.performClick(); // the same button pauses
        phone.idle();
        assertFalse(mp.isPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        seek.setProgress(2000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        phone.idle();
        // Ending a seek moves the player to the bar's position.
        assertEquals(2000, mp.getCurrentPosition());
        bar.findViewById(R.id.btn_play_close).performClick();
        assertFalse(mp.isPlaying());
        // Closing the bar stops playback and hides the bar.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void clipIsDownloadedOnceThenPlayedFromTheCache() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = feedVoice();
        voice.performClick();
        bar().findViewById(R.id.btn_play_close).performClick();
        for (File f : server.mediaDir().resolve("aud").toFile().listFiles()) {
            // With the server's copies deleted, a second play can only come from the local file.
            f.delete(); // gone from the server
        }
        Thread.sleep(600);
        voice.performClick();
        assertEquals(View.VISIBLE, bar().getVisibility());
        // Still one cached file, so nothing was fetched again.
        assertEquals(1, new File(MyApplication.FILE_PATH_AUDIO).list().length);
    }

    @Test
    public void clipCutOffMidwayIsFetchedWholeOnTheNextTap() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = feedVoice();
        try (ServerSocket media = new ServerSocket(0)) {
            // The clip's host: the first fetch of the clip drops after two of its six bytes, the next one gets it whole.
            Common.ServerUrl = "http://127.0.0.1:" + media.getLocalPort() + "/";
            new Thread(() -> {
                // Both replies declare a 6-byte chunk; the first sends only "#!" and closes, the
                // second sends all six bytes and the closing chunk.
                String[] bodies = {"6\r\n#!", "6\r\n#!AMR\n\r\n0\r\n\r\n"};
                // served advances only for .amr requests, so the loop ends after both clip
                // replies.
                for (int served = 0; served < bodies.length; ) {
                    try (Socket s = media.accept()) {
                        byte[] request = new byte[4096];
                        // Other requests (the app's polling) are closed unanswered.
                        if (new String(request, 0, Math.max(0, s.getInputStream().read(request))).contains(".amr ")) {
                            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + bodies[served++]).getBytes());
                        }
                    } catch (IOException e) {
                        // Closing the ServerSocket at the end of the try makes accept fail and
                        // ends the thread.
                        return;
                    }
                }
            }).start();
            voice.performClick();
            // Each tap is followed by running queued main-thread work, with a wall-clock gap
            // between taps.
            phone.idle();
            Thread.sleep(600);
            voice.performClick();
            phone.idle();
        }
        File[] clips = new File(MyApplication.FILE_PATH_AUDIO).listFiles();
        assertEquals(1, clips.length);
        // One whole 6-byte file remains; the cut copy was not kept beside it.
        assertEquals(6, clips[0].length());
    }
}
