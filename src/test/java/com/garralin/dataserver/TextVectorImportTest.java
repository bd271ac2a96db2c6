/*
 * Checks the text-vector import from start to finish. Each test uploads a delimited text file with
 * a JSON field description, either through the upload service or through a
 * TextVectorDataUploadTask. It then takes the stored record from awaitEnd for the upload's id and
 * reads the created table back through jdbcTemplate. Bad files are refused at upload time: a
 * malformed number or a short row gives a BusinessException naming the row and column, and a file
 * name that is not .txt gives an IOException.
 */
package com.garralin.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.application.framework.core.context.SpringContextHolder;
import com.garralin.dataserver.mvc.service.ITextVectorDataService;
import com.garralin.dataserver.process.handler.IDataHandler;
import com.garralin.dataserver.upload.impl.TextVectorDataUploadTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class TextVectorImportTest extends DataServerTestBase {

    /**
     * Field description shared by the tests. The %d is the separator code, which the tests fill
     * with 1 for comma text and 3 for tab text. xIndex and yIndex point at the x and y fields by
     * their zero-based index.
     */
    static final String META = "{\"name\":\"points\",\"fields\":[{\"name\":\"名称\",\"type\":\"String\",\"index\":0},"
            + "{\"name\":\"x\",\"type\":\"Number\",\"index\":1},{\"name\":\"y\",\"type\":\"Number\",\"index\":2},"
            + "{\"name\":\"数量\",\"type\":\"Number\",\"index\":3}],\"xIndex\":1,\"yIndex\":2,\"sepType\":%d}";

    /**
     * A header plus three data rows: the second has a decimal quantity and the third has negative
     * coordinates.
     */
    static final String CONTENT = "名称,x,y,数量\n甲,116.3,39.9,10\n乙,116.4,39.95,20.5\n丙,-70.25,-33.5,30\n";

    @Autowired
    private ITextVectorDataService textService;

    @Test
    public void importsPointText() throws Exception {
        // The task is built directly here with its last two arguments null. The other tests go
        // through the service instead.
        TbimeCustomData data = awaitEnd(new TextVectorDataUploadTask(text("points.txt", CONTENT),
                String.format(META, 1), null, null).upload().getId());

        assertEquals(1, data.getStatus());
        assertEquals(4326, data.getSrid());
        assertEquals("POINT", data.getGeometryType());
        // Each generated column name maps to its header name, and the import adds geom and gid
        // (shown as 主键).
        assertEquals(JSON.parseObject("{\"mc\":\"名称\",\"x\":\"x\",\"y\":\"y\",\"sl\":\"数量\",\"geom\":\"geom\",\"gid\":\"主键\"}"),
                JSON.parseObject(data.getAlias()));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select mc, sl::text, st_astext(geom) as wkt from " + data.getTableName() + " order by gid");
        assertEquals(3, rows.size());
        assertEquals("甲", rows.get(0).get("mc"));
        assertEquals("POINT(116.3 39.9)", rows.get(0).get("wkt"));
        assertEquals("20.5", rows.get(1).get("sl"));
        assertEquals("POINT(-70.25 -33.5)", rows.get(2).get("wkt"));
        // The imported table must carry exactly one GiST index.
        assertEquals(1, gistIndexes(data.getTableName()));
    }

    @Test
    public void importsTabSeparatedText() throws Exception {
        String content = "名称\tx\ty\t数量\n甲\t116.3\t39.9\t10\n乙\t116.4\t39.95\t20\n";
        TbimeCustomData data = awaitEnd(textService.upload(text("points.txt", content), String.format(META, 3)).getId());

        assertEquals(1, data.getStatus());
        assertEquals("POINT(116.4 39.95)", jdbcTemplate.queryForObject(
                "select st_astext(geom) from " + data.getTableName() + " where mc = '乙'", String.class));
    }

    @Test
    public void refusesBadNumbersAndFiles() throws Exception {
        assertEquals("第2行,第3列不是合法值！", refusal("甲,116.3,abc,10"));
        assertEquals("第2行,第2列不是合法值！", refusal("甲,05,39.9,10"));
        assertEquals("第2行,第2列不是合法值！", refusal("甲,-.5,39.9,10"));
        assertEquals("第2行,第2列不是合法值！", refusal("甲,-05,39.9,10"));
        assertEquals("第2行,第3列不是合法值！小数中不得含有多个小数点", refusal("甲,116.3,39.9.1,10"));
        assertEquals("第2行,第2列不是合法值！小数最后一位不能为:.", refusal("甲,116.,39.9,10"));
        // A row with its last value missing is reported at column 3, and so is the same row with
        // no line end, passed straight to the service below.
        assertEquals("第2行,第3列不是合法值！", refusal("甲,116.3,39.9"));
        assertEquals("第2行,第2列不是合法值！", refusal("甲,11a.3,39.9,10"));
        assertEquals("第2行,第3列不是合法值！", assertThrows(BusinessException.class, () -> textService.upload(
                text("points.txt", "名称,x,y,数量\n甲,116.3,39.9"), String.format(META, 1))).getMessage());
        // Only the .txt extension is accepted, so the same header under a .csv name fails with an
        // IOException rather than a BusinessException.
        assertEquals("不支持非txt格式的文件", assertThrows(IOException.class,
                () -> textService.upload(text("points.csv", "名称,x,y,数量\n"), String.format(META, 1))).getMessage());
    }

    @Test
    public void namesEveryColumnApart() throws Exception {
        // "ab" and "AB" clash once case is ignored, and "%" cannot stand as a column name, so the
        // import has to rename both.
        String meta = "{\"name\":\"points\",\"fields\":[{\"name\":\"ab\",\"type\":\"String\",\"index\":0},"
                + "{\"name\":\"AB\",\"type\":\"String\",\"index\":1},{\"name\":\"%\",\"type\":\"String\",\"index\":2},"
                + "{\"name\":\"x\",\"type\":\"Number\",\"index\":3},{\"name\":\"y\",\"type\":\"Number\",\"index\":4}],"
                + "\"xIndex\":3,\"yIndex\":4,\"sepType\":1}";
        TbimeCustomData data = awaitEnd(textService.upload(text("points.txt", "ab,AB,%,x,y\na,b,c,116.3,39.9\n"), meta).getId());

        assertEquals(1, data.getStatus());
        // "AB" becomes ab2 because ab is already taken, and "%" becomes zd.
        assertEquals(JSON.parseObject("{\"ab\":\"ab\",\"ab2\":\"AB\",\"zd\":\"%\",\"x\":\"x\",\"y\":\"y\",\"geom\":\"geom\",\"gid\":\"主键\"}"),
                JSON.parseObject(data.getAlias()));
    }

    @Test
    public void handlersPassTheirFileOn() throws Exception {
        File file = text("points.txt", CONTENT);
        // The handler bean named textFileChecker must return a file equal to the one it was given.
        assertEquals(file, ((IDataHandler) SpringContextHolder.getBean("textFileChecker")).handle(file));
    }

    /**
     * Puts the row under the comma header with a trailing line end, uploads it with separator code
     * 1, and returns the message of the BusinessException the upload must throw.
     */
    private String refusal(String row) throws Exception {
        return assertThrows(BusinessException.class, () -> textService.upload(
                text("points.txt", "名称,x,y,数量\n" + row + "\n"), String.format(META, 1))).getMessage();
    }
}
