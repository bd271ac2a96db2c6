/*
 * Base for pipeline steps that transform a file: subclasses implement process, and description
 * holds the progress message shown while they run.
 */
package com.garralin.dataserver.process.handler.processer;

import com.garralin.dataserver.process.handler.DataHandler;

import java.io.File;
import java.io.IOException;

/**
 * 自定义数据处理 抽象处理类
 */
public abstract class DataProcesser extends DataHandler {
	
	protected String description = "正在处理数据...";
	
	public abstract File process(File file) throws IOException,Exception;
}
