/*
 * Builds a three-column grid over mModels and starts IMGScanTask2 with this screen, and
 * onQuicklyImages and onImages each replace the whole list through show. Selection is a flag on
 * each IMGViewModel, toggled by taps and shown as a green frame. Done gathers the flagged models,
 * in list order, into ModelEntity objects for ImageRouter.
 */
package me.alnerix.imaging;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.veldatix.common_component_compileimage.entity.ModelEntity;
import com.veldatix.common_component_compileimage.router.ImageRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.alnerix.imaging.gallery.IMGScanTask2;
import me.alnerix.imaging.gallery.IMGScanner2;
import me.alnerix.imaging.gallery.model.IMGViewModel;

/**
 * Gallery: the device's pictures (and videos) in a grid, newest first, filled while IMGScanTask2
 * scans; a tap selects or unselects one, Done answers the selection as ImageRouter's result.
 */
public class IMGGalleryActivity2 extends Activity {
    /**
     * The adapter's backing list; show refills it in place, so the adapter keeps the same list
     * object.
     */
    private final List<IMGViewModel> mModels = new ArrayList<>();
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mModels.size();
            }

            @Override
            public Object getItem(int position) {
                return mModels.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled ImageView when the grid offers one; every property is set
                // again below because a recycled view still carries the last item's state.
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(IMGGalleryActivity2.this);
                view.setLayoutParams(new GridView.LayoutParams(-1, 300));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The 4 px padding lets the green background show as a frame around the picture of
                // a selected item.
                view.setPadding(4, 4, 4, 4);
                IMGViewModel model = mModels.get(position);
                view.setBackgroundColor(model.isSelected() ? Color.GREEN : Color.TRANSPARENT);
                // Glide loads the item's Uri into the view, and the scale type above crops it to
                // fill the 300 px tall cell.
                Glide.with(IMGGalleryActivity2.this).load(model.getUri()).into(view);
                return view;
            }
        };
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IMGViewModel model = mModels.get(position);
                model.setSelected(!model.isSelected());
                // Redraws the visible cells so the frame follows the new flag.
                mAdapter.notifyDataSetChanged();
            }
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ModelEntity> selected = new ArrayList<>();
                for (IMGViewModel model : mModels) {
                    if (model.isSelected()) {
                        // The Uri's path fills both path fields of ModelEntity; with nothing
                        // selected, an empty list is still returned with RESULT_OK.
                        selected.add(new ModelEntity(model.getUri().getPath(), model.getUri().getPath(), model.getType()));
                    }
                }
                setResult(RESULT_OK, ImageRouter.createResultParcelable(selected));
                finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        new IMGScanTask2(this, true, true).execute();
    }

    /** The first part of the scan, shown before it ends. */
    public void onQuicklyImages(List<IMGViewModel> models) {
        show(models);
    }

    public void onImages(Map<String, List<IMGViewModel>> albums) {
        // A null map, or one without the ALL entry, leaves the current list in place, such as the
        // quick one.
        if (albums != null && albums.get(IMGScanner2.ALL) != null) {
            show(albums.get(IMGScanner2.ALL));
        }
    }

    private void show(List<IMGViewModel> models) {
        // Selections are flags on the model objects, so they survive a new list only where the
        // same objects come back.
        mModels.clear();
        mModels.addAll(models);
        mAdapter.notifyDataSetChanged();
    }
}
