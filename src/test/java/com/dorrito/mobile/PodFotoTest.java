/*
 * Checks the photo proof path of PodActivity with native graphics, so JPEG encoding and decoding
 * produce real pixels. The screen is started for an obligatory proof with the photo option chosen.
 * OK is first refused without a picture. The capture button then starts the camera intent, whose
 * output Uri is served by MediaStoreProvider. The test writes a large JPEG through that Uri and
 * returns RESULT_OK as the camera would. It then checks the screen's result: pod_tipo 1, the same
 * action record, pod_data holding a 640x480 JPEG, and the temporary picture file removed.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.lib.Record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** Photo proof: the camera app's picture, scaled to the session's resolution, is the proof. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodFotoTest extends AppTestBase {

    @Test
    public void cameraPictureIsScaledToTheSessionResolutionAndReturnedAsProof() throws Exception {
        // Registers the provider under the media store's authority, so Uris the framework hands
        // out for the camera resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        login("123456", "1234");
        Record accion = new Record();
        accion.put("accion", "00");
        PodActivity pod = Robolectric.buildActivity(PodActivity.class, new Intent().putExtra("hora", "2024-05-01 10:00:00")
                .putExtra("accion", (Parcelable) accion).putExtra("pod_tipo", 0x21).putExtra("pod_obligatorio", true)).setup().get();
        // Chooses the photo proof, then tries OK before any picture exists.
        pod.findViewById(R.id.pod_btn_foto).performClick();
        pod.findViewById(R.id.pod_btn_ok).performClick();
        // An obligatory proof without a photo only shows a toast and keeps the screen open.
        assertEquals("Debe tomar una foto", ShadowToast.getTextOfLatestToast());
        assertFalse(pod.isFinishing());

        pod.findViewById(R.id.pod_foto_btn_capture).performClick();
        Intent camera = shadowOf(pod).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output Uri is one MediaStoreProvider.call issued, so the map gives the file behind
        // it.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = MediaStoreProvider.files.get(output);
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            // A 2560x1920 picture, 4:3, written as the camera app would write it.
            Bitmap.createBitmap(2560, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is needed, since the picture is already at EXTRA_OUTPUT.
        shadowOf(pod).receiveResult(camera, Activity.RESULT_OK, null);
        pod.findViewById(R.id.pod_btn_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(pod).getResultCode());
        Intent proof = shadowOf(pod).getResultIntent();
        assertEquals(1, proof.getIntExtra("pod_tipo", 0));
        assertEquals("00", ((Record) proof.getParcelableExtra("accion")).getAsString("accion"));
        byte[] foto = proof.getByteArrayExtra("pod_data");
        Bitmap scaled = BitmapFactory.decodeByteArray(foto, 0, foto.length);
        // 2560x1920 scaled to the session resolution gives 640x480, a factor of 4 on each side
        // that keeps the 4:3 ratio.
        assertEquals(640, scaled.getWidth());
        assertEquals(480, scaled.getHeight());
        // The full-size picture file is deleted once the proof bytes are taken.
        assertFalse(picture.exists());
    }

    /**
     * The device's media store, as far as the camera intent needs it: for an app targeting an
     * older Android, the framework hands the camera a content Uri for the file the app named.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so it persists across tests in the same JVM and numbering keeps counting up.
         */
        static final Map<Uri, File> files = new HashMap<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Numbers Uris by map size: the first call gives .../media/1, the second .../media/2.
            Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
            // The call's string argument is taken as the file path to back the new Uri.
            files.put(uri, new File(path));
            Bundle out = new Bundle();
            // The Uri goes back in the bundle under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file behind the Uri with the mode string turned into descriptor flags, so
            // the test and the app read and write the same file.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only call, openFile and getType do work; the remaining operations return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports a JPEG type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
