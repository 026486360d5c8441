/*
 * Stores StockTask objects by long key in a sorted map capped at 500 entries, with every method
 * synchronized. getInstance takes a task out, and getGqInstance lists entries that have waited too
 * long without removing them.
 */
package com.jalrovel.fzh.utils;

import com.jalrovel.fzh.service.StockTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ControlAdapter {
	StockTask st ;
	private TreeMap instanceMap  = new TreeMap();
	private int maxCount = 500;
	public synchronized void putInstance(long key, StockTask st)
	{
		// When the map is full, the entry with the smallest key is evicted first. Putting a key
		// that already exists into a full map still evicts one entry.
		if(instanceMap.size() >= maxCount){
			instanceMap.remove(instanceMap.firstEntry().getKey());
		}
		instanceMap.put(key, st);
	}
	public synchronized StockTask getInstance(long key)
	{
		// Fetches and removes in one step; st is a field, so it keeps the last task taken, or null
		// if the key was absent.
		st = (StockTask) instanceMap.get(key);
		instanceMap.remove(key);
		return st;
	}
	/**
	 * Collects entries whose task was added more than 30 seconds ago (60 for task type 1); nothing
	 * is removed from the map here.
	 */
	public synchronized List getGqInstance()
	{
		// Returns whole Map.Entry objects, so callers get each key with its task.
		List retList = new ArrayList();
		java.util.Map.Entry entry;
		for(Iterator it = instanceMap.entrySet().iterator(); it.hasNext();)
		{
			entry = (java.util.Map.Entry)it.next();
			StockTask task =(StockTask) entry.getValue();
			if(System.currentTimeMillis() - task.getAddtime()  > 1000*30 ){
				if(task.getiTaskID() == 1 && System.currentTimeMillis() - task.getAddtime()  > 1000*60){
					retList.add(entry);
				}else if(task.getiTaskID() != 1){
					retList.add(entry);
				}
			}
		}
		return retList;
	}
	
	public synchronized void removeStockTask( long key)
	{
		instanceMap.remove(key);
	}

}
