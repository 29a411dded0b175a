/*
 * One recorded event in a text timeline: a type, a time and up to six more fields. The string
 * constructor parses the line format that toString writes, so a line can be saved and read back;
 * fields missing from a short line keep their defaults.
 */
package com.veldatix.editor.s8s;

public class DataItem {
	private int data_type = 0;
	private String data_time = "";
	private String data_id = "";
	private String data_event = "";
	private String data_extend0 = "";
	private String data_extend1 = "";
	private String data_which = "";
	private int data_key = 0;
	
	public static final int TOUCH_UP = 1;
	public static final int TOUCH_MOVE = 2;
	public static final int TOUCH_DOWN = 3;
	
	public DataItem(int type,String time,String id,String event,String extend0,String extend1,String which,int key) {
		setDataType(type);
		setDataTime(time);
		setDataId(id);
		setDataEvent(event);
		setDataExtend0(extend0);
		setDataExtend1(extend1);
		setDataWhich(which);
		setDataKey(key);
	}
	
	/**
	 * A null line yields type -1 with all other fields at their defaults.
	 */
	public DataItem(String json) {
		if (json == null) {
			setDataType(-1);
			return;
		}
		json = json.replace("\n", "");
		String[] items = json.split(",");
		// Type 2 lines look like 2,xp|page|xpath|rect, where rect is JSON with its own commas, so
		// the line is split on # instead. E.g. 2,xp|3|/a|{"x":1,"y":2} becomes
		// 2#xp#3#/a#{"x":1,"y":2} and splits into 2, xp, 3, /a and the JSON.
		if(json.startsWith("2")) {
			json = json.replace("|", "#");
			json = json.replace("2,xp", "2#xp");
			items = json.split("#");
		}
		// A non-numeric type or key is logged and left at 0.
		if (items.length > 0)
			try {
				setDataType(Integer.parseInt(items[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (items.length > 1)
			setDataTime(items[1]);
		if (items.length > 2)
			setDataId(items[2]);
		if (items.length > 3)
			setDataEvent(items[3]);
		if (items.length > 4)
			setDataExtend0(items[4]);
		if (items.length > 5)
			setDataExtend1(items[5]);
		if (items.length > 6)
			setDataWhich(items[6]);
		try {
			if (items.length > 7)
				setDataKey(Integer.parseInt(items[7]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getDataType() {
		return data_type;
	}

	public void setDataType(int data_type) {
		this.data_type = data_type;
	}

	public String getDataTime() {
		return data_time;
	}

	public void setDataTime(String data_time) {
		this.data_time = data_time;
	}

	public String getDataId() {
		return data_id;
	}

	public void setDataId(String data_id) {
		this.data_id = data_id;
	}

	public String getDataEvent() {
		return data_event;
	}

	/**
	 * Keeps only the text before the first &&, e.g. abc&&def is stored as abc.
	 */
	public void setDataEvent(String data_event) {
		if(data_event.contains("&&")) {
			this.data_event = data_event.split("&&")[0];
		} else {
			this.data_event = data_event;
		}
	}

	public String getDataExtend0() {
		return data_extend0;
	}

	public void setDataExtend0(String data_extend0) {
		this.data_extend0 = data_extend0;
	}

	public String getDataExtend1() {
		return data_extend1;
	}

	public void setDataExtend1(String data_extend1) {
		this.data_extend1 = data_extend1;
	}
	
	public String getDataWhich() {
		return data_which;
	}

	public void setDataWhich(String data_which) {
		this.data_which = data_which;
	}

	public int getDataKey() {
		return data_key;
	}

	public void setDataKey(int data_key) {
		this.data_key = data_key;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Type 2 writes only type, time, id, event and extend0, with | after the time to match the
		// constructor's # split; other types write all eight fields joined by commas, so their
		// values must not contain commas.
		if (data_type == 2) {
			sb.append(getDataType());
			sb.append(",");
			sb.append(getDataTime());
			sb.append("|");
			sb.append(getDataId());
			sb.append("|");
			sb.append(getDataEvent());
			sb.append("|");
			sb.append(getDataExtend0());
		} else {
			sb.append(getDataType());
			sb.append(",");
			sb.append(getDataTime());
			sb.append(",");
			sb.append(getDataId());
			sb.append(",");
			sb.append(getDataEvent());
			sb.append(",");
			sb.append(getDataExtend0());
			sb.append(",");
			sb.append(getDataExtend1());
			sb.append(",");
			sb.append(getDataWhich());
			sb.append(",");
			sb.append(getDataKey());
		}
		return sb.toString();
	}
	
}
