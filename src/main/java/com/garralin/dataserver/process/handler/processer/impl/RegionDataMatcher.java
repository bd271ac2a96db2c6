/*
 * Stamps each row of a custom region table with a code from tbime_custom_region, matched on the
 * row's filled region columns. process gets the data record, connection and field metadata from
 * the handler manager. It maps the manager's level indices to column names, builds one UPDATE per
 * level, runs them in order and commits. handle then passes the same file to the next handler.
 */
package com.garralin.dataserver.process.handler.processer.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.processer.DataProcesser;
import com.garralin.dataserver.process.manager.impl.RegionDataHandlerManager;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 行政区数据表中添加自定义行政区编码
 */
@Component
@Scope("prototype")
public class RegionDataMatcher extends DataProcesser {

	/**
	 * Region columns of tbime_custom_region, province first; position k pairs with the k-th custom
	 * column, so this order must match the level order used in getCustomRegionFields.
	 */
	private static List<String> regionFields ;
	static{
		regionFields = new ArrayList<String>();
		regionFields.add("f_province");
		regionFields.add("f_city");
		regionFields.add("f_county");
		regionFields.add("f_town");
		regionFields.add("f_village");
	}
	
	/**
	 * 行政区数据表中写入自定义行政区编码
	 */
	@Override
	public File process(File nameFile) throws Exception {
		
		RegionDataHandlerManager manager = (RegionDataHandlerManager) getManager();
		//自定义数据 实体bean
		TbimeCustomData data = manager.getData();
		//数据库连接
		Connection conn = manager.getConn();
		//自定义行政区表名称
		String tableName = data.getRealTableName();
		//自定义行政区表字段集合
		List<Field> fieldsList = manager.getMeta().getFields();
		//写入自定义行政区编码的sql语句集合
		List<String> sqlList = new ArrayList<String>();
		//自定义行政区表中包含行政区字段名称的集合
		List<String> customRegionFields = getCustomRegionFields(fieldsList);
		//自定义行政区表中所包含的行政区等级个数
		int level = customRegionFields.size();
		//sql语句中匹配条件集合
		List<String> matchConditions = new ArrayList<String>();
		//sql语句中更新条件集合
		List<String> updateConditions = new ArrayList<String>();
		
		// Shared prefix of every statement; its subquery is left open here and is closed by the
		// f_level condition added for each level.
		StringBuilder builder = new StringBuilder();
		//拼装sql的前半部分
		builder.append("update ");
		builder.append(tableName);
		builder.append(" t set ");
		builder.append("f_custom_region_code");
		builder.append("=");
		builder.append("( select f_code from tbime_custom_region o where ");
		
		String customField = null;
		String field = null;
		
		// Example with custom columns c1, c2: level 1 yields "... o.f_province like t.c1 ||'%' and
		// o.f_level = 1) where t.c1 is not null and t.c2 is null", and level 2 matches both
		// columns with f_level = 2 and needs both not null. So a row filled from province downward
		// is updated only by the statement for its deepest filled level.
		for(int i=1;i<level+1;i++){
			
			matchConditions.clear();
			updateConditions.clear();
			
			//拼装sql的中间部分(匹配条件)
			for(int j=1;j<i+1;j++){
				
				field =  regionFields.get(j-1);
				customField =  customRegionFields.get(j-1);
				matchConditions.add("o." + field + " like t." + customField +" ||'%'");
			}
			
			matchConditions.add("o.f_level = "+ i +") ");
			
			//拼装sql的中间部分(更新条件)
			for(int j=1;j<level+1;j++){
				
				
				customField =  customRegionFields.get(j-1);
				
				if(j>i){
					updateConditions.add("t." + customField + " is null");
				}else{
					updateConditions.add("t." + customField + " is not null");
				}
			}
	
			//拼装sql
			sqlList.add(builder.toString()
					+ StringUtils.join(matchConditions, " and ")
					+ " where "+ StringUtils.join(updateConditions, " and "));
			
		}
		
		int num = sqlList.size();
		Statement st = conn.createStatement();
		try {
			for(int i=0;i<num;i++){
				// Tabs and line breaks are stripped before each statement runs; statements execute
				// in level order on one Statement, which is closed even if one fails.
				sqlList.set(i, sqlList.get(i).trim().replace("\r","").replace("\n","").replace("\t",""));
				st.execute(sqlList.get(i));
			}
		} finally {
			st.close();
		}
		//提交事务
		conn.commit();
		return nameFile;
	}
	
	/**
	 * 获取自定义行政区表中包含行政区字段名称的集合
	 * @param fieldsList 自定义行政区表的字段集合
	 * @return 自定义行政区表中包含行政区字段名称的集合
	 */
	private List<String> getCustomRegionFields(List<Field> fieldsList){
		
		RegionDataHandlerManager manager = (RegionDataHandlerManager) getManager();
		
		List<String> customRegionFields = new ArrayList<String>();
		
		// Non-null indices are gathered from province to village, so a skipped level closes the
		// gap: with province and county set but city unset, the county column takes the second
		// slot and is matched against o.f_city.
		List<Integer> levelList = new ArrayList<Integer>();
		if(manager.getProvinceIndex()!=null)
			levelList.add(manager.getProvinceIndex());
		if(manager.getCityIndex()!=null)
			levelList.add(manager.getCityIndex());
		if(manager.getCountyIndex()!=null)
			levelList.add(manager.getCountyIndex());
		if(manager.getTownIndex()!=null)
			levelList.add(manager.getTownIndex());
		if(manager.getVillageIndex()!=null)
			levelList.add(manager.getVillageIndex());
		
		int levelNum = levelList.size();
		
		Integer index = null;
		String name = null;
		
		for(int i=0;i<levelNum;i++){
			index = levelList.get(i);
			name = fieldsList.get(index).getName();
			// An empty name in the first slot fails with a business error; one in a later slot
			// stops the scan and drops that level and every deeper one.
			if(index==null||StringUtils.isEmpty(name)){
				if(i==0){
					throw new BusinessException("缺少省级行政区划字段");
				}else{
					break;
				}
			}
			customRegionFields.add(name.toLowerCase());
		}
		
		return customRegionFields;
	}

	/**处理文件*/
	@Override
	public File handle(File file) throws Exception {
		
		File nameFile = process(file);
		
		return next(nameFile);
	}
	
}
