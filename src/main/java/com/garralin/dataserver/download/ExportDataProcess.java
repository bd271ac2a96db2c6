/*
 * Spring component that passes export and download calls straight to the injected export service:
 * an export returns a download key, and download turns that key back into the file.
 */
package com.garralin.dataserver.download;

import com.garralin.dataserver.mvc.service.IExportDataService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportDataProcess {
	
	@Autowired
	private IExportDataService exportDataService;

	public String export(String json) throws Exception {
		return exportDataService.export(json);
	}
	
	public String export(Long id) throws Exception {
		return exportDataService.export(id);
	}

	public File download(String key) throws Exception {
		return exportDataService.download(key);
	}
}
