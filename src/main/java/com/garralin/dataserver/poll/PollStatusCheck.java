/*
 * Waits on a pool thread for one data record to finish processing, then reports the outcome
 * through one of two callbacks. The constructor fetches the status and query services from the
 * Spring context. run calls pollCheckStatus, which sleeps 3 s per round and asks the status
 * service about the single id. Status 1 ends polling as complete and status 2 ends it as failed.
 * On completion getData loads the record's metadata and hands it to the success callback;
 * otherwise the failed callback receives a JSON object whose status is "FAILURE".
 */
package com.garralin.dataserver.poll;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.context.SpringContextHolder;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.complete.UploadCallback;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.ICheckStatusService;
import com.garralin.dataserver.mvc.service.IQueryDataService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollStatusCheck implements Runnable{

	private final Logger logger = LoggerFactory.getLogger(PollStatusCheck.class);
	
	private final Long dataid;

	private ICheckStatusService checkStatusService;
	
	private IQueryDataService queryService;

	public static final String RESPONSE_STATUS_FAILURE = "FAILURE";

	public static final Integer PROCESS_SUCCESS = 1;
	public static final Integer PROCESS_FAILED = 2;

	protected UploadCallback success;
	protected UploadCallback failed;

	public PollStatusCheck(long dataid, UploadCallback success,
			UploadCallback failed) {
		this.dataid = dataid;
		this.success = success;
		this.failed = failed;
		this.checkStatusService = SpringContextHolder
				.getBean(ICheckStatusService.class);
		this.queryService = SpringContextHolder
				.getBean(IQueryDataService.class);
	}

	public void run() {
		JSONObject meta = null;
		boolean complete = pollCheckStatus(dataid);
		if (complete) {
			meta = getData(dataid);
			success.execute(meta);
		} else {
			meta = new JSONObject();
			meta.put("status", RESPONSE_STATUS_FAILURE);
			failed.execute(meta);
		}
	}

	private boolean pollCheckStatus(long dataid) {
		boolean complete = false;
		Integer status = 0;
		// The status service takes an array of ids, so the long id is cast to int to fit the
		// one-element Integer array.
		Integer[] dataids = { (int) dataid };
		int failedNum = 0;
		// Only rounds that throw count toward the failure limit; rounds whose statuses are neither
		// 1 nor 2 simply repeat after another sleep.
		while (!complete) {
			// An interrupted sleep lands in the outer catch and counts as one failed round, the
			// same as a service error.
			try {
				// 休眠3s
				Thread.sleep(3000L);
				List<Map<String,Object>> result = null;
				try{
					result = checkStatusService.checkDataStatus(dataids);
				}catch(Exception e){
					// Any service error is rewrapped here and caught by the outer catch below, so
					// it costs one failed round instead of ending the thread.
					throw new BusinessException("轮询结果错误");
				}
				// A null result throws inside the try and also counts as a failed round. Any map
				// with status 1 marks completion, but a status of 2 in any map returns false at
				// once.
				for (Map<String,Object> map : result) {
					status = (Integer) map.get("status");
				    if (PROCESS_SUCCESS.equals(status)) {
				        complete = true;
				    }else if (PROCESS_FAILED.equals(status)) {
				          return false;
					}
				}
			} catch (Exception e) {
				// Counts failed rounds only: the sixth failure stops polling.
				failedNum++;
				logger.error("第" + failedNum + "次轮询上传任务进度失败...", e);
				if (failedNum > 5) {
					logger.error("轮询上传任务进度失败超过5次...停止轮询", e);
					return false;
				}
			}
		}
		return complete;
	}

	/**
	 * Returns null when the metadata query throws; otherwise returns status "OK" with the metadata
	 * serialized to a JSON string under "data", not nested as an object.
	 */
	private JSONObject getData(long dataid) {
		TbimeCustomData metaData = null;
		try {
			metaData = queryService.getMetaData(dataid);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		JSONObject result = new JSONObject();
		result.put("status", "OK");
		result.put("data", JSON.toJSONString(metaData));
		logger.info(JSON.toJSONString(metaData));
		return result;
	}
	
	
}
