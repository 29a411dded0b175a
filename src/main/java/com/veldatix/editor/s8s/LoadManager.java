/*
 * Waits for two separate loads, the image and the s8s data, and tells UiControl it is ready to
 * play once both flags are true. Whichever setter leaves both true sends the notice, and every
 * later setter call that keeps both true sends it again; init clears both flags.
 */
package com.veldatix.editor.s8s;

import com.veldatix.editor.UiControl;

public class LoadManager 
{
	private boolean load_image = false;
	private boolean load_s8s = false;
	
	private UiControl mControl = null;
	public LoadManager(UiControl c)
    {
    	mControl = c;
    }
    
    public void init()
    {
    	load_image = false;
        load_s8s = false;
    }
	  
    public void setLoadedImage(boolean b)
    {
    	load_image = b;
	if (loaded())
	{
		readyplay();
	}
    }
	  
    public void setLoadedS8s(boolean b)
    {
    	load_s8s = b;

	if (loaded())
	{
		readyplay();
	}
    }
	  
    public boolean loaded()
    {
    	return load_image && load_s8s;
    }
    
    private void readyplay()
    {
    	if (mControl != null)
    	{
    		mControl.sendReadyPlay();
    	}
    }
    
    public void printf()
    {
    }
}
