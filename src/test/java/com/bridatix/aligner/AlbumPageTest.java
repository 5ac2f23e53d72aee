/*
 * Robolectric tests for the correction album as a member account: adding a photo from the gallery,
 * viewing and zooming it, comparing two photos, and deleting, including the offline and
 * missing-on-server cases. Gallery picks are simulated by checking the GET_CONTENT request the app
 * started, registering JPEG bytes for a content uri and delivering the activity result. Zoom is
 * checked with a synthetic two-finger pinch built from MotionEvents, and the resulting scale is
 * read back from the image matrix. Photos are seeded straight on the server through api() before
 * the album is opened, and results are checked against the server's photo records.
 */
package com.bridatix.aligner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.bridatix.aligner.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The album: add from the gallery, view and zoom, compare, delete. */
public class AlbumPageTest extends MemberCase {
    /**
     * Milliseconds per day; the seeded photos lie 10 × DAY apart, which the compare title reports
     * as 10 days.
     */
    static final long DAY = 86400000L;

    /**
     * The bytes only need to decode as a JPEG of the given size; the pixels are never checked.
     */
    static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    void openAlbum() {
        // Launches a new activity, so server data seeded earlier is already there when the album
        // loads.
        launch();
        click("我的");
        click("矫正相册");
    }

    /** Picks uri in the gallery the album started and hands it back. */
    void pick(Uri uri) {
        // Fails if no activity was started for a result, for example when the consent dialog was
        // cancelled.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(320, 240)));
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void addFromGalleryAfterConsent() throws Exception {
        member();
        openAlbum();
        tap("+  添加照片");
        assertNotNull(find("上传牙齿照片前请确认"));
        tap("同意");
        // Consent is stored as "1" once accepted.
        assertEquals("1", repo().kv("photoConsent"));
        tap("从相册选");
        pick(Uri.parse("content://gallery/1"));
        StubServer.User u = server.user(ME);
        // Waits until the server holds the photo and the local pending label is gone, so the
        // upload has finished.
        until(() -> u.photos.size() == 1 && lookup("待上传") == null);
        assertTrue(u.jpegs.values().iterator().next().length > 0);
        // With no angle chosen, the upload is tagged front.
        assertEquals("front", u.photos.values().iterator().next().getString("angle"));
        assertTrue(shows("第 1 副"));
    }

    @Test public void viewZoomCompareDelete() throws Exception {
        member();
        long now = System.currentTimeMillis();
        api().uploadPhoto("p-old", 1, "front", now - 10 * DAY, jpeg(320, 240));
        api().uploadPhoto("p-new", 1, "left", now, jpeg(320, 240));
        openAlbum();
        // Labels start with the angle and a date, so the prefix match of lookup finds them.
        until(() -> lookup("左侧 · ") != null);
        tap("左侧 · ");
        ZoomImageView zv = all(top(), ZoomImageView.class).get(0);
        // The scale means nothing until the image is loaded and the view has a size.
        until(() -> zv.getDrawable() != null && zv.getWidth() > 0);
        float fit = scale(zv);
        pinch(zv, 100, 400);
        // The span grows from 100 to 400, four times as wide; asking for more than 1.5 × the
        // fitted scale leaves room for any zoom limit.
        assertTrue(scale(zv) > fit * 1.5f);

        tap("和另一张对比");
        tap("正面 · ");
        assertNotNull(find("对比 · 相隔 10 天"));
        assertEquals(2, all(top(), ZoomImageView.class).size());
        a.onBackPressed();

        tap("正面 · ");
        tap("删除");
        // The second tap hits the confirmation dialog, because lookup searches the newest window
        // first.
        tap("删除");
        untilToast("已删除");
        assertEquals(1, server.user(ME).photos.size());
        assertNull(lookup("正面 · "));
    }

    @Test public void consentUploadFailureAndLostPhoto() throws Exception {
        member();
        api().uploadPhoto("p-1", 1, "front", System.currentTimeMillis(), jpeg(320, 240));
        openAlbum();
        until(() -> lookup("正面 · ") != null);
        tap("+  添加照片");
        tap("取消");
        assertNull(repo().kv("photoConsent"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        tap("+  添加照片");
        tap("同意");
        tap("左侧");
        tap("从相册选");
        // Maintenance is switched on before the pick, so the upload is refused and the photo stays
        // local.
        server.maintenance(true);
        pick(Uri.parse("content://gallery/2"));
        untilToast("服务器维护中，照片已保存在本机，维护结束后打开相册会自动上传");
        assertNotNull(lookup("待上传"));
        assertEquals(1, server.user(ME).photos.size());
        server.maintenance(false);

        // The photo is removed on the server without the app knowing; deleting it in the app must
        // still succeed and leave the pending left-side photo listed.
        server.user(ME).photos.remove("p-1");
        tap("正面 · ");
        tap("删除");
        tap("删除");
        untilToast("已删除");
        assertNull(lookup("正面 · "));
        assertNotNull(lookup("左侧 · "));
    }

    static float scale(ZoomImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Only the x scale is read; the pinch is horizontal.
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers spreading from span `from` to span `to` around the view's centre. */
    static void pinch(ZoomImageView v, float from, float to) {
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, cx - from / 2, cy));
        // The pointer index 1 shifted into the action bits marks the second finger going down.
        v.dispatchTouchEvent(ev(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - from / 2, cy, cx + from / 2, cy));
        for (int i = 1; i <= 10; i++) {
            // The span moves linearly over 10 steps; at i = 5 with 100 → 400 it is 250, so the
            // fingers are at cx ± 125.
            float s = from + (to - from) * i / 10;
            v.dispatchTouchEvent(ev(t + 10 + i * 16, MotionEvent.ACTION_MOVE, cx - s / 2, cy, cx + s / 2, cy));
        }
        v.dispatchTouchEvent(ev(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - to / 2, cy, cx + to / 2, cy));
        v.dispatchTouchEvent(ev(t + 210, MotionEvent.ACTION_UP, cx - to / 2, cy));
    }

    static MotionEvent ev(long t, int action, float... xy) {
        // Coordinates come in x,y pairs, one pair per pointer; pointer ids 0…n-1 follow the order
        // of the pairs.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = pc[i].size = 1;
        }
        // Down time and event time are both t, and the source is the touchscreen, so the view
        // handles the event like a real touch.
        return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
