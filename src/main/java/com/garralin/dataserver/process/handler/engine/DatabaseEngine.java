package com.garralin.dataserver.process.handler.engine;

import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.process.handler.DataHandler;

import java.io.BufferedReader;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.Iterator;

/**
 * @ClassName: DatabaseEngine
 * @Description: 文件入库执行引擎父类
 */
public abstract class DatabaseEngine extends DataHandler implements Runnable{
    /**
     * Static, so a change applies to every engine instance.
     */
    protected static int batch_size = 2000; // 默认单批次提交2000行数据
    protected File file;// 引擎处理的文件
    /**
     * Byte count of lines read so far, raised by readFieldsArray.
     */
    protected Long filePointer = 0L;
    protected Long dataLength = 0L;
    protected String description = "开始入库...";
    /**
     * 执行入库操作
     * @param file
     * @throws Exception
     */
    public abstract void excute(File file) throws Exception;
    /**
     * 插入一批数据
     * @param reader    流读取器
     * @param batchSize 每批次插入的数据条数
     * @param fieldsArray   字段元数据数组
     * @param ps    连接PreparedStatement
     * @return  返回插入结果，true:表示文件读完，false:表示没有读完
     * @throws Exception
     */
    public abstract boolean insertBatch(BufferedReader reader, int batchSize, Field[] fieldsArray,
                               PreparedStatement ps) throws Exception;
    /**
     * shape类型插入一批数据
     * @param it
     * @param batchSize
     * @param fieldsArray
     * @param ps
     * @return
     * @throws Exception
     */
    public abstract boolean insertBatch(Iterator it, int batchSize, Field[] fieldsArray,
                               PreparedStatement ps) throws Exception;
}
