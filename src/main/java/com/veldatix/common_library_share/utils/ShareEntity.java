/*
 * Plain holder of what is shared: a title, a description, an icon id, and one string that is
 * either a URL or an image path. Every field stays null or 0 until its setter runs.
 */
package com.veldatix.common_library_share.utils;

/**
 * 分享内容：标题、描述、图标、分享的URL或图片路径
 */
public class ShareEntity {
    private String titleStr;
    private String descriptionStr;
    private int iconId;
    private String shareContent;

    public String getTitleStr() {
        return titleStr;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    public String getDescriptionStr() {
        return descriptionStr;
    }

    public void setDescriptionStr(String descriptionStr) {
        this.descriptionStr = descriptionStr;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }
}
