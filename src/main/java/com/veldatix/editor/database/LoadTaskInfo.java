/*
 * Holds one cache row: its generated id, source url and local file path.
 */
package com.veldatix.editor.database;

public class LoadTaskInfo {
	public int id = 0;
	public String url = "";
	public String path = "";
	public LoadTaskInfo() {
	}

	public LoadTaskInfo(String url) {
		this.url = url;
	}
}
