// The phone's stand-in under Robolectric: it does the host's part and no more. It points the app at a stand-in
// server, launches activities from their intents as Android would, keeps the back stack, hands results back to
// the screen that asked for them, lets the main looper and the clock run, and saves PNGs of what is showing.
package com.lornerel.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.lornerel.stubserver.StubServer;
import com.lornerel.util.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class Phone {
    public final StubServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> forResult = new HashMap<>();
    private final Map<Activity, Map<String, ActivityController<? extends Activity>>> tabs = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity last;
    private int shots, starts;

    public Phone(StubServer server) {
        this.server = server;
        Common.ServerUrl = "http://127.0.0.1:" + server.port() + "/";
        Common.WeixUrl = Common.ServerUrl;
        // Background work runs at once on the caller's thread; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    public <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                top().pause().stop();
                if (front(top().get()) != null) front(top().get()).pause().stop();
            }
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            stack.add(c);
            last = c.get();
            if (c.get() instanceof TabActivity) {
                tab((TabActivity) c.get(), ((TabActivity) c.get()).getTabHost().getCurrentTab());
            }
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front after the started and finished screens have been followed. */
    public Activity current() {
        settle();
        return stack.isEmpty() ? null : top().get();
    }

    /** Follows what the app asked for: finished screens close (their results go back), started screens open. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            idle();
            // Started services are read without taking them off Robolectric's log, which tests may still check.
            List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            if (started.size() > starts) {
                startService(started.get(starts));
                continue;
            }
            // The started-activity log is one for the whole app, read through any activity.
            ShadowActivity.IntentForResult next = shadowOf(last).getNextStartedActivityForResult();
            if (next != null) {
                if (next.intent.getComponent() != null) {
                    start(next.intent);
                    forResult.put(top().get(), next.requestCode);
                }
                continue;
            }
            boolean closed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    closed = true;
                }
            }
            if (!closed) {
                return;
            }
        }
    }

    private void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Activity done = c.get();
        ShadowActivity sd = shadowOf(done);
        Integer requestCode = forResult.remove(done);
        if (i > 0 && i == stack.size() && requestCode != null && requestCode >= 0) {
            // A tab activity asks through its host; the result goes back to it (this app's hosts ask for none).
            Activity to = front(stack.get(i - 1).get()) != null ? front(stack.get(i - 1).get()).get() : stack.get(i - 1).get();
            shadowOf(to).receiveResult(done.getIntent(), sd.getResultCode(), sd.getResultIntent());
        }
        if (front(done) != null) front(done).pause();
        c.pause().stop().destroy();
        Map<String, ActivityController<? extends Activity>> kids = tabs.remove(done);
        if (kids != null) kids.values().forEach(k -> k.stop().destroy());
        if (i > 0 && i == stack.size()) {
            stack.get(i - 1).restart().start().resume();
            if (front(stack.get(i - 1).get()) != null) front(stack.get(i - 1).get()).restart().start().resume();
        }
    }

    /**
     * Taps tab index of the TabActivity in front and returns the tab's activity. Robolectric's TabHost starts none, so
     * this does the host's part: the tab's activity runs as the host's child (started on its first visit, then kept,
     * paused while another tab is in front), its window shown in the tab content; it follows the host's lifecycle.
     */
    public Activity tab(int index) {
        return tab((TabActivity) current(), index);
    }

    private Activity tab(TabActivity host, int index) {
        TabHost th = host.getTabHost();
        ActivityController<? extends Activity> old = front(host);
        if (index != th.getCurrentTab()) th.setCurrentTab(index);
        String tag = th.getCurrentTabTag();
        Map<String, ActivityController<? extends Activity>> kids = tabs.computeIfAbsent(host, h -> new LinkedHashMap<>());
        ActivityController<? extends Activity> c = kids.get(tag);
        if (c != old && old != null) old.pause();
        if (c == null) {
            ShadowTabHost sh = Shadow.extract(th);
            Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(sh.getSpecByTag(tag))).getContentAsIntent();
            try {
                c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ReflectionHelpers.setField(Activity.class, c.get(), "mParent", host);
            shadowOf(c.get()).setParent(host);
            ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", tag);
            kids.put(tag, c.start().postCreate(null));
        }
        if (c == old) return c.get();
        c.resume();
        FrameLayout content = host.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        content.addView(c.get().getWindow().getDecorView());
        settle();
        return c.get();
    }

    /** The tab activity in front inside host, or null. */
    private ActivityController<? extends Activity> front(Activity host) {
        Map<String, ActivityController<? extends Activity>> kids = tabs.get(host);
        return kids == null ? null : kids.get(((TabActivity) host).getTabHost().getCurrentTabTag());
    }

    /** A started service is created once, then gets each start command, as Android does. */
    private void startService(Intent intent) {
        ServiceController<? extends Service> s = services.get(intent.getComponent().getClassName());
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent().getClassName(), s);
        }
        s.withIntent(intent).startCommand(0, ++starts);
    }

    /** Switches the phone off: the app's process ends, and with it the timers its services left running. */
    public void off() {
        for (ServiceController<? extends Service> s : services.values()) {
            for (Field f : s.get().getClass().getDeclaredFields()) {
                if (f.getType() == Timer.class) {
                    try {
                        f.setAccessible(true);
                        if (f.get(s.get()) != null) ((Timer) f.get(s.get())).cancel();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Lets time pass on the main looper (timers, animations, delayed posts). */
    public void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Saves a PNG of the screen in front into target/screens/ and prints which activity it is. */
    public File shot(String name) {
        Activity a = current();
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("showing " + a.getClass().getName() + " -> " + f);
        return f;
    }
}
