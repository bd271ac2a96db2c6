/*
 * Rejects region tables whose chosen level columns are not a gap-free run down from province, or
 * in which two rows share one combined region key. The manager supplies the separator type and a
 * column index for each level, with null for an unused level. Each UTF-8 line is split on the
 * separator, and the values at the set indexes are joined in level order into a key kept in a set.
 * The first repeated key throws BusinessException; otherwise the file is returned unchanged.
 */
package com.garralin.dataserver.process.handler.checker.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.reflector.SepTypeReflector;
import com.garralin.dataserver.process.handler.checker.DataChecker;
import com.garralin.dataserver.process.manager.impl.RegionDataHandlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.exception.ZipException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RegionContentChecker extends DataChecker {
	
	@Override
	public File check(File file) throws ZipException, IOException{
		RegionDataHandlerManager manager = (RegionDataHandlerManager) this.getManager();
		Integer sepType = manager.getSepType();
		// The separator goes to String.split, so it is applied as a regular expression.
		String sep = SepTypeReflector.getSep(sepType);
		Integer provinceIndex = manager.getProvinceIndex();
		Integer cityIndex = manager.getCityIndex();
		Integer countyIndex = manager.getCountyIndex();
		Integer townIndex = manager.getTownIndex();
		Integer villageIndex = manager.getVillageIndex();
		
		checkRegionFields(provinceIndex, cityIndex,
				countyIndex, townIndex, villageIndex);
		
		
		InputStream in = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line = null;
		StringBuilder key = new StringBuilder();
		Set<String> keys = new HashSet<String>();
		String[] values = null;
		try {
			while ((line = reader.readLine()) != null) {
				// One builder is reused for all rows, so it is emptied before each row's key is
				// built.
				key.delete(0, key.length());
				// The large limit keeps trailing empty fields, so empty last columns still have
				// indexes; a row shorter than a chosen index throws
				// ArrayIndexOutOfBoundsException.
				values = line.split(sep, 9999);
				
				if (provinceIndex != null) {
					// Values are joined without a delimiter, e.g. province "11" and city "01" give
					// the key "1101".
					key.append(values[provinceIndex]);
				}
				if (cityIndex != null) {
					key.append(values[cityIndex]);
				}
				if (countyIndex != null) {
					key.append(values[countyIndex]);
				}
				if (townIndex != null) {
					key.append(values[townIndex]);
				}
				if (villageIndex != null) {
					key.append(values[villageIndex]);
				}

				if (keys.contains(key.toString())) {
					throw new BusinessException("重复的行政区划！");
				} else {
					keys.add(key.toString());
				}
			}
		} finally {
			reader.close();
			in.close();
		}
		
		return file;
	}
	
	/**
	 * 检查所选行政区划字段是否从省级开始逐级连续
	 * 
	 * @param provinceIndex
	 * @param cityIndex
	 * @param countyIndex
	 * @param townIndex
	 * @param villageIndex
	 */
	private void checkRegionFields(Integer provinceIndex, Integer cityIndex,
			Integer countyIndex, Integer townIndex, Integer villageIndex
			) {
		// The list keeps level order with nulls, and the set counts the distinct indexes chosen.
		// The first size entries of the list must all be non-null. Example: province 0, city 1,
		// county null, town 3 gives size 3, and entry 2 is null, so it throws. Province 0 and city
		// 1 alone give size 2 and pass. With no level chosen, size is 0 and the check passes.
		List<Integer> levels = new ArrayList<Integer>();
		levels.add(provinceIndex);
		levels.add(cityIndex);
		levels.add(countyIndex);
		levels.add(townIndex);
		levels.add(villageIndex);
		Set<Integer> levelsSet = new HashSet<Integer>();
		for (Integer integer : levels) {
			if (integer != null) {
				levelsSet.add(integer);
			}
		}
		int size = levelsSet.size();
		for (int i = 0; i < size; i++) {
			if (levels.get(i) == null) {
				throw new BusinessException("行政区划字段选择错误！");
			}
		}
	}

}
