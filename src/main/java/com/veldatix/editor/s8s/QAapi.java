/*
 * Fetches the record for an s8s id, first from the local DBHelper copy and otherwise from the play
 * endpoint, where the request JSON of s8s_id and userid is URL-encoded into the query string. A
 * response with status 1 and a recordset is stored locally so later calls skip the network.
 * s8s_add always returns null.
 */
package com.veldatix.editor.s8s;

import com.veldatix.editor.database.DBHelper;
import com.veldatix.editor.tool.DDebug;
import com.veldatix.editor.tool.HttpRequest;
import com.veldatix.editor.tool.UtilTool;

import java.net.URLEncoder;

import org.json.JSONObject;

public class QAapi
{

	final private static String API_ADD = "/api/?q=json/s8s/add";
	final private static String API_PLAY = "/api/?q=json/s8s/play&info=";

	public static RecordData s8s_add(int s8s_id, int taskid)
	{
		return null;
	}

	public static RecordData s8s_play(int s8s_id, int userid, DBHelper mDbHelper)
	{
		DDebug.debugDebug("fdfsdfdf  001");
		RecordData mRecordData = mDbHelper.getLacolS8sdata(s8s_id);
		
		if (mRecordData != null)
		{
			return mRecordData;
		}
		
		DDebug.debugDebug("fdfsdfdf  002");
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("s8s_id", s8s_id);
			jsonObject.put("userid", userid);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		String url = UtilTool.getApiUrl() + API_PLAY
				+ URLEncoder.encode(jsonObject.toString());
		DDebug.debugError("fdfsdfdf url = " + url);

		DDebug.debugDebug("fdfsdfdf  003");
		try
		{
			String sresult = HttpRequest.readContentFromGet(url);
			JSONObject josnObj = new JSONObject(sresult);
			
			// Null comes back when the request or parsing throws, the status is not 1 or the
			// recordset is missing.
			if (josnObj.optInt("status") == 1)
			{
				if (josnObj.has("recordset"))
				{
					mRecordData = new RecordData(josnObj.getJSONObject("recordset"));
					// The requested id is attached before the record is cached.
					mRecordData.setS8sId(s8s_id);
					
					mDbHelper.addLacolS8sdata(mRecordData);
				}
			}
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}

		return mRecordData;
	}
}
