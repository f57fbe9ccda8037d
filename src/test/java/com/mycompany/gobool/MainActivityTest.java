/*
 * Drives MainActivity under Robolectric; @Before deletes target/phone so that no test sees what
 * another left there. Helpers start the activity, press views by their text, answer the latest
 * AlertDialog and pump the main looper while worker threads finish. phone() runs root commands to
 * inspect the device afterwards. The tests cover the root check, building a dtbo image with a new
 * frame rate, build errors, saving and flashing images, reboot guards, the new-UI switch and
 * ShellUtils itself.
 */
package com.mycompany.gobool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mycompany.gobool.ShellUtils.CommandResult;
import com.mycompany.gobool.home.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs, from MainActivity as the launcher starts it, on the stand-in phone of stubs/su. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newPhone() throws Exception {
        // waitFor makes sure the deletion is done before the test body runs; reboot.log is looked
        // for under this folder.
        new ProcessBuilder("rm", "-rf", "target/phone").start().waitFor();
    }

    private static SharedPreferences config() {
        // Holds the firstStart, isNewUI and imgN keys that these tests set and check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE);
    }

    private static MainActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, so the layout and any dialog shown at
        // start exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A start after the root check of the first one. */
    private static MainActivity startRooted() {
        // commit() writes synchronously, so the flag is stored before the activity reads it. With
        // firstStart false, no root-check dialog appears.
        config().edit().putBoolean("firstStart", false).commit();
        return start();
    }

    private static void click(MainActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // The match is a case-insensitive substring and get(0) takes the first hit, so labels must
        // be distinct. With no match, get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /** Taps a button of the latest dialog, which must bear that title; "确定" is the negative one. */
    private static void answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        // Runs work that the click handler posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker threads and the main looper run until done holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 100 ms, about a minute. Each round idles the looper so results
        // posted from worker threads reach the views.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On a timeout the test fails here instead of asserting on half-done state.
        assertTrue(done.getAsBoolean());
    }

    private static String phone(String command) {
        // Runs as root and keeps only stdout; stderr and the exit code are dropped, so a failed
        // command reads as empty or partial text.
        return ShellUtils.execCommand(command, true, true).successMsg;
    }

    private static String output(MainActivity activity) {
        return activity.outputText.getText().toString();
    }

    @Test
    public void startShowsRateCopiesScriptsAndAsksForStorage() {
        MainActivity activity = start();
        // 60Hz matches framerate 0x3c, which the build test finds in the current image.
        assertEquals("当前刷新率60Hz", activity.nowFPS.getText().toString());
        for (String script : new String[]{"build.sh", "mkdir.sh", "dec.sh"}) {
            assertTrue(script, new File(activity.getFilesDir(), script).length() > 0);
        }
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void rootCheckQuitsOrAsksSuOnce() throws Exception {
        MainActivity quit = start();
        // On the root check, the positive button finishes the activity.
        answer("权限检查", BUTTON_POSITIVE);
        assertTrue(quit.isFinishing());

        start();
        // Kept to prove that the next start shows no new dialog.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        answer("权限检查", BUTTON_NEGATIVE);
        // The negative answer's effect lands later, so the test waits for firstStart to turn
        // false.
        until(() -> !config().getBoolean("firstStart", true));
        start();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buildMakesImageWithNewFrameRate() throws Exception {
        MainActivity activity = startRooted();
        activity.ModifyFPS.setText("90");
        click(activity, "编译");
        // BtnModify turns clickable again when a build ends, whether it succeeded or failed, so it
        // serves as the done signal.
        until(() -> activity.BtnModify.isClickable());
        assertTrue(output(activity), output(activity).endsWith("编译完成！点击重启按钮后才会刷入dtbo\n"));
        for (File file : new File[]{activity.getFilesDir(), new File(activity.getFilesDir(), "build.sh")}) {
            // Neither filesDir nor build.sh may be writable by others.
            assertFalse(file.toString(), Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }

        // Both dtbo.img and the built dtbo_90.img must split into exactly two entries, .0 and .1.
        assertEquals("a.0\na.1\nb.0\nb.1", phone("mkdtimg dump sdcard/dtbo.img -b a; mkdtimg dump sdcard/dtbo_90.img -b b; ls a.* b.*"));
        for (int i = 0; i < 2; i++) {
            String before = phone("dtc -I dtb -O dts a." + i);
            // 0x3c is 60 and 0x5a is 90. The only change allowed between matching entries is this
            // framerate value.
            assertTrue(before.contains("framerate = <0x3c>"));
            assertEquals(before.replace("framerate = <0x3c>", "framerate = <0x5a>"), phone("dtc -I dtb -O dts b." + i));
        }
    }

    @Test
    public void buildFailuresAreReported() throws Exception {
        MainActivity activity = startRooted();
        click(activity, "编译");
        // An empty rate field is refused with a toast before any build starts.
        assertEquals("请输入正确的帧率！", ShadowToast.getTextOfLatestToast());

        activity.ModifyFPS.setText("0");
        click(activity, "编译");
        until(() -> activity.BtnModify.isClickable());
        // A rate of 0 does start a build, which build.sh rejects; its message reaches the output
        // view.
        assertTrue(output(activity), output(activity).contains("main3 build.sh: FPS and REFRESH must be"));

        // With the dtbo partition link removed, the build fails at an earlier stage, shown as
        // main1, and leaves gobool.log on external storage.
        phone("rm /dev/block/by-name/dtbo");
        click(activity, "编译");
        until(() -> activity.BtnModify.isClickable());
        assertTrue(output(activity), output(activity).contains("main1"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "gobool.log").exists());
    }

    @Test
    public void savedImageIsFlashedOnReboot() throws Exception {
        MainActivity activity = startRooted();
        click(activity, "镜像1");
        // With no path saved, the tap opens an input dialog, and saving stores its text under
        // img1.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.diaInput)).setText("/sdcard/90.img");
        edit.findViewById(R.id.diaSure).performClick();
        assertEquals("/sdcard/90.img", config().getString("img1", ""));
        assertTrue(output(activity).endsWith("img1 保存成功\n"));

        click(activity, "镜像1");
        // Once a path is saved, a tap first checks that the file exists.
        assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());

        phone("echo saved image > /sdcard/90.img");
        click(activity, "镜像1");
        // When the file exists the tap asks for confirmation; the toast arrives only after
        // background work.
        answer("即将刷入dtbo", BUTTON_NEGATIVE);
        until(() -> "配置已设置！重启生效".equals(ShadowToast.getTextOfLatestToast()));

        click(activity, "重启");
        answer("重启", BUTTON_NEGATIVE);
        // echo's trailing newline is dropped by ShellUtils.read, so cat gives back exactly "saved
        // image" from the partition.
        assertEquals("saved image", phone("cat /dev/block/sde12"));
        assertTrue(new File("target/phone/reboot.log").exists());
    }

    @Test
    public void rebootRefusesWhileBuildingOrWithoutImage() throws Exception {
        MainActivity activity = startRooted();
        click(activity, "重启");
        answer("重启", BUTTON_NEGATIVE);
        // With no image prepared, reboot fails with a toast and no reboot.log appears.
        assertEquals("刷入失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File("target/phone/reboot.log").exists());

        activity.ModifyFPS.setText("90");
        click(activity, "编译");
        click(activity, "重启");
        // A reboot during a build is refused. Waiting afterwards lets the build thread finish
        // before the next test deletes the phone's files.
        assertEquals("请等待编译完成！", ShadowToast.getTextOfLatestToast());
        until(() -> activity.BtnModify.isClickable());
    }

    @Test
    public void longPressForgetsSavedImage() {
        config().edit().putString("img2", "/sdcard/a.img").commit();
        // The null default proves that the key is kept but emptied, not removed.
        startRooted().img2.performLongClick();
        assertEquals("", config().getString("img2", null));
        assertEquals("已删除 img2 的配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newUiOpensHomeAfterSecondTap() {
        MainActivity activity = startRooted();
        // The first tap only sets isNewUI; the second finishes the activity and starts it again.
        click(activity, "新界面");
        assertTrue(config().getBoolean("isNewUI", false));
        click(activity, "新界面");
        assertTrue(activity.isFinishing());

        // Once relaunched with isNewUI set, MainActivity starts Home immediately.
        MainActivity restarted = start(shadowOf(activity).getNextStartedActivity());
        Intent home = shadowOf(restarted).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals("新界面", Robolectric.buildActivity(Home.class, home).setup().get().getTitle().toString());
    }

    @Test
    public void shellGivesExitCodeAndBothMessages() {
        // Runs under plain sh: two stdout lines, one stderr line, then exit 3.
        CommandResult result = ShellUtils.execCommand(new String[]{"printf 'a\\nb\\n'", "echo failed >&2", "exit 3"}, false, true);
        assertEquals(3, result.result);
        assertEquals("a\nb", result.successMsg);
        assertEquals("failed", result.errorMsg);
        // Msg follows stderr because the exit code is not 0.
        assertEquals("failed", result.Msg);
    }
}
