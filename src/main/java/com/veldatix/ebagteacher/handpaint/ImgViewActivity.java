/*
 * Prefixes the domain extra onto relative urls in the json extra and gives the result to
 * PagedViewHolder along with showDelButton. Whatever change list the holder reports in onClose is
 * returned as the result. Back presses are routed to the holder's close, and onDestroy releases
 * the holder.
 */
package com.veldatix.ebagteacher.handpaint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldatix.ebag.ui.hw.PagedViewHolder;
import com.veldatix.ebagteacher.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through pictures with rotate, zoom and (when showDelButton) delete
 * (TeacherHandler/TeacherUtil "imgView", request 82). Extras: json = [{"id","url",...}], whose
 * relative urls are completed with the extra domain. Closing answers RESULT_OK with "json" = the
 * changed items [{"id","url","flag"}] (flag 2 deleted, 3 rotated).
 */
public class ImgViewActivity extends Activity implements PagedViewHolder.OnCloseListener {

    private PagedViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_view);
        Intent intent = getIntent();
        String json = withDomain(intent.getStringExtra("json"), intent.getStringExtra("domain"));
        holder = new PagedViewHolder(this, findViewById(android.R.id.content),
                intent.getBooleanExtra("showDelButton", false), json, null);
        holder.setOnCloseListener(this);
    }

    static String withDomain(String json, String domain) {
        // Missing json or an empty domain leaves the text unchanged.
        if (json == null || domain == null || domain.length() == 0) {
            return json;
        }
        try {
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String url = item.optString("url");
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    item.put("url", domain + url);
                }
            }
            return items.toString();
        } catch (JSONException e) {
            // Malformed json is passed on exactly as it arrived.
            return json;
        }
    }

    @Override
    public void onClose(String jsonChanged) {
        // The change list is returned as given, even when it is null.
        setResult(RESULT_OK, new Intent().putExtra("json", jsonChanged));
        finish();
    }

    @Override
    public void onBackPressed() {
        holder.close();
    }

    @Override
    protected void onDestroy() {
        holder.destroy();
        super.onDestroy();
    }
}
