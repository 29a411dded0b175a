/*
 * Keeps the editor's pages in an ordered list with a 1-based current page number, where page n is
 * stored at index n-1 and 0 means no page yet. Moving between pages saves the canvas of the page
 * being left to a path, then restores that page's saved canvas or clears it, and draws the page's
 * images. Pages are built empty by init or one per image from a JSON array by initMorePage, and
 * both then keep a backup that reset restores. Images fetched by URL without a local file are
 * downloaded on background threads and cached through DBHelper, and shown_page lets those threads
 * redraw only while their page is displayed.
 */
package com.veldatix.editor.s8s;

import android.content.Context;

import com.veldatix.editor.S8sConst;
import com.veldatix.editor.SbsUtil;
import com.veldatix.editor.UiControl;
import com.veldatix.editor.database.DBHelper;
import com.veldatix.editor.tool.AskUtil;
import com.veldatix.editor.tool.DDebug;
import com.veldatix.editor.tool.UtilTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageManager
{
	private int curr_page = 0;
	private ArrayList<PageInfo> page_array = new ArrayList<PageInfo>();
	private ArrayList<PageInfo> page_array_bak = new ArrayList<PageInfo>();
	/**
	 * Volatile because download threads read it to decide whether their page is still on screen.
	 */
	private volatile PageInfo shown_page = null;

	private AskUtil mAskUtil = null;
	private UiControl mUiControl = null;
	private Context mContext = null;
	private DBHelper mDbHelper = null;


	public PageManager(AskUtil mAskUtil, UiControl mUiControl, Context mContext, DBHelper mDbHelper)
	{
		this.mAskUtil = mAskUtil;
		this.mUiControl = mUiControl;
		this.mContext = mContext;
		this.mDbHelper = mDbHelper;
	}

	public void initVal()
	{
		curr_page = 0;
		shown_page = null;
		page_array.clear();
		page_array_bak.clear();

		if (mUiControl != null)
		{
			mUiControl.sendPageInit();
		}
	}

	/**
	 * Copies share their ImageInfo objects with the originals, so later edits to those objects
	 * reach the backup, but images added later and saved canvas paths do not.
	 */
	private void pageInfoBackup()
	{
		page_array_bak.clear();

		for (PageInfo mPageInfo: page_array)
		{
			page_array_bak.add(mPageInfo.copy());
		}
	}

	/**
	 * Restores copies of the backup rather than the backup itself, so a later reset can restore it
	 * again.
	 */
	private void pageInfoRestore()
	{
		page_array.clear();

		for (PageInfo mPageInfo: page_array_bak)
		{
			page_array.add(mPageInfo.copy());
		}
	}

	public void init() 
	{
		initVal();
		DDebug.debugLog("page manager init");
		// addPage moves curr_page from 0 to 1, so the single page is page 1.
		addPage();
		curr_page = 1; 
		loadPage();
		pageInfoBackup();
	}

	public void initMorePage(JSONArray imageObjList) 
	{
		initVal();
		boolean addone = false;
		for (int i = 0; i < imageObjList.length(); i++)
		{
			try 
			{
				// Each element becomes its own page: an object with an id is a local image fitted
				// to the canvas, and anything else is parsed as a net image; an element that
				// throws is skipped by the outer catch.
				JSONObject mImageObj = imageObjList.getJSONObject(i);

				if (mImageObj.has("id"))
				{
					ImageLocal mImageLocal = new ImageLocal(mImageObj);

					ImageInfoShow rImageInfoShow = getLocolImageInfo(mImageLocal);
					addPageInfo(mImageObj.getString("id"), rImageInfoShow);

					addone = true;
				}
				else
				{
					ImageInfoNet mImageInfo = null;
					try 
				    {
				    	mImageInfo = new ImageInfoNet(mImageObj);
				    } 
				    catch (Exception e)
				    {
				    	e.printStackTrace();
				    }
				    
				    // Net images with scope 1 are left out and get no page.
				    if (mImageInfo != null && mImageInfo.getScope() != 1)
				    {
						addone = true;
						String surl = mImageInfo.getUrl();
						if (surl.indexOf("preset") >= 0)
						{
				               mImageInfo.setUrl(S8sConst.getPresetPath(mContext, surl));
						}
						else if (surl.indexOf("file://") != 0 &&
				        		surl.indexOf("http://") != 0)
						{
				               mImageInfo.setUrl(UtilTool.getFileUrl() + surl);
						}

						// A saved placement is rescaled to the current canvas; without one a new
						// fit is computed.
						if (mImageInfo.getImageInfo() != null)
						{
							addPageInfo(mImageInfo.getUrl(), getNetImageInfo(mImageInfo.getImageInfo()));
						}
						else
						{
							addPageInfo(mImageInfo.getUrl(), createNetImageInfo(mImageInfo));
						}
				    }
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// With no usable element, one empty page is made so page 1 always exists.
		if (!addone)
		{
			addPage();
		}

		// addPageInfo has left curr_page on the last page, so it is moved back to the first before
		// loading.
		curr_page = 1; 
		loadPage();
		pageInfoBackup();

		if (mUiControl != null)
		{
			mUiControl.sendPageInit();
		}
		
		if (page_array.size() > 1)
		{
			// download the url images of the following pages in the background
			final ArrayList<ArrayList<ImageInfo>> preloadImages = new ArrayList<ArrayList<ImageInfo>>();
			// Starts at index 1 because page 1 was loaded above by loadPage, which runs its own
			// download; the lists are copied so images added to a page later are not walked by the
			// thread.
			for (int i = 1; i < page_array.size(); i++)
			{
				preloadImages.add(new ArrayList<ImageInfo>(page_array.get(i).getImageHistory()));
			}
			Thread mPreloadLevel1 = new Thread(null, new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < preloadImages.size(); i++)
					{
						ArrayList<ImageInfo> mImageList = preloadImages.get(i);
						for (ImageInfo mImageInfo: mImageList)
						{
							// This pass only fills the DBHelper cache and never sets the image
							// path; loadImage finds the cached file when the page is opened.
							if (mImageInfo.getImage_type() == 1 &&
									mImageInfo.getImage_path() == null)
							{
								String url = mImageInfo.getImage_url();
								String path = mDbHelper.getLacolPath(url);
								if (path != null)
								{
									continue;
								}

								path = SbsUtil.getFileFormNet(mContext, url, ".jpg");
								if (path != null)
								{
									mDbHelper.addFinishFile(url, path);
								}
							}
						}
					}
				}
			}, "s8s_pm_preload.image");
			mPreloadLevel1.start();
		}
	}

	/**
	 * Always appends a new page and makes it current, even for a null url; the image, if any, goes
	 * on that new page.
	 */
	private void addPageInfo(String url, ImageInfoShow rImageInfoShow)
	{
		addPage();

		if (url != null)
		{
			PageInfo mPageInfo = page_array.get(curr_page-1);

			// image type 1: loaded from a url, 2: local image referenced by uuid
			ImageInfo mImageInfo = new ImageInfo();
			if (url.indexOf("http://") == 0 || url.indexOf("file://") == 0)
			{
				mImageInfo.setImage_type(1);
				mImageInfo.setImage_url(url);
			}
			else
			{
				mImageInfo.setImage_type(2);
				mImageInfo.setImage_uuid(url);
				mImageInfo.setImage_path(mAskUtil.getImageLocalPath(url));
			}
			mImageInfo.setmImageInfo(rImageInfoShow);

			mPageInfo.addImage(mImageInfo);
		}
	}

	/**
	 * Adds to the current page's image list, leaving earlier images in place, then redraws the
	 * page.
	 */
	private void changeImage(String url, ImageInfoShow rImageInfoShow)
	{
		if (url != null)
		{
			PageInfo mPageInfo = page_array.get(curr_page-1);

			ImageInfo mImageInfo = new ImageInfo();
			if (url.indexOf("http://") == 0)
			{
				mImageInfo.setImage_type(1);
				mImageInfo.setImage_url(url);
			}
			else
			{
				mImageInfo.setImage_type(2);

				mImageInfo.setImage_uuid(url);
				mImageInfo.setImage_path(mAskUtil.getImageLocalPath(url));
				mImageInfo.setImage_scope(1);
			}
			mImageInfo.setmImageInfo(rImageInfoShow);

			mPageInfo.addImage(mImageInfo);

			loadImage(mPageInfo);
		}
	}

	public boolean hasPrePage() 
	{
		return curr_page > 1;
	}

	public boolean hasNextPage() 
	{
		return curr_page < page_array.size();
	}

	public void showAddPage() 
	{
		DDebug.debugError("fsdfdfd curr_page = " + curr_page);
		savePage();
		// On the last page a new page is appended, so with 3 pages and curr_page 3 it becomes 4
		// and page 4 is added; from an earlier page it only moves to the next existing page.
		if (curr_page >= page_array.size()) 
		{
			curr_page = page_array.size();
			curr_page ++ ;
			page_array.add(new PageInfo(curr_page));
		}
		else
		{
			curr_page ++ ;
		}
		loadPage();
	}

	public void showPrePage() 
	{
		if (curr_page <= 1)
			return;

		// The canvas must be saved while curr_page still points at the page being left.
		savePage();

		curr_page -- ;
		loadPage();
	}

	public void showNextPage() 
	{
		savePage();
		
		if (curr_page >= page_array.size()) 
		{
			addPage();
			loadPage();
		}
		else
		{
			curr_page ++ ;
			loadPage();
		}
	}

	public int getPageNo() 
	{
		return curr_page;
	}

	public int getImageType() 
	{
		// Reads the first image of page 1 and expects at least one page; with no image there it
		// returns 0.
		PageInfo mPageInfo = page_array.get(0);
		if (mPageInfo.getImageHistory().size() > 0)
		{
			return mPageInfo.getImageHistory().get(0).getImage_type();
		}
		else
		{
			return 0;
		}
	}

	public void reset() 
	{
		DDebug.debugError("fsdfdfd reset = " + curr_page);
		curr_page = 1;

		if (mUiControl != null)
		{
			mUiControl.sendPageInit();
		}

		// Restored pages have no saved canvas path, so loadPage clears the canvas before drawing
		// the images.
		pageInfoRestore();
		loadPage();
	}

	public PageInfo getPage(int pageid)
	{
		// Takes a 0-based index, unlike curr_page; an index outside the list gives null.
		if (pageid >= 0 && pageid < page_array.size())
		{
			return page_array.get(pageid);
		}
		else
		{
			return null;
		}
	}

	public boolean checkPageImage() 
	{
		boolean rcheck_result = true;

		// Stops at the first image that fails, so images after it are neither checked nor updated.
		for (PageInfo mPageInfo: page_array) 
		{
			for (ImageInfo mImageInfo: mPageInfo.getImageHistory()) 
			{
				rcheck_result = checkImage(mImageInfo);

				if (!rcheck_result)
					break;
			}

			if (!rcheck_result)
				break;
		}

		return rcheck_result;
	}

	private boolean checkImage(ImageInfo mImageInfo) 
	{
		// Only local images not yet saved are checked; URL images and saved ones always pass.
		if (mImageInfo.getImage_type() == 2 && !mImageInfo.isImage_save())
		{
			int nImageStatus = mAskUtil.getImageStatus(mImageInfo.getImage_uuid());
			// Status 2 with a non-empty URL marks the image saved and records its URL and
			// attachment id; any other status, or an empty URL, fails the check.
			if (2 == nImageStatus)
			{
				String imageUrl = mAskUtil.getImageUrl(mImageInfo.getImage_uuid());
				if (imageUrl == null || imageUrl.equals(""))
				{
					return false;
				}
				else
				{
					mImageInfo.setImage_save(true);
					mImageInfo.setImage_url(imageUrl);
					mImageInfo.setAttachment_id(mAskUtil.getImageID(mImageInfo.getImage_uuid()));
					
					mUiControl.updateImageInfo(mImageInfo.getImage_uuid(), imageUrl, getImageInfoForSave(mImageInfo));
				}
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}

	private ImageInfoNet getImageInfoForSave(ImageInfo mImageInfo)
	{
		ImageInfoNet mImageInfoNet = new ImageInfoNet();

		ImageInfoShow mImageInfoShow = mImageInfo.getmImageInfo();
		// The saved width and height are the pre-fit size, not the displayed one.
		mImageInfoNet.setWidth(mImageInfoShow.getOld_width());
		mImageInfoNet.setHeight(mImageInfoShow.getOld_height());
		mImageInfoNet.setAttachment_id(mImageInfo.getAttachment_id());
		mImageInfoNet.setScope(mImageInfo.getImage_scope());

		if (mImageInfo.getImage_type() == 2)
		{
			mImageInfoNet.setUrl(mImageInfo.getImage_url());
		}
		else
		{
			// URL images lose the getFileUrl() prefix added on load, so a url built as
			// getFileUrl() + "a/b.jpg" is saved as "a/b.jpg".
			mImageInfoNet.setUrl(mImageInfo.getImage_url().replace(UtilTool.getFileUrl(), ""));
		}

		mImageInfoNet.setImageInfo(mImageInfoShow);

		return mImageInfoNet;
	}

	public JSONArray getImageInfoList() 
	{
		JSONArray mJSONArray = new JSONArray();

		try
		{
			// pos runs across all pages, giving one flat array of images in page order.
			int pos = 0;
			for (PageInfo mPageInfo: page_array)
			{
				for (ImageInfo mImageInfo: mPageInfo.getImageHistory())
				{						
					mJSONArray.put(pos++, getImageInfoForSave(mImageInfo).toJson());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return mJSONArray;
	}

	public void setImage(int page_no, String url, ImageInfo mImageInfo) 
	{
		PageInfo mPageInfo = page_array.get(page_no-1);

		if (url == null)
			return;

		// Same URL rules as initMorePage; page_no is 1-based like curr_page.
		if (url.indexOf("preset") >= 0)
		{
			url = S8sConst.getPresetPath(mContext, url);
		}
		else if (url.indexOf("http://") != 0 &&
				url.indexOf("file://") != 0)
		{
			url = UtilTool.getFileUrl() + url;
		}
		
		mImageInfo.setImage_url(url);
		mImageInfo.setmImageInfo(getNetImageInfo(mImageInfo.getmImageInfo()));

		mPageInfo.addImage(mImageInfo);

		// Only the page on screen is redrawn; other pages show the image when next loaded.
		if (curr_page == page_no)
		{
			loadImage(mPageInfo);
		}
	}

	public void loadPage() 
	{
		if (curr_page < 1)
			return;

		PageInfo mPageInfo = page_array.get(curr_page-1);
		// Set before any download thread starts so the thread's check sees this page.
		shown_page = mPageInfo;
		String savepath = mPageInfo.getPagePath();
		
		if (savepath != null)
		{
			mUiControl.restoreCanvas(savepath);
		}
		else
		{
			mUiControl.sendClearCanvas();
		}

		loadImage(mPageInfo);
	}
	
	private void loadImage(PageInfo pageInfo)
	{
		boolean hasthread = false;
		for (final ImageInfo mImageInfo: pageInfo.getImageHistory())
		{
			// A single type-1 image without a local path sends the whole page through the download
			// thread; otherwise the page is drawn at once.
			if (mImageInfo.getImage_type() == 1 &&
					mImageInfo.getImage_path() == null)
			{
				hasthread = true;
				break;
			}
		}

		if (hasthread)
		{
			// fetch the missing url images before showing them
			final ArrayList<ImageInfo> images = new ArrayList<ImageInfo>(pageInfo.getImageHistory());
			Thread mDownImageThread = new Thread(null, new Runnable()
			{
				@Override
				public void run()
				{
					// Redraws, while the page is still shown, after each image is resolved, first
					// from the cache and otherwise from a download; a failed download leaves its
					// path null so it is tried again next time.
					for (final ImageInfo mImageInfo: images)
					{
						if (mImageInfo.getImage_type() == 1 &&
								mImageInfo.getImage_path() == null)
						{
							String url = mImageInfo.getImage_url();
							String path = mDbHelper.getLacolPath(url);
							if (path != null)
							{
								mImageInfo.setImage_path(path);
								if (shown_page == pageInfo)
								{
									mUiControl.sendShowCanvasImage(pageInfo);
								}
								continue;
							}

							path = SbsUtil.getFileFormNet(mContext, url, ".jpg");
							if (path != null)
							{
								mImageInfo.setImage_path(path);

								if (shown_page == pageInfo)
								{
									mUiControl.sendShowCanvasImage(pageInfo);
								}
								// Recording the file lets the next load find it through
								// getLacolPath instead of downloading.
								mDbHelper.addFinishFile(url, path);
							}

						}
					}
				}
			}, "");
			mDownImageThread.start();
		}
		else
		{
			mUiControl.sendShowCanvasImage(pageInfo);

		}
	}

	private void savePage()
	{
		// Stores whatever path saveCanvas returns on the current page; a null path makes loadPage
		// clear the canvas for this page next time.
		PageInfo mPageInfo = page_array.get(curr_page-1);
		String path = mUiControl.saveCanvas();
		mPageInfo.setPagePath(path);
	}

	private void addPage() 
	{
		// The new page's number equals its position only when curr_page was on the last page; init
		// and initMorePage start from 0, so their pages are numbered 1 to n.
		++ curr_page;
		page_array.add(new PageInfo(curr_page));
	}

	public void showLocalImage(ImageLocal mImageLocal) 
	{
		ImageInfoShow rImageInfoShow = getLocolImageInfo(mImageLocal);
		// Scope 2 replaces the scope taken from the ImageLocal.
		rImageInfoShow.setScope(2);

		changeImage(mImageLocal.getUuid(), rImageInfoShow);
	}

	public void showLocalImage(ImageLocal mImageLocal, ImageInfoShow mImageInfo) 
	{
		mImageInfo.setScope(2);
		changeImage(mImageLocal.getUuid(), mImageInfo);
	}

	/**
	 * Fits the image inside the canvas keeping its aspect ratio, by dividing both sides by the
	 * larger of the two side ratios, then centres it horizontally at the top. For a 2000x1000
	 * image on a 1000x800 canvas the ratios are 2.0 and 1.25, so it becomes 1000x500 with left 0;
	 * a 400x800 image gives 0.4 and 1.0, stays 400x800 and gets left 300. A scale below 1 enlarges
	 * small images up to the canvas edge.
	 */
	public ImageInfoShow getLocolImageInfo(ImageLocal mImageLocal)
	{
		int ImageWidth = mImageLocal.getWidth();
		int ImageHeight = mImageLocal.getHeight();
		
		int scn_height = mUiControl.getCanvasHeight();
		int scn_width = mUiControl.getCanvasWidth();
		
		float w_scale = (float) (1.0 * ImageWidth) / scn_width;
		float h_scale = (float) (1.0 * ImageHeight) / scn_height;
		float scale = w_scale > h_scale ? w_scale : h_scale;
		
		ImageWidth = (int) Math.floor(ImageWidth / scale);
		ImageHeight = (int) Math.floor((float) (ImageHeight / scale));
		
		return new ImageInfoShow(ImageWidth, ImageHeight, (int) Math.floor((scn_width - ImageWidth) / 2), 0,
				scn_width, scn_height, mImageLocal.getWidth(), mImageLocal.getHeight(), mImageLocal.getScope());
	}
	
	/**
	 * Same fit as getLocolImageInfo, but the old width and height receive the fitted size instead
	 * of the source size, and the attachment id is carried over.
	 */
	private ImageInfoShow createNetImageInfo(ImageInfoNet mImageInfoNet)
	{
		int ImageWidth = mImageInfoNet.getWidth();
		int ImageHeight = mImageInfoNet.getHeight();
		
		int scn_height = mUiControl.getCanvasHeight();
		int scn_width = mUiControl.getCanvasWidth();
		
		float w_scale = (1.0F * ImageWidth) / scn_width;
		float h_scale = (1.0F * ImageHeight) / scn_height;
		float scale = w_scale > h_scale ? w_scale : h_scale;

		ImageWidth = (int) Math.floor(ImageWidth / scale);
		ImageHeight = (int) Math.floor((float) (ImageHeight / scale));
		
		ImageInfoShow mImageInfoShow = new ImageInfoShow(ImageWidth, ImageHeight,
				(int) Math.floor((scn_width - ImageWidth) / 2), 0,
				scn_width, scn_height, ImageWidth, ImageHeight, mImageInfoNet.getScope());
		mImageInfoShow.setAttachment_id(mImageInfoNet.getAttachment_id());
		
		return mImageInfoShow;
	}
	
	private ImageInfoShow getNetImageInfo(ImageInfoShow mImageInfoShow) 
	{
		int scn_height = mUiControl.getCanvasHeight();
		int scn_width = mUiControl.getCanvasWidth();

		// An unchanged canvas size returns the object untouched.
		if (mImageInfoShow.getScreen_width() == scn_width 
				&& mImageInfoShow.getScreen_height() == scn_height)
			return mImageInfoShow;
		
		// Each axis scales on its own, so a canvas of another shape changes the image's
		// proportions; from 1000x800 to 500x400 both factors are 0.5, and width 600 with left 200
		// become 300 and 100. The object is changed in place and returned.
		float w_scale = (1.0F * scn_width) / mImageInfoShow.getScreen_width();
		float h_scale = (1.0F * scn_height) / mImageInfoShow.getScreen_height();

		int ImageWidth = (int) Math.floor(mImageInfoShow.getWidth() * w_scale);
		int ImageHeight = (int) Math.floor(mImageInfoShow.getHeight() * h_scale);
		int nLeft = (int) Math.floor(mImageInfoShow.getLeft() * w_scale);
		int nTop = (int) Math.floor(mImageInfoShow.getTop() * h_scale);

		mImageInfoShow.setWidth(ImageWidth);
		mImageInfoShow.setHeight(ImageHeight);
		mImageInfoShow.setLeft(nLeft);
		mImageInfoShow.setTop(nTop);
		mImageInfoShow.setScreen_width(scn_width);
		mImageInfoShow.setScreen_height(scn_height);

		return mImageInfoShow;
	}
}
