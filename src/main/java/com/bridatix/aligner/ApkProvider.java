/*
 * Serves files from the app cache directory through content URIs under AUTH: update APKs, a camera
 * capture file, an invite poster and a milestone card. Each helper builds its File and its Uri
 * from the same name, and fileFor maps a URI's last segment back to a cache file, so names and
 * mapping must stay in step. newFile and file share the "apk" prefs entry that holds the current
 * update file name. openFile grants write access only to the camera file, and the insert, delete
 * and update methods change nothing.
 */
package com.bridatix.aligner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update APK and a few shared cache files (camera capture,
 *  invite poster, milestone card) through content URIs. */
public class ApkProvider extends ContentProvider {
    static final String AUTH = "com.bridatix.aligner.apk";
    static final String NAME = "update.apk";  // default update file name
    static final String CAM = "camera.jpg";    // camera capture target for "take a photo"
    static final String POSTER = "invite_poster.png"; // friend-invite poster (report + share)
    static final String CARD = "milestone_card.png";  // treatment-milestone share card

    /** The currently allocated update APK file, or the default name if none has been
     *  allocated yet. */
    static File file(Context ctx) {
        // The allocated name is persisted in prefs.
        String name = ctx.getSharedPreferences("apk", Context.MODE_PRIVATE).getString("name", NAME);
        // Until newFile has run, this resolves to NAME, which may not exist in the cache.
        return new File(ctx.getCacheDir(), name);
    }
    /** Deletes previous update APKs, allocates a new timestamped filename for a download
     *  and persists it. */
    static File newFile(Context ctx) {
        File[] olds = ctx.getCacheDir().listFiles();
        if (olds != null) for (File f : olds)
            if (f.getName().startsWith("update") && f.getName().endsWith(".apk")) f.delete();
        // The millisecond time gives each download a new name, so a URI handed out for an earlier
        // download now points to a deleted file rather than to the new one.
        String name = "update-" + System.currentTimeMillis() + ".apk";
        // commit blocks until the name is written to disk, unlike apply's background write.
        ctx.getSharedPreferences("apk", Context.MODE_PRIVATE).edit().putString("name", name).commit();
        return new File(ctx.getCacheDir(), name);
    }
    /** The current per-download update URI. */
    static Uri uri(Context ctx) { return Uri.parse("content://" + AUTH + "/" + file(ctx).getName()); }

    /** Shared file + URI for the camera capture output. */
    static File camFile(Context ctx) { return new File(ctx.getCacheDir(), CAM); }
    /**
     * Carries only the CAM name; fileFor maps it back to camFile.
     */
    static Uri camUri() { return Uri.parse("content://" + AUTH + "/" + CAM); }
    /** Shared file + URI for the invite poster PNG. */
    static File posterFile(Context ctx) { return new File(ctx.getCacheDir(), POSTER); }
    static Uri posterUri() { return Uri.parse("content://" + AUTH + "/" + POSTER); }
    /** Shared file + URI for the treatment-milestone share card PNG. */
    static File cardFile(Context ctx) { return new File(ctx.getCacheDir(), CARD); }
    static Uri cardUri() { return Uri.parse("content://" + AUTH + "/" + CARD); }

    /** Resolve the requested URI to a known cache file (APK update, invite poster,
     *  milestone card, or the shared camera file); unknown names fall back to the
     *  current update APK. */
    private File fileFor(Uri uri) {
        // A URI with no path gives null here, which fails every check below and falls through to
        // the current update file.
        String n = uri.getLastPathSegment();
        if (CAM.equals(n)) return camFile(getContext());
        if (POSTER.equals(n)) return posterFile(getContext());
        if (CARD.equals(n)) return cardFile(getContext());
        // An update APK ("update.apk" or a per-download "update-<ts>.apk").
        if (n != null && n.startsWith("update") && n.endsWith(".apk") && n.indexOf('/') < 0)
            return new File(getContext().getCacheDir(), n);
        // Any unrecognised name, including one containing a slash, resolves to the current update
        // APK.
        return file(getContext());
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // The type is chosen by name alone, so every name other than the camera, poster and card
        // files, known or not, is reported as an APK.
        String n = uri.getLastPathSegment();
        if (CAM.equals(n)) return "image/jpeg";
        if (POSTER.equals(n) || CARD.equals(n)) return "image/png";
        return "application/vnd.android.package-archive";
    }
    @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        // The camera writes its capture into camera.jpg: open write-only, create and truncate.
        if (mode != null && mode.contains("w") && f.getName().equals(CAM))
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_WRITE_ONLY
                | android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_TRUNCATE);
        // Every other file, and the camera file opened without "w", is read-only.
        return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] sa, String o) {
        File f = fileFor(u);
        // The columns are the standard openable display-name and size columns; the requested
        // projection is ignored and exactly one row is returned.
        android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_display_name", "_size"});
        // The poster and card get fixed display names; every other file reports its cache file
        // name.
        String disp = POSTER.equals(f.getName()) ? "齿刻邀请海报.png"
            : CARD.equals(f.getName()) ? "齿刻纪念卡.png" : f.getName();
        // File.length gives 0 for a file that does not exist, so a missing file still yields a
        // row.
        c.addRow(new Object[]{disp, f.length()});
        return c;
    }
    /**
     * Only the read-side methods do anything; insert returns null, and delete and update report 0
     * rows.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] sa) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
}
