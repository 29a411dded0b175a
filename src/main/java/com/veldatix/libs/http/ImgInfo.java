/*
 * Holds the state of one image to upload: the local source file, a derived output path, rotation,
 * flag and upload statistics. The JSON constructor and toJSON use the same keys, so the state can
 * be stored and rebuilt. save decodes the source, narrows it to at most 560 pixels wide, rotates
 * it by degree and writes a JPEG to uploadFilename.
 */
package com.veldatix.libs.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.veldatix.ebag.ui.hw.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgInfo {
    /**
     * Output path written by save; the JSON constructor defaults it to fileName plus "_u".
     */
    public String uploadFilename;
    final public String fileName;
    final public static int FIRST = 1;
    final public static int DELETED = 2;
    final public static int ROTATED = 3;

    public String url;
    /**
     * Neither copied, serialized nor set by save; recycled in finalize if present.
     */
    public Bitmap img;
    public int flag;

    public int uploaded;
    public int bps;
    public int degree;
    public int progress;
    public int cid;
    public long total_time;
    public long remain_time;
    
    String id;

    /**
     * A null argument yields an object with a null fileName and default fields. The bitmap is not
     * copied, so a copy never shares img.
     */
    public ImgInfo (ImgInfo info){
      if (info==null) {
        fileName = null;
        return;
      }

      cid = info.cid;
      fileName = info.fileName;
      url = info.url;
      id = info.id;
      degree = info.degree;
      flag = info.flag;
      uploadFilename = info.uploadFilename;
      uploaded = info.uploaded;
      progress = info.progress;
      bps = info.bps;
      total_time = info.total_time;
      remain_time = info.remain_time;
    }

    /**
     * The finally block ensures that the final field fileName is assigned even if reading obj
     * throws.
     */
    public ImgInfo(Context app,JSONObject obj) {

      String tmpfileName =null;
      try{
        // The null default keeps an absent key as null, which triggers path generation below; url
        // and id fall back to "".
        tmpfileName = obj.optString("file_name",null);
        url = obj.optString("url");
        id = obj.optString("id");
        degree = obj.optInt("degree",0);
        flag = obj.optInt("flag",0);
        cid = obj.optInt("cid",0);
        uploadFilename = obj.optString("upload_file_name",null);
        uploaded = obj.optInt("uploaded",0);
        progress = obj.optInt("progress",0);
        bps = obj.optInt("bps",0);
        total_time = obj.optLong("total_time",0);
        remain_time = obj.optLong("remain_time",0);
      }catch (Exception e) {
        e.printStackTrace();
      }
      finally
      {
        if (tmpfileName==null)
        {
          File ext_dir = app.getExternalCacheDir();
          // getExternalCacheDir returns null when external storage is unavailable, so the internal
          // cache is used instead. The name joins hashCode and the current millis: for example
          // "/c/42_1000", which gives uploadFilename "/c/42_1000_u".
          if (ext_dir==null)
            tmpfileName = app.getCacheDir().getAbsolutePath()+"/"+hashCode()+"_"+System.currentTimeMillis();
          else
            tmpfileName = ext_dir.getAbsolutePath() + "/" + hashCode() + "_"+ System.currentTimeMillis();
          }

        fileName = tmpfileName;
        if (uploadFilename==null)
          uploadFilename = fileName+"_u";
      }
    }

    @Override
    protected void finalize() throws Throwable {
        // Recycles the bitmap at collection unless it is already recycled; errors are only
        // printed.
        if (img != null && !img.isRecycled()) {
            try {
                Debug.i("recycle img "+img);
                img.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.finalize();
    }

    /**
     * org.json drops a key whose value is null, and the constructor then treats it as absent: a
     * missing file_name gets a fresh path.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
          obj.put("file_name",fileName);
          obj.put("url", url);
          obj.put("id", id);
          obj.put("degree", degree);
          obj.put("flag", flag);
          obj.put("cid", cid);
          obj.put("upload_file_name", uploadFilename);
          obj.put("uploaded", uploaded);
          obj.put("progress", progress);
          obj.put("bps", bps);
          obj.put("total_time", total_time);
          obj.put("remain_time", remain_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
    
    /**
     * Maps the four corners of a width×height rectangle through the affine part of m and stores
     * their axis-aligned bounding box in r. Example: a 90° rotation of 100×50 maps the corners to
     * (0,0), (0,100), (-50,0) and (-50,100), so r is left -50, top 0, right 0, bottom 100. The int
     * casts truncate toward zero.
     */
    private void getMatrixBounds(Matrix m,Rect r,int width,int height){
        float[] dst = new float[9];
        m.getValues(dst);
        
        float p_x[] = new float[4];
        float p_y[] = new float[4];
        p_x[0] = dst[2];
        p_y[0] = dst[5];//0,0
        
        p_x[1] = dst[0] * width + dst[2];
        p_y[1] = dst[3] * width + dst[5];//width,0,
        
        p_x[2] = dst[1] * height + dst[2];
        p_y[2] = dst[4] * height + dst[5];//0,height
        
        p_x[3] = dst[0] * width + dst[1] * height + dst[2];
        p_y[3] = dst[3] * width + dst[4] * height + dst[5]; //width,height
        
        r.left = (int) Math.min(p_x[0],p_x[1]);
        r.left = (int) Math.min(r.left,p_x[2]);
        r.left = (int) Math.min(r.left,p_x[3]);
        
        r.right = (int) Math.max(p_x[0],p_x[1]);
        r.right = (int) Math.max(r.right,p_x[2]);
        r.right = (int) Math.max(r.right,p_x[3]);
        
        r.top = (int) Math.min(p_y[0],p_y[1]);
        r.top = (int) Math.min(r.top,p_y[2]);
        r.top = (int) Math.min(r.top,p_y[3]);
        
        r.bottom = (int) Math.max(p_y[0],p_y[1]);
        r.bottom = (int) Math.max(r.bottom,p_y[2]);
        r.bottom = (int) Math.max(r.bottom,p_y[3]);
    }
    
    /**
     * Returns false if decoding, scaling, bitmap creation or writing fails, and true only when
     * compress succeeds.
     */
    public boolean save() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        Bitmap orig = BitmapFactory.decodeFile(fileName);
        if (orig == null) {
            Debug.i("orig == null");
            return false;
        }

        // The height scales by the same ratio, and the integer product is taken first: 1120×840
        // becomes 560×420.
        if (orig.getWidth() > 560) {
            Bitmap tmp = Bitmap.createScaledBitmap(orig, 560,orig.getHeight() * 560 / orig.getWidth(), true);
            if (tmp == null)
                return false;
            // createScaledBitmap can return its input, so orig is recycled only when a new bitmap
            // was made.
            if (orig != tmp)
                orig.recycle();
            orig = tmp;
        }
        
        Rect rect = new Rect();
        Matrix mtr = new Matrix();
        mtr.postRotate(degree);
        getMatrixBounds(mtr,rect,orig.getWidth(),orig.getHeight());
        // Shifting by the negated top-left corner moves the rotated image into the new bitmap; in
        // the 90° example it shifts 50 pixels right.
        mtr.postTranslate(-rect.left,-rect.top);
        // The target takes the rotated bounds, so 90° and 270° swap width and height.
        Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

        Debug.i("bmp="+bmp+", fileName="+fileName);
        if (bmp == null) {
            Debug.i("bmp == null");
            return false;
        }
        Canvas c = new Canvas(bmp);
        OutputStream o = null;
        c.drawBitmap(orig, mtr, null);
        try {
            o = new FileOutputStream(uploadFilename);
            // Writes a JPEG at quality 90, replacing any existing file at uploadFilename.
            return bmp.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Closes the stream and recycles both bitmaps on every exit after the canvas is made,
            // so save keeps no bitmap and never touches img.
            if (o!=null)
                try {
                    o.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (bmp!=null)
              bmp.recycle();
            if (orig!=null)
              orig.recycle();
        }
    }

}
