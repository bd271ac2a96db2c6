package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.mvc.service.ICheckStatusService;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.manager.impl.TextVectorDataHandlerManager;
import com.garralin.dataserver.upload.impl.TextVectorDataUploadTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.transaction.support.TransactionTemplate;

public class FollowImportTest extends DataServerTestBase {

    static final String POINTS = "名称,x,y,数量\n甲,116.3,39.9,10\n乙,116.4,39.95,20\n";

    @Autowired
    private ICheckStatusService checkStatusService;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private ApplicationContext context;

    private final BlockingQueue<JSONObject> successes = new LinkedBlockingQueue<>();

    private final BlockingQueue<JSONObject> failures = new LinkedBlockingQueue<>();

    @Test
    public void callsBackOnSuccessAndFailure() throws Exception {
        TbimeCustomData done = upload(text("points.txt", POINTS)).upload();
        JSONObject success = successes.poll(30, TimeUnit.SECONDS);
        assertEquals("OK", success.getString("status"));
        JSONObject record = JSON.parseObject(success.getString("data"));
        assertEquals(done.getId(), record.getLong("id"));
        assertEquals(1, record.getIntValue("status"));

        TbimeCustomData broken = upload(text("points.txt", POINTS + "丙,116.5,39.99,多\n")).upload();
        assertEquals("{\"status\":\"FAILURE\"}", failures.poll(30, TimeUnit.SECONDS).toJSONString());
        assertEquals(2, awaitEnd(broken.getId()).getStatus());
        assertTrue(successes.isEmpty() && failures.isEmpty());

        Map<Long, Integer> statuses = new HashMap<>();
        for (Map<String, Object> row : checkStatusService.checkDataStatus(
                new Integer[] {done.getId().intValue(), broken.getId().intValue(), -1})) {
            statuses.put(((Number) row.get("dataid")).longValue(), (Integer) row.get("status"));
        }
        assertEquals(2, statuses.size());
        assertEquals(1, statuses.get(done.getId()));
        assertEquals(2, statuses.get(broken.getId()));
    }

    @Test
    public void refusesMissingFileBeforeImport() {
        long records = dataDao.count();
        assertEquals("上传文件不存在！/nowhere/points.txt", assertThrows(BusinessException.class,
                () -> upload(new File("/nowhere/points.txt")).upload()).getMessage());
        assertEquals(records, dataDao.count());
    }

    @Test
    public void importsMultipartFile() throws Exception {
        TextVectorDataHandlerManager manager = context.getBean(TextVectorDataHandlerManager.class);
        manager.init(new MockMultipartFile("file", "points.txt", "text/plain", POINTS.getBytes(StandardCharsets.UTF_8)),
                JSON.parseObject(String.format(TextVectorImportTest.META, 1), MetaBean.class));
        manager.start();
        TbimeCustomData data = awaitEnd(manager.getData().getId());
        assertEquals(1, data.getStatus());
        assertFalse(new File(manager.getWorkspace()).exists());
    }

    @Test
    public void updatesAndDeletesRecords() {
        Long first = dataDao.save(new TbimeCustomData()).getId();
        Long second = dataDao.save(new TbimeCustomData()).getId();
        jdbcTemplate.update("update tbime_custom_data set f_thumb = 'thumb.png', f_userid = 7 where f_id = ?", first);
        jdbcTemplate.update("update tbime_custom_data set f_userid = 8 where f_id = ?", second);

        dataDao.setStatus(first, 1);
        transactionTemplate.executeWithoutResult(status -> dataDao.setResId(first, "res-1"));
        assertEquals(1, dataDao.findById(first).get().getStatus());
        assertEquals("res-1", jdbcTemplate.queryForObject("select f_res_id from tbime_custom_data where f_id = ?", String.class, first));
        assertEquals("thumb.png", dataDao.getThumb(first));
        assertNull(dataDao.getThumb(second));

        transactionTemplate.executeWithoutResult(status -> dataDao.delete(Arrays.asList(first, second), 7L));
        assertFalse(dataDao.findById(first).isPresent());
        assertTrue(dataDao.findById(second).isPresent());
    }

    private TextVectorDataUploadTask upload(File file) {
        return new TextVectorDataUploadTask(file, String.format(TextVectorImportTest.META, 1), successes::add, failures::add);
    }
}
