/*
 * Holds one task's id, priority, parameter map and UI listener. Each instance is also a Comparator
 * over tasks, so a sorted collection built with one orders tasks from highest to lowest priority.
 */
package com.jalrovel.fzh.entity;

import com.jalrovel.fzh.service.UIListener;

import java.util.Comparator;
import java.util.Map;

public class CommonTask implements Comparator<CommonTask> {
	
	// 默认优先级为0 最大优先级为5
	private int taskPriority = 0;
	
	private int taskId;
	
	private Map<? extends Object, ? extends Object> taskParamas ;
	
	private UIListener mUIListener;

	public CommonTask(){}
	
	public CommonTask(int taskId){
		this.taskId = taskId;
	}
	
	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getTaskPriority() {
		return taskPriority;
	}

	/**
	 * Values outside 0 to 5 are ignored without notice and the old priority stays; for example,
	 * setTaskPriority(7) on a new task leaves it at 0.
	 */
	public void setTaskPriority(int taskPriority) {
		if(taskPriority <= 5 && taskPriority >= 0){
			this.taskPriority = taskPriority;
		}
	}

	public Map<? extends Object, ? extends Object> getTaskParamas() {
		return taskParamas;
	}

	public void setTaskParamas(Map<? extends Object, ? extends Object> taskParamas) {
		this.taskParamas = taskParamas;
	}

	public UIListener getmUIListener() {
		return mUIListener;
	}

	public void setmUIListener(UIListener mUIListener) {
		this.mUIListener = mUIListener;
	}

	@Override
	public int compare(CommonTask lhs, CommonTask rhs) {
		// Priorities stay within 0 to 5, so the subtraction cannot overflow; compare(lhs priority
		// 2, rhs priority 5) returns 3, which puts rhs first.
		return rhs.taskPriority-lhs.taskPriority;
	}
	
}
