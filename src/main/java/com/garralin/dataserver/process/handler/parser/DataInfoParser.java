/*
 * Base for handlers that read an input's metadata and return the file to process next.
 */
package com.garralin.dataserver.process.handler.parser;

import com.garralin.dataserver.process.handler.DataHandler;

import java.io.File;

public abstract class DataInfoParser extends DataHandler {

	protected String description = "正在解析数据...";
	
	abstract public File parse(File file) throws Exception;
	
}
