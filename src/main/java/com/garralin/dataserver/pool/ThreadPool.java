/*
 * Wraps one fixed executor of 10 threads built when the instance is created; tasks beyond ten wait
 * in the executor's queue.
 */
package com.garralin.dataserver.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @ClassName: ThreadPool
 * @Description: 定义线程池，提供给程序提交线程任务使用
 * 
 */
public class ThreadPool {
	private int maxNum = 10;
	private final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(maxNum);

	public void addTask(Runnable task) throws Exception {
		fixedThreadPool.execute(task);
	}

	public ExecutorService getFixedThreadPool() {
		return fixedThreadPool;
	}

	public int getMaxNum() {
		return maxNum;
	}

	/**
	 * Only updates the stored number; the executor keeps the thread count it was built with.
	 */
	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}
}
