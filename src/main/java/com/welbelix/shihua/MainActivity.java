/*
 * Runs the home screen that turns a picture into a recognized name. The camera or album button
 * starts an outside app, and onActivityResult sends the chosen picture through CropActivity into
 * the single crop.jpg path. startDetect then shrinks that file, signs it and posts it
 * Base64-encoded to UIApplication.OCR_URL on a background task, and takes the first tag_list label
 * from the JSON reply. A hit is stored as an OcrInfo through DataManager and opened in
 * OcrResultActivity, while a miss shows a hint on the progress HUD. A banner ad is loaded and a
 * rating check runs on create, with the ad skipped when RemoteManager reports review mode.
 */
package com.welbelix.shihua;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.RateManager;
import com.welbelix.lib.RemoteManager;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends Activity {
    private Button btn_camera,btn_photos,btn_history;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the camera, album and crop
     * results apart by these values and by CropActivity.REQUEST_CROP, so a new code must not
     * reuse any of them.
     */
    private static final int PICK_CAMERA   = 1;
    private static final int PICK_PICTURE  = 2;

    /**
     * No call in this activity starts a request with this code; onActivityResult still handles it
     * by showing a progress HUD on RESULT_OK.
     */
    private static final int REQUEST_CODE_GENERAL = 105;

    /**
     * Uri handed to the camera as EXTRA_OUTPUT; only fileCameraPath survives recreation, and the
     * PICK_CAMERA result reads that path rather than this field.
     */
    private Uri fileUri;
    /**
     * Absolute path of the latest camera target, set as a side effect of getTempFile and restored
     * in onCreate; a PICK_CAMERA result is only meaningful if this was set before the camera
     * started.
     */
    private String fileCameraPath;

    /**
     * Shown by startDetect and dismissed in its onPostExecute, at once on a hit or one second
     * after the hint label on every miss.
     */
    KProgressHUD hud;

    public boolean mFromPickAction = false;
    public boolean mFromImageCaptureAction = false;


    private BannerView bv;
    /**
     * One shared crop target: each pick deletes it, CropActivity writes it, startDetect may
     * overwrite it with a smaller copy, and OcrInfo.saveImage copies it into a per-record file, so
     * anything that must keep the image needs its own copy.
     */
    private String cropPath = UIApplication.mAppPath + "crop.jpg";

    @Override
    protected void onResume() {
        super.onResume();
        //两个方法，用于友盟统计自动页面统计
        MobclickAgent.onResume(this);

        RemoteManager.sharedManager().updateConfig();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app runs in front of this activity, which the system may destroy meanwhile;
        // saving the path lets the recreated instance find the captured file.
        outState.putString("fileCameraPath", fileCameraPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if(savedInstanceState != null) {
            // Restored here because onActivityResult for PICK_CAMERA runs after onCreate in a
            // recreated instance.
            fileCameraPath = savedInstanceState.getString("fileCameraPath");
        }
        DisplayUtil.setStatusBarTransparent(this);
        DisplayUtil.setStatusBarDark(this,true);

        // Called only for its side effect; the returned manager is not kept.
        DataManager.sharedManager();

        btn_camera = findViewById(R.id.btn_camera);
        btn_photos = findViewById(R.id.btn_album);
        btn_history = findViewById(R.id.btn_history);

        btn_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlbum();
            }
        });

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });


        //ad
        RelativeLayout container = findViewById(R.id.ad_content);
        // The banner is always built, but it is only attached and loaded when not in review mode,
        // with a refresh interval of 30 and a close button.
        bv = new BannerView(MainActivity.this, ADSize.BANNER, UIApplication.GDT_APP_ID, UIApplication.GDT_BANNER_ID);
        bv.setRefresh(30);
        bv.setShowClose(true);
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }

            @Override
            public void onNoAD(AdError error) {
            }
        });

        // Pins the banner to the bottom center of the ad container.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bv.setLayoutParams(rlp);
        if(!RemoteManager.sharedManager().inReview()) {
            container.addView(bv);
            bv.loadAD();
        }

        RateManager.sharedManager().updateRate(this);

    }


    /**
     * Creates the app folder first so the camera app can write into it, then names the file by the
     * current time in yyyyMMddHHmmss form plus .jpg; two captures within one second get the same
     * path.
     */
    private File getTempFile() {

        File newf = new File(UIApplication.mAppPath);
        newf.mkdirs();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        String filePath = formatter.format(date);

        fileCameraPath = UIApplication.mAppPath + filePath + ".jpg";
        return new File(fileCameraPath);
    }

    private Uri getTempUri() {
        return  Uri.fromFile(getTempFile());
    }

    private void showHistory(){
        Intent intent = new Intent(MainActivity.this,HistoryActivity.class);
        startActivity(intent);
    }


    private void startCamera() {
        // The camera writes the full picture to fileUri instead of returning it in the result
        // intent, so the result branch reads it back from fileCameraPath.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getTempUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);

        startActivityForResult(cameraIntent, PICK_CAMERA);
    }
    private void startAlbum() {
        // The album returns a content Uri in the result intent, which the PICK_PICTURE branch
        // turns into a file path with getPathWithURI.
        Intent albumIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(albumIntent, PICK_PICTURE);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){

            case PICK_CAMERA:
                if(resultCode == Activity.RESULT_OK) {

                    // Any leftover crop from an earlier run is deleted before cropping, so the
                    // crop output starts from a fresh file.
                    if(new File(cropPath).exists()) {
                        FileHelper.deleteFile(new File(cropPath));
                    }
                    CropActivity.startCrop(MainActivity.this, Uri.fromFile(new File(fileCameraPath)), Uri.fromFile(new File(cropPath)));
                }
                break;
            case PICK_PICTURE:
                if(resultCode == Activity.RESULT_OK) {

                    String currentPath = null;
                    try{
                        // A null data intent, a null cursor or an empty cursor makes this throw,
                        // and all of these fall through to the file Uri fallback below.
                        currentPath = getPathWithURI(data.getData());
                    } catch (Throwable tr){
                        // fall back to a plain file:// uri
                        String uri = data != null ? data.getDataString() : null;
                        if(uri != null){
                            Toast.makeText(MainActivity.this,uri,Toast.LENGTH_LONG).show();
                            if(uri.startsWith("file://")){
                                currentPath = uri.substring(7);
                            }else if(uri.startsWith("file:/")){
                                currentPath = uri.substring(6);
                            }
                        }
                    }


                    // Without a usable path the pick is dropped with no message and nothing is
                    // cropped.
                    if(currentPath == null)
                        return;

                    if(new File(cropPath).exists()) {
                        FileHelper.deleteFile(new File(cropPath));
                    }
                    CropActivity.startCrop(MainActivity.this, Uri.fromFile(new File(currentPath)), Uri.fromFile(new File(cropPath)));

                }
                break;
            case REQUEST_CODE_GENERAL:
                if(resultCode == Activity.RESULT_OK){
                    //文字识别中

                    KProgressHUD.create(this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("文字识别中...")
                            .show();
                }
                break;

            // result of CropActivity
            case CropActivity.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // Detection reads cropPath, the output Uri given to CropActivity.startCrop in
                    // both the camera and the album branches.
                    startDetect(cropPath);
                }
                break;

            default:
                break;
        }



    }


    /**
     * Scales to exactly w by h with separate x and y factors, so the aspect ratio holds only when
     * the caller passes proportional sizes, as startDetect does; filtering is on for smoother
     * scaling.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float)w / width);
        float scaleHeight = ((float)h / height);
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Everything up to execute() runs on the main thread: the HUD appears and the resize happens
     * synchronously, then the upload runs in doInBackground and parsing returns to the main thread
     * in onPostExecute. Both the resize and the upload use cropPath.
     */
    private void startDetect(final String picPath){

        Volley.newRequestQueue(this).stop();

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("识别中...")
                .show();

        // shrink the image so neither side exceeds 1200px
        Bitmap bm = FileHelper.readImageFrom(cropPath,this);
        // For a 3000x2000 crop, wscale is 0.4 and hscale 0.6; the smaller, 0.4, gives 1200x800, so
        // the longer side lands on 1200 and the ratio is kept. Pictures within 1200 on both sides
        // are sent unchanged.
        if(bm.getWidth() > 1200 || bm.getHeight()>1200){
            double wscale = 1200.0/bm.getWidth();
            double hscale = 1200.0/bm.getHeight();
            double scale = Math.min(wscale,hscale);
            Bitmap sbm = zoomBitmap(bm,(int)(bm.getWidth()*scale),(int)(bm.getHeight()*scale));

            // The smaller JPEG at quality 86 replaces the crop file in place, so both the upload
            // and OcrInfo.saveImage see it; a write failure is only printed, and the task then
            // reads whatever the file holds.
            File f = new File(cropPath);
            if (f.exists()) {
                f.delete();
            }
            try {
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(cropPath);
                sbm.compress(Bitmap.CompressFormat.JPEG, 86, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }




        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... voids) {

                try {
                    byte[] bytes = FileHelper.getBytesFromFile(new File(cropPath));
                    // NO_WRAP keeps the Base64 text on one line, since line breaks would change
                    // both the form value and the signed string.
                    String imgStr = Base64.encodeToString(bytes,Base64.NO_WRAP);

                    // The nonce is the hash code of a fresh Random object written as a decimal,
                    // which may be negative; time_stamp is Unix time in seconds.
                    String nonce_str = new Random().hashCode() + "";
                    String time_stamp = new Date().getTime() / 1000 + "";
                    String encodedImage = URLEncoder.encode(imgStr, "UTF-8");
                    String signBase = "";
                    String app_id = "YOUR_APP_ID";
                    String app_key = "YOUR_APP_KEY";
                    String scene = "2";

                    // the signature is built from the url-encoded image
                    signBase += "app_id=" + app_id;
                    // Keys go in ascending order, app_id, image, nonce_str, scene, time_stamp,
                    // with app_key last, and the upper-cased MD5 of this string is sent as sign.
                    signBase += "&image=" + encodedImage;
                    signBase += "&nonce_str=" + nonce_str;
                    signBase += "&scene=" + scene;
                    signBase += "&time_stamp=" + time_stamp;
                    signBase += "&app_key=" + app_key;

                    String sign = FileHelper.md5(signBase).toUpperCase();

                    String url = UIApplication.OCR_URL;



                    OkHttpClient httpClient = new OkHttpClient();
                    FormBody.Builder formBody = new FormBody.Builder();

                    // FormBody.add form-encodes the raw Base64 value itself, while the signed
                    // string uses the separate URLEncoder copy.
                    formBody.add("app_id", app_id);
                    formBody.add("time_stamp", time_stamp);
                    formBody.add("nonce_str", nonce_str);
                    formBody.add("scene", scene);
                    formBody.add("sign", sign);
                    formBody.add("image", imgStr);

                    RequestBody body = formBody.build();
                    Request request = new Request.Builder().url(url).post(body).build();
                    // execute() blocks, which is acceptable only because this runs in
                    // doInBackground; the body is returned whatever the status code, and any I/O
                    // failure is printed and turned into null, which onPostExecute treats as a
                    // miss.
                    Response response = httpClient.newCall(request).execute();
                    return response.body().string();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String jsonString) {
                if(jsonString != null) {
                    Map<String, Object> dic = JsonHelper.toMap(jsonString);
                    // ret defaults to -1 when the reply does not parse or has no ret, so only an
                    // explicit ret of 0 counts as success.
                    int ret = dic != null && dic.get("ret") != null ? Integer.parseInt(dic.get("ret").toString()) : -1;
                    if(ret == 0) {
                        Map<String, Object> data = (Map<String, Object>) dic.get("data");
                        List<Map<String, Object>>  tags = (List<Map<String, Object>> )data.get("tag_list");
                        // Only the first tag's label_name is used as the result name; the HUD
                        // closes at once here, unlike the delayed close on a miss.
                        if(tags.size() > 0) {
                            hud.dismiss();
                            String digest= tags.get(0).get("label_name").toString();

                            OcrInfo ocr = new OcrInfo();
                            // saveImage must run after ocrID is set, because the copy is named
                            // after the ID, and the record is inserted before the result screen
                            // opens.
                            ocr.ocrID = (UUID.randomUUID()).toString();
                            ocr.digest = digest;

                            ocr.saveImage(cropPath);
                            DataManager.sharedManager().insertOcr(ocr);


                            OcrResultActivity.startActivity(MainActivity.this,ocr);

                        }else{
                            // An empty tag list, a nonzero ret and a null reply all show this
                            // hint, and the HUD stays up for one second so it can be read.
                            hud.setLabel("没有识别出，请对准花的中央");
                            UIApplication.getApp().postInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    hud.dismiss();
                                }
                            }, 1000);
                        }
                    }else{
                        hud.setLabel("没有识别出，请对准花的中央");
                        UIApplication.getApp().postInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                hud.dismiss();
                            }
                        }, 1000);
                    }
                }else{
                    hud.setLabel("没有识别出，请对准花的中央");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    }, 1000);
                }

            }
        }.execute();

    }


    //根据Uri获取图片的路径
    public String getPathWithURI(Uri uri) {
        // Reads the MediaStore DATA column from the first row and may return null if that value is
        // null; the cursor is closed even when reading throws, and the caller catches the
        // exception.
        String path = "";
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
        try {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(projection[0]);
            path = cursor.getString(column_index);
        } finally {
            cursor.close();
        }
        return path;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so no menu items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
