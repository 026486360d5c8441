/*
 * One popup menu entry: the name shown to the user and the int type that a click handler switches
 * on.
 */
package com.jalrovel.fzh.entity;

/**
 * 指标/周期/复权 弹出菜单的一项
 */
public class PopTypeData {
	private String name;
	private int type;

	public PopTypeData() {
	}

	public PopTypeData(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
