// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): the app's own FeedbackActivity is its feedback screen.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }
}
