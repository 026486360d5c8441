package com.jalrovel.fzh;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
