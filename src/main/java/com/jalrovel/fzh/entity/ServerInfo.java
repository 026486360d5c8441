package com.jalrovel.fzh.entity;

/**
 * 行情服务器地址, read by Gson from the server property of configdata.
 */
public class ServerInfo {
	private String name;
	private String host;
	private String port;

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}
}
