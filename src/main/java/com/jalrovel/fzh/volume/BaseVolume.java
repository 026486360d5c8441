package com.jalrovel.fzh.volume;

import com.jalrovel.fzh.entity.PopTypeData;

import java.util.ArrayList;
import java.util.List;

/**
 * K线页弹出菜单的选项：技术指标、分钟周期、复权
 */
public class BaseVolume {

	/** 技术指标：0 趋势，1 MACD，2 KDJ，3 RSI，4 乖离，5 BOLL */
	public static List<PopTypeData> getMacdPop() {
		return list(new String[] { "趋势", "MACD", "KDJ", "RSI", "乖离", "BOLL" });
	}

	/** 更多周期：0 月K，1 1分钟，2 5分钟，3 15分钟，4 30分钟 */
	public static List<PopTypeData> getTimePop() {
		return list(new String[] { "月K", "1分钟", "5分钟", "15分钟", "30分钟" });
	}

	/** 复权：0 前复权，1 不复权，2 后复权 */
	public static List<PopTypeData> getTQPop() {
		return list(new String[] { "前复权", "不复权", "后复权" });
	}

	private static List<PopTypeData> list(String[] names) {
		List<PopTypeData> datas = new ArrayList<PopTypeData>();
		for (int i = 0; i < names.length; i++) {
			datas.add(new PopTypeData(names[i], i));
		}
		return datas;
	}
}
