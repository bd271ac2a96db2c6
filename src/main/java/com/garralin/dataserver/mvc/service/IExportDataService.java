/*
 * Exports a layer by access JSON or record id; download resolves the returned key.
 */
package com.garralin.dataserver.mvc.service;

import java.io.File;

public interface IExportDataService {

	String export(String json) throws Exception;

	String export(Long id) throws Exception;

	File download(String key) throws Exception;

}
