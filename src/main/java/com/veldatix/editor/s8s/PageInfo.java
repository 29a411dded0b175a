/*
 * One editor page: its number, the path of its saved canvas and the images added to it in order.
 * copy makes a page with the same number, no saved path and a new list holding the same ImageInfo
 * objects, so changes to those objects show through both pages.
 */
package com.veldatix.editor.s8s;

import java.util.ArrayList;

public class PageInfo 
{
	private int page_no = 0;
	private String pagepath = null;
	private ArrayList<ImageInfo> mImageHistory = new ArrayList<ImageInfo>();


	public PageInfo(int no)
	{
		page_no = no;
	}

	public int getPageNo()
	{
		return page_no;
	}

	public void setPageNo(int no)
	{
		page_no = no;
	}

	public String getPagePath()
	{
		return pagepath;
	}

	public void setPagePath(String path)
	{
		pagepath = path;
	}

	public void addImage(ImageInfo imageInfo)
	{
		mImageHistory.add(imageInfo);
	}

	public ArrayList<ImageInfo> getImageHistory()
	{
		return mImageHistory;
	}

	public void setImageHistory(ArrayList<ImageInfo> mImageList)
	{
		// Appends to the current list rather than replacing it.
		mImageHistory.addAll(mImageList);
	}

	public PageInfo copy()
	{
		PageInfo mPageInfo = new PageInfo(page_no);

		mPageInfo.setPagePath(null);
		mPageInfo.setImageHistory(mImageHistory);

		return mPageInfo;
	}
}
