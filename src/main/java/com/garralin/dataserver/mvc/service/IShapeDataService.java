package com.garralin.dataserver.mvc.service;

import com.garralin.dataserver.mvc.dto.TbimeCustomData;

import java.io.File;

public interface IShapeDataService {
	/**
	 * Loads the file as a layer, described by the meta JSON, and returns its stored data record.
	 */
	public TbimeCustomData upload(File file,String json) throws Exception;
}
