/*
 * Runs the gallery media scan off the main thread and reports to the activity in two stages. While
 * scanning, partial lists go through publishProgress to onQuicklyImages; at the end, the full
 * album map goes to onImages. The activity is held through a weak reference, and each stage is
 * dropped if the activity has been collected.
 */
package me.alnerix.imaging.gallery;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.alnerix.imaging.IMGGalleryActivity2;
import me.alnerix.imaging.gallery.model.IMGViewModel;

public class IMGScanTask2 extends AsyncTask<Void, List<IMGViewModel>, Map<String, List<IMGViewModel>>> {

    private WeakReference<IMGGalleryActivity2> mActivity;

    private boolean scanVideo = true;
    private boolean scanImage = true;

    public IMGScanTask2(IMGGalleryActivity2 activity, boolean scanImage, boolean scanVideo) {
        mActivity = new WeakReference<>(activity);
        this.scanVideo = scanVideo;
        this.scanImage = scanImage;
    }

    @Override
    protected Map<String, List<IMGViewModel>> doInBackground(Void... params) {
        // If the activity is gone, this returns null without scanning, and onPostExecute then
        // finds no activity to deliver to.
        if (mActivity == null || mActivity.get() == null) {
            return null;
        }

        // With a threshold of 64, progress goes out for every item from the 64th on, with images
        // and videos counted together.
        Map<String, List<IMGViewModel>> albums = IMGScanner2.getImages14(mActivity.get(), scanImage, scanVideo,
                64, new IMGScanner2.Callback() {

                    @Override
                    public void onImages(List<IMGViewModel> models) {
                        // Posts a copy of the still-growing list, so the UI sees a stable
                        // snapshot after delivery.
                        publishProgress(new ArrayList<>(models));
                    }
                });

        return albums;
    }

    @Override
    protected void onProgressUpdate(List<IMGViewModel>[] values) {
        if (mActivity == null) {
            return;
        }

        IMGGalleryActivity2 activity = mActivity.get();
        // Only the first posted list is read, and each publishProgress call above posts exactly
        // one.
        if (activity != null && values != null && values.length > 0) {
            activity.onQuicklyImages(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Map<String, List<IMGViewModel>> albums) {
        if (mActivity == null) {
            return;
        }

        IMGGalleryActivity2 activity = mActivity.get();
        if (activity != null) {
            activity.onImages(albums);
        }
    }
}
