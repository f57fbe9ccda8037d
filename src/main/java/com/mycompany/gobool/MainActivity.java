/*
 * Lets a rooted user build a dtbo partition image for a new target refresh rate, or pick a saved
 * image, and then write it to the dtbo block device and reboot. Every shell step runs as root
 * through ShellUtils. main() and flashImg() each fill ifPath (source image) and ofPath (target
 * device) on a background thread, and showRebootDialog() later copies one onto the other with dd.
 * The "Config" preferences hold a first-run root flag, the UI choice, and saved image paths under
 * the keys restorePath, img1, img2 and img3. BtnModify stays unclickable while a background job
 * runs, and reBoot() reads that state as a lock.
 */
package com.mycompany.gobool;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.mycompany.gobool.ShellUtils.CommandResult;
import com.mycompany.gobool.home.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements View.OnLongClickListener {
    /**
     * Source image for the dd in showRebootDialog. It stays empty until main() or a confirmed
     * flashImg() run succeeds.
     */
    String ifPath = "";
    /**
     * Target device path for that dd, taken from where the dtbo by-name entry points.
     */
    String ofPath = "";
    /**
     * Raw listing text written by main()'s worker thread; flashImg declares a local with the same
     * name.
     */
    String res = "";
    /**
     * Device path cut out of the dtbo symlink listing in main().
     */
    String dtbo = "";
    /**
     * Target rate text captured when main() starts, so the worker thread uses a fixed value even
     * if the field is edited.
     */
    String fps = "";
    TextView nowFPS;
    EditText ModifyFPS;
    TextView outputText;
    Button BtnModify;
    Button img1, img2, img3;
    Button Restore;
    /**
     * Current display refresh rate; it is truncated to int both for display and when passed to the
     * build scripts.
     */
    public float refresh;
    private Context ctx;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Intent intent = new Intent(this, Home.class);
        sharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);

        // firstStart is cleared only after a root check prints exactly "root", so this prompt
        // returns on every launch until then.
        if (sharedPreferences.getBoolean("firstStart", true)) {
            checkPermission();
        }

        // With the new UI chosen, control passes to Home, and none of the views or listeners below
        // are set up.
        if (sharedPreferences.getBoolean("isNewUI", false)) {
            startActivity(intent);
            finish();
        } else {
            refresh = getWindowManager().getDefaultDisplay().getRefreshRate();
            nowFPS = findViewById(R.id.NowFPS);
            nowFPS.setText("当前刷新率" + (int) refresh + "Hz");

            ModifyFPS = findViewById(R.id.FPSModify);
            outputText = findViewById(R.id.outputText);
            BtnModify = findViewById(R.id.build);
            Restore = findViewById(R.id.restore);
            img1 = findViewById(R.id.img1);
            img2 = findViewById(R.id.img2);
            img3 = findViewById(R.id.img3);

            ctx = this;

            // The storage permission request is asynchronous; init() goes on without waiting for
            // the answer.
            verifyPermission(this);
            init();
        }
    }

    /*
     * 检查root权限
     * */
    private void checkPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("权限检查");
        builder.setMessage("本应用依赖root，是否同意申请root权限？");
        // The positive button is the one labelled exit and finishes the activity; the negative
        // button confirms the root request.
        builder.setPositiveButton("退出", (dialog, which) -> finish());
        // whoami runs under su off the UI thread. Any other output, or an exception, leaves
        // firstStart true.
        builder.setNegativeButton("确定", (dialog, which) -> new Thread(() -> {
            try {
                CommandResult su = ShellUtils.execCommand("whoami",true,true);
                if ("root".equals(su.Msg)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("firstStart", false);
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start());
        builder.show();
    }

    /**
     * Works as a toggle over two taps. The first tap only sets isNewUI and asks for another tap;
     * the next tap restarts this activity, whose onCreate then forwards to Home.
     */
    public void newUI(View view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getBoolean("isNewUI", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            editor.putBoolean("isNewUI", true);
            editor.apply();
            Toast.makeText(this,"如果闪退或者出现bug，请清空app数据，确定进入请再次点击！",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public File getExternalFilesDir(String type) {
        return super.getExternalFilesDir(type);
    }

    @Override
    public WindowManager getWindowManager() {
        return super.getWindowManager();
    }

    public void BtnModify(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ModifyFPS.getWindowToken(), 0);
        try {
            // Only emptiness is checked here; main() passes the text to the scripts through
            // shellQuote.
            if (!("".equals(ModifyFPS.getText().toString()))) {
                // Disabled here and re-enabled only in main()'s finally block, which also blocks
                // reBoot() until then.
                BtnModify.setClickable(false);
                main();
            } else {
                Toast.makeText(this, "请输入正确的帧率！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("AppUI", "Modify Error\n");
            e.printStackTrace();
        }
    }

    /**
     * Flashes nothing by itself. It checks the saved path for this key, asks for confirmation,
     * then resolves the device path and stores both paths for the reboot dialog.
     */
    public void flashImg(String _id) {
        final String _path = sharedPreferences.getString(_id, "");
        String res;
        if ("".equals(_path)) {
            // With no saved path, this opens the input dialog, which saves under the same key, so
            // the next tap goes ahead.
            EditDialog(_id, "终止！", "您尚未设置dtbo镜像路径，请输入镜像并点击保存", "取消", "保存");
        } else {
            CommandResult commandResult = ShellUtils.execCommand("ls -l " + shellQuote(_path), true, true);
            // A non-zero exit from ls is treated as a missing file, and stderr is appended to the
            // log view.
            if (commandResult.result != 0) {
                res = commandResult.errorMsg;
                Toast.makeText(this, "文件不存在！", Toast.LENGTH_SHORT).show();
                outputText.setText(outputText.getText().toString() + res + '\n');
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("即将刷入dtbo");
            builder.setMessage("是否刷入dtbo？路径：" + _path);
            builder.setPositiveButton("取消", (dialog, which) ->
                    Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show());
            builder.setNegativeButton("确定", (dialog, which) -> new Thread(() -> {
                try {
                    // Keeps the tenth whitespace-separated field of the by-name entry's listing;
                    // ofPath then uses it as the device path.
                    CommandResult commandResult1 = ShellUtils.execCommand("ls -l /dev/block/by-name/dtbo|awk '{print $10}'", true, true);
                    if (commandResult1.result != 0) {
                        // Lists the entry again without awk so the log shows what the listing
                        // looked like.
                        String _res = ShellUtils.execCommand("ls -l /dev/block/by-name/dtbo", true, true).Msg;
                        runOnUiThread(() -> outputText.setText(outputText.getText() + "find dtbo error: code " + commandResult1.result + "\n" + commandResult1.errorMsg + '\n' + _res + "\n"));
                        runOnUiThread(() -> Toast.makeText(this, "出现错误！请查看日志输出", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // These are set on the worker thread and read later on the UI thread when the
                    // reboot dialog runs dd.
                    this.ifPath = _path;
                    this.ofPath = commandResult1.successMsg;
                    runOnUiThread(() -> Toast.makeText(this, "配置已设置！重启生效", Toast.LENGTH_SHORT).show());
                } catch (Exception e) {
                    e.printStackTrace();
                    String _res = e.toString();
                    runOnUiThread(() -> outputText.setText(_res));
                } finally {
                    runOnUiThread(() -> BtnModify.setClickable(true));
                }
            }).start());
            builder.show();
        }
    }

    /**
     * Builds a dialog from a custom layout. Save stores the input text under doWhat, the same
     * preference key flashImg reads.
     */
    private void EditDialog(final String doWhat, String _title, String _msg, String _cancel, String _sure) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.edittextdialog, null);

        TextView diaTitle = view.findViewById(R.id.diaTitle);
        diaTitle.setText(_title);

        TextView diaMsg = view.findViewById(R.id.diaMsg);
        diaMsg.setText(_msg);

        TextView diaCancel = view.findViewById(R.id.diaCancel);
        diaCancel.setText(_cancel);

        TextView diaSure = view.findViewById(R.id.diaSure);
        diaSure.setText(_sure);

        final EditText diaInput = view.findViewById(R.id.diaInput);

        final Dialog dialog = builder.create();
        dialog.show();
        // The content view is replaced after show(). Clearing FLAG_ALT_FOCUSABLE_IM lets the
        // EditText bring up the soft keyboard inside an AlertDialog window.
        dialog.getWindow().setContentView(view);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        diaCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this, "cancel", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        diaSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                //将输入框的路径作为首选项
                editor.putString(doWhat, diaInput.getText().toString());
                editor.apply();
                dialog.dismiss();
                //运行成功！
                outputText.setText(outputText.getText().toString() + doWhat +" 保存成功\n");
            }
        });
    }

    public void reBoot(View v) {
        // An unclickable BtnModify means a background job has not yet reached its finally block.
        if (!BtnModify.isClickable()) {
            Toast.makeText(this, "请等待编译完成！", Toast.LENGTH_SHORT).show();
            return;
        }
        showRebootDialog();
    }

    /*
     * 验证权限
     */
    public void verifyPermission(final AppCompatActivity activity) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            //没有写入的权限
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    /**
     * Copies one bundled asset into the app's files directory under a new name, in 1024-byte
     * chunks, replacing any existing file. Errors are only printed, so a missing asset shows up
     * later as a failed shell step.
     */
    private void outputAssets(String InName, String OutName) {
        File file = new File(getFilesDir(), OutName);
        AssetManager assetManager = getAssets();
        try {
            InputStream inputStream = assetManager.open(InName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            inputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into close-quote, escaped quote,
     * reopen. For example, it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private void showRebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重启");
        builder.setMessage("是否重启手机？");
        builder.setPositiveButton("取消", (dialog, which) ->
                Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show());
        builder.setNegativeButton("确定", (dialog, which) -> {
            try {
                outputText.setText(outputText.getText() + "正在刷入dtbo……\n");
                // Runs on the UI thread and blocks until dd returns. The reboot below is reached
                // only on a zero exit code.
                CommandResult commandResult = ShellUtils.execCommand("dd if=" + shellQuote(ifPath) + " of=" + ofPath, true, true);
                if (commandResult.result != 0) {
                    Toast.makeText(ctx, "刷入失败！", Toast.LENGTH_SHORT).show();
                    outputText.setText(outputText.getText() + commandResult.errorMsg);
                    return;
                }
                ShellUtils.execCommand("reboot", true, true);
            } catch (Exception e) {
                Log.e("AppUI", "Reboot Error\n");
                e.printStackTrace();
            }
        });
        builder.show();
    }

    // 长按响应事件
    @Override
    public boolean onLongClick(View v) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String _id = "";
        switch (v.getId()) {
            case R.id.restore:
                _id = "restorePath";
                break;
            case R.id.img1:
                _id = "img1";
                break;
            case R.id.img2:
                _id = "img2";
                break;
            case R.id.img3:
                _id = "img3";
                break;
        }
        editor.putString(_id, "");
        editor.apply();
        Toast.makeText(ctx, "已删除 " + _id + " 的配置", Toast.LENGTH_SHORT).show();
        return true;
    }

    private void init() {
        // Extracted on every launch of this UI before the listeners exist, so the tools and
        // scripts are in getFilesDir() before main() can run them. imjtool is stored as
        // imjtool.android.arm64.
        outputAssets("mkdtimg", "mkdtimg");
        outputAssets("dtc", "dtc");
        outputAssets("imjtool", "imjtool.android.arm64");
        outputAssets("build", "build.sh");
        outputAssets("dtc", "dtc");
        outputAssets("mkdir", "mkdir.sh");
        outputAssets("dec", "dec.sh");

        Restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View w) {
                flashImg("restorePath");
            }
        });
        Restore.setOnLongClickListener(this);

        img1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View w) {
                flashImg("img1");
            }
        });
        img1.setOnLongClickListener(this);

        img2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View w) {
                flashImg("img2");
            }
        });
        img2.setOnLongClickListener(this);

        img3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View w) {
                flashImg("img3");
            }
        });
        img3.setOnLongClickListener(this);
    }

    /**
     * Background pipeline that finds dtbo, copies it out and runs three bundled scripts. Each
     * failure throws with a main1 to main5 tag so the log shows which stage stopped.
     */
    public void main() {
        fps = ModifyFPS.getText().toString();
        outputText.setText(outputText.getText().toString() + "正在进行，请稍等……\n");
        new Thread(() -> {
            try {
                //find dtbo
                CommandResult commandResult = ShellUtils.execCommand("cd /dev/block/by-name;ls -l dtbo",true,true);
                if (commandResult.result != 0) {
                    throw new Exception("main1" + commandResult.errorMsg);
                }
                res = commandResult.successMsg;
                // Keeps everything from the first "/". For example, "... dtbo -> /dev/block/sde19"
                // gives "/dev/block/sde19". With no "/" this throws, and the catch below handles
                // it.
                this.dtbo = res.substring(res.indexOf("/"));

                //dd dtbo
                CommandResult commandResult_dd = ShellUtils.execCommand("dd if=" + this.dtbo + " of=sdcard/dtbo.img",true,true);
                if (commandResult_dd.result != 0) {
                    throw new Exception("main2 " + commandResult_dd.errorMsg);
                }
                runOnUiThread(() -> outputText.setText(outputText.getText() + "正在编译dtbo……\n"));

                // The recursive chmod 700 makes the extracted files executable. build.sh receives
                // the quoted target and the current integer rate, for example '90' 60.
                CommandResult commandResult_build = ShellUtils.execCommand(new String[]{"chmod 700 -R " + getFilesDir() + "/;sh " + getFilesDir() + "/build.sh " + shellQuote(fps) + " " + (int) refresh},true,true);
                if (commandResult_build.result != 0) {
                    throw new Exception("main3 " + commandResult_build.errorMsg);
                }

                // mkdir.sh runs with no arguments, after build.sh has succeeded.
                CommandResult commandResult_mkdir = ShellUtils.execCommand(new String[]{"chmod 700 -R " + getFilesDir() + "/;sh " + getFilesDir() + "/mkdir.sh "},true,true);
                if (commandResult_mkdir.result != 0) {
                    throw new Exception("main4 " + commandResult_mkdir.errorMsg);
                }

                // dec.sh receives the same two arguments as build.sh.
                CommandResult commandResult_dec = ShellUtils.execCommand(new String[]{"chmod 700 -R " + getFilesDir() + "/;sh " + getFilesDir() + "/dec.sh " + shellQuote(fps) + " " + (int) refresh},true,true);
                if (commandResult_dec.result != 0) {
                    throw new Exception("main5 " + commandResult_dec.errorMsg);
                }

                runOnUiThread(() -> outputText.setText(outputText.getText() + "编译完成！点击重启按钮后才会刷入dtbo\n"));

                // Set only after every step succeeds, so a failed run keeps the previous paths. A
                // target of 90 gives sdcard/dtbo_90.img.
                ifPath = "sdcard/" + "dtbo_" + fps + ".img";
                ofPath = dtbo;
            } catch (Exception e) {
                e.printStackTrace();

                //输出日志
                final String log = ShellUtils.execCommand("logcat *:W -t 30",false,true).Msg;
                FileUtils.saveData(Environment.getExternalStorageDirectory().getPath() + "/gobool.log", FileUtils.string2bytes(log));
                runOnUiThread(() -> outputText.setText(outputText.getText() + e.getMessage().toString() + "\nshell执行错误，请检查root，截图" + Environment.getExternalStorageDirectory().getPath() + "/gobool.log\uFF01\n"));
            } finally {
                // Always re-enables the button, which also unlocks reBoot().
                runOnUiThread(() -> BtnModify.setClickable(true));
            }
        }).start();
    }
}
