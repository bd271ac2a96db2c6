package com.garralin.dataserver.mvc.service;

import com.garralin.dataserver.mvc.dto.TbimeCustomData;

import java.util.List;
import java.util.Map;

public interface IQueryDataService {
	/**
	 * 查询数据
	 * @param id 数据ID
	 * @param key 关键字过滤条件
	 * @param index 页码，从0开始
	 * @param size 每页记录个数
	 * @return 所属要素列表
	 * @throws Exception
	 */
	Map<String, Object> getData(Long id, String key,Long index, Long size) throws  Exception;
	
	/**
	 * 获取图斑详细信息
	 * @param dataid 数据ID
	 * @param field 字段名
	 * @param wkt 空间过滤范围
	 * @return 图斑详细信息
	 */
	Map<String, Object> getPointDatas(String dataid, String field, String wkt) throws Exception;
	/**
	 * 获取所有的区划级别
	 * @param regionDataId 区划数据ID
	 * @return 所属区划级别列表
	 * @throws Exception
	 */
	List<Integer> getStatisLevelsById(String regionDataId) throws Exception;
	/**
	 * 根据区划级别，取得符合条件的所有区划信息
	 * @param regionDataId 区划数据ID
	 * @param level 区划级别
	 * @throws Exception
	 */
	List<Map<String,Object>> getRegionDatasByLevel(String regionDataId,Integer level) throws  Exception;
	/**
	 * 取得统计值
	 * @param id 数据ID
	 * @param field 字段名
	 * @param num 分级数量
	 * @return 统计值
	 * @throws Exception
	 */
	Map<String, Object>  getFieldLevels(Long id, String field, Integer num) throws Exception;
	
	/**
	 * 取得指定字段的不重复值
	 * @param id 数据ID
	 * @param field 字段名
	 * @return 字段的不重复值
	 * @throws Exception
	 */
	List<String> getFieldDistinct(Long id, String field) throws Exception;
	/**
	 * 取得数据源信息
	 * @param id 数据ID
	 * @return 数据源信息
	 * @throws Exception
	 */
	Map<String, Object> getMetaDataById(Long id) throws Exception;

	/**
	 * Runs the given SQL against the database named by dburl.
	 */
	List query(String sql,String dburl) throws Exception;
	
	TbimeCustomData getMetaData(Long id);
	
}
