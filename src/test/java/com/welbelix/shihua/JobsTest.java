/*
 * Robolectric tests that drive the app's screens end to end, starting each activity from the
 * intent the app itself produced and feeding results back through ShadowActivity. Before each test
 * a media provider is registered under MediaStore.AUTHORITY, the shared RemoteManager is dropped,
 * and a ServiceStandIn server is started with its addresses written into UIApplication and
 * RemoteManager; tearDown stops it. Asynchronous replies are awaited with waitFor, which idles the
 * main looper between polls. recognise, openResult and hudLabel chain the album, crop and
 * recognition steps that several tests share.
 */
package com.welbelix.shihua;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.qq.e.ads.banner.BannerView;
import com.welbelix.lib.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ServiceStandIn;

/** The jobs of the app, run as Android joins its parts, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * This is the label the progress dialog is expected to show when nothing is recognised; the
     * tests compare hudLabel() with it.
     */
    static final String NOT_RECOGNISED = "没有识别出，请对准花的中央";
    private ServiceStandIn server;

    /** The device's media store: a scanned file keeps its uri; each picture lies at PICKED. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Every query row holds this path, so any picked content uri resolves to this one file.
         */
        static final String PICKED = "/sdcard/DCIM/picked.jpg";

        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single value per row means callers must ask for exactly one column, or addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {PICKED});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts the stand-in services and points the app's settings at them. */
    static ServiceStandIn startStandIn(boolean inReview) throws IOException {
        ServiceStandIn server = new ServiceStandIn(inReview);
        UIApplication.OCR_URL = server.url(ServiceStandIn.OCR_PATH);
        UIApplication.SEARCH_URL = server.url(ServiceStandIn.SEARCH_PATH);
        // configURL is static, so the next RemoteManager.updateConfig fetches from this server; it
        // is set before any launch.
        RemoteManager.configURL = server.url(ServiceStandIn.CONFIG_PATH);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        // The album test resolves a picked content uri through this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Static fields can outlive a test, so the singleton could keep an earlier test's review
        // flag; clearing it makes sharedManager build a fresh one with review false.
        clear(RemoteManager.class, "manager");
        server = startStandIn(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Empties a static field, as a new process would. */
    static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields take a null receiver, so the first null means "no instance".
        field.set(null, null);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds in all, then fails with
        // "timed out"; each round idles the main looper so posted replies and delayed work run.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the launcher activity, as Android does. */
    static MainActivity launch() {
        // Going through the package manager checks the manifest's launcher entry, which the next
        // line expects to be MainActivity.
        Intent it = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welbelix.shihua");
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        return open(MainActivity.class, it);
    }

    static <T extends Activity> T open(Class<T> type, Intent it) {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        return Robolectric.buildActivity(type, it).setup().get();
    }

    private static String picture(String name, int w, int h, int color) throws IOException {
        // mAppPath is set in UIApplication.onCreate, which has run before any test body.
        String path = UIApplication.mAppPath + name;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Pictures are one solid colour; the tests expect different names for red, yellow and blue
        // and no name for gray.
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /** Picks a picture from the album, crops it whole, and hands the crop back for recognition. */
    private static MainActivity recognise(int w, int h, int color) throws IOException {
        MainActivity main = launch();
        String src = picture("flower.jpg", w, h, color);
        main.findViewById(R.id.btn_album).performClick();
        ShadowActivity home = shadowOf(main);
        Intent pick = home.getNextStartedActivityForResult().intent;
        // A file uri as the picked data leads straight to the crop screen, whose intent is taken
        // next.
        home.receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(new File(src))));
        Intent crop = home.getNextStartedActivityForResult().intent;
        CropActivity cropper = open(CropActivity.class, crop);
        // No touch was made, so the empty mark makes the crop keep the whole picture.
        cropper.findViewById(R.id.btn_ok).performClick();
        // Feeding back the crop's own result code and intent stands for Android returning from
        // CropActivity; recognition then runs asynchronously and is awaited by openResult or
        // hudLabel.
        home.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return main;
    }

    private static OcrResultActivity openResult(Activity from) throws InterruptedException {
        Intent[] it = new Intent[1];
        // getNextStartedActivity removes one intent per call, so activities started before the
        // result screen are skipped over while polling.
        waitFor(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null
                && new ComponentName(from, OcrResultActivity.class).equals(it[0].getComponent()));
        return open(OcrResultActivity.class, it[0]);
    }

    private static String hudLabel() {
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // This reads the second child of the dialog content's first child as the label, so a
        // different view order in that dialog breaks every hint check.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** The README's start runs this one and keeps the screen as target/home.png. */
    @Test
    public void homeScreenShowsButtonsStatusBarAndBanner() throws IOException {
        MainActivity main = launch();
        assertEquals("相册选图", ((Button) main.findViewById(R.id.btn_album)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_camera).isShown() && main.findViewById(R.id.btn_history).isShown());
        // The light status bar flag means dark icons on a light background.
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // setUp starts the server with review off, so a banner is expected as the first ad child.
        assertTrue(((ViewGroup) main.findViewById(R.id.ad_content)).getChildAt(0) instanceof BannerView);
        View screen = main.getWindow().getDecorView();
        // Native graphics mode lets drawing the decor view produce real pixels for the screenshot.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cameraPhotoGoesToCropAfterRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        // recreate destroys the activity and builds a new one, so the camera result reaches an
        // instance other than the one that asked; the photo path has to survive that.
        MainActivity main = controller.recreate().get();
        ShadowActivity home = shadowOf(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String photo = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // The expected photo name is 14 digits plus .jpg inside the app folder.
        assertTrue(photo, photo.matches(UIApplication.mAppPath + "\\d{14}\\.jpg"));
        home.receiveResult(camera.intent, RESULT_OK, null);
        ShadowActivity.IntentForResult crop = home.getNextStartedActivityForResult();
        assertEquals(new ComponentName(main, CropActivity.class), crop.intent.getComponent());
        // 301 is CropActivity.REQUEST_CROP.
        assertEquals(301, crop.requestCode);
        assertEquals(photo, crop.intent.getData().getPath());
        assertEquals(UIApplication.mAppPath + "crop.jpg", ((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    @Test
    public void albumPickGoesToCropAndPathlessResultIsDropped() {
        MainActivity main = launch();
        main.findViewById(R.id.btn_album).performClick();
        ShadowActivity home = shadowOf(main);
        Intent pick = home.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A result without data carries no path, so nothing is started.
        home.receiveResult(pick, RESULT_OK, null);
        assertNull(home.getNextStartedActivityForResult());
        // A content uri is resolved through the provider's query to PICKED.
        home.receiveResult(pick, RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        assertEquals(MediaStoreStandIn.PICKED, home.getNextStartedActivityForResult().intent.getData().getPath());
    }

    @Test
    public void cropWritesMarkedPartAndBackWritesNothing() throws Exception {
        File dst = new File(UIApplication.mAppPath + "crop.jpg");
        Intent it = new Intent().setData(Uri.fromFile(new File(picture("src.jpg", 400, 200, Color.RED))))
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dst));
        CropActivity cancelled = open(CropActivity.class, it);
        // Backing out before OK leaves the default RESULT_CANCELED and must create no output file.
        cancelled.onBackPressed();
        assertEquals(RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(dst.exists());

        CropActivity crop = open(CropActivity.class, it);
        ImageView view = (ImageView) crop.findViewById(R.id.crop_view);
        float[] corners = {100, 50, 300, 150};
        // Mapping the bitmap corners (100,50) and (300,150) through the image matrix puts the
        // touches where those pixels are drawn; getCropRect inverts the same matrix, giving 200 by
        // 100.
        view.getImageMatrix().mapPoints(corners);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corners[0], corners[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, corners[2], corners[3], 0));
        crop.findViewById(R.id.btn_ok).performClick();
        assertEquals(RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap part = BitmapFactory.decodeFile(dst.getPath());
        // A delta of 1 allows for rounding when mapping back and forth.
        assertEquals(200, part.getWidth(), 1);
        assertEquals(100, part.getHeight(), 1);
    }

    @Test
    public void largePictureIsShrunkRecognisedAndSaved() throws Exception {
        OcrResultActivity result = openResult(recognise(2400, 1600, Color.RED));
        List<OcrInfo> saved = DataManager.sharedManager().getOcrs();
        assertEquals(1, saved.size());
        assertEquals("玫瑰", saved.get(0).digest);
        Bitmap image = saved.get(0).getImage(result);
        // A 2400 by 1600 picture is expected to be stored at half size, 1200 by 800, keeping its
        // 3:2 ratio.
        assertEquals(1200, image.getWidth());
        assertEquals(800, image.getHeight());
    }

    @Test
    public void unrecognisedPictureOrErrorPageShowsHintAndSavesNothing() throws Exception {
        recognise(300, 300, Color.GRAY);
        waitFor(() -> NOT_RECOGNISED.equals(hudLabel()));
        Dialog hud = ShadowDialog.getLatestDialog();
        // The hint dialog has to close within one second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(hud.isShowing());

        // Pointing recognition at another path of the server is expected to give the same hint and
        // save nothing.
        UIApplication.OCR_URL = server.url("/missing");
        recognise(300, 300, Color.RED);
        // Requiring a dialog newer than hud keeps the earlier hint from satisfying the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != hud && NOT_RECOGNISED.equals(hudLabel()));
        assertTrue(DataManager.sharedManager().getOcrs().isEmpty());
    }

    @Test
    public void resultScreenShowsPictureNameSampleAndAd() throws Exception {
        OcrResultActivity result = openResult(recognise(600, 400, Color.YELLOW));
        assertEquals("向日葵 >", ((Button) result.findViewById(R.id.btn_name)).getText().toString());
        assertNotNull(((ImageView) result.findViewById(R.id.imageview_pic)).getDrawable());
        ImageView demo = (ImageView) result.findViewById(R.id.imageview_demo);
        // The sample picture loads asynchronously, so it is awaited, while iad has to exist when
        // review is off.
        waitFor(() -> demo.getDrawable() != null);
        assertNotNull(result.iad);
    }

    @Test
    public void nameOpensEncyclopediaPage() throws Exception {
        OcrResultActivity result = openResult(recognise(600, 400, Color.RED));
        result.findViewById(R.id.btn_name).performClick();
        WebActivity web = open(WebActivity.class, shadowOf(result).getNextStartedActivity());
        // The name is expected URL-encoded as UTF-8 and appended to the encyclopedia address.
        assertEquals("http://www.baike.com/wiki/" + URLEncoder.encode("玫瑰", "UTF-8"),
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void samplePictureOpensSearchAndTapShowsFullPicture() throws Exception {
        OcrResultActivity result = openResult(recognise(600, 400, Color.BLUE));
        result.findViewById(R.id.imageview_demo).performClick();
        Intent it = shadowOf(result).getNextStartedActivity();
        assertEquals("绣球花", it.getStringExtra("key"));
        SearchActivity search = open(SearchActivity.class, it);
        ViewGroup list = (ViewGroup) search.findViewById(R.id.list);
        // Both the search reply and the thumbnails arrive asynchronously; the reply is expected to
        // yield four usable items.
        waitFor(() -> list.getChildCount() == 4);
        list.getChildAt(1).performClick();
        ImageView full = (ImageView) search.findViewById(R.id.imageview_full);
        waitFor(() -> full.getDrawable() != null);
        // 480 is the width the test expects of the full picture behind the second thumbnail.
        assertEquals(480, full.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void historyListsNewestFirstAndOpensResultInNewProcess() throws Exception {
        // The later insert gets the higher _id, so it is expected first in the list.
        for (String name : new String[] {"玫瑰", "桃花"}) {
            OcrInfo ocr = new OcrInfo();
            ocr.ocrID = name;
            ocr.digest = name;
            DataManager.sharedManager().insertOcr(ocr);
        }
        MainActivity main = launch();
        main.findViewById(R.id.btn_history).performClick();
        HistoryActivity history = open(HistoryActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) history.findViewById(R.id.list);
        assertEquals("桃花", list.getItemAtPosition(0));
        assertEquals("玫瑰", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        // Clearing the static g_ocr makes the result screen rebuild the record from its intent, as
        // it would after a new process.
        clear(OcrResultActivity.class, "g_ocr");
        OcrResultActivity result = open(OcrResultActivity.class, shadowOf(history).getNextStartedActivity());
        assertEquals("玫瑰 >", ((Button) result.findViewById(R.id.btn_name)).getText().toString());
    }

    @Test
    public void ratePromptAsksOnceAndOpensStore() {
        // RATE_AT minus one launches must show no dialog; the next launch shows it.
        for (int i = 1; i < RateManager.RATE_AT; i++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity main = launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click handling before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.welbelix.shihua", shadowOf(main).getNextStartedActivity().getDataString());
        launch();
        // A later launch must show no new dialog, so the latest one is still the first prompt.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void inReviewConfigHidesBannerAndInterstitial() throws Exception {
        server.stop();
        // The server is restarted with review on before any launch fetches the config.
        server = startStandIn(true);
        launch();
        // The first launch starts the config fetch; the flag only turns true once the reply has
        // been handled.
        waitFor(() -> RemoteManager.sharedManager().inReview());
        // A launch after the flag is set must add no banner, and the result screen must create no
        // interstitial.
        assertEquals(0, ((ViewGroup) launch().findViewById(R.id.ad_content)).getChildCount());
        assertNull(openResult(recognise(600, 400, Color.RED)).iad);
    }
}
