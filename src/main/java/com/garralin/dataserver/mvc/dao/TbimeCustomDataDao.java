/*
 * Spring Data repository for TbimeCustomData records keyed by Long id. Besides the inherited CRUD
 * and specification queries, it adds four JPQL queries: read one record's thumbnail, delete the
 * listed ids owned by a user, and set the status or resource id of one record. Of the modifying
 * queries, only setStatus opens its own transaction; delete and setResId depend on one begun by
 * the caller.
 */
package com.garralin.dataserver.mvc.dao;

import com.garralin.dataserver.mvc.dto.TbimeCustomData;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TbimeCustomDataDao extends CrudRepository<TbimeCustomData, Long>, JpaSpecificationExecutor<TbimeCustomData> {
	/**
	 * 取得缩略图
	 * @param id
	 * @return
	 */
	@Query(value = "select thumb from TbimeCustomData u where u.id=?1 ") 
	public String getThumb(Long id);
	
	/**
	 * 删除指定用户的数据
	 * @param ids
	 * @param userId
	 */
	@Modifying
	@Query(value = "delete from TbimeCustomData u where u.id in ?1 and userid = ?2 ")
	public void delete(List<Long> ids,Long userId);
	
	/**
	 * 更新id为?1状态为?2
	 * @param id
	 * @param status
	 */
	@Transactional
	@Modifying
	@Query(value = "update TbimeCustomData u set f_status = ?2 where f_id = ?1 ")
	public void setStatus(Long id,Integer status);

	/**
	 * 更新id为?1f_res_id为?2
	 * @param id
	 * @param resId
	 */
	@Modifying
	@Query(value = "update TbimeCustomData u set f_res_id = ?2 where f_id = ?1 ")
	public void setResId(Long id,String resId);
}
