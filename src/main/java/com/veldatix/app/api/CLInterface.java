/*
 * The page-loading contract: set and load a start URL, or reload the current one.
 */
package com.veldatix.app.api;

public interface CLInterface {
	//设置并跳转到首页
	public void load_url(String url);
	
	//跳转到首页
	public void load_url();
}
