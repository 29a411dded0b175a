/*
 * Builds a table of six capture and encoding presets once, at construction, and hands out per-call
 * adjusted presets through getConfig. The constructor creates every slot, reads the device model
 * and the display size, writes default values into slots 0–3, and then lets at most one
 * model-specific branch overwrite selected fields. Fields a branch does not touch keep the
 * defaults, or the values set by the Configure constructor. Sizes are stored landscape-shaped,
 * with width at least height. getConfig picks a slot by index, builds a new Configure from it, and
 * swaps width and height for a portrait display; no method writes mCfgs after the constructor
 * returns.
 */
package com.veldatix.streampublisher;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.veldatix.base.utils.log.Log;

/**
 * 配置数据管理器
 */
public class ConfigureManager {

    /**
     * Log tag, used only for the model name printed by the constructor.
     */
    private static final String TAG = "ConfigureManager";

    /**
     * Slots are indexed by the type argument of getConfig. The constructor fills every slot with a
     * Configure built from the context, so no slot is null. Indexes 0–3 get explicit values below.
     * Indexes 4 and 5 get values only in one model branch; for every other model they hold just
     * what the Configure constructor sets.
     */
    private Configure[] mCfgs = new Configure[6];

    /**
     * Requires a Context that can supply WINDOW_SERVICE. The steps run in a fixed order: create
     * slots, read the model, read the metrics, apply defaults, then apply the else-if chain. The
     * chain runs at most one branch; a model that matches none keeps the defaults as they are.
     */
    public ConfigureManager(Context context) {
        // Every slot must exist before the field assignments below, which write straight into
        // mCfgs[i] and would throw NullPointerException on an empty slot.
        for (int i = 0; i < mCfgs.length; i++) {
            mCfgs[i] = new Configure(context);
        }
        // Build.MODEL is the device-reported model string and is the only key the branches below
        // use. Most tests are case-insensitive exact comparisons; two branches use substring
        // matching instead.
        String productName = Build.MODEL;
        Log.i(TAG, "productName=" + productName);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();


        // getRealMetrics exists only from API 17 (JELLY_BEAN_MR1), so older devices fall back to
        // getMetrics. That call can report a smaller area because it leaves out system decorations
        // such as a navigation bar, so heights derived from it may differ on those devices.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getMetrics(displayMetrics);
        } else {
            display.getRealMetrics(displayMetrics);
        }
        // Taking the larger side as width and the smaller as height gives a landscape ratio
        // whatever the current rotation. For example, a 1080x1920 report becomes 1920x1080.
        // getConfig restores portrait shape later when asked.
        int screenWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int screenHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Defaults, overridden below for known device models
        mCfgs[0].videoWidth = 800;
        // Height follows the screen's aspect ratio and is rounded down to a multiple of 16 by
        // clearing the low four bits. For a 1920x1080 screen: 800*1080/1920 = 450, and 450 & ~0x0F
        // = 448. The multiplication comes before the division so that integer division does not
        // truncate the ratio first.
        mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
        mCfgs[0].preScale = false;
        mCfgs[0].antialise = false;
        // The default depends on hasSystemAudio(). Branches that assign systemAudio directly
        // replace this result regardless of uid or API level.
        mCfgs[0].systemAudio = hasSystemAudio();
        mCfgs[0].hasAudio = true;
        mCfgs[0].frameRate = 10;
        mCfgs[0].screenshotRate = 10;
        mCfgs[0].bitrate = 300000;
        // gopSize reads the screenshotRate assigned just above, so it must stay after that line;
        // here it is 10 * 1 = 10.
        mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
        mCfgs[0].videoMode = 3;

        // Slots 1–3 share the 1280 width and differ only in bitrate: 800000, 2000000 and 4000000,
        // against slot 0's 300000 at 800 wide. For 1920x1080, 1280*1080/1920 = 720, which is
        // already a multiple of 16, so the mask leaves it unchanged.
        mCfgs[1].videoWidth = 1280;
        mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
        mCfgs[1].preScale = false;
        mCfgs[1].antialise = false;
        mCfgs[1].systemAudio = hasSystemAudio();
        mCfgs[1].hasAudio = true;
        mCfgs[1].frameRate = 10;
        mCfgs[1].screenshotRate = 10;
        mCfgs[1].bitrate = 800000;
        mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
        mCfgs[1].videoMode = 3;

        mCfgs[2].videoWidth = 1280;
        mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
        mCfgs[2].preScale = false;
        mCfgs[2].antialise = false;
        mCfgs[2].systemAudio = hasSystemAudio();
        mCfgs[2].hasAudio = true;
        mCfgs[2].frameRate = 10;
        mCfgs[2].screenshotRate = 10;
        mCfgs[2].bitrate = 2000000;
        mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
        mCfgs[2].videoMode = 3;

        mCfgs[3].videoWidth = 1280;
        mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
        mCfgs[3].preScale = false;
        mCfgs[3].antialise = false;
        mCfgs[3].systemAudio = hasSystemAudio();
        mCfgs[3].hasAudio = true;
        mCfgs[3].frameRate = 10;
        mCfgs[3].screenshotRate = 10;
        mCfgs[3].bitrate = 4000000;
        mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
        mCfgs[3].videoMode = 3;

        // Heights in this branch use a fixed 5:8 ratio and ignore the screen: 512*5/8 = 320,
        // 640*5/8 = 400 and 1024*5/8 = 640, all already multiples of 16. frameRate, gopSize,
        // hasAudio and videoMode in slots 0–2 keep the default values.
        if ("U21".equalsIgnoreCase(productName) || "U21T".equalsIgnoreCase(productName) || "U21A".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 512;
            mCfgs[0].videoHeight = ((mCfgs[0].videoWidth * 5 / 8) & ~0x0F);
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 160000;
            mCfgs[0].preScale = true;
            // Within this branch, only slot 0 enables antialise; slots 1–3 set it false.
            mCfgs[0].antialise = true;

            mCfgs[1].videoWidth = 640;
            mCfgs[1].videoHeight = ((mCfgs[1].videoWidth * 5 / 8) & ~0x0F);
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 300000;
            mCfgs[1].preScale = true;
            mCfgs[1].antialise = false;

            mCfgs[2].videoWidth = 640;
            mCfgs[2].videoHeight = ((mCfgs[2].videoWidth * 5 / 8) & ~0x0F);
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 500000;
            mCfgs[2].preScale = true;
            mCfgs[2].antialise = false;

            mCfgs[3].videoWidth = 1024;
            mCfgs[3].videoHeight = ((mCfgs[3].videoWidth * 5 / 8) & ~0x0F);
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 1000000;
            mCfgs[3].preScale = true;
            mCfgs[3].antialise = false;
            mCfgs[3].frameRate = 10;
            // Only slot 3 in this branch gets a gop of 2 * 10 = 20; slots 0–2 keep the default of
            // 10.
            mCfgs[3].gopSize = 2 * 10;
            // systemAudio is forced off only for slot 3; slots 0–2 keep the hasSystemAudio()
            // result from the defaults.
            mCfgs[3].systemAudio = false;
        } else if ("S16".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 600000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1024;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1600000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1024;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 4000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1024;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 8000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if ("U23".equalsIgnoreCase(productName) || "U23T".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 600000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1280;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1600000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 4000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 8000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if ("U32".equalsIgnoreCase(productName) || "P381".equalsIgnoreCase(productName) || "U36".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 450000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1280;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1200000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 3000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 6000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if ("U28".equalsIgnoreCase(productName) || "U28E".equalsIgnoreCase(productName) || "U28T".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 640;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].preScale = true;
            mCfgs[0].antialise = true;
            mCfgs[0].systemAudio = false;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 200000;
            mCfgs[0].gopSize = mCfgs[0].frameRate * 6;
            mCfgs[0].videoMode = 1;

            mCfgs[1].videoWidth = 1024;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].preScale = true;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = false;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 300000;
            mCfgs[1].gopSize = mCfgs[1].frameRate * 6;
            mCfgs[1].videoMode = 1;

            mCfgs[2].videoWidth = 1024;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].preScale = true;
            mCfgs[2].antialise = true;
            mCfgs[2].systemAudio = false;
            mCfgs[2].hasAudio = true;
            // Slots 2 and 3 drop to 8 frames, and screenshotRate is kept equal to frameRate so the
            // two stay matched.
            mCfgs[2].frameRate = 8;
            mCfgs[2].screenshotRate = 8;
            mCfgs[2].bitrate = 1000000;
            mCfgs[2].gopSize = mCfgs[2].frameRate * 6;
            mCfgs[2].videoMode = 14;

            mCfgs[3].videoWidth = 1024;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].preScale = true;
            mCfgs[3].antialise = true;
            mCfgs[3].systemAudio = false;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 8;
            mCfgs[3].screenshotRate = 8;
            mCfgs[3].bitrate = 2000000;
            mCfgs[3].gopSize = mCfgs[3].frameRate * 6;
            mCfgs[3].videoMode = 14;
        } else if ("U30".equalsIgnoreCase(productName) || "S10".equalsIgnoreCase(productName) || "U21T2G".equalsIgnoreCase(productName) || "U30T".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 1024;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].preScale = false;
            mCfgs[0].antialise = false;
            mCfgs[0].systemAudio = false;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 6000000 / mCfgs[0].frameRate;
            // screenshotRate*6*30/frameRate with both rates at 10 gives 10*180/10 = 180, and with
            // both at 15 gives 15*180/15 = 180. Every slot in this branch therefore ends up with a
            // gop of 180.
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 6 * 30 / mCfgs[0].frameRate;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1024;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].preScale = false;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = false;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 9000000 / mCfgs[1].frameRate;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 6 * 30 / mCfgs[1].frameRate;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].preScale = false;
            mCfgs[2].antialise = false;
            mCfgs[2].systemAudio = false;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 15;
            mCfgs[2].screenshotRate = 15;
            mCfgs[2].bitrate = 24000000 / mCfgs[2].frameRate;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 6 * 30 / mCfgs[2].frameRate;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].preScale = false;
            mCfgs[3].antialise = false;
            mCfgs[3].systemAudio = false;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 15;
            mCfgs[3].screenshotRate = 15;
            mCfgs[3].bitrate = 60000000 / mCfgs[3].frameRate;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 6 * 30 / mCfgs[3].frameRate;
            mCfgs[3].videoMode = 3;
        } else if ("U50".equalsIgnoreCase(productName) || "U50E".equalsIgnoreCase(productName) || "U50T".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].landScale = 0.6f;
            mCfgs[0].portScale = 1.0f;
            mCfgs[0].preScale = false;
            mCfgs[0].antialise = false;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 600000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1024;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].landScale = 0.6f;
            mCfgs[1].portScale = 1.0f;
            mCfgs[1].preScale = false;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1600000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1024;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].landScale = 0.6f;
            mCfgs[2].portScale = 1.0f;
            mCfgs[2].preScale = false;
            mCfgs[2].antialise = false;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 4000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1024;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].landScale = 0.6f;
            mCfgs[3].portScale = 1.0f;
            mCfgs[3].preScale = false;
            mCfgs[3].antialise = false;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 8000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if ("U26".equalsIgnoreCase(productName) || "S12".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 640;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].preScale = false;
            mCfgs[0].antialise = false;
            mCfgs[0].systemAudio = false;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 600000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1280;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].preScale = false;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = false;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1600000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].preScale = false;
            mCfgs[2].antialise = false;
            mCfgs[2].systemAudio = false;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 4000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].preScale = false;
            mCfgs[3].antialise = false;
            mCfgs[3].systemAudio = false;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 8000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if ("U16S".equalsIgnoreCase(productName) || "U16".equalsIgnoreCase(productName) || "S8".equalsIgnoreCase(productName)) {
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].landScale = 1.0f;
            mCfgs[0].portScale = 1.1f;
            mCfgs[0].preScale = false;
            mCfgs[0].antialise = false;
            mCfgs[0].systemAudio = false;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 600000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1280;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].landScale = 1.0f;
            mCfgs[1].portScale = 1.1f;
            mCfgs[1].preScale = false;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = false;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1600000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].landScale = 1.0f;
            mCfgs[2].portScale = 1.1f;
            mCfgs[2].preScale = false;
            mCfgs[2].antialise = false;
            mCfgs[2].systemAudio = false;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 4000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].landScale = 1.0f;
            mCfgs[3].portScale = 1.1f;
            mCfgs[3].preScale = false;
            mCfgs[3].antialise = false;
            mCfgs[3].systemAudio = false;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 8000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if (productName.toLowerCase().contains("Umix2".toLowerCase()) || productName.toLowerCase().contains("P711".toLowerCase())) {
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 300000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1440;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 900000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1600;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 2000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1600;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 4000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;

            // This is the only branch that assigns slots 4 and 5, and it sets just width, height,
            // bitrate and videoMode; every other field keeps the Configure constructor's value.
            // For 1920x1080: 1024*1080/1920 = 576, and 1440*1080/1920 = 810, which masks to 800.
            mCfgs[4].videoWidth = 1024;
            mCfgs[4].videoHeight = (mCfgs[4].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[4].bitrate = 2000000;
            mCfgs[4].videoMode = 3;

            mCfgs[5].videoWidth = 1440;
            mCfgs[5].videoHeight = (mCfgs[5].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[5].bitrate = 3000000;
            mCfgs[5].videoMode = 3;
        } else if ("UMIX1".equalsIgnoreCase(productName) || productName.toLowerCase().contains("Umix".toLowerCase())
                || "Umix6".equalsIgnoreCase(productName) || "Umix6T".equalsIgnoreCase(productName)) {
            // Width and bitrate ladder mirror the earlier 800/1024 branch, with systemAudio forced
            // true.
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 600000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1024;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 1600000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1024;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 4000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1024;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 8000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        } else if ("S9".equalsIgnoreCase(productName) || "P389".equalsIgnoreCase(productName)) {
            // Same widths and bitrates as the defaults, with systemAudio forced true and videoMode
            // 2 in every slot.
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].preScale = false;
            mCfgs[0].antialise = false;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 300000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 2;

            mCfgs[1].videoWidth = 1280;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].preScale = false;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 800000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 2;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].preScale = false;
            mCfgs[2].antialise = false;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 2000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 2;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].preScale = false;
            mCfgs[3].antialise = false;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 4000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 2;
        } else if ("S18".equalsIgnoreCase(productName) || "P391".equalsIgnoreCase(productName)) {
            // Matches the previous branch field for field except that videoMode is 3.
            mCfgs[0].videoWidth = 800;
            mCfgs[0].videoHeight = (mCfgs[0].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[0].preScale = false;
            mCfgs[0].antialise = false;
            mCfgs[0].systemAudio = true;
            mCfgs[0].hasAudio = true;
            mCfgs[0].frameRate = 10;
            mCfgs[0].screenshotRate = 10;
            mCfgs[0].bitrate = 300000;
            mCfgs[0].gopSize = mCfgs[0].screenshotRate * 1;
            mCfgs[0].videoMode = 3;

            mCfgs[1].videoWidth = 1280;
            mCfgs[1].videoHeight = (mCfgs[1].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[1].preScale = false;
            mCfgs[1].antialise = false;
            mCfgs[1].systemAudio = true;
            mCfgs[1].hasAudio = true;
            mCfgs[1].frameRate = 10;
            mCfgs[1].screenshotRate = 10;
            mCfgs[1].bitrate = 800000;
            mCfgs[1].gopSize = mCfgs[1].screenshotRate * 1;
            mCfgs[1].videoMode = 3;

            mCfgs[2].videoWidth = 1280;
            mCfgs[2].videoHeight = (mCfgs[2].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[2].preScale = false;
            mCfgs[2].antialise = false;
            mCfgs[2].systemAudio = true;
            mCfgs[2].hasAudio = true;
            mCfgs[2].frameRate = 10;
            mCfgs[2].screenshotRate = 10;
            mCfgs[2].bitrate = 2000000;
            mCfgs[2].gopSize = mCfgs[2].screenshotRate * 1;
            mCfgs[2].videoMode = 3;

            mCfgs[3].videoWidth = 1280;
            mCfgs[3].videoHeight = (mCfgs[3].videoWidth * screenHeight / screenWidth) & ~0x0F;
            mCfgs[3].preScale = false;
            mCfgs[3].antialise = false;
            mCfgs[3].systemAudio = true;
            mCfgs[3].hasAudio = true;
            mCfgs[3].frameRate = 10;
            mCfgs[3].screenshotRate = 10;
            mCfgs[3].bitrate = 4000000;
            mCfgs[3].gopSize = mCfgs[3].screenshotRate * 1;
            mCfgs[3].videoMode = 3;
        }
    }

    /**
     * Returns true only when the process user id is below 10000 and the API level is 25 or higher. In
     * every other case it returns false.
     */
    private boolean hasSystemAudio() {
        // Uids below 10000 form the platform's system range (Process.FIRST_APPLICATION_UID is
        // 10000). Only a process running under a system uid can reach the API check, and an
        // ordinary installed app always gets false.
        if (android.os.Process.myUid() < 10000) {
            if (android.os.Build.VERSION.SDK_INT >= 25) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Only indexes of 6 or more are redirected to slot 1; other values are used as given. Does not
     * modify mCfgs.
     */
    public Configure getConfig(int type, int screenOrientation) {
        if (type >= this.mCfgs.length)
            type = 1;
        // A new Configure is built from the stored slot, so the swap below changes only the
        // returned object and never mCfgs[type]. Repeated calls therefore start from the same
        // stored, landscape-shaped size.
        Configure configure = new Configure(mCfgs[type]);

        // Only ORIENTATION_PORTRAIT leads to the metrics check; a landscape or undefined value
        // returns the stored size unchanged.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Metrics are read again at call time through the Configure's context, so the decision
            // reflects the display as it is now rather than at construction.
            WindowManager windowManager = (WindowManager) configure.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getMetrics(displayMetrics);
            } else {
                display.getRealMetrics(displayMetrics);
            }

            // The swap needs both conditions: the argument says portrait and the display currently
            // reports itself taller than wide. Square or wider metrics leave the size as stored.
            // For example, a stored 800x448 is returned as 448x800.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                int temp = configure.videoWidth;
                configure.videoWidth = configure.videoHeight;
                configure.videoHeight = temp;
            }
        }
        // The returned object is always a fresh instance, never the table entry itself.
        return configure;
    }
}
