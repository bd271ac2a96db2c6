/*
 * Base for pipeline steps that store a custom dataset: register does the storing, and handle runs
 * it as one handler in the chain.
 */
package com.garralin.dataserver.process.handler.register;

import com.garralin.dataserver.process.handler.DataHandler;

import java.io.File;

/**
 * 自定义数据注册抽象类
 */
public abstract class DataRegister extends DataHandler {
	
	protected String description = "正在注册数据...";
	
	/**处理文件*/
	@Override
	public abstract File handle(File file) throws Exception;
	
	/**注册自定义数据*/
	public abstract void register(File file) throws Exception;
}
