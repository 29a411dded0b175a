/*
 * Collects the properties of a recorded micro-lesson in a dialog and saves them through two
 * chained HTTP GET requests. onCreate loads periods with their subjects and the category tags in
 * background AsyncTasks. The user then enters a name and picks one category, one period, one
 * subject and any number of knowledge points. Knowledge points are browsed in a second dialog
 * whose three chained TopicAdapter lists show up to three levels, and the picks collect in the
 * shared selectedKnowledges list. Current choices live in view tags: the category TagLayout holds
 * the selected child index, and the period and subject layouts hold the chosen ids, with -1
 * meaning none.
 */
package com.veldatix.editor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.editor.UiControl;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.lame.UploadUtil;
import com.veldatix.s8seditor.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传微课弹框
 */
public class WeikeSaveDialog extends Dialog {

    /**
     * Display and click states of a KnowledgeObj in the knowledge lists. NOT_SELECT is a
     * selectable leaf, HAS_CHILD a collapsed parent, and OPEN_CHILD the parent whose children are
     * loaded in the next list. OLD_SELECT is a leaf that was already a tag when the lists were
     * opened, and CURRENT_SELECT a leaf picked while they are open. TopicAdapter.getView picks the
     * row icon from the state, and its click handler moves items between states.
     */
    private static final int NOT_SELECT = 0;
    private static final int HAS_CHILD = 1;
    private static final int OPEN_CHILD = 2;
    private static final int OLD_SELECT = 3;
    private static final int CURRENT_SELECT = 4;

    Context mContext;
    private int s8s_id;
    private UiControl mUiControl;
    private EditText mEditText;
    private Button mSaveButton;
    private ProgressBar mSaveProgressBar;
    private long s8s_time;
    private long school_id;

    private long userid;
    private ArrayList<JSONObject> mSubjectList = new ArrayList<>();
    private int mLastClickPosition = 0;

    /**
     * Becomes true only in getSubjectData's onPostExecute after a successful load. Until then the
     * period picker shows a wait toast and the subject picker ignores clicks.
     */
    private boolean mGetSubjectOK = false;

    //学段
    private LinkedHashMap<Integer, String> mStudyPeriod = new LinkedHashMap<>();
    //学科 key:学段 value（学科id，学科名称）
    private LinkedHashMap<Integer, LinkedHashMap<Integer, String>> mPeriodSubject = new LinkedHashMap<>();
    private String thumb_url;

    /**
     * Knowledge points picked for this lesson. The same list object is handed to every
     * TopicAdapter and GetKnowledgesTask, which add and remove entries in place. It is cleared
     * whenever the period or subject changes, turned into tags in the knowledge dialog's dismiss
     * callback, and joined into the kpoint id string on save.
     */
    private ArrayList<KnowledgeObj> selectedKnowledges = new ArrayList<>();

    /**
     * Layout resource used by onCreate. The value 0, which the one-argument constructor leaves in
     * place, selects s8s_weikesave_dailog instead.
     */
    int layoutRes;


    public WeikeSaveDialog(Context context) {
        super(context);
        mContext = context;
    }

    public WeikeSaveDialog(Context context, int layoutRes) {
        super(context);
        this.mContext = context;
        this.layoutRes = layoutRes;
    }

    /**
     * Same as the two-argument form, but passes a theme on to Dialog.
     */
    public WeikeSaveDialog(Context context, int theme, int layoutRes) {
        super(context, theme);
        this.mContext = context;
        this.layoutRes = layoutRes;
    }

    /**
     * Builds the whole form when the dialog is first created. It wires the close button, starts
     * the period/subject load and the category load, and installs handlers for the period and
     * subject pickers, the knowledge button and the save button. The view tags set here (-1 for
     * nothing chosen) carry every selection until save reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutRes != 0) {
            setContentView(layoutRes);
        } else {
            setContentView(R.layout.s8s_weikesave_dailog);
        }
        // Touches outside the dialog do not dismiss it, so a half-filled form is not lost by a
        // stray tap.
        setCanceledOnTouchOutside(false);

        ImageButton ib = (ImageButton) this.findViewById(R.id.wk_ib_close);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing, while mEditText still has a window
                // token to hide it from.
                hideInputView();
                WeikeSaveDialog.this.dismiss();
            }
        });


        mEditText = (EditText) this.findViewById(R.id.wk_et_edit_property);

        // Started before the pickers are built. The period picker checks mGetSubjectOK at click
        // time, so clicks made before the load finishes only show a toast.
        getSubjectData();

        final TagLayout mTypeTag = (TagLayout) findViewById(R.id.wk_taglayout_type);
        // The category TagLayout's tag holds the child index of the selected category, or -1 while
        // none is chosen.
        mTypeTag.setTag(-1);
        final TagLayout mKnowledgeTag = (TagLayout) findViewById(R.id.wk_taglayout_knowledge);


        final LinearLayout mllStudyPeriod = (LinearLayout) findViewById(R.id.ll_spinner_pop_period);
        // For the period and subject layouts, -1 means not chosen. Otherwise their tags hold the
        // chosen period id and subject id, which the knowledge button and the save button read
        // back.
        mllStudyPeriod.setTag(-1);
        final LinearLayout mllSubject = (LinearLayout) findViewById(R.id.ll_spinner_pop_subject);
        mllSubject.setTag(-1);
        TextView spinner_one = (TextView) findViewById(R.id.tv_sp_subject);
        TextView spinner_sub = (TextView) findViewById(R.id.tv_sp_period);

        final SpinnerPopupWindow mSpStudyPeriod = new SpinnerPopupWindow(mContext, mllStudyPeriod, spinner_sub, null);
        final SpinnerPopupWindow mSpSubject = new SpinnerPopupWindow(mContext, mllSubject, spinner_one, null);
        mllStudyPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGetSubjectOK) {
                    // Period names are listed in mStudyPeriod's insertion order. getSubjectData
                    // fills mPeriodSubject with the same keys in the same loop, and the item
                    // handler relies on that shared order to map a position back to a period id.
                    String[] data = mStudyPeriod.values().toArray(new String[0]);
                    mSpStudyPeriod.init(data);
                    mSpStudyPeriod.show();
                } else {
                    Toast.makeText(mContext, "正在获取学科，请稍候再试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mllSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSetData is checked so the subject picker opens only after it has been given
                // data. The period item handler is where init is called on it.
                if (mGetSubjectOK && mSpSubject.isSetData()) {
                    mSpSubject.show();
                }
            }
        });

        mSpStudyPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is mapped to a period id through mPeriodSubject's key order. For
                // example, with periods inserted as 10 then 20, tapping the second entry gives
                // keys[1] = 20.
                Integer[] keys = mPeriodSubject.keySet().toArray(new Integer[0]);
                Integer periodId = keys[i];
                LinkedHashMap<Integer, String> subjects = mPeriodSubject.get(periodId);
                String[] subject_strs = subjects.values().toArray(new String[0]);

                // The subject picker is refilled with this period's subjects and reset to its
                // placeholder item.
                mSpSubject.setInitItem("学科");
                mSpSubject.init(subject_strs);

                // Changing the period invalidates the subject and every knowledge point picked
                // under the old pair. So the subject tag returns to -1, and the knowledge tags and
                // selectedKnowledges are cleared together.
                mllStudyPeriod.setTag(periodId);
                mllSubject.setTag(-1);
                mKnowledgeTag.removeAllViewsInLayout();
                mKnowledgeTag.requestLayout();
                selectedKnowledges.clear();

            }
        });

        mSpSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Subject positions map to ids the same way, through the key order of the chosen
                // period's subject map.
                Integer periodId = (Integer) mllStudyPeriod.getTag();
                Integer[] subject_keys = mPeriodSubject.get(periodId).keySet().toArray(new Integer[0]);
                mllSubject.setTag(subject_keys[i]);

                //清空知识点
                mKnowledgeTag.removeAllViewsInLayout();
                mKnowledgeTag.requestLayout();
                selectedKnowledges.clear();
            }
        });

        // Maps category id to name. It is filled on the background thread and read in
        // onPostExecute after doInBackground returns. Because it is a HashMap, its iteration
        // order, and so the order and child index of the category tags, follows hashing rather
        // than server order.
        final HashMap<Integer, String> mSort = new HashMap<>();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean ok = false;

                // Fetches the children of one fixed resource category. The son_resource_category
                // array of the first recordset entry supplies the category ids and names.
                String url = UtilTool.getDcomUrl() + "/apiv5/index.php?r=resource/category/ResourceTitle&info&main_category_id=11&type=1";
                // Up to five tries. A null result, an exception or a reply without status 1 and
                // msg OK moves on to the next try, while a good reply returns true at once.
                int attemps = 5;
                while (attemps-- > 0) {
                    try {
                        String result = UploadUtil.get(url, 5);
                        if (result != null) {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("status") == 1 && json.getString("msg").equals("OK")) {

                                JSONArray array = json.getJSONArray("recordset");
                                JSONObject jsonObj = array.getJSONObject(0);

                                JSONArray son_array = jsonObj.getJSONArray("son_resource_category");
                                for (int i = 0; i < son_array.length(); i++) {
                                    JSONObject son = (JSONObject) son_array.get(i);
                                    String name = son.getString("name");
                                    Integer id = son.getInt("resource_category_id");
                                    mSort.put(id, name);
                                }
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after every try has failed, so it returns false.
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Tags are added only when the load succeeded with at least one category.
                // Otherwise the category area stays empty, and save stops at its category check.
                if (aBoolean && mSort.size() > 0) {
                    // One LayoutParams object, with right and bottom margins of 10 px, is shared
                    // by every category tag.
                    ViewGroup.MarginLayoutParams tag_margin = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    tag_margin.setMargins(0, 0, 10, 10);
                    int count = 0;
                    for (Map.Entry<Integer, String> entry : mSort.entrySet()) {
                        final Integer key = entry.getKey();
                        String value = entry.getValue();
                        TextView tv = new TextView(mContext);
                        tv.setText(value);
                        tv.setTextColor(Color.DKGRAY);
                        tv.setLayoutParams(tag_margin);
                        tv.setPadding(10, 5, 10, 5);
                        tv.setTextSize(20);
                        tv.setSingleLine();
                        tv.setTag(key);
                        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        tv.setBackgroundResource(R.drawable.s8s_shape_tag_bg);
                        // child index of this tag inside mTypeTag
                        final int finalCount = count;
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Single choice: the previously chosen tag, found by its stored
                                // index, is reset and this one is highlighted. Tapping the chosen
                                // tag again changes nothing, so a category cannot be deselected
                                // from here.
                                Integer id = (Integer) mTypeTag.getTag();
                                if (id >= 0) {
                                    TextView last_tv = (TextView) mTypeTag.getChildAt((int) id);
                                    if (last_tv != view) {
                                        last_tv.setBackgroundResource(R.drawable.s8s_shape_tag_bg);
                                        view.setBackgroundResource(R.drawable.s8s_shape_tag_bg_clicked);
                                        mTypeTag.setTag(finalCount);
                                    }
                                } else {
                                    view.setBackgroundResource(R.drawable.s8s_shape_tag_bg_clicked);
                                    mTypeTag.setTag(finalCount);
                                }
                            }
                        });
                        // Tags are added in the same order that count is incremented. So
                        // finalCount equals the child index that getChildAt uses here and in the
                        // save handler.
                        mTypeTag.addView(tv);
                        count++;
                    }
                    mTypeTag.requestLayout();
                }
            }
        }.execute();

        final Button btn_set_knowledge = (Button) findViewById(R.id.btn_set_knowlege);
        btn_set_knowledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle data = new Bundle();
                try {
                    // Both ids must already be chosen. The casts sit in a try, so a missing or
                    // non-Integer tag is treated like no choice.
                    int periodId = (int) mllStudyPeriod.getTag();
                    int subjectId = (int) mllSubject.getTag();
                    if (periodId > -1 && subjectId > -1) {
                        data.putInt("period_id", periodId);
                        data.putInt("subject_id", subjectId);
                    } else {
                        Toast.makeText(mContext, "请选择学段与学科", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "请选择学段与学科", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A fresh knowledge dialog, with new lists and adapters, is built on every press.
                final WeikeDialog topicDialog = new WeikeDialog(mContext, R.style.custom_dialog);
                topicDialog.setContentView(R.layout.s8s_dialog_add_knowledge);
                topicDialog.show();
                topicDialog.setDialogListener(new WeikeDialog.DialogListener() {
                    @Override
                    public void onDialogDismiss() {
                        // The tags are rebuilt from selectedKnowledges. Tags already shown are
                        // removed first.
                        mKnowledgeTag.removeAllViews();
                        if (selectedKnowledges.size() > 0) {
                            ViewGroup.MarginLayoutParams tag_margin = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                            tag_margin.setMargins(0, 0, 10, 10);
                            // Each tag keeps its knowledge id as its view tag. The next knowledge
                            // dialog reads these ids back as already-shown points, and the touch
                            // handler uses them to remove the matching selectedKnowledges entry.
                            for (KnowledgeObj knowledge : selectedKnowledges) {
                                Integer id = knowledge.id;
                                String name = knowledge.name;
                                TextView tv = new TextView(mContext);
                                tv.setTag(id);
                                tv.setText(name);
                                tv.setBackgroundResource(R.drawable.s8s_shape_tag_bg);
                                tv.setTextColor(Color.DKGRAY);
                                tv.setLayoutParams(tag_margin);
                                tv.setPadding(10, 5, 10, 5);
                                tv.setTextSize(20);
                                tv.setSingleLine();
                                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.s8s_delete_knowledge, 0);
                                tv.setCompoundDrawablePadding(20);
                                tv.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        final TextView clear_tv = (TextView) v;
                                        // Every ACTION_DOWN is consumed, whether or not it hits
                                        // the delete icon, and every other action returns false.
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            // Example: a 200 px wide tag with a 30 px icon treats
                                            // a press with x above 140 as delete, since 200 - x
                                            // must stay under 60.
                                            if (clear_tv.getWidth() - event.getX() < clear_tv.getCompoundDrawables()[2].getIntrinsicWidth() * 2) { // 判断touch否点到删除按钮
                                                mKnowledgeTag.removeView(v);
                                                mKnowledgeTag.requestLayout();
                                                // Only the first selectedKnowledges entry with this
                                                // id is removed.
                                                for (int i = 0; i < selectedKnowledges.size(); i++) {
                                                    if (selectedKnowledges.get(i).id == (Integer) clear_tv.getTag()) {
                                                        selectedKnowledges.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                mKnowledgeTag.addView(tv);
                            }
                            mKnowledgeTag.requestLayout();
                        }
                    }
                });

                // One item list per level. The task below fills knowledges0, while knowledges1 and
                // knowledges2 start empty and are replaced through setKnowledges when
                // GetKnowledgesTask loads a deeper level.
                final ArrayList<KnowledgeObj> knowledges0 = new ArrayList<>();
                final ArrayList<KnowledgeObj> knowledges1 = new ArrayList<>();
                final ArrayList<KnowledgeObj> knowledges2 = new ArrayList<>();

                // Each level's ListView sits inside its own include and is found by the shared
                // listview_lv id. Levels 1 and 2 stay invisible until a parent item's children
                // arrive.
                final ListView listView0 = (ListView) topicDialog.findViewById(R.id.lv_knowledge_1).findViewById(R.id.listview_lv);
                final ListView listView1 = (ListView) topicDialog.findViewById(R.id.lv_knowledge_2).findViewById(R.id.listview_lv);
                listView1.setVisibility(View.INVISIBLE);
                final ListView listView2 = (ListView) topicDialog.findViewById(R.id.lv_knowledge_3).findViewById(R.id.listview_lv);
                listView2.setVisibility(View.INVISIBLE);
                final ListView[] listViews = {listView0, listView1, listView2};
                final TextView tv_count = (TextView) topicDialog.findViewById(R.id.tv_count);
                // The counter starts from the picks already in selectedKnowledges, and
                // TopicAdapter clicks update it.
                tv_count.setText(String.valueOf(selectedKnowledges.size()));

                ArrayList<KnowledgeObj> tmpKnowledges = new ArrayList<>();
                ArrayList<Integer> tmpKnowledgeIDs = new ArrayList<>();
                // tmpKnowledgeIDs collects the ids of the knowledge tags already shown.
                // GetKnowledgesTask marks those ids OLD_SELECT in deeper levels.
                if (mKnowledgeTag.getChildCount() > 0) {

                    int child_count = mKnowledgeTag.getChildCount();
                    for (int i = 0; i < child_count; i++) {
                        TextView tv = (TextView) mKnowledgeTag.getChildAt(i);
                        String name = tv.getText().toString();
                        Integer id = (Integer) tv.getTag();
                        tmpKnowledges.add(new KnowledgeObj(id, name, 0, OLD_SELECT));
                        tmpKnowledgeIDs.add(id);
                    }
                }
                // Adapters are built from the deepest level up, so each one can be given the next
                // level's adapter. adapter2 gets none, since there are only three lists.
                TopicAdapter adapter2 = new TopicAdapter(2, listViews, knowledges2, tmpKnowledgeIDs, tv_count, selectedKnowledges, topicDialog);
                TopicAdapter adapter1 = new TopicAdapter(1, listViews, knowledges1, adapter2, tmpKnowledgeIDs, tv_count, selectedKnowledges, topicDialog);
                final TopicAdapter adapter0 = new TopicAdapter(0, listViews, knowledges0, adapter1, tmpKnowledgeIDs, tv_count, selectedKnowledges, topicDialog);
                listView0.setAdapter(adapter0);
                listView1.setAdapter(adapter1);
                listView2.setAdapter(adapter2);


                Button btn_cancel = (Button) topicDialog.findViewById(R.id.btn_cancel);
                Button btn_ok = (Button) topicDialog.findViewById(R.id.btn_ok);

                // Both buttons carry the dialog in their view tag and read it back on click.
                btn_cancel.setTag(topicDialog);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WeikeDialog dialog = (WeikeDialog) v.getTag();
                        dialog.dismiss();
                    }
                });

                btn_ok.setTag(topicDialog);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WeikeDialog dialog = (WeikeDialog) v.getTag();
                        dialog.dismiss(true);
                    }
                });
                // Loads the first knowledge level for the chosen period, sent as phase_id, and the
                // chosen subject. The ids arrive through the data Bundle instead of being read
                // again from the view tags.
                new AsyncTask<Bundle, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Bundle... bundles) {
                        boolean ok = false;

                        Bundle bundle = bundles[0];
                        int periodId = bundle.getInt("period_id");
                        int subjectId = bundle.getInt("subject_id");

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("phase_id", periodId);
                            jsonObject.put("subject_id", subjectId);

                            // The same kpoint endpoint serves deeper levels in GetKnowledgesTask.
                            // Only the info keys differ: phase_id and subject_id here, cateLogid
                            // there.
                            String url = UtilTool.getDcomUrl() + "/api/?q=json/apps/Weike/kpoint&info=" + URLEncoder.encode(jsonObject.toString());

                            int attemps = 5;
                            while (attemps-- > 0) {

                                try {
                                    String result = UploadUtil.get(url, 5);
                                    if (result != null) {
                                        JSONObject json = new JSONObject(result);
                                        JSONArray knows = json.getJSONArray("recordset");
                                        // Any reply with a non-empty recordset is accepted at this
                                        // level. An empty one or a parse error leads to another of
                                        // the five tries. First-level items are marked only
                                        // HAS_CHILD or NOT_SELECT, so earlier picks are not
                                        // flagged at this level.
                                        if (knows.length() > 0) {
                                            for (int i = 0; i < knows.length(); i++) {
                                                JSONObject knowledge = (JSONObject) knows.get(i);
                                                int id = knowledge.getInt("ID");

                                                int selectedState = knowledge.getInt("has_child") > 0 ? HAS_CHILD : NOT_SELECT;

                                                KnowledgeObj knowledgeObj = new KnowledgeObj(id,
                                                        knowledge.getString("NAME"), knowledge.getInt("has_child"), selectedState);
                                                // knowledges0 is appended to on the background
                                                // thread and handed to adapter0 only in
                                                // onPostExecute.
                                                knowledges0.add(knowledgeObj);
                                            }
                                            return true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        return ok;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        if (aBoolean) {
                            adapter0.setKnowledges(knowledges0);
                            adapter0.notifyDataSetChanged();
                        } else {
                            // On failure, the first list shows the dialog's empty view with the
                            // text 无数据.
                            setEmptyView(listView0, topicDialog);
                        }
                    }
                }.execute(data);

            }
        });

        mSaveButton = (Button) findViewById(R.id.wk_btn_property_save);
        mSaveProgressBar = (ProgressBar) findViewById(R.id.wk_pb_saving);


        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: name, category, period, subject. Each one stops at the
                // first problem with a toast, and knowledge points are optional.
                String name = mEditText.getEditableText().toString();
                if (name.equals("")) {
                    mUiControl.showToast("请输入微课的名称");
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putString("weike_name", name);

                    // The stored value is a child index, so the category id is read from that
                    // child's own tag.
                    Integer sort = (int) mTypeTag.getTag();
                    if (sort < 0) {
                        mUiControl.showToast("请选择类别");
                        return;
                    }
                    bundle.putInt("sort_id", (Integer) mTypeTag.getChildAt(sort).getTag());


                    if ((Integer) mllStudyPeriod.getTag() < 0) {
                        mUiControl.showToast("请设置学段");
                        return;
                    }
                    bundle.putInt("period_id", (Integer) mllStudyPeriod.getTag());

                    if ((Integer) mllSubject.getTag() < 0) {
                        mUiControl.showToast("请设置学科");
                        return;
                    }
                    bundle.putInt("subject_id", (Integer) mllSubject.getTag());

                    // Ids are joined with commas. For ids 12 and 40 the loop builds "12,40," and
                    // substring drops the last character to give "12,40". With no picks, kpoint is
                    // an empty string.
                    String ids = "";
                    if (selectedKnowledges.size() > 0) {
                        for (KnowledgeObj k : selectedKnowledges) {
                            ids += k.id + ",";
                        }
                        ids = ids.substring(0, ids.length() - 1);
                    }
                    bundle.putString("kpoint", ids);

                    // The save button is hidden while the requests run, so a second press is not
                    // possible. comfirmData's onPostExecute shows it again only after a failure.
                    mSaveButton.setVisibility(View.INVISIBLE);
                    mSaveProgressBar.setVisibility(View.VISIBLE);

                    hideInputView();
                    comfirmData(bundle);
                }
            }
        });


    }

    /**
     * Saves in two steps on a background thread. The first request stores the lesson and returns
     * dcom_id. Only if it succeeds does a second request, to the getApiUrl base, register the
     * lesson with that dcom_id; it succeeds when the reply's recordset has topic_id. Each step
     * gets up to five tries and shows a toast once all of them fail. On success it reports to
     * mUiControl and dismisses the dialog from inside doInBackground.
     */
    private void comfirmData(final Bundle baseInfo) {
        new AsyncTask<Bundle, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Bundle... bundles) {

                boolean ok = false;
                // bundles[0] and baseInfo are the same Bundle, because execute is called with
                // baseInfo.
                Bundle bundle = bundles[0];
                try {
                    String url = UtilTool.getDcomUrl() + "/api/?q=json/apps/Weike/save&info=";

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userid", userid);
                    jsonObject.put("title", bundle.getString("weike_name"));
                    jsonObject.put("s8s_id", s8s_id);
                    jsonObject.put("time_length", s8s_time);
                    jsonObject.put("kpoint", bundle.getString("kpoint"));
                    jsonObject.put("edu_subjetct_id", bundle.getInt("subject_id"));
                    jsonObject.put("edu_period_id", bundle.getInt("period_id"));
                    jsonObject.put("sort", bundle.getInt("sort_id"));
                    jsonObject.put("book_id", "");
                    jsonObject.put("chapter_id", "");
                    jsonObject.put("tag", "");
                    jsonObject.put("description", "");
                    jsonObject.put("icon", thumb_url);

                    // The whole JSON object is URL-encoded into the info query parameter of a GET
                    // request.
                    String save_url = url + URLEncoder.encode(jsonObject.toString());

                    String dcom_id = "";

                    int attemps_save = 5;
                    while (attemps_save-- > 0) {
                        try {
                            String result = UploadUtil.get(save_url, 5);
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                // A reply counts only with status 1 and a recordset. dcom_id comes
                                // from optString, so it is an empty string if the recordset lacks
                                // that key.
                                if (json.has("status")) {
                                    if (json.getInt("status") == 1 && json.has("recordset")) {
                                        JSONObject recordset = json.optJSONObject("recordset");
                                        dcom_id = recordset.optString("dcom_id");
                                        ok = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!ok) {
                        mUiControl.showToast("保存失败，请在尝试一次。");
                    } else {
                        // ok is reset so that the returned result reflects the second request
                        // alone.
                        ok = false;
                        String url_schoolcloud = UtilTool.getApiUrl() + "/api/?q=json/classroom/weike/add&info=";


                        JSONObject jobj = new JSONObject();
                        jobj.put("userid", userid);
                        jobj.put("title", baseInfo.getString("weike_name"));
                        jobj.put("subject_id", baseInfo.getInt("subject_id"));
                        jobj.put("phase_id", baseInfo.getInt("period_id"));
                        // machine carries the device model from Build.MODEL.
                        jobj.put("machine", Build.MODEL);
                        jobj.put("s8s_id", s8s_id);
                        jobj.put("dcom_id", dcom_id);
                        jobj.put("sort_id", baseInfo.getInt("sort_id"));
                        jobj.put("kpoint", baseInfo.getString("kpoint"));

                        String url_info = url_schoolcloud + URLEncoder.encode(jobj.toString());
                        int attemps = 5;
                        while (attemps-- > 0) {
                            try {
                                String result = UploadUtil.get(url_info, 5);
                                if (result != null) {
                                    JSONObject json = new JSONObject(result);
                                    if (json.has("status")) {
                                        if (json.getInt("status") == 1 && json.has("recordset")) {
                                            JSONObject jsonObj = json.getJSONObject("recordset");
                                            if (jsonObj.has("topic_id")) {
                                                //返回结果给界面 刷新
                                                mUiControl.saveWeikeSuccess();
                                                hideInputView();
                                                WeikeSaveDialog.this.dismiss();
                                                // Leaving the loop with ok true makes onPostExecute
                                                // keep the save button hidden, since the dialog has
                                                // just been dismissed.
                                                ok = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!ok) {
                            mUiControl.showToast("保存失败，请在尝试一次。");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mUiControl.showToast("保存失败，请在尝试一次。");
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // Only a failed save restores the save button; the keyboard is hidden either way.
                if (!aBoolean) {
                    mSaveProgressBar.setVisibility(View.INVISIBLE);
                    mSaveButton.setVisibility(View.VISIBLE);
                }

                hideInputView();
            }
        }.execute(baseInfo);

    }

    /**
     * Must be called before the dialog is first shown, because onCreate starts getSubjectData,
     * which sends school_id. mUiControl is needed by the save handler. userid, s8sFileId, time and
     * thumb_url are only sent with the save requests.
     */
    public void setData(long userid, int s8sFileId, long time, long schoolId, UiControl uiControl, String thumb_url) {
        this.userid = userid;
        this.s8s_id = s8sFileId;
        this.mUiControl = uiControl;
        this.s8s_time = time;
        this.school_id = schoolId;
        this.thumb_url = thumb_url;
    }

    /**
     * Needs mEditText, which onCreate assigns, for its window token.
     */
    private void hideInputView() {
        InputMethodManager inputMgr = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        inputMgr.hideSoftInputFromWindow(mEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Loads each period with its subjects for school_id into mStudyPeriod and mPeriodSubject.
     * LinkedHashMap keeps the server's order. There are up to five tries, and the first reply with
     * status 1 and msg OK ends the loop.
     */
    private void getSubjectData() {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                boolean success = false;
                try {
                    // Cleared before the request, so the period picker stays blocked until
                    // onPostExecute sets it again.
                    mGetSubjectOK = false;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("school_id", school_id);
                    String url = UtilTool.getDcomUrl() + "/api/?q=json/apps/Weike/schoolsubject&info=" +
                            URLEncoder.encode(jsonObject.toString());

                    int attemps = 5;

                    while (attemps-- > 0) {

                        try {
                            String result = UploadUtil.get(url, 5);
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                if (json.getInt("status") == 1 && json.getString("msg").equals("OK")) {
                                    JSONArray period_array = json.getJSONArray("recordset");
                                    for (int i = 0; i < period_array.length(); i++) {
                                        JSONObject period = (JSONObject) period_array.get(i);
                                        int periodId = period.getInt("id");
                                        // periodId and the mStudyPeriod key come from the same id
                                        // field, so both maps receive the same keys in the same
                                        // order.
                                        mStudyPeriod.put(period.getInt("id"), period.getString("name"));

                                        JSONArray subject_array = period.getJSONArray("subjects");
                                        LinkedHashMap<Integer, String> subjects = new LinkedHashMap<>();
                                        for (int j = 0; j < subject_array.length(); j++) {
                                            JSONObject subject = (JSONObject) subject_array.get(j);
                                            int subjectId = subject.getInt("edu_subject_id");
                                            String subjectName = subject.getString("name");
                                            subjects.put(subjectId, subjectName);
                                        }
                                        mPeriodSubject.put(periodId, subjects);
                                    }
                                    success = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On failure mGetSubjectOK stays false, and the period picker keeps showing the
                // wait toast. Within this class only onCreate calls getSubjectData.
                if (success) {
                    mGetSubjectOK = true;
                }
            }
        }.execute();
    }

    /**
     * Installs the dialog's emptyView, with the text 无数据, as the list's empty view once; later
     * calls find it already set. The ListView then shows it whenever its adapter has no items.
     */
    private void setEmptyView(ListView listView, Dialog parent) {
        if (listView.getEmptyView() == null) {
            TextView emptyView = (TextView) parent.findViewById(R.id.emptyView);
            emptyView.setText("无数据");
            listView.setEmptyView(emptyView);
        }
    }


    /**
     * Loads the children of one knowledge item, identified by catelogId, into the next level's
     * adapter. Each child's state comes from two id sets. tmpKnowledgeIDs holds the tags shown
     * before the knowledge dialog opened, and selectedKnowledgdsID is a snapshot of the
     * selectedKnowledges ids.
     */
    public class GetKnowledgesTask extends AsyncTask<Void, Void, Boolean> {
        TopicAdapter adapter;
        int catelogId;
        ArrayList<KnowledgeObj> knowledges = new ArrayList<>();
        ArrayList<Integer> selectedKnowledgdsID = new ArrayList<>();
        ArrayList<Integer> tmpKnowledgeIDs;
        ArrayList<KnowledgeObj> selectedKnowledges;

        private ListView listView;
        private Dialog dialog;

        public GetKnowledgesTask(TopicAdapter topicAdapter, int categoryId, ArrayList<Integer> tmpKnowledgeIDs,
                                 ArrayList<KnowledgeObj> selectedKnowledges, ListView listView, Dialog dialog) {

            this.adapter = topicAdapter;
            this.catelogId = categoryId;
            this.tmpKnowledgeIDs = tmpKnowledgeIDs;
            this.selectedKnowledges = selectedKnowledges;
            this.listView = listView;
            this.dialog = dialog;

            // The selected ids are copied when the task is built. Picks made while it runs do not
            // affect the states it assigns.
            for (KnowledgeObj knowledge : selectedKnowledges) {
                selectedKnowledgdsID.add(knowledge.id);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean ok = false;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cateLogid", catelogId);

                String url = UtilTool.getDcomUrl() + "/api/?q=json/apps/Weike/kpoint&info=" + URLEncoder.encode(jsonObject.toString());

                int attemps = 5;
                while (attemps-- > 0) {

                    try {
                        String result = UploadUtil.get(url, 5);

                        if (result != null) {
                            JSONObject json = new JSONObject(result);

                            if (json.getInt("status") == 1 && json.getString("msg").equals("OK")) {
                                JSONArray jsonArray = json.getJSONArray("recordset");

                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject knowledge = (JSONObject) jsonArray.get(i);

                                        int id = knowledge.getInt("ID");
                                        int hasChild = knowledge.getInt("has_child");
                                        // A parent gets HAS_CHILD. A leaf gets OLD_SELECT when it
                                        // was a tag before the dialog opened, and CURRENT_SELECT
                                        // when it is in selectedKnowledges, the latter winning
                                        // when both hold. Other leaves stay NOT_SELECT. Example:
                                        // leaf 7 in both sets ends as CURRENT_SELECT.
                                        int selectedState = NOT_SELECT;
                                        if (hasChild > 0) {
                                            selectedState = HAS_CHILD;
                                        } else {
                                            if (tmpKnowledgeIDs.size() == 0 || !tmpKnowledgeIDs.contains(id)) {

                                            } else {
                                                selectedState = OLD_SELECT;
                                            }
                                            boolean isSelected = selectedKnowledgdsID.contains(id);
                                            if (isSelected) {
                                                selectedState = CURRENT_SELECT;
                                            }
                                        }
                                        KnowledgeObj knowledgeObj = new KnowledgeObj(knowledge.getInt("ID"),
                                                knowledge.getString("NAME"), hasChild, selectedState);
                                        knowledges.add(knowledgeObj);
                                    }
                                    // Success needs status 1, msg OK and at least one child. An
                                    // empty recordset counts as a failure and leads to another
                                    // try.
                                    ok = true;
                                    break;
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ok;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                // The target list becomes visible only after its data arrives, chosen by the
                // adapter's currentListView level.
                if (adapter.currentListView == 1) {
                    adapter.listViews[1].setVisibility(View.VISIBLE);
                } else if (adapter.currentListView == 2) {
                    adapter.listViews[2].setVisibility(View.VISIBLE);
                }
                adapter.setKnowledges(knowledges);
                adapter.notifyDataSetChanged();
            } else {
                // On failure, the empty view is set on the list passed in by the clicking adapter,
                // which is that adapter's own level and not the deeper one.
                setEmptyView(listView, this.dialog);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
        }
    }

    /**
     * 目前假设最多是三级
     */
    private class TopicAdapter extends BaseAdapter {
        /**
         * All adapters of one knowledge dialog share listViews, tmpKnowledgeIDs, tvCount,
         * selectedKnowledges and dialog. Each one owns only its item list and its expanded
         * position.
         */
        private ListView[] listViews;
        private ArrayList<KnowledgeObj> mKnowledges;
        private ArrayList<Integer> tmpKnowledgeIDs;

        /**
         * Position of this list's item in OPEN_CHILD state, or -1 if none. That item is set back
         * to HAS_CHILD when another parent is opened.
         */
        private int lastSelectedIndex = -1;
        /**
         * Level of this adapter, from 0 to 2. It indexes listViews and decides which deeper lists
         * to hide.
         */
        private int currentListView = -1;

        /**
         * Adapter of the level below. It is null for the deepest level, which is built with the
         * constructor that takes no next adapter.
         */
        private TopicAdapter nextAdapter;
        private TextView tvCount;
        private ArrayList<KnowledgeObj> selectedKnowledges;
        private Dialog dialog;

        public TopicAdapter(int currentListView, ListView[] listViews, ArrayList<KnowledgeObj> knowledges,
                            TopicAdapter nextAdapter, ArrayList<Integer> tmpKnowledgeIDs,
                            TextView tvCount, ArrayList<KnowledgeObj> selectedKnowledges, Dialog dialog) {
            this.currentListView = currentListView;
            this.listViews = listViews;
            this.mKnowledges = knowledges;
            this.nextAdapter = nextAdapter;
            this.tmpKnowledgeIDs = tmpKnowledgeIDs;
            this.tvCount = tvCount;
            this.selectedKnowledges = selectedKnowledges;
            this.dialog = dialog;
        }


        public TopicAdapter(int currentListView, ListView[] listViews, ArrayList<KnowledgeObj> knowledges,
                            ArrayList<Integer> tmpKnowledgeIDs, TextView tvCount,
                            ArrayList<KnowledgeObj> selectedKnowledges, Dialog dialog) {
            this.currentListView = currentListView;
            this.listViews = listViews;
            this.mKnowledges = knowledges;
            this.tmpKnowledgeIDs = tmpKnowledgeIDs;
            this.tvCount = tvCount;
            this.selectedKnowledges = selectedKnowledges;
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            return mKnowledges.size();
        }

        @Override
        public Object getItem(int position) {
            return mKnowledges.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row and its ViewHolder when convertView is given, and picks the row icon from
         * the item's state. NOT_SELECT shows no icon.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final KnowledgeObj knowledge = mKnowledges.get(position);
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.s8s_item_simple_topic, null);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.ll_layout);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_knowledge_name);
                holder.img = (ImageView) convertView.findViewById(R.id.iv_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(knowledge.name);
            int selectedState = knowledge.selectedState;
            switch (selectedState) {
                case NOT_SELECT:
                    holder.img.setVisibility(View.INVISIBLE);
                    break;
                case HAS_CHILD:
                    holder.img.setVisibility(View.VISIBLE);
                    holder.img.setImageResource(R.drawable.s8s_item_haschild);
                    break;
                case OPEN_CHILD:
                    holder.img.setVisibility(View.VISIBLE);
                    holder.img.setImageResource(R.drawable.s8s_item_open_child);
                    break;
                case OLD_SELECT:
                    holder.img.setVisibility(View.VISIBLE);
                    holder.img.setImageResource(R.drawable.s8s_item_old_selected);
                    break;
                case CURRENT_SELECT:
                    holder.img.setVisibility(View.VISIBLE);
                    holder.img.setImageResource(R.drawable.s8s_item_current_selected);
                    break;
            }
            // A new listener is set on every bind, so it acts on the item at this row's current
            // position.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KnowledgeObj k = mKnowledges.get(position);
                    switch (k.selectedState) {
                        case NOT_SELECT:
                            // Picking a leaf hides the levels below this one, so lists opened
                            // under another parent are no longer shown.
                            if (currentListView == 0) {
                                listViews[1].setVisibility(View.INVISIBLE);
                                listViews[2].setVisibility(View.INVISIBLE);
                            } else {
                                if (currentListView == 1) {
                                    listViews[2].setVisibility(View.INVISIBLE);
                                }
                            }
                            k.selectedState = CURRENT_SELECT;
                            selectedKnowledges.add(k);
                            tvCount.setText("" + selectedKnowledges.size());
                            break;
                        case HAS_CHILD:
                            if (currentListView == 0) {
                                listViews[1].setVisibility(View.INVISIBLE);
                                listViews[2].setVisibility(View.INVISIBLE);
                            } else {
                                if (currentListView == 1) {
                                    listViews[2].setVisibility(View.INVISIBLE);
                                }
                            }

                            // The bounds check guards against an index left over from an earlier,
                            // longer list. setKnowledges also resets it to -1.
                            if (lastSelectedIndex != -1 && lastSelectedIndex < mKnowledges.size()) {
                                mKnowledges.get(lastSelectedIndex).selectedState = HAS_CHILD;
                            }
                            lastSelectedIndex = position;
                            k.selectedState = OPEN_CHILD;
                            // The children request uses this item's id. If it fails, the empty
                            // view goes to this level's list.
                            new GetKnowledgesTask(nextAdapter, k.id, tmpKnowledgeIDs, selectedKnowledges, listViews[currentListView], dialog).execute();
                            break;
                        // Open parents and tags that existed before the dialog opened ignore
                        // clicks. OLD_SELECT points can be removed through the tag's delete icon
                        // instead.
                        case OPEN_CHILD:
                            break;
                        case OLD_SELECT:
                            break;
                        case CURRENT_SELECT:
                            // index of the matching entry, 0 when none matches
                            int removedIndex = 0;
                            boolean found = false;
                            for (KnowledgeObj knowledge : selectedKnowledges) {
                                if (knowledge.id == k.id) {
                                    found = true;
                                    break;
                                }
                                removedIndex++;
                            }
                            if (!found) {
                                removedIndex = 0;
                            }
                            selectedKnowledges.remove(removedIndex);
                            tvCount.setText("" + selectedKnowledges.size());
                            k.selectedState = NOT_SELECT;
                            break;
                    }
                    // Every click refreshes this list, so icon changes show at once.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * Puts the previously expanded item back to HAS_CHILD and records the new position. The
         * new item's own state is left unchanged.
         */
        private void setSelection(int position) {
            if (lastSelectedIndex != -1) {
                mKnowledges.get(lastSelectedIndex).selectedState = HAS_CHILD;
            }
            lastSelectedIndex = position;
        }

        /**
         * Swaps in a newly loaded list and forgets the expanded position, which belonged to the
         * old list.
         */
        private void setKnowledges(ArrayList<KnowledgeObj> knowledges) {
            this.mKnowledges = knowledges;
            this.lastSelectedIndex = -1;
        }

        class ViewHolder {
            RelativeLayout layout;
            TextView tvName;
            ImageView img;
        }
    }

    /**
     * One knowledge point as listed by the server: its id, its name, its has_child count and a
     * mutable selectedState holding one of the five state constants. The same object can sit in an
     * adapter's list and in selectedKnowledges at once, so a state change made through one is seen
     * through the other.
     */
    private class KnowledgeObj {
        int id;
        String name;
        int hasChild;

        int selectedState = NOT_SELECT;

        public KnowledgeObj(int id, String name, int hasChild, int selectedState) {
            this.id = id;
            this.name = name;
            this.hasChild = hasChild;
            this.selectedState = selectedState;
        }
    }

}
