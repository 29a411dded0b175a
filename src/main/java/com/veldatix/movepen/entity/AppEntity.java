/*
 * Mutable holder for a native command message: a command id, a source code, and a nested Bean that
 * carries only an integer type.
 */
package com.veldatix.movepen.entity;

/**
 * 原生封装类
 */
public class AppEntity {

	private int cmd_id;
	private int source;
	private Bean content;
	public int getCmd_id() {
		return cmd_id;
	}
	public void setCmd_id(int cmd_id) {
		this.cmd_id = cmd_id;
	}
	public int getSource() {
		return source;
	}
	public void setSource(int source) {
		this.source = source;
	}
	/**
	 * Returns null until setContent has been called.
	 */
	public Bean getContent() {
		return content;
	}
	public void setContent(Bean content) {
		this.content = content;
	}
	public static class Bean{
		private int type;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

}
