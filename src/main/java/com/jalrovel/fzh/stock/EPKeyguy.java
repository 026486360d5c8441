/*
 * Searches the in-memory code tables, market by market, for stocks whose code or spell code starts
 * with the typed bytes, ignoring case. It fills a fixed array of MAX_NUM preallocated entries in
 * table order and stops at MAX_NUM hits. Each hit stores a copy of the code, the decoded name and
 * the market index as setcode.
 */
package com.jalrovel.fzh.stock;

import com.jalrovel.fzh.stock.bean.KeyGuyContent;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;

import java.io.UnsupportedEncodingException;

/**
 * 键盘精灵：在内存代码表 EGetData.head 中按代码或拼音首字母（Translate 生成的 SpellCode）查找证券。
 * 结果数组定长 MAX_NUM，未用到的元素 name 为 null，调用方遇到第一个 name 为 null 的元素即停止。
 */
public class EPKeyguy {
	public static final int MAX_NUM = 50;// 最多返回条数

	public EPKeyguy() {
	}

	public KeyGuyContent[] SetInputStr(byte[] input, int inputLen) {
		KeyGuyContent[] ret = new KeyGuyContent[MAX_NUM];
		for (int i = 0; i < MAX_NUM; i++) {
			ret[i] = new KeyGuyContent();
		}
		// Only the first inputLen bytes count, clamped to the array; empty input returns the
		// all-empty array.
		int len = Math.min(inputLen, input.length);
		if (len <= 0) {
			return ret;
		}
		sim_codeinfo[][] head = EGetData.head;
		int[] stockNum = EGetData.m_StockNum;
		int n = 0;
		// The outer index is the market number; it is stored as setcode and bounded by both the
		// table and its stock count.
		for (int market = 0; market < head.length && n < MAX_NUM; market++) {
			if (head[market] == null) {
				continue;
			}
			int num = Math.min(stockNum[market], head[market].length);
			for (int i = 0; i < num && n < MAX_NUM; i++) {
				sim_codeinfo stock = head[market][i];
				if (stock == null) {
					continue;
				}
				// A stock is added once even when both its code and its spell code match.
				if (startsWith(stock.Code, input, len) || startsWith(stock.SpellCode, input, len)) {
					ret[n].Content = stock.Code.clone();
					ret[n].name = getName(stock.Name);
					ret[n].setcode = (short) market;
					n++;
				}
			}
		}
		return ret;
	}

	// 不区分大小写的前缀比较（拼音码表中有小写字母）
	private static boolean startsWith(byte[] src, byte[] input, int len) {
		// A null field, or one shorter than the input, never matches.
		if (src == null || src.length < len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (Character.toUpperCase((char) (src[i] & 0xff)) != Character.toUpperCase((char) (input[i] & 0xff))) {
				return false;
			}
		}
		return true;
	}

	private static String getName(byte[] name) {
		int end = 0;
		// The name ends at its first zero byte, or at the array end if it has none.
		while (end < name.length && name[end] != 0) {
			end++;
		}
		try {
			return new String(name, 0, end, "GBK").trim();
		} catch (UnsupportedEncodingException e) {
			// If GBK is unavailable, the platform default charset decodes the name.
			return new String(name, 0, end).trim();
		}
	}
}
