/*
 * Fetches results for the "key" extra from the address built by OcrResultActivity.searchURL and
 * decodes the reply as GB2312 text. It adds one thumbnail for each item that has both thumbUrl and
 * pic_url, and tapping a thumbnail shows the full picture in imageView_full. ImageLoader does all
 * the image loading, so it must already be initialised, which UIApplication.onCreate does.
 */
package com.welbelix.shihua;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.MapHelper;

import org.apache.http.Header;

import java.util.List;
import java.util.Map;

/**
 * Searches pictures of the "key" extra the way OcrResultActivity.startSearch does and shows them as
 * thumbnails; a tapped one is shown in full.
 */
public class SearchActivity extends Activity {
    private LinearLayout list;
    private ImageView imageView_full;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        list = findViewById(R.id.list);
        imageView_full = findViewById(R.id.imageview_full);
        new AsyncHttpClient().get(OcrResultActivity.searchURL(getIntent().getStringExtra("key")), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Carriage returns and newlines are removed before parsing, so line breaks
                    // anywhere in the reply, even inside string values, cannot stop it from
                    // parsing.
                    Map<String, Object> dic = JsonHelper.toMap(new String(responseBody, "gb2312").replace("\r", "").replace("\n", ""));
                    // Any failure, such as a null dic, a missing or mistyped "items", or a non-map
                    // item, throws into the empty catch below; thumbnails already added stay and
                    // the rest are skipped.
                    for (Map<String, Object> item : (List<Map<String, Object>>) dic.get("items")) {
                        if (item.containsKey("thumbUrl") && item.containsKey("pic_url")) {
                            PicInfo pic = new PicInfo();
                            pic.thumbURL = MapHelper.readString(item, "thumbUrl");
                            pic.origURL = MapHelper.readString(item, "pic_url");
                            addThumbnail(pic);
                        }
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void addThumbnail(final PicInfo pic) {
        ImageView thumb = new ImageView(this);
        // Each thumbnail fills the width at a fixed height of 300 pixels and is appended in reply
        // order.
        list.addView(thumb, LinearLayout.LayoutParams.MATCH_PARENT, 300);
        ImageLoader.getInstance().displayImage(pic.thumbURL, thumb);
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full view becomes visible on the first tap and stays so; each later tap only
                // replaces its picture.
                imageView_full.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(pic.origURL, imageView_full);
            }
        });
    }
}
