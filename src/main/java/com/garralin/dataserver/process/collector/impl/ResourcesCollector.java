package com.garralin.dataserver.process.collector.impl;

import com.garralin.dataserver.process.collector.Collector;
import com.garralin.dataserver.process.manager.DataHandlerManager;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 类: ResourcesCollector 描述: 资源收集器
 *
 */
public class ResourcesCollector extends Collector {
	
	private Logger logger = LoggerFactory.getLogger(ResourcesCollector.class);

	public ResourcesCollector(DataHandlerManager manager) {
		this.manager = manager;
		// The workspace path is resolved once at construction; later changes to the manager's
		// workspace are not seen.
		this.file = new File(manager.getWorkspace());
	}

	public void collect() {
		System.out.println(Thread.currentThread().getId());
		try {
			// The directory is deleted before the connection is closed, which is closed even when
			// the delete throws.
			try {
				FileUtils.deleteDirectory(file);
			} finally {
				if (manager.getConn() != null)
					manager.getConn().close();
			}
		} catch (Exception e) {
			logger.error("资源回收失败",e);
		}
	}
}
