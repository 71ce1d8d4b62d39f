// The phone's stand-in under Robolectric: it does the host's part and no more. It points the app at a stand-in
// server, launches activities from their intents as Android would, keeps the back stack, hands results back to
// the screen that asked for them, lets the main looper and the clock run, and saves PNGs of what is showing.
package com.lornerel.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lornerel.stubserver.StubServer;
import com.lornerel.util.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class Phone {
    public final StubServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> forResult = new HashMap<>();
    /** Intents for other apps (SMS composer, dialer, pickers), oldest first: the phone has none of those apps. */
    public final List<ShadowActivity.IntentForResult> outside = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Called with each screen as it opens, before it is shown (its first frames run at once here). */
    public java.util.function.Consumer<Activity> opening;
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
            if (!stack.isEmpty() && top().get().getClass() == cls && singleTop(intent)) {
                top().newIntent(intent);
                idle();
                return (T) top().get();
            }
            if (!stack.isEmpty()) {
                // The old screen is stopped before the new one is even created; Android pauses it
                // first and stops it only once the new screen is visible.
                top().pause().stop();
            }
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            if (opening != null) {
                opening.accept(c.get());
            }
            c.visible();
            stack.add(c);
            c.windowFocusChanged(true); // the new screen's window takes the focus, as on a phone
            last = c.get();
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean singleTop(Intent intent) {
        try {
            // Only FLAG_ACTIVITY_SINGLE_TOP and the singleTop launch mode reuse the top screen
            // here; Android also acts on singleTask, singleInstance and FLAG_ACTIVITY_CLEAR_TOP,
            // which are ignored.
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication()
                    .getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The activity in front after the started and finished screens have been followed. */
    public Activity current() {
        settle();
        return stack.isEmpty() ? null : top().get();
    }

    /** Follows what the app asked for: finished screens close (their results go back), started screens open. */
    public void settle() {
        // At most 50 rounds per call; Android sets no such limit, so a longer chain of starts and
        // finishes waits for the next call.
        for (int round = 0; round < 50; round++) {
            idle();
            // Started services are read without taking them off Robolectric's log, which tests may still check.
            List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            if (started.size() > starts) {
                startService(started.get(starts));
                continue;
            }
            // The started-activity log is one for the whole app, read through any activity.
            ShadowActivity.IntentForResult next = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
            if (next != null) {
                if (next.intent.getComponent() != null) {
                    start(next.intent);
                    forResult.put(top().get(), next.requestCode);
                } else {
                    outside.add(next);
                }
                continue;
            }
            boolean closed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a instanceof TabActivity && !a.isFinishing()
                        && ((RealTabs.Manager) Shadow.extract(((TabActivity) a).getLocalActivityManager())).childFinishing()) {
                    a.finish();
                }
                if (a.isFinishing()) {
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
            // A tab's activity asks through its host; the result goes back to the tab in front (the hosts ask for none).
            Activity to = stack.get(i - 1).get();
            if (to instanceof TabActivity && ((TabActivity) to).getCurrentActivity() != null) {
                to = ((TabActivity) to).getCurrentActivity();
            }
            // The result reaches the caller while it is still stopped; Android calls
            // onActivityResult after onRestart and onStart, right before onResume.
            shadowOf(to).receiveResult(done.getIntent(), sd.getResultCode(), sd.getResultIntent());
        }
        // The finished screen is destroyed before the one below resumes; Android resumes that one
        // first and only then stops and destroys the finished one.
        c.pause().stop().destroy();
        if (i > 0 && i == stack.size()) {
            stack.get(i - 1).restart().start().resume();
        }
    }

    /** The other app the screen in front last asked for (a picker) answers it with RESULT_OK and data. */
    public void answer(Intent data) {
        shadowOf(current()).receiveResult(outside.get(outside.size() - 1).intent, Activity.RESULT_OK, data);
        settle();
    }

    /** Shows the tab with this tag of the TabActivity in front, as a tap on its indicator does. */
    public Activity tab(String tag) {
        TabActivity host = (TabActivity) current();
        host.getTabHost().setCurrentTabByTag(tag);
        settle();
        return host.getCurrentActivity();
    }

    /** Shows the tab at this index of the TabActivity in front, as a tap on its indicator does. */
    public Activity tab(int index) {
        TabActivity host = (TabActivity) current();
        host.getTabHost().setCurrentTab(index);
        settle();
        return host.getCurrentActivity();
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
        // The start id counts the starts of every service together; Android numbers each service's
        // starts separately.
        s.withIntent(intent).startCommand(0, ++starts);
    }

    /** Stops a started service, as the system may while the app runs on: the service is destroyed. */
    public void stopService(Class<? extends Service> cls) {
        services.get(cls.getName()).destroy();
    }

    /** Switches the phone off: the app's process ends, and with it the timers its services left running. */
    public void off() {
        for (ServiceController<? extends Service> s : services.values()) {
            // Only Timer fields declared on the service's own class are cancelled; other threads
            // keep running, unlike at a real process end.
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
        return shot(current(), name);
    }

    private static void animations(View v, Map<View, android.view.animation.Animation> found) {
        if (v.getAnimation() != null) found.put(v, v.getAnimation());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) animations(((android.view.ViewGroup) v).getChildAt(i), found);
        }
    }

    /** Saves a PNG of this screen, laid out at the display's size if it is not shown yet. */
    public File shot(Activity a, String name) {
        View root = a.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        if (root.isAttachedToWindow()) {
            root.draw(new Canvas(bm));
        } else {
            // Not shown yet: its animations are left to start with its first real frame.
            Map<View, android.view.animation.Animation> running = new HashMap<>();
            animations(root, running);
            running.keySet().forEach(v -> v.setAnimation(null));
            root.draw(new Canvas(bm));
            running.forEach(View::setAnimation);
        }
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
