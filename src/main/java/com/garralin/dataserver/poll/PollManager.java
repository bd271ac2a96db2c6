/*
 * Submits polling tasks to one shared ThreadPool, created when the class loads, so every poll
 * shares its threads.
 */
package com.garralin.dataserver.poll;

import com.garralin.dataserver.pool.ThreadPool;

/**
 * @ClassName: PollManager
 * @Description: 轮询管理器
 * 
 */
public class PollManager {
	private static final ThreadPool pool;

	static {
		pool = new ThreadPool();
	}

	public static void addPoll(Runnable poll) throws Exception {
		pool.addTask(poll);
	}
}
