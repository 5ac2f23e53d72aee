/*
 * Shows a full-screen back-camera preview under a framing overlay and decodes preview frames one
 * at a time until one yields a code that HospitalBind.normalizeCode accepts, then vibrates,
 * releases the camera and passes the code to the Listener. The SurfaceHolder callbacks drive the
 * lifecycle: surfaceCreated opens and configures the camera and starts a decode thread, and
 * surfaceDestroyed releases both. Each frame is decoded on the worker thread and its result comes
 * back to the main handler, which asks for the next frame 120 ms later. The done flag ends
 * scanning for good, while stop only frees resources, so a later surfaceCreated can restart it.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.HospitalBind;
import com.bridatix.aligner.core.QrDecode;

import java.util.List;

/** 扫码绑定页：相机取景 + 解码。成功后回调 onCode，页面关闭与跳转由宿主处理。 */
final class QrScanView implements SurfaceHolder.Callback {
    /**
     * Host callbacks; onCode is reached through the main handler, and onPickPhoto and onClose come
     * from click listeners.
     */
    interface Listener {
        void onCode(String code);
        void onPickPhoto();
        void onClose();
    }

    final FrameLayout view;
    final MainActivity a;

    private final Listener listener;
    private final SurfaceView surface;
    private final TextView hint;
    /**
     * Bound to the looper of the thread that builds the view; it carries the autofocus timer,
     * decode results and frame re-requests, and destroy clears everything queued on it.
     */
    private final Handler main = new Handler();
    private Camera cam;
    private HandlerThread thread;
    private Handler worker;
    /**
     * decoding is true while one frame is being decoded, so frames arriving meanwhile are dropped;
     * done, once set, is never cleared and stops start, requestFrame, onFrame and the autofocus
     * loop.
     */
    private volatile boolean decoding, done;
    /**
     * Starts at 0, so the first unrecognised QR always updates the hint; after that, updates come
     * at most once every 3 s.
     */
    private long lastOtherToast;
    /**
     * The preview size the camera actually reports after setParameters, which is what the decoder
     * is told the buffer holds.
     */
    private int pw, ph;

    QrScanView(MainActivity a, Listener l) {
        this.a = a;
        listener = l;

        view = new FrameLayout(a);
        view.setBackgroundColor(0xFF000000);
        view.setClickable(true);

        surface = new SurfaceView(a);
        view.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Added after the surface so the dimmed mask and corner marks draw over the preview.
        view.addView(new Frame(a), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = Ui.hbox(a);
        top.setPadding(Ui.dp(a, 8), Ui.dp(a, 30), Ui.dp(a, 12), Ui.dp(a, 6));
        top.addView(Ui.iconButton(a, R.drawable.ic_back, 0xFFFFFFFF, new View.OnClickListener() {
            @Override public void onClick(View x) { close(); }
        }), new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView title = Ui.text(a, "扫码绑定医院", 19, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams tp = Ui.weight(1);
        tp.leftMargin = Ui.dp(a, 4);
        top.addView(title, tp);
        view.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottom = Ui.vbox(a);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(Ui.dp(a, 24), 0, Ui.dp(a, 24), Ui.dp(a, 40));
        hint = Ui.text(a, "将医院提供的「齿刻」绑定二维码放入框内", 15, 0xFFFFFFFF, false);
        hint.setGravity(Gravity.CENTER);
        bottom.addView(hint, Ui.matchW());
        Button pick = Ui.button(a, "从相册选择二维码图片", Ui.Style.GHOST, false);
        pick.setOnClickListener(new View.OnClickListener() {
            // The camera is released before the host opens the picker; done stays false, so a
            // later surfaceCreated can reopen it.
            @Override public void onClick(View x) { stop(); listener.onPickPhoto(); }
        });
        LinearLayout.LayoutParams pp = Ui.matchW();
        pp.topMargin = Ui.dp(a, 18);
        bottom.addView(pick, pp);
        view.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // The camera is opened only once the surface exists, through surfaceCreated.
        surface.getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder h) { start(h); }
    /**
     * Size changes are ignored; the surface layout is fixed once in start.
     */
    public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
    public void surfaceDestroyed(SurfaceHolder h) { stop(); }

    @SuppressWarnings("deprecation")
    private void start(SurfaceHolder h) {
        // Prevents opening the camera twice and prevents restarting after a code was found or the
        // page was closed or destroyed.
        if (done || cam != null) return;
        try {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            int id = -1;
            // Uses the first back-facing camera; failing that, camera 0 is used and ci is reloaded
            // so the orientation math below uses that camera's data.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; }
            }
            if (id < 0 && Camera.getNumberOfCameras() > 0) { id = 0; Camera.getCameraInfo(0, ci); }
            // Thrown into this method's own catch, so a device with no camera gets the same stop
            // and hint as a failed open.
            if (id < 0) throw new RuntimeException("no camera");
            cam = Camera.open(id);
            Camera.Parameters pr = cam.getParameters();
            Camera.Size want = pickSize(pr.getSupportedPreviewSizes());
            if (want != null) pr.setPreviewSize(want.width, want.height);
            List<String> fm = pr.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                pr.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                pr.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            pr.setPreviewFormat(ImageFormat.NV21);
            // If the camera rejects the combination, the old parameters stay in force; reading the
            // preview size back below picks up whatever is really in use.
            try { cam.setParameters(pr); } catch (RuntimeException ignored) {}
            Camera.Size got = cam.getParameters().getPreviewSize();
            pw = got.width; ph = got.height;

            int rot = rotationDegrees();
            int dis;
            // Example: a back camera with orientation 90 on a display at rotation 0 gives (90 - 0
            // + 360) % 360 = 90; a front camera with orientation 270 gives (360 - 270) % 360 = 90.
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) dis = (360 - (ci.orientation + rot) % 360) % 360;
            else dis = (ci.orientation - rot + 360) % 360;
            cam.setDisplayOrientation(dis);
            // At 90 or 270 the landscape preview buffer is shown upright, so its width and height
            // trade places when the surface is sized.
            final boolean swap = (dis == 90 || dis == 270);
            fitSurface(swap);

            cam.setPreviewDisplay(h);
            cam.startPreview();
            // A periodic autofocus loop runs only when continuous focus is unavailable but auto
            // focus exists.
            if (fm != null && !fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) autoFocusLoop();

            // The worker has to exist before requestFrame, because the preview callback drops
            // frames while worker is null.
            thread = new HandlerThread("qr-decode");
            thread.start();
            worker = new Handler(thread.getLooper());
            requestFrame();
        } catch (Exception e) {
            // Releases whatever was opened before the failure, camera or thread.
            stop();
            hint.setText("无法打开相机，请从相册选择二维码图片，或返回输入绑定码");
        }
    }

    /**
     * Re-posts itself every 2 s on the main handler; the chain ends once stop nulls cam or done is
     * set.
     */
    private void autoFocusLoop() {
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (cam != null && !done) {
                    try { cam.autoFocus(null); } catch (RuntimeException ignored) {}
                    autoFocusLoop();
                }
            }
        }, 2000);
    }

    /**
     * Picks the size whose pixel count is closest to 1280×720; for 1920×1080, 1280×720 and 640×480
     * the distances are 1152000, 0 and 614400, so 1280×720 wins, and on a tie the earlier entry
     * stays.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        long target = 1280 * 720;
        Camera.Size best = null; long bd = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            long area = (long) s.width * s.height;
            long d = Math.abs(area - target);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    private int rotationDegrees() {
        int r = a.getWindowManager().getDefaultDisplay().getRotation();
        switch (r) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    // 取中心裁剪比例保证预览铺满、不拉伸变形
    private void fitSurface(boolean swap) {
        int vw = view.getWidth(), vh = view.getHeight();
        // If the view has not been laid out yet, the surface keeps its match-parent size.
        if (vw <= 0 || vh <= 0 || pw <= 0 || ph <= 0) return;
        // Example: a 1080×2160 view with a swapped 1280×720 preview gives bw=720, bh=1280 and
        // s=max(1.5, 1.6875)=1.6875, so the surface is 1215×2160, centred, with the extra width
        // cut off by the parent.
        float bw = swap ? ph : pw, bh = swap ? pw : ph;
        float s = Math.max(vw / bw, vh / bh);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(bw * s), Math.round(bh * s), Gravity.CENTER);
        surface.setLayoutParams(lp);
    }

    /**
     * A one-shot callback delivers at most one frame, and the next one is requested only from
     * onFrame, so the scan rate is decode time plus 120 ms.
     */
    private void requestFrame() {
        if (cam == null || done) return;
        try {
            cam.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override public void onPreviewFrame(final byte[] data, Camera c) {
                    if (done || worker == null) return;
                    if (decoding) return;
                    decoding = true;
                    // Copies the size at post time so the decode uses the dimensions that matched
                    // this frame, even if a stop and restart change the fields meanwhile.
                    final int fw = pw, fh = ph;
                    worker.post(new Runnable() {
                        @Override public void run() {
                            final String raw = QrDecode.fromYuv(data, fw, fh);
                            main.post(new Runnable() {
                                // decoding is cleared on the main thread before onFrame runs, so
                                // the frame fetched by the next request is accepted.
                                @Override public void run() { decoding = false; onFrame(raw); }
                            });
                        }
                    });
                }
            });
        } catch (RuntimeException ignored) {}
    }

    private void onFrame(String raw) {
        if (done) return;
        if (raw != null) {
            String code = HospitalBind.normalizeCode(raw);
            if (code != null) {
                // done is set before stop so nothing queued can restart the camera or deliver a
                // second code.
                done = true;
                try { ((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40); } catch (Exception ignored) {}
                stop();
                listener.onCode(code);
                return;
            }
            long now = System.currentTimeMillis();
            // Only a QR that decodes but is rejected changes the hint; frames with no QR (raw
            // null) leave it as is.
            if (now - lastOtherToast > 3000) { lastOtherToast = now; hint.setText("这不是齿刻的医院绑定二维码，请扫描医院提供的二维码"); }
        }
        // Reached for frames with no QR or a rejected QR; scanning goes on with the next frame
        // after 120 ms.
        main.postDelayed(new Runnable() {
            @Override public void run() { requestFrame(); }
        }, 120);
    }

    void stop() {
        if (cam != null) {
            // Callback cleared, preview stopped, then released, each in its own try so one failure
            // does not skip the rest.
            try { cam.setOneShotPreviewCallback(null); } catch (RuntimeException ignored) {}
            try { cam.stopPreview(); } catch (RuntimeException ignored) {}
            try { cam.release(); } catch (RuntimeException ignored) {}
            cam = null;
        }
        if (thread != null) {
            // A decode already queued still finishes; its result reaches onFrame, whose later
            // requestFrame returns at once because cam is null.
            thread.quitSafely();
            thread = null;
            worker = null;
        }
        // Cleared so that a later start accepts frames straight away.
        decoding = false;
    }

    void close() {
        // Marks the page finished so a surface event cannot reopen the camera after the host is
        // told to close.
        done = true;
        stop();
        listener.onClose();
    }

    void destroy() {
        done = true;
        stop();
        // Unlike close, it does not notify the listener, and it drops pending autofocus ticks,
        // decode results and frame requests.
        main.removeCallbacksAndMessages(null);
    }

    /** 取景框：半透明遮罩 + 四角描边 */
    private static final class Frame extends View {
        /**
         * dim fills the area outside the framing square; line draws its corner marks.
         */
        private final Paint dim = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        Frame(Context c) {
            super(c);
            dim.setColor(0x88000000);
            line.setColor(0xFF22D3C5);
            line.setStrokeWidth(Ui.dp(c, 4));
            line.setStyle(Paint.Style.STROKE);
        }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // Example: for 1080×1920, size=734.4, l=172.8 and t=(1920-734.4)/2.4≈494, so dividing
            // by 2.4 rather than 2 puts the square above the vertical centre.
            float size = Math.min(w, h) * 0.68f;
            float l = (w - size) / 2f;
            float t = (h - size) / 2.4f;
            float r = l + size, b = t + size;
            // Four rectangles (above, below, left, right) dim everything except the square.
            cv.drawRect(0, 0, w, t, dim);
            cv.drawRect(0, b, w, h, dim);
            cv.drawRect(0, t, l, b, dim);
            cv.drawRect(r, t, w, b, dim);
            // Each corner gets two lines, each 12% of the square's side long, meeting at the
            // corner point.
            float corner = size * 0.12f;
            RectF rf = new RectF(l, t, r, b);
            cv.drawLine(rf.left, rf.top, rf.left + corner, rf.top, line);
            cv.drawLine(rf.left, rf.top, rf.left, rf.top + corner, line);
            cv.drawLine(rf.right, rf.top, rf.right - corner, rf.top, line);
            cv.drawLine(rf.right, rf.top, rf.right, rf.top + corner, line);
            cv.drawLine(rf.left, rf.bottom, rf.left + corner, rf.bottom, line);
            cv.drawLine(rf.left, rf.bottom, rf.left, rf.bottom - corner, line);
            cv.drawLine(rf.right, rf.bottom, rf.right - corner, rf.bottom, line);
            cv.drawLine(rf.right, rf.bottom, rf.right, rf.bottom - corner, line);
        }
    }
}
