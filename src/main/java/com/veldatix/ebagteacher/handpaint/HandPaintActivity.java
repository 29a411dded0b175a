package com.veldatix.ebagteacher.handpaint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldatix.ebag.ui.hw.HPaintViewHolder;
import com.veldatix.ebagteacher.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hand-written correction on a picture (TeacherHandler/TeacherUtil "handPaint", request 81).
 * Extras: orig_img (file path or http url of the picture), edit_img (file of earlier strokes).
 * A save answers RESULT_OK with "json" = {"edit_file_name","is_done"}; a delete answers
 * RESULT_OK without a file; quitting answers RESULT_CANCELED.
 */
public class HandPaintActivity extends Activity implements HPaintViewHolder.OnCloseListener {

    private HPaintViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_paint);
        String orig = getIntent().getStringExtra("orig_img");
        String edit = getIntent().getStringExtra("edit_img");
        holder = new HPaintViewHolder(this, findViewById(android.R.id.content));
        holder.setOnCloseListener(this);
        // With no original picture, the earlier strokes file is shown as the picture.
        if (orig == null) {
            orig = edit;
        }
        // With both extras missing, the holder shows nothing.
        if (orig != null) {
            holder.setImage(orig, edit);
        }
    }

    @Override
    public void onClose(String editFileName, boolean deleteImageSource, int is_done) {
        // Neither a file nor a delete counts as quitting. On a delete, put with a null name
        // removes the key, so the json carries only is_done.
        if (editFileName == null && !deleteImageSource) {
            setResult(RESULT_CANCELED);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("edit_file_name", editFileName);
                json.put("is_done", is_done);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setResult(RESULT_OK, new Intent().putExtra("json", json.toString()));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the holder. The result and finish come from onClose.
        holder.close();
    }

    @Override
    protected void onDestroy() {
        // The holder is destroyed before the activity's own teardown.
        holder.destroy();
        super.onDestroy();
    }
}
