/*
 * Collects recorded events as an ordered list of DataItem and turns it into newline-separated
 * text. Each add method builds one item with its own fixed type code, e.g. 1 for touches, 2 for
 * addXpathData and 6 for addImageData, and appends it after the earlier ones. updateImageInfo is
 * the only method here that edits an item already in the list.
 */
package com.veldatix.editor.s8s;

import java.util.ArrayList;

import org.json.JSONObject;

public class DataManager {
	private ArrayList<DataItem> list;
	private S8sEvent mS8sEvent;

	public DataManager() {
		list = new ArrayList<DataItem>();
		mS8sEvent = new S8sEvent();
	}

	public void clear() {
		list.clear();
	}

	public int size() {
		return list.size();
	}

	/**
	 * Only an index past the end returns null; a negative index still goes to ArrayList.get.
	 */
	public DataItem get(int index) {
		if (index < list.size()) {
			return list.get(index);
		}
		return null;
	}

	/**
	 * Coordinates are cut to int by the cast, e.g. 12.9 is stored as 12; which is "0" and key 0.
	 */
	public void addTouchUp(long time, float X, float Y, String id) {
		DataItem item1 = new DataItem(1, String.valueOf(time), id,
				mS8sEvent.eventEncode("touchend"), String.valueOf((int) X),
				String.valueOf((int) Y), "0", 0);
		list.add(item1);
	}

	public void addTouchDown(long time, float X, float Y, String id) {
		DataItem item1 = new DataItem(1, String.valueOf(time), id,
				mS8sEvent.eventEncode("touchstart"), String.valueOf((int) X),
				String.valueOf((int) Y), "0", 0);
		list.add(item1);
	}

	public void addTouchMove(long time, float X, float Y, String id) {
		DataItem item1 = new DataItem(1, String.valueOf(time), id,
				mS8sEvent.eventEncode("touchmove"), String.valueOf((int) X),
				String.valueOf((int) Y), "0", 0);
		list.add(item1);
	}

	public void addData(DataItem item) {
		list.add(item);
	}
	public void addEndEvent(int time) {
		DataItem item1 = new DataItem(0, String.valueOf(time), "0", "0", "0", "0", "0", 0);
		list.add(item1);
	}
	
	/**
	 * Commas become & because the item's toString joins fields with commas; updateImageInfo turns
	 * them back before parsing the JSON.
	 */
	public void addImageData(String path ,long time) {
		path = path.replace(",", "&");
		DataItem item1 = new DataItem(6, String.valueOf(time), path, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	public void addElecPenData(String path ,long time) {
		path = path.replace(",", "&");
		DataItem item1 = new DataItem(12, String.valueOf(time), path, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	public void addBackColorData(String path ,long time) {
		path = path.replace(",", "&");
		DataItem item1 = new DataItem(7, String.valueOf(time), path, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	public void addLineWidthData(String width ,long time) {
		width = width.replace(",", "&");
		DataItem item1 = new DataItem(8, String.valueOf(time), width, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	public void addPenColorData(String width ,long time) {
		width = width.replace(",", "&");
		DataItem item1 = new DataItem(9, String.valueOf(time), width, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	public void addToolPenData(String widthPen , long time) {
		widthPen = widthPen.replace(",", "&");
		DataItem item1 = new DataItem(10, String.valueOf(time), widthPen, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	public void addPageActionData(String action , long time) {
		action = action.replace(",", "&");
		DataItem item1 = new DataItem(11, String.valueOf(time), action, "0", "0", "0", "0", 0);
		list.add(item1);
	}
	
	
	/**
	 * Stored as type 2 with time "xp" and the page number as id; scrollX and scrollY go into the
	 * rect as w and h. The rect JSON keeps its commas, which the type-2 line format allows.
	 */
	public void addXpathData(int page, String xpath, int X, int Y,	int scrollX, int scrollY) {
		JSONObject rect = new JSONObject();
		try {
			rect.put("x", X);
			rect.put("y", Y);
			rect.put("w", scrollX);
			rect.put("h", scrollY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DataItem item = new DataItem(2, "xp", String.valueOf(page), xpath,rect.toString(), "0", "0", 0);
		list.add(item);
	}

	/**
	 * Finds the first type-6 item whose JSON has uuid equal to inner_id, fills in name, size and
	 * info, and drops uuid, so a later call with the same id matches nothing. Items that are not
	 * JSON, have no uuid, or fail while filling are skipped unchanged, e.g. when imagenet has no
	 * ImageInfoShow.
	 */
	public void updateImageInfo(String inner_id,String attachment_id, ImageInfoNet imagenet) {
		for(int index = 0 ; index < list.size() ; index ++) {
			DataItem item = list.get(index);
			if(item.getDataType() == 6) {
				try {
					String item_path = item.getDataId().replace("&", ",");
					JSONObject json = new JSONObject(item_path);
					if(json.getString("uuid").equals(inner_id)) {
						json.put("name", attachment_id);
						json.put("height", imagenet.getHeight());
						json.put("width", imagenet.getWidth());
						json.put("info", imagenet.getImageInfo().toJson());
						json.remove("uuid");
						item.setDataId(json.toString().replace(",", "&"));
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (DataItem item : list) {
			if (first) {
				first = false;
			} else {
				sb.append("\n");
			}
			sb.append(item.toString());
		}
		return sb.toString();
	}

}
