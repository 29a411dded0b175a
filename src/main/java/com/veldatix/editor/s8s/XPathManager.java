/*
 * Registers views by string id with a position and size, and gives each new id the next sequential
 * index from 0. Each lookup scans in insertion order and takes the first entry whose id contains
 * the given string. As a result, add returns an existing index whenever a stored id contains the
 * new one.
 */
package com.veldatix.editor.s8s;

import android.view.View;

import java.util.ArrayList;

public class XPathManager {
	private int index_ = 0;

	class XPath {
		public int index;
		public View view;
		public String id;
		public int x, y, w, h;

		public float kw;
		public float kh;
		public XPath(int index, String id, View v, int x, int y, int w, int h) {
			this.index = index;
			this.id = id;
			this.view = v;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.kh = 1;
			this.kw = 1;
		}
	}

	private ArrayList<XPath> list = new ArrayList<XPathManager.XPath>();

	public int add(String id, View v, int x, int y, int w, int h) {
		int ret = 0;
		if (!contain(id)) {
			ret = getIndex();
			list.add(new XPath(ret, id, v, x, y, w, h));
		} else {
			ret = getIndex(id);
		}
		return ret;
	}

	public int getIndex(String id) {
		for (XPath e : list) {
			if (e.id.contains(id)) {
				return e.index;
			}
		}
		// Returns -1 when no stored id contains the given string.
		return -1;
	}
	
	public View getView(String id){
		if(id == null){
			return null;
		}
		for (XPath e : list) {
			if (e.id.contains(id)) {
				return e.view;
			}
		}
		return null;
	}
	
	public XPath getXPath(String id){
		for (XPath e : list) {
			if (e.id.contains(id)) {
				return e;
			}
		}
		return null;
	}

	private boolean contain(String id) {
		for (XPath e : list) {
			if (e.id.contains(id)) {
				return true;
			}
		}
		return false;
	}

	private int getIndex() {
		return index_++;
	}

}
