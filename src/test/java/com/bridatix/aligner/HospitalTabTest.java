/*
 * Tests the hospital features of the 复诊 tab against the test server: choosing a clinic hospital by
 * location, binding by typed code or by a QR photo, accepting or declining a hospital invitation,
 * photo sharing, unbinding, and behaviour during maintenance. Each test signs in, opens the tab
 * with open(), and asserts on both the visible text and the server's binding record (hospital and
 * doctor ids, source, sharePhotos). Location comes from Robolectric's LocationManager shadow.
 * Photos are PNG bytes served from a registered content URI and returned as an activity result.
 * Permission denials are simulated by calling onRequestPermissionsResult with -1, the value of
 * PERMISSION_DENIED. Native graphics mode gives Bitmap.setPixel and PNG compression real pixel
 * data for the QR decoder to read.
 */
package com.bridatix.aligner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Switch;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.stub.StubServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The 复诊 tab's server jobs: hospital by location, binding by code or QR photo, invitations, sharing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HospitalTabTest extends AppCase {
    /**
     * MAIL is the account most tests use. PHONE is the account signInPhone registers, which the
     * invitation tests rely on.
     */
    private static final String MAIL = "h@example.com", PHONE = "13800138000";

    /** Launches on the 复诊 tab and waits for the hospital page to load. */
    private void open(String loaded) {
        launch();
        click("复诊");
        // The hospital page loads from the server asynchronously, so the test waits for text that
        // appears only once loading has finished.
        until(() -> lookup(loaded) != null);
    }

    /** Registers the phone the stand-in's seeded hospital invitation is addressed to, and logs in. */
    private void signInPhone() throws Exception {
        // Registers with a token-less Api, then writes the returned token, refresh token and user
        // JSON into the same local keys the app reads for a session.
        JSONObject o = new Api(server.baseUrl(), null).register(PHONE, "secret1", "测试", null);
        repo().putKv("token", o.getString("token"));
        repo().putKv("refreshToken", o.getString("refreshToken"));
        repo().putKv("user", o.getJSONObject("user").toString());
        repo().putKv("skipLogin", null);
    }


    private Switch shareSwitch() {
        // Finds the switch by layout: it is child 1 of the label's grandparent row. Restructuring
        // that row breaks this lookup.
        return (Switch) ((ViewGroup) find("与医院共享照片").getParent().getParent()).getChildAt(1);
    }

    @Test public void job9_clinicHospitalPrefilledFromBoundHospital() throws Exception {
        returning();
        String token = signIn(MAIL).getString("token");
        // Binding through the API before launch makes the tab open already bound, which is what
        // triggers the prefill hint.
        new Api(server.baseUrl(), token).bindHospital("H1000001", "code");
        open("已绑定 · 医生可随访");
        click("你已绑定「星河口腔医院」，点此用它的名称和地址作为就诊医院（可再修改）");
        click("保存");
        Model.Settings s = repo().settings();
        assertEquals("星河口腔医院", s.hospitalName);
        assertEquals("上海市静安区南京西路 1000 号", s.hospitalAddress);
        // Once the bound hospital's name and address have been saved as the clinic hospital, the
        // hint is no longer shown.
        assertNull(lookup("你已绑定「星河口腔医院」"));
    }

    @Test public void job10_pickHospitalByLocation() throws Exception {
        returning();
        signIn(MAIL);
        // Location needs three things set up: permission granted, GPS enabled, and a last known
        // fix. The fix's time is set to now so it carries a current timestamp.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2290);
        here.setLongitude(121.4550);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        open("还没有绑定医院");
        click("设置就诊医院");
        click("用当前位置");
        until(() -> lookup("晨光齿科门诊部") != null);
        // The nearby list shows a distance for each result.
        assertNotNull(find("50 米"));
        click("星河口腔医院");
        click("保存");
        assertEquals("已保存就诊医院", toast());
        Model.Settings s = repo().settings();
        assertEquals("星河口腔医院", s.hospitalName);
        assertEquals("上海市静安区南京西路 1000 号", s.hospitalAddress);
        assertTrue(s.hasHospitalCoord());
        // A tolerance of 0.01 degrees is roughly one kilometre of latitude.
        assertEquals(31.2286, s.hospitalLat, 0.01);
        assertEquals(121.4547, s.hospitalLng, 0.01);
    }

    @Test public void locationPickerExits() {
        returning();
        launch();
        click("复诊");
        click("设置就诊医院");
        click("用当前位置");
        // Without a login, the picker offers only login or manual entry.
        assertNotNull(find("登录后可定位搜索，或手动填写医院名称和地址。"));
        click("去登录");
        assertNotNull(find("登录齿刻"));
    }

    @Test public void locationPermissionDeniedOrServicesOff() throws Exception {
        returning();
        signIn(MAIL);
        open("还没有绑定医院");
        click("设置就诊医院");
        click("用当前位置");
        // Denying the permission shows the 需要位置权限 prompt, from which 手动填写 continues without
        // location.
        a.onRequestPermissionsResult(LocationPicker.REQ_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        idle();
        assertNotNull(find("需要位置权限"));
        click("手动填写");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With permission now granted but both GPS and network providers off, the services-off
        // message appears instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click("用当前位置");
        assertNotNull(find("手机定位服务已关闭，打开后再试。"));
    }

    @Test public void job12_bindByTypedCode() throws Exception {
        returning();
        signIn(MAIL);
        open("还没有绑定医院");
        click("输入绑定码");
        // The code is typed in lower case with a hyphen, yet it still resolves to hospital id 1.
        // The error sheet's hint below says codes are not case-sensitive.
        type(0, "h100-0001");
        click("下一步");
        until(() -> lookup("绑定到这家医院？") != null);
        click("确认绑定");
        untilToast("已绑定 星河口腔医院");
        until(() -> lookup("已绑定 · 医生可随访") != null);
        JSONObject b = server.user(MAIL).binding;
        assertEquals(1, b.getJSONObject("hospital").getLong("id"));
        assertEquals("code", b.getString("source"));
        assertNotNull(find("绑定码"));
    }

    @Test public void job12_bindByQrPhoto() throws Exception {
        returning();
        signIn(MAIL);
        open("还没有绑定医院");
        click("相册识别");
        // Album recognition uses ACTION_GET_CONTENT. Registering the stream and delivering
        // RESULT_OK with that URI stands in for the user picking a photo.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://photos/qr.png");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(qrPng("https://chike.example/b/D1000011")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        until(() -> lookup("确认绑定") != null);
        // The confirm card shows the hospital, the city and address, and the doctor encoded in the
        // QR.
        assertNotNull(find("星河口腔医院\n上海 · 上海市静安区南京西路 1000 号\n主治医生：王明（主任医师）"));
        click("确认绑定");
        untilToast("已绑定 星河口腔医院 · 王明（主任医师）");
        JSONObject b = server.user(MAIL).binding;
        assertEquals(11, b.getJSONObject("doctor").getLong("id"));
        assertEquals("qr", b.getString("source"));
    }

    @Test public void bindErrors() throws Exception {
        returning();
        signIn(MAIL);
        open("还没有绑定医院");
        click("输入绑定码");
        // A malformed code is refused locally: the toast is checked at once, with no wait. A
        // well-formed but unknown code needs a server round trip, hence the until.
        type(0, "X123");
        click("下一步");
        assertEquals("绑定码格式不正确", toast());
        type(0, "H9999999");
        click("下一步");
        until(() -> lookup("绑定码无效") != null);
        assertNotNull(find("绑定码不存在或已失效"));
        click("重新输入");
        assertNotNull(find("绑定码印在医院提供的二维码下方，不区分大小写。"));
        click("取消");

        click("相册识别");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://photos/blank.png");
        // A blank 200x200 image contains no QR, so recognition reports 无法识别.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        until(() -> lookup("无法识别") != null);
        click("取消");

        // The label starts with two non-breaking spaces, and the lookup text must include them.
        click("\u00A0\u00A0扫码绑定");
        a.onRequestPermissionsResult(MyHospitalView.REQ_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("未获得相机权限，可以选择相册中的二维码图片或输入绑定码", toast());
        // None of the failed paths above leaves a binding on the server.
        assertNull(server.user(MAIL).binding);
    }

    @Test public void job13_acceptInvitationShareAndUnbind() throws Exception {
        returning();
        signInPhone();
        // The phone account has a pending invitation, so the page loads showing 同意绑定 instead of
        // the unbound prompt.
        open("同意绑定");
        assertNotNull(find("主治医生：张蕾（副主任医师）"));
        // The first tap opens a confirmation; 同意 there performs the binding.
        click("同意绑定");
        click("同意");
        untilToast("已绑定 晨光齿科门诊部");
        until(() -> lookup("已绑定 · 医生可随访") != null);
        StubServer.User u = server.user(PHONE);
        assertEquals(21, u.binding.getJSONObject("doctor").getLong("id"));
        assertNull(lookup("同意绑定"));

        shareSwitch().performClick();
        idle();
        // Turning sharing on first asks for consent. Cancelling reverts the switch and leaves the
        // server's sharePhotos false.
        click("取消");
        assertFalse(shareSwitch().isChecked());
        assertFalse(u.binding.getBoolean("sharePhotos"));
        shareSwitch().performClick();
        idle();
        click("同意共享");
        untilToast("已开启照片共享");
        assertTrue(u.binding.getBoolean("sharePhotos"));
        until(() -> lookup("照片：你已开启共享，可随时关闭") != null);
        // Turning sharing off needs no confirmation and goes straight to the server.
        shareSwitch().performClick();
        untilToast("已停止照片共享");
        assertFalse(u.binding.getBoolean("sharePhotos"));

        // The first tap is the page's button; the second confirms in the dialog.
        click("解除绑定");
        click("解除绑定");
        untilToast("已解除绑定");
        until(() -> lookup("还没有绑定医院") != null);
        assertNull(server.user(PHONE).binding);
    }

    @Test public void job13_declineInvitation() throws Exception {
        returning();
        signInPhone();
        open("拒绝");
        click("拒绝");
        click("拒绝");
        untilToast("已拒绝");
        // Declining returns the page to the unbound prompt and creates no binding.
        until(() -> lookup("向医院索取「齿刻」绑定二维码，绑定后医生可以随访你的佩戴情况") != null);
        assertNull(lookup("同意绑定"));
        assertNull(server.user(PHONE).binding);
    }

    @Test public void maintenanceKeepsHospitalPageOffline() throws Exception {
        returning();
        signIn(MAIL);
        server.maintenance(true);
        // During maintenance the hospital section shows an offline notice, while appointment
        // features such as 添加复诊 stay available.
        open("服务器维护中，医院信息暂时无法加载；复诊和就诊医院可照常使用");
        assertNotNull(find("添加复诊"));
    }

    /**
     * Encodes text as a 300x300 QR matrix and paints each module opaque black or white, pixel by
     * pixel, before compressing to PNG.
     */
    private static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++) bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return png(bmp);
    }

    private static byte[] png(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
