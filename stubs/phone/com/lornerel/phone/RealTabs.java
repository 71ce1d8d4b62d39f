// The phone's tabs under Robolectric: its own TabHost/TabActivity shadows keep tabs in a list and never start a
// tab's activity, so these take their place: the framework's TabHost runs, and the group's LocalActivityManager
// starts each tab's activity as a child of the TabActivity and carries it through the group's lifecycle.
package com.lornerel.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    /** One screen at a time, as the TabActivity's single-activity mode: the shown tab is resumed while the group is. */
    @Implements(LocalActivityManager.class)
    public static class Manager {
        @RealObject LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
        private String shown;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // An id already started keeps its activity whatever the new intent is; Android's
            // manager may instead pass the intent to onNewIntent or recreate the activity.
            ActivityController<? extends Activity> c = tabs.get(id);
            if (c == null) {
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                shadowOf(c.get()).setParent(parent);
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
                c.create().start().postCreate(null);
                tabs.put(id, c);
            }
            if (resumed && shown != null && !shown.equals(id)) tabs.get(shown).pause();
            if (resumed && !id.equals(shown)) c.resume();
            shown = id;
            return c.get().getWindow();
        }

        /** Whether a tab's activity has finished: Android then finishes the TabActivity too (finishFromChild). */
        boolean childFinishing() {
            for (ActivityController<? extends Activity> c : tabs.values()) {
                if (c.get().isFinishing()) return true;
            }
            return false;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return tabs.containsKey(id) ? tabs.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return getActivity(shown);
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (shown != null) tabs.get(shown).resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && shown != null) tabs.get(shown).pause();
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            for (ActivityController<? extends Activity> c : tabs.values()) c.stop();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : tabs.values()) c.destroy();
            tabs.clear();
        }
    }
}
