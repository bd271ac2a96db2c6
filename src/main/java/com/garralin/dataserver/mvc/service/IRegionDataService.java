package com.garralin.dataserver.mvc.service;

import com.garralin.dataserver.mvc.dto.TbimeCustomData;

import java.io.File;

public interface IRegionDataService {
	/**
	 * Loads the file as a layer and returns its stored data record.
	 */
	public TbimeCustomData upload(File file,String layerName) throws Exception;
}
