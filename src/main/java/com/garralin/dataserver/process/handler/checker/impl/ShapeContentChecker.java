/*
 * Checks a tab-separated text export of shape data. After skipping the header length the manager
 * gives, each UTF-8 line up to the "\." end marker is checked two ways: the geometry in its last
 * column must be valid, and the record must have the field count of the manager's field list. A
 * record broken by embedded line breaks is rejoined by reading more lines until it has enough
 * fields. Too many fields, or running out of lines, throws BusinessException, and a file with no
 * records is rejected as empty.
 */
package com.garralin.dataserver.process.handler.checker.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.wkt.GarralinWkt;
import com.garralin.dataserver.expetion.GeometryInvalidException;
import com.garralin.dataserver.process.handler.checker.DataChecker;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 类名: ShapeContentChecker<br>
 * 描述: 检查shape数据内容是否合法
 */
@Component
@Scope("prototype")
public class ShapeContentChecker extends DataChecker {

	public final static String GEOM_FIELD_PREFIX = "SRID=";

	public ShapeContentChecker() {
	}

	@Override
	public File check(File file) throws ZipException, IOException {
		ShapeDataHandlerManager manager = (ShapeDataHandlerManager) this
				.getManager();

		long headerLength = manager.getHeaderLength();
		List<Field> fields = manager.getFieldsList();
		int fieldNum = fields.size();
		InputStream in = new FileInputStream(file);
		// The header length is a byte count, skipped on the raw stream before the reader starts
		// decoding text.
		in.skip(headerLength);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line = null;
		int num = 0;
		try {
			// The Java literal "\\." is the two-character line backslash-dot, which ends the table
			// data.
			while ((line = reader.readLine()) != null && !"\\.".equals(line)) {
				// 检查空间
				checkGeometry(line);
				// 检查字段
				checkEnter(fieldNum, reader, line);
				// Counts records, not physical lines: lines consumed by checkEnter while rejoining
				// belong to the same record.
				num++;
			}
			if (num == 0) {
				throw new BusinessException("文件为空");
			}
		} finally {
			reader.close();
			in.close();
		}

		return file;
	}

	/**
	 * 检查特殊字段字符 1.检查换行符 数据中是否存在换行符
	 * 
	 * @param fieldNum
	 *            字段的数量
	 * @param reader
	 * @param line
	 */
	private void checkEnter(int fieldNum, BufferedReader reader, String line)
			throws IOException {
		String tab = "\t";
		String next = null;
		String[] values = null;
		if (StringUtils.isEmpty(line) || "\\.".equals(line)) {// 空字符或者shape结束的标志符，表格数据已经读取完毕
			return;
		}
		// The large limit keeps trailing empty fields, so an empty last column still counts toward
		// fieldNum.
		values = line.split(tab, 9999);
		// 数据中的换行符对比
		while (values.length < fieldNum) {
			next = reader.readLine();
			if (next == null) {
				// 数据读取完毕后，数据长度还是小于规定数据长度，抛出异常
				throw new BusinessException("数据中含有错误的换行符或TAB！" + line);
			}
			line += next;
			values = line.split(tab, 9999);
		}

		if (values.length > fieldNum) {
			// TAB错误情况，需要用户修改后才能成功
			throw new BusinessException("数据中含有错误的换行符或TAB！" + line);
		}
	}

	/**
	 * 检查空间是否合法
	 * 
	 * @param line
	 */
	private void checkGeometry(String line)  {
		int tabIndex = -1;
		int splitIndex = -1;
		String lastValue = null;
		// Only the text after the last tab is examined; a line without a tab, without the prefix
		// or without ";" is not checked. Example: "SRID=4326;POINT(1 2)" yields the WKT "POINT(1
		// 2)".
		tabIndex = line.lastIndexOf("\t");
		if (tabIndex != -1) {
			lastValue = line.substring(tabIndex + 1);
			if (lastValue.startsWith(GEOM_FIELD_PREFIX)) {
				splitIndex = lastValue.indexOf(";");
				if (splitIndex != -1) {
					String wkt = lastValue.substring(splitIndex + 1,
							lastValue.length());
					GarralinWkt gwkt = new GarralinWkt(wkt);
					if(!gwkt.isValid())
						throw new GeometryInvalidException(line);
				}
			}
		}
	}
}
