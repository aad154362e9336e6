/*
 * Server queries for music listings. Each method builds a JSONBaseAdapter with an action id and
 * the filter, extendedfilter and prefix fields, fetches the reply from the given url, and copies
 * at most 60 entries of a JSON array into a list. Errors while building or reading are printed and
 * yield a partial or empty list.
 */
package com.dorlenex.tracker.musik;

import com.dorlenex.tracker.json.JSONBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MusikHelper {
	
	/**
	 * Returns only the last path segment of each entry.
	 */
	public static List<String> getFilelist(int actionId, String url, String prefix, String filter, String extendedFilter) {
		return getFilelist(actionId, url, prefix, filter, extendedFilter, true);
	}
	/**
	 * Returns entries unchanged, as full paths.
	 */
	public static List<String> getFileAndDirlist(int actionId, String url, String prefix, String filter, String extendedFilter) {
		return getFilelist(actionId, url, prefix, filter, extendedFilter, false);
	}
	
	private static List<String> getFilelist(int actionId, String url, String prefix, String filter, String extendedFilter, boolean onlyFile) {    	
    	List<String> returnList= new ArrayList<String>();  
    	JSONBaseAdapter admObj = new JSONBaseAdapter();
    	admObj.setActionId(actionId);
    	
    	try {
			admObj.put("filter", filter);
	    	admObj.put("extendedfilter", extendedFilter);
	    	admObj.put("prefix", prefix);
		} catch (JSONException e1) {
			// A failed put is only printed; the request below is still sent.
			e1.printStackTrace();
		} 
        JSONBaseAdapter fromUrl = admObj.getFromUrl(url, "xx");

        try {
	        // A missing "fileList" key throws JSONException, so the caller gets whatever was added
	        // so far, here an empty list.
	        final JSONArray fileList = fromUrl.getJSONArray("fileList");
	        // at most 60 entries
	        for(int i = 0; i < fileList.length() && i < 60; ++i){
	        	String filename = fileList.getString(i);
	        	if(onlyFile) {
		        	try {
						filename = filename.substring(filename.lastIndexOf("/") + 1);		
					} catch (Exception e) {
						
					}
	        	}
	        	returnList.add(filename);
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
        return returnList;
    }
	/**
	 * Same request as getFilelist, but it reads the "dirList" array, passes an empty second
	 * argument to getFromUrl and keeps the names as sent.
	 */
	public static List<String> getDirlist(int actionId, String url, String prefix, String filter, String extendedFilter) {    	
    	List<String> returnList= new ArrayList<String>();     	
    	JSONBaseAdapter admObj = new JSONBaseAdapter();
    	admObj.setActionId(actionId);
    	
    	try {
			admObj.put("filter", filter);
	    	admObj.put("extendedfilter", extendedFilter);
	    	admObj.put("prefix", prefix);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
        JSONBaseAdapter fromUrl = admObj.getFromUrl(url, "");

        try {
	        final JSONArray dirList = fromUrl.getJSONArray("dirList");
	        // at most 60 entries
	        for(int i = 0; i < dirList.length() && i < 60; ++i){
	        	String dirname = dirList.getString(i);
	        	returnList.add(dirname);
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
        return returnList;
    }
	
	
}
