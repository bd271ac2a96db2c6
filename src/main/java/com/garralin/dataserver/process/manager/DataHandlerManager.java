/*
 * Abstract base holding the state that one load of a file into the database shares across a chain
 * of DataHandlers. That state is the file, the handler list, field metadata, SQL text, table name,
 * metadata bean, saved data record, JDBC connection and a collector. Subclasses implement both
 * init methods to link the chain and mark themselves ready, and start to run it. generateTableName
 * and createWorkSpace are called by the subclasses' init methods. Handlers read and change this
 * state through the getters and setters.
 */
package com.garralin.dataserver.process.manager;

import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.bean.meta.MetaBean;
import com.garralin.dataserver.process.collector.Collector;
import com.garralin.dataserver.process.handler.DataHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public abstract class DataHandlerManager {

    protected File file;//需要入库文件

    protected List<DataHandler> handlerChain;//处理流程

    protected List<Field> fieldsList;//数据字段元数据

    /**
     * Nothing here builds this text; it holds only what setSql stores.
     */
    protected String sql;

    protected Object result;

    protected int index;

    protected String tableName;

    protected MetaBean meta;

    /**
     * Subclasses create and save this record in init; the engine aspect reads its id to build a
     * path.
     */
    protected TbimeCustomData data;

    /**
     * Null until setConn is called; the subclasses' start rolls it back on failure only when it is
     * non-null.
     */
    protected Connection conn;

    /**
     * 初始化标记位，当且仅当初始化完成时才能正常开始入库操作
     */
    protected boolean isInit = false;

    /**
     * 工作空间目录
     */
    protected String filePath = System.getProperty("java.io.tmpdir");

    /**
     * 当前执行程序的工作目录
     */
    protected String workspace;

    /**
     * 收集器，在跑完指定流程后收集各种有效信息
     */
    protected Collector collector;

    protected String registerId;

    /**
     * Stays 0 unless setProcessIndex changes it.
     */
    protected int processIndex = 0;//默认为0

    /**
     * UTF-8 until setEncoding replaces it.
     */
    private String encoding = "UTF-8";

    /**
     * An Integer, so it stays null until setSepType is called.
     */
    private Integer sepType;

    /**
     * Must be called before start; the subclasses fail start with NotInitException otherwise.
     */
    public abstract void init(File file, MetaBean meta);

    /**
     * Subclasses copy the upload into a new workspace directory, then pass the copy to init(File).
     */
    public abstract void init(MultipartFile file, MetaBean meta) throws IllegalStateException, IOException;

    /**
     * 对文件正式进行处理
     */
    public abstract void start() throws Exception;

    /**
     * 生成入库表名称
     */
    public abstract String generateTableName();

    /**
     * 生成工作空间目录
     */
    public abstract File createWorkSpace(MultipartFile file) throws IllegalStateException, IOException;

    /*===========================getter or setter===========================*/

    public Object getResult() {
        // Null until setResult is called.
        return result;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public List<DataHandler> getHandlerChain() {
        return handlerChain;
    }

    public void setHandlerChain(List<DataHandler> handlerChain) {
        this.handlerChain = handlerChain;
    }

    public List<Field> getFieldsList() {
        return fieldsList;
    }

    public void setFieldsList(List<Field> fieldsList) {
        this.fieldsList = fieldsList;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public MetaBean getMeta() {
        return meta;
    }

    public void setMeta(MetaBean meta) {
        this.meta = meta;
    }

    public TbimeCustomData getData() {
        return data;
    }

    public void setData(TbimeCustomData data) {
        this.data = data;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public Collector getCollector() {
        return collector;
    }

    public void setCollector(Collector collector) {
        this.collector = collector;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public int getProcessIndex() {
        return processIndex;
    }

    public void setProcessIndex(int processIndex) {
        this.processIndex = processIndex;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Integer getSepType() {
        return sepType;
    }

    public void setSepType(Integer sepType) {
        this.sepType = sepType;
    }
}
