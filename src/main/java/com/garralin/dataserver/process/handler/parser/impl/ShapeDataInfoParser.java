/*
 * Turns an uploaded shapefile archive into a SQL load file and a field list for the next handler
 * in the chain. parse fills the manager's data record, unzips the archive into the manager's
 * workspace, reads the SRID from a .prj file, runs a batch script that writes temp.sql, then reads
 * that file's header to build the Field list and count the header's bytes. The results are stored
 * on the shared DataHandlerManager: the data record (name, access JSON, srid, alias metadata,
 * geometry type), the field list and the header length. release must run before parseSrid and
 * translate2SqlFile, and parseFieldsInfo must finish before parse hands headerLength to the
 * manager.
 */
package com.garralin.dataserver.process.handler.parser.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.constants.ConfigConstants;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.bean.GeometryField;
import com.garralin.dataserver.dbmeta.bean.access.VectorDataAccessBean;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.handler.parser.DataInfoParser;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.ShapeDataHandlerManager;
import com.garralin.dataserver.process.projection.ProjectionManager;
import com.garralin.dataserver.process.projection.exception.ProjectNotFoundException;
import com.garralin.dataserver.utils.DbFieldNameTranslater;
import com.garralin.dataserver.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ShapeDataInfoParser extends DataInfoParser {

	/**
	 * The encoding passed to the conversion script; translate2SqlFile switches it to GBK after a
	 * failed UTF-8 run, and the change stays on this instance for any later call.
	 */
	private String encoding = "UTF-8";

	/**
	 * The byte count of temp.sql from its first line through the COPY line, set by parseFieldsInfo
	 * and copied to the manager by parse.
	 */
	private Long headerLength;

	@Override
	public File handle(File file) throws Exception {
		File nextFile = parse(file);
		// The SQL file, not the uploaded archive, is what the next handler receives.
		return next(nextFile);
	}

	@Override
	public File parse(File file) throws Exception {
		DataHandlerManager manager = getManager();
		MetaBean meta = manager.getMeta();
		TbimeCustomData data = parseMetaData(manager, meta);
		manager.setData(data);

		// release checks that the folder exists, so parseSrid does not return its -1 here.
		File shpFolder = release(file);

		int srid = parseSrid(shpFolder);
		data.setSrid(srid);
		manager.setData(data);

		// The folder is passed in already unzipped, so translate2SqlFile does not call release a
		// second time.
		File sqlFile = translate2SqlFile(shpFolder, srid);

		List<Field> fields = parseFieldsInfo(sqlFile);

		manager.setFieldsList(fields);
		((ShapeDataHandlerManager) manager).setHeaderLength(this.headerLength);
		return sqlFile;
	}

	/**
	 * Fills the manager's existing data record in place and returns it. The access JSON uses the
	 * configured storage connection when the meta address is null or empty, and the meta's own
	 * address, user and password otherwise.
	 */
	public TbimeCustomData parseMetaData(DataHandlerManager manager, MetaBean meta) {
		TbimeCustomData data = manager.getData();
		data.setName(meta.getName());

		VectorDataAccessBean access = new VectorDataAccessBean();
		access.setTableName(manager.getTableName());
		access.setViewName(data.getViewName());
		if (StringUtils.isEmpty(meta.getAddress())) {
			access.setAddress(ConfigConstants.storage_pgUrl);
			access.setUser(ConfigConstants.storage_pgUsername);
			access.setPassword(ConfigConstants.storage_pgPassword);
		} else {
			access.setAddress(meta.getAddress());
			access.setUser(meta.getUser());
			access.setPassword(meta.getPassword());
		}
		data.setAccess(JSON.toJSONString(access));
		data.setStatus(0);
		data.setSource(0);
		return data;
	}

	/**
	 * Accepts either an unzipped folder or an archive, which it unzips first.
	 */
	public File translate2SqlFile(File file, int srid) throws Exception {
		File shpFolder = null;
		if (file.isDirectory()) {
			shpFolder = file;
		} else {
			shpFolder = release(file);
		}

		String tableName = getManager().getTableName();

		InputStream in = null;
		BufferedReader bufferedReader = null;
		Process process = null;
		try {
			// 1.将.shp转换为.sql
			Collection<File> listFiles = FileUtils.listFiles(shpFolder, FileFilterUtils.suffixFileFilter("shp"),
					TrueFileFilter.INSTANCE);
			// Only the first .shp found anywhere under the folder is used; if there is none,
			// next() throws NoSuchElementException.
			File shp = renameShapeFiles(listFiles.iterator().next(), shpFolder);
			String sqlPath = shp.getParent() + File.separator + "temp.sql";
			String shpPath = shp.getAbsolutePath();

			// 调用shp2sql.bat脚本，生成sql文件
			String curPath = Thread.currentThread().getContextClassLoader().getResource("").getPath();
			// Drops the leading slash of a Windows resource path, e.g. "/C:/app/classes/" becomes
			// "C:/app/classes/".
			curPath = curPath.substring(1);
			System.out.println("*************" + curPath);
			System.out.println("*************" + System.getProperty("user.dir"));
			System.out.println("*************" + this.getClass().getResource("").getPath());
			String shp2pgURL = "\"" + curPath + "com/garralin/dataserver/process/bat/shp2sql.bat\"";
			// The quotes added above are stripped, and URL escapes decoded, before the existence test.
			File cmdFile = new File(URLDecoder.decode(shp2pgURL.substring(1, shp2pgURL.length() - 1), "utf-8"));
			if (!cmdFile.exists()) {
				// When the script is not beside the classes, it is taken from bin under the
				// working directory.
				shp2pgURL = System.getProperty("user.dir") + File.separator + "bin\\shp2sql.bat";
			}
			String shp2pgCmd = URLDecoder.decode(shp2pgURL, "utf-8");
			// The script receives, in order, the shp path, the output SQL path, the table name,
			// the srid and the encoding.
			ProcessBuilder builder = new ProcessBuilder(shp2pgCmd, shpPath, sqlPath, tableName, "" + srid, encoding);
			// stderr is merged into stdout, so an error message can also end up as the last line
			// read below.
			builder.redirectErrorStream(true);
			process = builder.start();
			in = process.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(in));
			String line = null;

			String result = null;
			while ((line = bufferedReader.readLine()) != null) {
				result = line;
				System.out.println(line);
			}

			File sqlFile = new File(sqlPath);
			// result is the last line the script printed; it stays null if the script printed
			// nothing.
			if (!sqlFile.exists() || sqlFile.length() == 0 || result != null && result.contains("Unable to convert data")) {
				// A failure with GBK (or any encoding other than UTF-8) deletes the unzipped files
				// and stops. A failure with UTF-8 retries once with GBK.
				if (!"UTF-8".equals(encoding)) {
					FileUtils.deleteDirectory(shpFolder);
					throw new BusinessException("shape文件解析失败，请检查！");
				}

				bufferedReader.close();
				in.close();
				process.destroy();

				// UTF-8转换失败时改用GBK重试
				this.encoding = "GBK";
				// On the retry, renameShapeFiles finds the files already named temp.* and moves
				// nothing.
				return translate2SqlFile(shpFolder, srid);
			}

			return sqlFile;
		} finally {
			if (null != bufferedReader) {
				bufferedReader.close();
			}
			if (null != in) {
				in.close();
			}
			if (null != process) {
				process.destroy();
			}
		}

	}

	/**
	 * 将shp及其同名附属文件统一命名为temp.*，放到工作目录下，供脚本调用
	 */
	private File renameShapeFiles(File shp, File folder) throws IOException {
		// Moves every file in the .shp file's directory that shares its base name, e.g. roads.shp,
		// roads.dbf and roads.prj, to folder/temp.shp, temp.dbf and temp.prj, replacing any
		// existing target. Files already at their target are skipped. The returned path keeps the
		// original extension's case.
		String baseName = FilenameUtils.getBaseName(shp.getName());
		File[] parts = shp.getAbsoluteFile().getParentFile().listFiles();
		if (parts != null) {
			for (File part : parts) {
				if (!part.isFile() || !baseName.equals(FilenameUtils.getBaseName(part.getName()))) {
					continue;
				}
				File target = new File(folder, "temp." + FilenameUtils.getExtension(part.getName()));
				if (part.getCanonicalFile().equals(target.getCanonicalFile())) {
					continue;
				}
				FileUtils.deleteQuietly(target);
				FileUtils.moveFile(part, target);
			}
		}
		return new File(folder, "temp." + FilenameUtils.getExtension(shp.getName()));
	}

	/**
	 * 解析字段信息
	 * 
	 * @param sqlFile
	 * @throws IOException
	 */
	private List<Field> parseFieldsInfo(File sqlFile) throws IOException {
		TbimeCustomData data = getManager().getData();

		List<Field> fieldsList = new ArrayList<>();
		List<String> fieldsNameList = new ArrayList<>();

		List<String> lineList = new ArrayList<>();
		InputStream in = new FileInputStream(sqlFile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line = null;
		Field field = null;
		int num = 0;
		long headerLength = 0L;
		// Each line adds its UTF-8 byte length plus these 2 bytes, which assumes CRLF line
		// endings; e.g. "name varchar(50)," adds 17 + 2 = 19.
		int enterLength = "\r\n".getBytes().length;
		String addGeomSql = null;
		try {
			while ((line = reader.readLine()) != null) {
				num++;
				// Counted in UTF-8, as the reader decodes the file.
				headerLength += line.getBytes("UTF-8").length;
				headerLength += enterLength;
				if (num <= 3) {
					continue;
				}
				if (num > 4) {
					lineList.add(line);

					// 解析字段
					field = getFieldNameFromLine(line);
					fieldsList.add(field);
					fieldsNameList.add(field.getName());
				}
				// The line that ends the loop has already been parsed as a field, which is why
				// getFieldNameFromLine strips endings such as ");".
				if (line.contains(";")) {
					break;
				}
			}

			DbFieldNameTranslater translater = new DbFieldNameTranslater(fieldsList);
			translater.translate();

			// 设置字段别名
			JSONObject metaData = new JSONObject();
			JSONObject alias = translater.getAlias();
			// gid is given the alias 主键 (primary key), although it is not in fieldsList.
			alias.put("gid", "主键");
			metaData.put("alias", alias);
			data.setMetaData(metaData.toJSONString());

			String addPkSql = reader.readLine();
			headerLength += addPkSql.getBytes("UTF-8").length;
			headerLength += enterLength;

			addGeomSql = reader.readLine();
			headerLength += addGeomSql.getBytes("UTF-8").length;
			headerLength += enterLength;

			String copyLine = reader.readLine();
			headerLength += copyLine.getBytes("UTF-8").length;
			headerLength += enterLength;

			this.headerLength = headerLength;
		} finally {
			reader.close();
			in.close();
		}

		// When there is no geometry statement, the line read as addGeomSql is already the COPY
		// line.
		if (addGeomSql.startsWith("COPY")) {
			throw new BusinessException("缺少空间字段，上传失败!");
		}

		// 设置空间类型
		String[] splits = addGeomSql.split(",");
		// In a line such as "SELECT AddGeometryColumn('','t','geom','4326','MULTIPOLYGON',2);",
		// the fifth comma-separated token is "'MULTIPOLYGON'", and the quotes are stripped for the
		// data record. The GeometryField keeps the quoted form.
		String geometryType = splits[4];
		data.setGeometryType(geometryType.substring(1, geometryType.length() - 1));

		// 添加空间字段
		GeometryField geomField = new GeometryField();
		geomField.setName("geom");
		geomField.setType("GEOMETRY");
		geomField.setGeometryType(geometryType);
		fieldsList.add(geomField);

		return fieldsList;
	}

	private Field getFieldNameFromLine(String line) {
		Field field = new Field();
		// Splits on single spaces: token 0 is the name and token 1 the PostgreSQL type. Trailing
		// punctuation is trimmed, e.g. "numeric(10,2))" becomes "numeric(10,2)" and
		// "varchar(50));" becomes "varchar(50)".
		String[] strs = line.split(" ");
		String fieldName = strs[0];
		String pgType = strs[1];
		String fieldType = null;

		if (pgType.endsWith(",")) {
			pgType = pgType.substring(0, pgType.length() - 1);
		} else if (pgType.endsWith("))")) {
			pgType = pgType.substring(0, pgType.length() - 1);
		} else if (pgType.endsWith("));")) {
			pgType = pgType.substring(0, pgType.length() - 2);
		} else if (pgType.endsWith(");")) {
			pgType = pgType.substring(0, pgType.length() - 2);
		}

		// Types with none of these substrings, such as date, are left with a null type.
		if (pgType.contains("int")) {
			fieldType = "INTEGER";
		} else if (pgType.contains("float") || pgType.contains("numeric")) {
			fieldType = "FLOAT";
		} else if (pgType.contains("varchar")) {
			fieldType = "STRING";
		}

		// 处理shp字段名为英文双引号时出现的错误
		if (fieldName.startsWith("\"") && fieldName.endsWith("\"")) {
			fieldName = fieldName.substring(1, fieldName.length() - 1);
		}
		field.setName(fieldName);
		field.setType(fieldType);
		field.setPgType(pgType);
		return field;
	}

	/**
	 * Returns -1 only for a null or missing folder. Otherwise it searches subfolders too, uses the
	 * first .prj found, reads it in the platform charset, and lets ProjectionManager.verify turn
	 * its text into the SRID.
	 */
	public int parseSrid(File shpFolder) throws Exception {
		if (null == shpFolder || !shpFolder.exists()) {
			return -1;
		}

		Collection<File> listFiles = FileUtils.listFiles(shpFolder, FileFilterUtils.suffixFileFilter("prj"),
				TrueFileFilter.INSTANCE);

		if (listFiles.isEmpty()) {
			throw new ProjectNotFoundException("缺少.prj文件!");
		}

		File prj = listFiles.iterator().next();
		String prjContent = FileUtils.readFileToString(prj);
		int srid = ProjectionManager.verify(prjContent);
		return srid;
	}

	/**
	 * Unzips the archive into the workspace path held by the manager and returns that path as a
	 * folder, failing if it does not exist afterwards.
	 */
	public File release(File file) throws Exception {
		String unzipFile = getManager().getWorkspace();

		// 解压
		ZipUtils.uncompressWithoutFolder(file, unzipFile);

		File shpFolder = new File(unzipFile);

		if (!shpFolder.exists()) {
			throw new BusinessException("文件解压失败!");
		}

		return shpFolder;
	}

}
