/*
 * One step of a file processing chain, returning the file for the next step.
 */
package com.garralin.dataserver.process.handler;

import java.io.File;

public interface IDataHandler {
	public File handle(File file) throws Exception;
}
