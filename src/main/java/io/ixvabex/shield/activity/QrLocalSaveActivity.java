/*
 * Turns a cached page URL into a QR code bitmap with the app logo drawable and lets the user save
 * it as a JPEG. The bitmap is built once in onCreate and kept in qrBitmap, which both the save
 * button and the automatic save read. A true "autoSave" extra, as the referral screen sends, saves
 * it as soon as the screen opens. Saving uses MediaStore on Android 10 and later and an
 * app-specific folder before that. Each outcome is reported by a Utils toast, which onDestroy
 * clears.
 */
package io.ixvabex.shield.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.util.QRCodeGenerator;
import io.ixvabex.shield.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QrLocalSaveActivity extends BaseActivity {

    /**
     * save() treats null as a failed generation and only shows an error toast.
     */
    private Bitmap qrBitmap;
    private MMKV mmkv = MMKV.defaultMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_qr_local_save);

        View mainContainer = findViewById(R.id.qr_save_fragment);
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();
        Toolbar toolbar = findViewById(R.id.qr_save_toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            finish();

        });
        toolbar.post(() -> {
            View navButton = toolbar.getChildAt(1);
            if (navButton != null) {
                TooltipCompat.setTooltipText(navButton, "转到上一层级");
            }
        });

        // The QR page URL is preferred; when it is missing or empty, the general website URL is
        // used, which has no default and may itself be null.
        String qrPageUrl = mmkv.decodeString("qr_page_url", "");
        if (qrPageUrl == null || qrPageUrl.isEmpty()){
            qrPageUrl = mmkv.decodeString("website_url");
        }
        Drawable letVPNlogo = ContextCompat.getDrawable(this, R.drawable.lets_logo);
        qrBitmap = QRCodeGenerator.generateQRCodeWithIcon(
                qrPageUrl,
                letVPNlogo,
                300,
                50);
        ImageView imgQr = findViewById(R.id.img_qr);
        imgQr.setImageBitmap(qrBitmap);
        // 保存二维码
        Button btnQrImgSave = findViewById(R.id.btn_qr_img_save);
        btnQrImgSave.setOnClickListener(v -> {
            save();
        });

        // Checked after the image and button are set up, so the automatic save writes the same
        // bitmap the user sees.
        boolean autoSave = getIntent().getBooleanExtra("autoSave", false);
        if (autoSave){
            save();
        }
        ImageView imgFacebook= findViewById(R.id.img_facebook);
        // Each of the three fixed social links opens in whatever app handles the URL.
        imgFacebook.setOnClickListener(v->{
            openUrlForIntent("https://www.facebook.com/");
        });
        ImageView imgIns= findViewById(R.id.img_instagram);
        imgIns.setOnClickListener(v->{
            openUrlForIntent("https://www.instagram.com/");
        });
        ImageView imgTwitter= findViewById(R.id.img_twitter);
        imgTwitter.setOnClickListener(v->{
            openUrlForIntent("https://twitter.com/");
        });
        ImageView imgTg= findViewById(R.id.img_telegram);
        imgTg.setOnClickListener(v->{
            // The Telegram link is read from the cache each time the icon is tapped; until the
            // boot config has cached one, the tap does nothing.
            String tgUrl = mmkv.decodeString("tg_url", "");
            if (!tgUrl.isEmpty()) {
                openUrlForIntent(tgUrl);
            }
        });
    }

    /**
     * Single entry point for both the button and the automatic save.
     */
    private void save(){
        if (qrBitmap != null) {
            saveBitmapWithAndroidX(qrBitmap);
        } else {
            Utils.INSTANCE.showCustomToast(this,"二维码生成失败，无法保存", 3000L);
        }
    }

    // 打开浏览器链接地址
    private void openUrlForIntent(String url){
        // startActivity throws ActivityNotFoundException if no installed app can view the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    // 保存图片的方法 (兼容权限)
    private void saveBitmapWithAndroidX(Bitmap bitmap) {
        // Android 9.0 及以下版本，保存到应用私有图片目录
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // RELATIVE_PATH is only available from Android 10, so older versions take the
            // file-based path and return early.
            saveBitmapBelowQ(bitmap);
            return;
        }

        // Android 10.0 及以上版本，使用作用域存储 MediaStore
        String imageName = "ShieldApp_QR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
        // The display name carries the local time to the second in the yyyyMMdd_HHmmss pattern;
        // the MIME type and relative path tell MediaStore how and where to list the image under
        // Pictures.
        Uri uri = null;
        ContentResolver resolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        // 存储在 Pictures 目录下
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        // insert creates the gallery entry before any bytes are written, which is why the failure
        // paths below delete it again.
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        try {
            OutputStream fos = resolver.openOutputStream(uri);
            // If no stream is returned, nothing is written, the empty entry is removed and no
            // message is shown.
            if (fos != null) {
                // 使用 JPEG 格式
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // Quality 100 is the highest JPEG setting; the success toast appears only if close
                // does not throw.
                fos.close();
                Utils.INSTANCE.showCustomToast(this,"保存成功", 3000L);
            } else {
                resolver.delete(uri, null, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a write error the partly written entry is removed before the failure toast.
            resolver.delete(uri, null, null);
            Utils.INSTANCE.showCustomToast(this,"保存失败", 3000L);
        }
    }

    /**
     * Writes into the app-specific Pictures folder, or into internal storage when
     * getExternalFilesDir returns null because external storage is unavailable. The millisecond
     * timestamp keeps file names distinct between saves.
     */
    private void saveBitmapBelowQ(Bitmap bitmap) {
        // 保存到外部私有目录，不可用时改用内部目录
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            directory = getFilesDir();
        }
        if (!directory.exists()) {
            // The result of mkdirs is not checked; a folder that cannot be created surfaces as a
            // FileNotFoundException, an IOException, when the stream opens, and that shows the
            // failure toast.
            directory.mkdirs();
        }

        File file = new File(directory, "ShieldApp_QR_" + System.currentTimeMillis() + ".jpg");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // 使用 JPEG 格式
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            Utils.INSTANCE.showCustomToast(this,"保存成功", 3000L);
        } catch (IOException e) {
            e.printStackTrace();
            Utils.INSTANCE.showCustomToast(this,"保存失败", 3000L);
        }
    }
    @Override
    protected void onDestroy() {
        // Runs after the base teardown, since this screen shows its toasts through Utils.
        super.onDestroy();
        Utils.INSTANCE.cleanToast(this);
    }
}
