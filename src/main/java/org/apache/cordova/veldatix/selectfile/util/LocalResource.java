/*
 * Serializable record for one local file or media item, filled by LocalResourceUtils and turned
 * into JSON by Gson for the JavaScript side. Besides file facts, it carries selection and delete
 * flags, upload state and progress, and a resource id.
 */
package org.apache.cordova.veldatix.selectfile.util;

import android.text.TextUtils;

import java.io.Serializable;

public class LocalResource implements Serializable {
    public static final String EXTRA_USER_RESOURCE_DIR = "教学资源";
    /**
     * 资源名称
     */
    public String resource_name;
    /**
     * 相对资源路径(源)
     */
    public String rel_path;
    /**
     * 时间戳
     */
    public long timeStamp;
    /**
     * 时间
     */
    public String date;
    /**
     * 资源大小
     */
    public long size;
    /**
     * 文件扩展名
     */
    public String file_extension;
    /**
     * 是否在已选列表中
     */
    public boolean inBasket = false;
    /**
     * 是否在全部删除状态
     */
    public boolean inDelAllStatus = false;
    /**
     * 作为第一项标记
     */
    public boolean beFirstItem = false;
    /**
     * 是否在单独删除状态
     */
    public boolean inDelStatus = false;
    /**
     * 是否在可编辑状态中
     */
    public boolean selectHighlight = false;
    /**
     * 资源分类
     */
    public ResourceType resourceType;
    /**
     * 上传状态
     */
    public String uploadStatus = "";
    /**
     * 资源上传进度
     */
    public int progress = 0;
    /**
     * 资源id
     */
    public String resourceId = "";
    /**
     * 播放时长
     */
    public int msDuration;

    /**
     * Equal to another LocalResource when both rel_paths are non-empty and match, and equal to a
     * String that matches a non-empty rel_path. Otherwise it falls back to identity, so two
     * records with empty paths are equal only if they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocalResource) {
            LocalResource local = (LocalResource) obj;
            if (!TextUtils.isEmpty(local.rel_path) && !TextUtils.isEmpty(this.rel_path)) {
                if (local.rel_path.equals(this.rel_path)) {
                    return true;
                }
            }
        } else if (obj instanceof String) {
            String path = (String) obj;
            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(this.rel_path)) {
                if (path.equals(this.rel_path)) {
                    return true;
                }
            }
        }
        return super.equals(obj);
    }
}
