/*
 * Copies every top-level key of the page's JSON into raceInfoMap as text, and perform passes that
 * map object to the application through setRaceInfo. The context must be an Activity whose
 * application is a GalveVexApplication.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRaceInfo extends JavaScript {
	
	/** アプリケーションビーン */
	private GalveVexApplication appBean;
	
	/**
	 * Never cleared, so keys from an earlier getJsonValue call on this instance remain unless they
	 * are overwritten.
	 */
	Map<String, String> raceInfoMap = new HashMap<String, String>();
	
	@Override
	public void getJsonValue(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			Iterator<?> keys = json.keys();
			while( keys.hasNext() ){
				String key = (String)keys.next();
				// getString turns numbers and other values into their text form.
				String value = json.getString(key);
				
				raceInfoMap.put(key, value);
			}

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object perform(Context context, String data) {
		
		// アプリケーションビーン
		appBean = (GalveVexApplication) ((Activity) context).getApplication();

		appBean.setRaceInfo(raceInfoMap);
		
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}

}
