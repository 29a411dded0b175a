/*
 * Serializable record for one resource identified by resourceId. It holds display data, a local
 * file path, share and download state, a question count and an image collection, and equality goes
 * by that id.
 */
package org.apache.cordova.veldatix.selectfile.util;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyResource implements Serializable {

    /**
     * 资源名称
     */
    public String resourceName;
    /**
     * 资源id
     */
    public String resourceId;
    /**
     * 时间、图标id、缩略图
     */
    public String date, icomId, thumbnail;
    public long timeStamp;
    /**
     * 相对资源路径(源)
     */
    public String url;
    /**
     * 是否在删除标记中
     */
    public boolean inBasket = false;
    /**
     * 是否在全部删除状态
     */
    public boolean inDelAllStatus = false;
    /**
     * 是否在单独删除状态
     */
    public boolean inDelStatus = false;
    /**
     * 资源大小
     */
    public long fileSize = 0;
    /**
     * 分类
     */
    public ResourceType resourceType;
    /**
     * 作为第一项标记
     */
    public boolean beFirstItem = false;
    /**
     * 组合图片集合
     */
    public List<String> imageCollection = new ArrayList<>();
    /**
     * server路径的资源分类
     */
    public String serverResourceType;
    /**
     * 共享状态
     */
    public int shareStatus;
    /**
     * 题目个数
     */
    public int questionNum = 0;
    /**
     * 本地文件路径
     */
    public String filePath = "";
    /**
     * 下载进度
     */
    public int progress = 0;
    /**
     * 免费云资源判断依据
     */
    public String idName = "";
    /**
     * downloadStatus starts at this value until something assigns it.
     */
    public static final int DEFAULT_STATUS = -1;
    /**
     * 是否下载
     */
    public int downloadStatus = DEFAULT_STATUS;

    /**
     * Equal when both resourceIds are non-empty and match. Otherwise it falls back to identity, so
     * two records without ids are equal only if they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MyResource) {
            MyResource local = (MyResource) obj;
            if (!TextUtils.isEmpty(local.resourceId) && !TextUtils.isEmpty(this.resourceId)) {
                if (local.resourceId.equals(this.resourceId)) {
                    return true;
                }
            }
        }
        return super.equals(obj);
    }
}
