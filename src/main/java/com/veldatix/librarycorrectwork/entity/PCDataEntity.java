/*
 * PC-side command with cmd_id, source and string content; PcDate and PointDate are non-static
 * inner classes, so each instance needs an enclosing one.
 */
package com.veldatix.librarycorrectwork.entity;

import java.io.Serializable;
import java.util.List;

public class PCDataEntity implements Serializable{
		public int cmd_id;
		public String content;
		public int source;
		public class PcDate{
			public List<PointDate> data;
			
			public class PointDate{
				
				public String app_data;
				public int stokeWidth;
				public int rgb;
				public int style;
				public int type;
			}
		}
}
