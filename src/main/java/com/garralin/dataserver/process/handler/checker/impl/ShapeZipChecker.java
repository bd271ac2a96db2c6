/*
 * Checks that an upload is a zip archive holding exactly one shapefile. The file name must contain
 * ".zip" in any case, and entry names ending in ".shp" are counted after trimming and lowercasing.
 * A count of zero or more than one throws BusinessException.
 */
package com.garralin.dataserver.process.handler.checker.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.process.handler.checker.DataChecker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @description shape数据合法性检查
 */
@Component
@Scope("prototype")
public class ShapeZipChecker extends DataChecker {

	public File check(File file) throws ZipException, IOException {
		ZipFile zipFile = new ZipFile(file);
		String fileOrgName = zipFile.getFile().getName();
		// The test passes when ".zip" occurs anywhere in the lowercased name, not only at its end.
		if (fileOrgName.toLowerCase().lastIndexOf(".zip") == -1) {
			throw new IOException("不支持非zip格式的压缩文件");
		}

		// 得到压缩包下所有的文件头
		List fileHeaderList = zipFile.getFileHeaders();
		int count = 0;
		for (int i = 0; i < fileHeaderList.size(); i++) {
			FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
			if (fileHeader != null) {
				String tName = fileHeader.getFileName().trim();
				int index = tName.toLowerCase().lastIndexOf(".shp");
				// The index must equal length minus 4 to be a suffix: "roads.shp" (length 9, index
				// 5) is counted, while "roads.shp.xml" (index 5, length 13) is not. Entries inside
				// folders are counted too.
				if (index != -1 && index == (tName.length() - 4)) {
					count++;
				}
			}
		}

		if (count == 0) {
			throw new BusinessException("不是有效的shapefile文件!");
		}
		if (count > 1) {
			throw new BusinessException("文件中包含多个shapefile文件!");
		}

		return file;
	}
}
