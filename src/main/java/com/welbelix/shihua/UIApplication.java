package com.welbelix.shihua;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the app folder and the image loader, and posts work to the main thread.
 */
public class UIApplication extends Application {
    public static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    public static final String GDT_BANNER_ID = "YOUR_GDT_BANNER_ID";
    public static final String GDT_CHAPING_ID = "YOUR_GDT_CHAPING_ID";

    /** Address of the recognition service. */
    public static String OCR_URL = "https://api.ai.qq.com/fcgi-bin/vision/vision_imgidentify";
    /** Address of the picture search, without its query string. */
    public static String SEARCH_URL = "http://pic.sogou.com/pics";

    /** The app's folder, ending in "/". */
    public static String mAppPath;

    private static UIApplication app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UIApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mAppPath = getExternalFilesDir(null).getAbsolutePath() + "/";
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void postInMainThread(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }
}
