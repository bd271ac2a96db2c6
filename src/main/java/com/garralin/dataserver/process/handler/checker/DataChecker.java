/*
 * Checker step of the chain: handle runs check for validation only, then passes the original file
 * on, ignoring check's return value.
 */
package com.garralin.dataserver.process.handler.checker;

import com.garralin.dataserver.process.handler.DataHandler;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public abstract class DataChecker extends DataHandler {
	{
		// Progress text that getDescription reports while a checker is running.
		this.description = "正在进行文件检查...";
	}
	
	@Override
	public File handle(File file) throws Exception {
		check(file);
		return next(file);
	}

	public abstract File check(File file) throws ZipException, IOException;
}
