// The README's start command: starts the app as a phone would, under Robolectric, against the stand-in server.
package com.lornerel.phone;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MyApplication.class)
public class PhoneRun {
    @Test
    public void start() {
        StubServer server = StubServer.start(Integer.getInteger("lornerel.port", 0));
        try {
            Phone phone = new Phone(server);
            // Robolectric runs an animation's frames at once when a screen is shown, so the splash is saved as it opens.
            phone.opening = a -> phone.shot(a, "splash");
            phone.launch();
            phone.opening = null;
            phone.advance(3500);
            Activity a = phone.current();
            ViewPager guide = (ViewPager) a.findViewById(R.id.viewpager);
            if (guide != null && guide.getAdapter() != null) {
                phone.shot("guide");
                guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
                phone.idle();
                phone.shot("guide-last");
                a.findViewById(R.id.btn_welcome_in).performClick();
            }
            phone.shot("start");
        } finally {
            server.stop();
        }
    }
}
