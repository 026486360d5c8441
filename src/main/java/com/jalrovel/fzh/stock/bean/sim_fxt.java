package com.jalrovel.fzh.stock.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class sim_fxt{
	public int ymd;
	public int minute;
	public int Volume;
	public long VolInStock;
	public float Amount;
	public short up,down;
	public float Open,High,Low,Close,YClose; 
	/**
	 * ymd must parse as yyyyMMdd. The result is seconds since the epoch at midnight in the default
	 * time zone. If parsing fails, 0 is returned.
	 */
	public long getDatatime() {
		SimpleDateFormat dd = new SimpleDateFormat("yyyyMMdd");
		Date date = null;

		try {
			date = dd.parse(String.valueOf(ymd));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date == null ? 0 : date.getTime() / 1000;
	}
	public static short sizeof()
	{
		return 36;
	}
}
