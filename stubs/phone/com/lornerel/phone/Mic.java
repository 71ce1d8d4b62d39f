// The phone's microphone under Robolectric: its recorder, which here also writes the file it was given when it starts.
package com.lornerel.phone;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;

@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        try (FileOutputStream o = new FileOutputStream(getOutputPath())) {
            // Only these bytes; a real recorder goes on writing recorded audio.
            o.write("#!AMR\n".getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
