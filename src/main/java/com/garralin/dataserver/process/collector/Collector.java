/*
 * Base for clean-up steps run after data handling; subclasses implement collect using the shared
 * manager and the file they set.
 */
package com.garralin.dataserver.process.collector;

import com.garralin.dataserver.process.manager.DataHandlerManager;

import java.io.File;

/**
 * 
 * 类: Collector 描述: 资源收集器,用于处理完资源后的收集工作
 *
 */
public abstract class Collector {
	protected File file;
	protected DataHandlerManager manager;
	
	public abstract void collect();
	
	public void setManager(DataHandlerManager manager) {
		this.manager = manager;
	}
}
