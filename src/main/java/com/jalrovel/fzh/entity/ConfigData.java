/*
 * Loads the app's settings from a raw key=value properties resource into public string fields,
 * plus a list of ServerInfo parsed from JSON. getInstance lazily creates one shared instance with
 * the first Context passed and ignores later ones. readConfigData must run before any field is
 * read, since all fields are null until then. It fills each field from its key and then calls
 * parseServerInfo to turn the server value into objects with Gson. A missing resource or a read
 * error is logged and leaves the fields as they were.
 */
package com.jalrovel.fzh.entity;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovel.fzh.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Properties;

public class ConfigData {
	private static final String TAG = "ConfigData";
	/**
	 * The single shared instance; it keeps whichever Context first created it.
	 */
	private static ConfigData config = null;
	private Context context;

	public String url_user_check = null;
	public String url_check_hb = null;
	public String url_news_center_category = null;
	public String url_news_xhzx = null;
	public String url_news_gjszx = null;
	public String url_news_ggzx = null;
	public String url_news_ggyb = null;
	public String url_GJSf10_lm = null;
	public String url_GJSf10_lr = null;
	public String url_GPf10_lm = null;
	public String url_GPf10_lr = null;
	public String url_XHf10_lm = null;
	public String url_XHf10_lr = null;
	public String url_QHf10_lm = null;
	public String url_QHf10_lr = null;
	public String url_GZf10_lm = null;
	public String url_GZf10_lr = null;
	public String url_app_version = null;
	public String url_suggest = null;
	public String url_open_account = null;

	public String campaign_id = null;
	public String clientId = null;
	public String encryptKey = null;
	public String CampaignId = null;
	public String ProductId = null;
	public String CUSTOM_SET_FILENAME = null;
	public String data_file_index = null;
	public String data_file = null;
	
	public String code_url = null;

	/**
	 * Filled by parseServerInfo from serverStr; it stays null if the server key is absent, because
	 * Gson returns null for null input.
	 */
	private List<ServerInfo> servers = null;
	
	/**
	 * Raw JSON array text read from the server key; only parseServerInfo reads it.
	 */
	private String serverStr = null;

	private ConfigData(Context context) {
		this.context = context;
	}

	/**
	 * No locking is done, so the lazy creation relies on the first calls coming from one thread.
	 */
	public static ConfigData getInstance(Context context) {
		if (config == null) {
			config = new ConfigData(context);
		}
		return config;
	}

	public void readConfigData() {
		InputStream ins = null;
		try {
			// openRawResource throws Resources.NotFoundException when the resource is missing; it
			// is caught below.
			ins = context.getResources().openRawResource(R.raw.configdata);
			Properties properties = new Properties();
			// 包含key=value信息的文件
			// 加载数据
			properties.load(ins);
			// getProperty returns null for an absent key, so each field is left null when its key
			// is missing from the file.
			url_user_check = properties.getProperty("url_user_check");
			url_check_hb = properties.getProperty("url_check_hb");
			url_news_center_category = properties
					.getProperty("url_news_center_category");
			url_news_xhzx = properties.getProperty("url_news_xhzx");
			url_news_gjszx = properties.getProperty("url_news_gjszx");
			url_news_ggzx = properties.getProperty("url_news_ggzx");
			url_news_ggyb = properties.getProperty("url_news_ggyb");

			url_GJSf10_lm = properties.getProperty("url_GJSf10_lm");
			url_GJSf10_lr = properties.getProperty("url_GJSf10_lr");
			url_GPf10_lm = properties.getProperty("url_GPf10_lm");
			url_GPf10_lr = properties.getProperty("url_GPf10_lr");
			url_XHf10_lm = properties.getProperty("url_XHf10_lm");
			url_XHf10_lr = properties.getProperty("url_XHf10_lr");
			url_QHf10_lm = properties.getProperty("url_QHf10_lm");
			url_QHf10_lr = properties.getProperty("url_QHf10_lr");
			url_GZf10_lm = properties.getProperty("url_GZf10_lm");
			url_GZf10_lr = properties.getProperty("url_GZf10_lr");

			url_app_version = properties.getProperty("url_app_version");

			url_suggest = properties.getProperty("url_suggest");

			url_open_account = properties.getProperty("url_open_account");

			campaign_id = properties.getProperty("campaign_id");
			clientId = properties.getProperty("clientId");
			encryptKey = properties.getProperty("encryptKey");
			CampaignId = properties.getProperty("CampaignId");
			ProductId = properties.getProperty("ProductId");
			CUSTOM_SET_FILENAME = properties
					.getProperty("CUSTOM_SET_FILENAME");
			data_file_index = properties.getProperty("data_file_index");
			data_file = properties.getProperty("data_file");
			
			serverStr = properties.getProperty("server");
			
			code_url = properties.getProperty("code_url");
			
			// Must follow the assignment of serverStr, because it parses that field.
			parseServerInfo();

		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			// Runs on every path; ins is still null if opening failed, and the check avoids
			// calling close on it.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					Log.d(TAG, "inputstream close error", e);
				}
			}
		}
	}

	private void parseServerInfo(){
		Gson gson = new Gson();
		// An anonymous TypeToken subclass keeps the generic type List<ServerInfo>, which a class
		// literal loses to erasure, so Gson builds ServerInfo elements rather than maps.
		Type type = new TypeToken<List<ServerInfo>>(){}.getType();
		servers = gson.fromJson(serverStr, type);
	}
	
	public List<ServerInfo> getServers() {
		return servers;
	}

	/**
	 * Replaces the parsed list; a later readConfigData call overwrites it again.
	 */
	public void setServers(List<ServerInfo> sinfo) {
		servers = sinfo;
	}

}
