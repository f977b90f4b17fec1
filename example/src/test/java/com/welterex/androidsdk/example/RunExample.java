/*
 * Runs ExampleActivity under Robolectric with an ACTION_VIEW Intent for the file given in
 * example.input. The test then fires the DepthView's surface-available callback, since no real
 * window provides a surface. It keeps pumping the main looper until the activity logs "Shown…" or
 * an error entry. Finally it prints the tag's log lines and fails unless the photo was shown.
 */
package com.welterex.androidsdk.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/**
 * Runs the example on the file named by -Dexample.input under Robolectric, playing the window's
 * part for the DepthView's surface, and prints what the example did.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // An absent property becomes "", which takes the message-and-fail branch below.
        String input = System.getProperty("example.input", "");
        File file = new File(input).getAbsoluteFile();
        if (input.isEmpty() || !file.isFile()) {
            System.out.println("No photo to show: give an existing file with -Dexample.input=PATH (was '" + input + "')");
            fail("no input file");
        }
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(
                ExampleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // The window's part: the DepthView's own surface becomes available at the view's size.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // onCreate sets the DepthView as the whole content view, so it is child 0. The cast needs
        // DepthView to be a TextureView.
        TextureView depthView = (TextureView) content.getChildAt(0);
        depthView.getSurfaceTextureListener().onSurfaceTextureAvailable(
                new SurfaceTexture(0), depthView.getWidth(), depthView.getHeight());

        String last = "";
        // Gives up after 6000 rounds with a 10 ms sleep each, so at least about 60 seconds.
        for (int i = 0; i < 6000 && !last.startsWith("Shown") && !failed(); i++) {
            // Runs the tasks the decode thread posted with runOnUiThread. Without this, fail and
            // the DepthView handoff would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> lines = lines();
            last = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
            Thread.sleep(10);
        }
        // The activity is torn down before the log is printed, so lines logged during teardown are
        // printed too.
        controller.pause().stop().destroy();
        for (String line : lines()) {
            System.out.println(line);
        }
        if (failed() || !last.startsWith("Shown")) {
            fail("the example did not show the photo");
        }
    }

    private static List<String> lines() {
        return ShadowLog.getLogsForTag(ExampleActivity.TAG).stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList());
    }

    private static boolean failed() {
        // True once any error-level entry exists, which is what ExampleActivity.fail writes.
        return ShadowLog.getLogsForTag(ExampleActivity.TAG).stream().anyMatch(l -> l.type == android.util.Log.ERROR);
    }
}
