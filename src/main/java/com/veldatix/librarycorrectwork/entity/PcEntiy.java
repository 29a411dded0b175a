package com.veldatix.librarycorrectwork.entity;

import java.util.List;

/**
 * Reply of the classroom PC's /pullopcmd: the commands queued for this tablet. Field names are
 * those that TransactionCenter sends in AppDataEntity; app_data comes back as an object.
 */
public class PcEntiy {

	/**
	 * content is left null when the reply has no such key, so check it before iterating.
	 */
	private List<ContentBean> content;

	public List<ContentBean> getContent() {
		return content;
	}

	public static class ContentBean {
		private int type;
		private int style;
		private float strokeWidth;
		private int rgb;
		/**
		 * The underscore name matches the JSON key, because the field name is the key.
		 */
		private AppDataBean app_data;

		public int getType() {
			return type;
		}

		public int getStyle() {
			return style;
		}

		public float getStrokeWidth() {
			return strokeWidth;
		}

		public int getRgb() {
			return rgb;
		}

		public AppDataBean getApp_data() {
			return app_data;
		}

		/** Points of one stroke, each "x,y" and joined by ';'. */
		public static class AppDataBean {
			private String down;
			private String move;
			private String up;

			public String getDown() {
				return down;
			}

			public String getMove() {
				return move;
			}

			public String getUp() {
				return up;
			}
		}
	}
}
