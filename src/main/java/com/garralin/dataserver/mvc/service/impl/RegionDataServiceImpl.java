/*
 * Parses the upload's JSON into a MetaBean and drives the injected region handler manager through
 * init, start and getData in that order. init hands it this file and metadata before start runs,
 * and getData returns the resulting data record.
 */
package com.garralin.dataserver.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.IRegionDataService;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.manager.impl.RegionDataHandlerManager;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RegionDataServiceImpl implements IRegionDataService {

	@Autowired
	private RegionDataHandlerManager manager;
	
	@Override
	public TbimeCustomData upload(File file,String json) throws Exception {
		MetaBean meta=JSON.parseObject(json,MetaBean.class);
		manager.init(file, meta);
		manager.start();
		return manager.getData();
	}

}
