/*
 * Keeps one avatar JPEG per user in the app's files directory and records which `avatarAt` version
 * it holds under the repo key `avatar_at_<uid>`. `cached` looks first at a single in-memory bitmap
 * tagged `uid:at`. It then falls back to decoding the file, but only when the recorded version
 * equals the current user's `avatarAt`. `fetch` downloads through `ctx.sync` only when `cached`
 * finds nothing, and `store` writes the file, records the version and clears the memory copy.
 * `squareJpeg` turns arbitrary image bytes into a small centred square JPEG, and `circle` renders
 * a round bitmap.
 */
package com.bridatix.aligner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;

import com.bridatix.aligner.core.Api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/** 头像本地缓存：files/avatar_<uid>.jpg。所有方法都显式接收一个 MainActivity 参数。 */
final class Avatar {

  private Avatar() {}

  static File file(MainActivity ctx, long uid) {
    return new File(ctx.getFilesDir(), "avatar_" + uid + ".jpg");
  }

  /**
   * Single-entry cache shared by every caller. `memTag` names the version that `mem` holds.
   * `store` and `forget` null both fields, so the next `cached` call decodes again from disk.
   */
  static Bitmap mem;
  static String memTag;

  /** 从用户 JSON 提取 uid（没有则 0） */
  static long uid(JSONObject u) {
    return u != null ? u.optLong("id", 0) : 0;
  }

  /** 从用户 JSON 提取 avatarAt（没有则 0） */
  static long at(JSONObject u) {
    return u != null ? u.optLong("avatarAt", 0) : 0;
  }

  /** 解码到内存缓存并返回（未登录/无图/未缓存返 null） */
  static Bitmap cached(MainActivity ctx) {
    JSONObject u = ctx.sync.isLoggedIn() ? ctx.sync.user() : null;
    long uid = uid(u), at = at(u);
    // A user who is logged out, or JSON that lacks `id` or `avatarAt`, yields 0 here, which means
    // there is no avatar to show.
    if (uid <= 0 || at <= 0) return null;
    String tag = uid + ":" + at;
    // Example: uid 42 with avatarAt 1700 gives the tag "42:1700". A newer `avatarAt` changes the
    // tag, so the memory copy is skipped.
    if (tag.equals(memTag) && mem != null) return mem;
    // A file on disk counts only if the stored version string equals `at`. A file left from an
    // older version makes this return null, which is what lets `fetch` download again.
    if (!String.valueOf(at).equals(ctx.repo.kv("avatar_at_" + uid))) return null;
    File f = file(ctx, uid);
    if (!f.exists()) return null;
    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
    // A failed decode returns null without touching the cache, so the next call retries.
    if (b != null) {
      mem = b;
      memTag = tag;
    }
    return b;
  }

  /** 静默拉取：本地没有对应版本时从后端下载，成功后回调 done */
  static void fetch(MainActivity ctx, Runnable done) {
    JSONObject u = ctx.sync.isLoggedIn() ? ctx.sync.user() : null;
    long uid = uid(u), at = at(u);
    // Returns without running `done` when the avatar is already cached; `done` only follows a
    // successful download.
    if (uid <= 0 || at <= 0 || cached(ctx) != null) return;
    ctx.sync.run(
        new SyncManager.ApiTask() {
          @Override
          public void run(Api api) throws Api.ApiException {
            byte[] bytes = api.downloadAvatar();
            try {
              store(ctx, uid, at, bytes);
            } catch (Exception e) {
              throw new Api.ApiException(0, "保存失败");
            }
          }
        },
        new SyncManager.Callback() {
          @Override
          public void done(String err) {
            if (err == null && done != null) done.run();
          }
        });
  }

  static void store(MainActivity ctx, long uid, long at, byte[] bytes) throws Exception {
    // The file is written before the version is recorded. If the write throws, the key still names
    // the old version, and `cached` will not accept a file for the new one.
    try (FileOutputStream out = new FileOutputStream(file(ctx, uid))) {
      out.write(bytes);
    }
    ctx.repo.putKv("avatar_at_" + uid, String.valueOf(at));
    mem = null;
    memTag = null;
  }

  static void forget(MainActivity ctx, long uid) {
    // Once the file is gone, `cached` returns null at its exists check, whatever the key holds.
    file(ctx, uid).delete();
    ctx.repo.putKv("avatar_at_" + uid, null);
    mem = null;
    memTag = null;
  }

  /** 图片字节 → 480px 上限的正方形裁切 JPEG（画质 88）。 */
  static byte[] squareJpeg(byte[] data) throws Exception {
    // This first pass reads only the dimensions without allocating pixels. A zero `outWidth` means
    // the bytes did not decode as an image.
    BitmapFactory.Options b = new BitmapFactory.Options();
    b.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, b);
    if (b.outWidth <= 0) throw new Exception("not image");
    int sample = 1;
    while (Math.min(b.outWidth, b.outHeight) / (sample * 2) >= 480) sample *= 2;
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inSampleSize = sample;
    Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    if (src == null) throw new Exception("decode");
    // 方向校正
    int rot = 0;
    // If EXIF cannot be read, `rot` stays 0. Only the 90, 180 and 270 degree rotations are
    // applied; any other value, including mirrored ones, is left as decoded.
    try {
      ExifInterface ex = new ExifInterface(new ByteArrayInputStream(data));
      int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
      else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
      else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
    } catch (Exception ignore) {
    }
    // Crops the centred square of the shorter side and shrinks it to 480 without ever enlarging.
    // Example: 1000×750 gives side 750, an x offset of 125 and scale 0.64, for a 480×480 output.
    int side = Math.min(src.getWidth(), src.getHeight());
    float scale = Math.min(1f, 480f / side);
    Matrix m = new Matrix();
    m.postScale(scale, scale);
    // The rotation is applied after the scale. Because the crop is square, rotating does not
    // change the output size.
    m.postRotate(rot);
    Bitmap out =
        Bitmap.createBitmap(
            src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side, m, true);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    out.compress(Bitmap.CompressFormat.JPEG, 88, os);
    // `createBitmap` can hand back `src` itself, for example with an identity matrix over the
    // whole bitmap. The check stops the same bitmap from being recycled twice.
    if (out != src) out.recycle();
    src.recycle();
    return os.toByteArray();
  }

  /** 圆形裁切 */
  static Bitmap circle(Bitmap src, int size) {
    // The shader is scaled so the shorter source side fills `size`. It is anchored at the
    // top-left, so a non-square source loses its right or bottom part rather than being centred.
    // Pixels outside the drawn circle stay transparent in the ARGB_8888 output.
    Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    BitmapShader sh = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    Matrix m = new Matrix();
    float s = size / (float) Math.min(src.getWidth(), src.getHeight());
    m.setScale(s, s);
    sh.setLocalMatrix(m);
    p.setShader(sh);
    c.drawCircle(size / 2f, size / 2f, size / 2f, p);
    return out;
  }
}
