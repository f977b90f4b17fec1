/*
 * Shows a multiview photo in a DepthView. onCreate puts the DepthView on screen and starts a
 * background thread for the Intent's Uri. That thread decodes the photo, turns it into a quad
 * bitmap, saves it as a PNG next to the input, and then hands it to the DepthView on the UI
 * thread. Each failure it checks for ends in fail, reached through runOnUiThread, which logs at
 * error level and shows a toast.
 */
package com.welterex.androidsdk.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.photoformat.AllFormatsMultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.sbs.MultiviewSynthesizer2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.depth.render.BitmapSurfaceCallback;
import app.depth.render.DepthView;

/**
 * Decodes the multiview photo named by the Intent's Uri, writes its quad bitmap as a PNG beside
 * it, and shows the quad in a DepthView.
 */
public class ExampleActivity extends Activity {
    /**
     * RunExample follows the run through the log lines under this tag: an error entry, or the
     * final "Shown" message.
     */
    public static final String TAG = "MultiviewExample";

    private DepthView depthView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        depthView = new DepthView(this);
        setContentView(depthView);

        Uri uri = getIntent().getData();
        if (uri == null) {
            fail("No photo given: start this activity with the photo's Uri.");
            return;
        }
        // The decoders and the synthesizer must not run on the main thread.
        new Thread(() -> decode(uri), "decode").start();
    }

    /**
     * Runs on the "decode" thread, so every step that touches the UI or toasts is posted with
     * runOnUiThread.
     */
    private void decode(Uri uri) {
        AllFormatsMultiviewImageDecoder decoder = new AllFormatsMultiviewImageDecoder();
        // The file type is only logged. The decode call below decides whether the photo can be
        // read at all.
        MultiviewFileType fileType = decoder.getFileType(this, uri);
        MultiviewImage image = decoder.decode(this, uri);
        if (image == null) {
            runOnUiThread(() -> fail("No decoder reads " + uri));
            return;
        }
        Log.i(TAG, "File type: " + fileType);
        Log.i(TAG, "Views: " + image.getViewPoints().size());

        Bitmap quad;
        try {
            quad = MultiviewSynthesizer2.createMultiviewSynthesizer(this).toQuadBitmap(image);
        } catch (RuntimeException e) {
            runOnUiThread(() -> fail("The library refuses this photo (a mono photo needs disparity): "
                    + e.getMessage()));
            return;
        }
        Log.i(TAG, "Quad: " + quad.getWidth() + "x" + quad.getHeight());

        // The PNG is named from the Uri's path, so the name is built for file Uris. For example,
        // "/x/photo.jpg" gives "/x/photo_quad.png", and "a.tar.gz" gives "a.tar_quad.png".
        File input = new File(uri.getPath());
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 (as in ".pic") is not taken as an extension, so the whole name is kept:
        // ".pic_quad.png".
        File png = new File(input.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_quad.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            quad.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            runOnUiThread(() -> fail("Unable to write " + png + ": " + e.getMessage()));
            return;
        }
        Log.i(TAG, "PNG: " + png.getAbsolutePath());

        // The quad is shown in a 2x2 layout. The callback's "Shown in the DepthView" line is the
        // message RunExample waits for.
        runOnUiThread(() -> depthView.setSurfaceTextureReadyCallback(
                new BitmapSurfaceCallback(quad, () -> Log.i(TAG, "Shown in the DepthView")),
                QuadView.ViewLayout.VIEW_2x2));
    }

    /**
     * Must run on the UI thread because it shows a Toast. onCreate calls it directly, and decode
     * posts it.
     */
    private void fail(String message) {
        Log.e(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
