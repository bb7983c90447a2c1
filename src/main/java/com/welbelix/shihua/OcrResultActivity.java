/*
 * Shows one recognition result: the saved picture, the result name on a button that opens a web
 * page in WebActivity, and a sample picture from an image search for that name, which opens
 * SearchActivity when tapped. The record normally arrives through the static g_ocr, with the map
 * in the intent read only when that static is empty. When not in review mode an interstitial ad is
 * requested on create, and once more, by chance, when the search starts.
 */
package com.welbelix.shihua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.RemoteManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class OcrResultActivity extends Activity {

    /**
     * Passed in through this static field, and in the intent for a screen recreated in a new
     * process, so the screen must be opened via startActivity(Context, OcrInfo).
     */
    static private OcrInfo g_ocr;
    Button button_name;
    ImageView imageView;
    ImageView imageView_demo;

    InterstitialAD iad;


    /**
     * Overwrites any earlier g_ocr and also puts the map form in the intent; HashMap is
     * Serializable, which getSerializableExtra in onCreate relies on.
     */
    public static void startActivity(Context ctx,OcrInfo ocr){
        g_ocr = ocr;
        Intent it = new Intent(ctx, OcrResultActivity.class);
        it.putExtra("ocr", ocr.encodeAsDic());
        ctx.startActivity(it);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_result);
        DisplayUtil.setStatusBarTransparent(this);
        DisplayUtil.setStatusBarDark(this,true);
        // The intent map is only read when the static is empty, so a set g_ocr takes precedence
        // over the intent.
        if(g_ocr == null) {
            g_ocr = new OcrInfo((Map<String, String>) getIntent().getSerializableExtra("ocr"));
        }

        imageView = findViewById(R.id.imageview_pic);
        imageView_demo = findViewById(R.id.imageview_demo);
        imageView_demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(OcrResultActivity.this,SearchActivity.class);
                // SearchActivity gets the result name under the extra named key.
                it.putExtra("key",g_ocr.digest);
                startActivity(it);
            }
        });

        button_name = findViewById(R.id.btn_name);
        button_name.setText(g_ocr.digest + " >");
        button_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String name = g_ocr.digest;
                    // The name is URL-encoded as UTF-8 and appended to the page path; the catch is
                    // there only because the checked exception must be handled, as UTF-8 is always
                    // supported.
                    String strURL = "http://www.baike.com/wiki/";
                    strURL += URLEncoder.encode(name, "UTF-8");
                    Intent it = new Intent(OcrResultActivity.this,WebActivity.class);
                    it.putExtra("url",strURL);
                    startActivity(it);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });


        ImageButton button_close = findViewById(R.id.btn_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OcrResultActivity.this.finish();
            }
        });
        // getImage reads the per-record copy made by OcrInfo.saveImage, not the shared crop file,
        // so later crops do not change this picture.
        imageView.setImageBitmap(g_ocr.getImage(this));

        if(!RemoteManager.sharedManager().inReview()) {
            showAD();
        }


        startSearch(g_ocr.digest);

    }


    public static String toURLEncoded(String text) {
        // Returns an empty string for null, empty or failing input; getBytes uses the default
        // charset, which is UTF-8 on Android, so the round trip keeps the text and then, for
        // example, a space becomes a plus sign.
        if (text == null || text.equals("")) {
            return "";
        }

        try
        {
            return URLEncoder.encode(new String(text.getBytes(), "UTF-8"), "UTF-8");
        }
        catch (Exception e)
        {
        }

        return "";
    }
    /** The picture search address for text; SearchActivity asks the same. */
    static String searchURL(String text) {
        return UIApplication.SEARCH_URL + "?query="+toURLEncoded(text)+"&mood=0&picformat=0&mode=1&di=0&p=40030500&dp=1&w=05009900&dr=1&_asf=pic.sogou.com&start=0&reqType=ajax&tn=0&reqFrom=result";
    }

    public void startSearch(String text){
        // A null name does nothing, not even the chance of an ad.
        if(text == null){
            return;
        }

        if(!RemoteManager.sharedManager().inReview()) {
            //show ad
            if(Math.random() > 0.8) {
                showAD();
            }
        }



        // shows the first sogou image result for the text
        String url = searchURL(text);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply is decoded as gb2312 and stripped of line breaks before JSON
                    // parsing; the first item holding both thumbUrl and pic_url supplies the
                    // picture, though only pic_url is shown.
                    Map<String, Object> dic = JsonHelper.toMap(new String(responseBody,"gb2312").replace("\r","").replace("\n",""));
                    if (dic.containsKey("items")) {
                        List<Map<String, Object>> items = (List<Map<String, Object>>) dic.get("items");
                        for (int i = 0; i < items.size(); i++) {
                            Map<String, Object> item = items.get(i);
                            if (item.containsKey("thumbUrl") && item.containsKey("pic_url")) {
                                String sImgUrl = item.get("pic_url").toString();
                                ImageLoader.getInstance().displayImage(sImgUrl, imageView_demo);
                                break;
                            }
                        }
                    }

                } catch (Throwable e){

                }

            }

            // Network failures are ignored just like parse errors above, leaving imageView_demo as
            // it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }



    //=====================
    private InterstitialAD getIAD(){
        // Built once per activity and reused by every later showAD call.
        if (iad == null) {
            iad = new InterstitialAD(this, UIApplication.GDT_APP_ID, UIApplication.GDT_CHAPING_ID);
        }
        return iad;
    }

    /**
     * Each call replaces the listener and starts a new load; the ad is shown as soon as it
     * arrives, a no-fill is ignored, and the listener can use the iad field directly because
     * getIAD has set it by then.
     */
    private void showAD() {
        // 设置广告监听器
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onADReceive() {
                iad.show();
            }

            @Override
            public void onNoAD(AdError error) {

            }
        });

        // 加载广告
        iad.loadAD();
    }

}
