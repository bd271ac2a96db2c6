/*
 * Base link of a handler chain: each handler works on a file, then next passes the result to the
 * following handler and bumps the manager's process index. The last link returns the file
 * unchanged.
 */
package com.garralin.dataserver.process.handler;

import com.garralin.dataserver.process.manager.DataHandlerManager;

import java.io.File;

public abstract class DataHandler implements IDataHandler{
	private DataHandlerManager manager;
	private IDataHandler next;
	protected String description;
	
	public abstract File handle(File file) throws Exception;
	
	/**
	 * 真正去调下一个
	 */
	public File next(File file) throws Exception{
		if(next != null){
			// The manager must be set before next runs on any handler that has a successor,
			// because this call reads and writes its index.
			manager.setProcessIndex(manager.getProcessIndex()+1);
			return next.handle(file);
		}
		return file;
	}
	
	public DataHandlerManager getManager() {
		return manager;
	}
	public void setManager(DataHandlerManager manager) {
		this.manager = manager;
	}
	public IDataHandler getNext() {
		return next;
	}
	public void setNext(IDataHandler next) {
		this.next = next;
	}

	public String getDescription() {
		return description;
	}

}
