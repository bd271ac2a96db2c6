/*
 * Accepts a file only when ".txt" appears anywhere in its name, ignoring case, so "data.TXT"
 * passes. Otherwise it throws an IOException; on success it returns the same File for the next
 * step.
 */
package com.garralin.dataserver.process.handler.checker.impl;

import com.garralin.dataserver.process.handler.checker.DataChecker;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @ClassName: TextFileChecker
 * @Description: txt文件校验器，检查文件名是否合法
 */
@Component
@Scope("prototype")
public class TextFileChecker extends DataChecker {

    @Override
    public File check(File file) throws ZipException, IOException {
        String fileOrgName = file.getName();
        if (fileOrgName.toLowerCase().lastIndexOf(".txt") == -1) {
            throw new IOException("不支持非txt格式的文件");
        }
        return  file;
    }

}
