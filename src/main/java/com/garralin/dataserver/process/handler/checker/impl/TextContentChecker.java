/*
 * Checks a delimited text file before import by scanning it one character at a time after its
 * header line, tracking the row, the column and the position inside the current field. check takes
 * the expected column count from the header, picks the separator character from the manager's
 * sepType, and asks getFieldType for each column's type as the scan moves along. Only NUMERIC
 * columns before the last header column get the per-character number rules. Any violation goes
 * through throwError, which always throws a BusinessException naming the row and column, so the
 * first bad value stops the scan. On success the same File is returned unchanged.
 */
package com.garralin.dataserver.process.handler.checker.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.bean.Field;
import com.garralin.dataserver.dbmeta.reflector.SepTypeReflector;
import com.garralin.dataserver.process.handler.checker.DataChecker;
import com.garralin.dataserver.process.manager.DataHandlerManager;
import com.garralin.dataserver.process.manager.impl.TextVectorDataHandlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * @ClassName: TextContentChecker
 * @Description: 逐行校验数据内容是否合法
 */
@Component
@Scope("prototype")
public class TextContentChecker extends DataChecker{
    /**
     * Stays null unless the manager is a TextVectorDataHandlerManager; when set, getFieldType
     * compares each column against it before it looks at the metadata type.
     */
    private Integer xIndex = null;
    private Integer yIndex = null;
    private List<Field> fieldsList = new ArrayList<>();
    @Override
    public File check(File file) throws ZipException, IOException {
        //是自定义坐标导入，初始化坐标序号
        DataHandlerManager manager = getManager();
        if(manager instanceof TextVectorDataHandlerManager){
            TextVectorDataHandlerManager textManager = (TextVectorDataHandlerManager) manager;
            xIndex = textManager.getxIndex();
            yIndex = textManager.getyIndex();
        }
        fieldsList = manager.getMeta().getFields();
        int sepCar = 0x00;

        int sepType = manager.getSepType();
        // sepType 1 selects a comma, 2 selects a space, and any other value falls back to tab.
        if (sepType == 1) {
            sepCar = 0x2C; // 逗号
        } else if (sepType == 2) {
            sepCar = 0x20; // 空格
        } else {
            sepCar = 0x09; // 制表符
        }
        // 读入文件
        InputStream in = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int rowIndex = 0;
        int colIndex = 0;
        int fieldCharIndex = 0;
        int pointSize = 0;
        int lastChar  = 0;
        Integer[] fieldChars = new Integer[3];
        try {
            // The header line sets the expected column count; a file with no lines fails on line 1.
            String title = reader.readLine();
            if (title == null) {
                throwError(-1, 0, "");
            }
            String[] titleArr = title.split(SepTypeReflector.getSep(sepType));
            int titleSize = titleArr.length;
            int chr = 0;
            String fieldType = getFieldType(0);

            // Reads one char at a time so a bad value is reported with its exact row and column; a
            // last row without a line break ends at the end of the file.
            int lastRead = 0x0A;
            // When read returns -1 but the previous character was not a line break, the assignment
            // chr = 0x0A (true because 10 > 0) feeds one synthetic newline. On the next pass
            // lastRead is 0x0A, so the loop ends.
            label :while ((chr = reader.read()) != -1 || lastRead != 0x0A && lastRead != 0x0D && (chr = 0x0A) > 0) {
                lastRead = chr;
                if (chr == 0x0A || chr == 0x0D) {
                    // Consecutive break characters, such as the LF of a CRLF pair or a blank line,
                    // are skipped without counting a row.
                    if (lastChar == 0x0A || lastChar == 0x0D) {
                        lastChar = chr;
                        continue label;
                    }
                    // A row must end in the last column: with a three-column header, titleSize is
                    // 3, so the break must come after exactly two separators (colIndex 2).
                    if (colIndex != titleSize - 1) {
                        throwError(rowIndex, colIndex, "");
                        continue label;
                    }
                    // A NUMERIC value may not end in '-' or '.', so "12." fails when its row ends.
                    if ("NUMERIC".equals(fieldType) && (lastChar==0x2D || lastChar==0x2E)) {
                        throwError(rowIndex, colIndex,"小数最后一位不能为:"+String.valueOf((char)lastChar));
                    }
                    colIndex = 0;
                    rowIndex++;
                    fieldCharIndex = 0;
                    pointSize = 0;
                    lastChar = chr;
                    fieldType = getFieldType(colIndex);
                    continue label;
                }
                if (chr == sepCar) {
                    if("NUMERIC".equals(fieldType) && (lastChar==0x2D || lastChar==0x2E)){
                        throwError(rowIndex, colIndex,"小数最后一位不能为:"+String.valueOf((char)lastChar));
                    }else{
                        colIndex++;
                        fieldCharIndex = 0;
                        pointSize = 0;
                        lastChar = 0x00;
                    }
                    fieldType = getFieldType(colIndex);
                    continue label;
                }

                // The last header column and every column whose type is not NUMERIC are not
                // checked character by character.
                if ((colIndex >= titleSize - 1) || !"NUMERIC".equals(fieldType)) {
                	continue label;
                }
                // A number starts with '-' or a digit. After a leading '0' only '.' may follow,
                // after '-' only a digit, and "-0" must be followed by '.'. So "0.5" and "-0.5"
                // pass, while "01", "-.5" and "-05" are rejected.
                if (fieldCharIndex == 0) {
                    if (chr == 0x2D || 0x30 <= chr && chr <= 0x39) {
                        fieldChars[0] = chr;
                    } else {
                        throwError(rowIndex, colIndex, "");
                    }
                } else if (fieldCharIndex == 1) {
                    if (chr == 0x2E || 0x30 <= chr && chr <= 0x39) {
                        if (fieldChars[0] == 0x30) {
                            if (chr == 0x2E) {
                                /* ignore */
                            } else {
                                throwError(rowIndex, colIndex, "");
                            }
                        }
                        if (fieldChars[0] == 0x2D) {
                            if ( 0x30 <= chr && chr <= 0x39) {
                                /* ignore */
                            } else {
                                throwError(rowIndex, colIndex, "");
                            }
                        }
                        fieldChars[1] = chr;
                    } else {
                        throwError(rowIndex, colIndex, "");
                    }
                } else if (fieldCharIndex == 2) {
                    if (fieldChars[0] == 0x2D) {
                        if (fieldChars[1] == 0x30) {
                            if (chr == 0x2E) {
                                /* ignore */
                            } else {
                                throwError(rowIndex, colIndex, "");
                            }
                        }
                    }
                }
                // From the third char on, a digit or a single decimal point.
                if (fieldCharIndex >= 2) {
                    if (chr == 0x2E) {
                        // pointSize also counts a point taken as the second character, so "1.2.3"
                        // is rejected at its second point with the multiple-points message.
                        if (pointSize > 0) {
                            throwError(rowIndex, colIndex, "小数中不得含有多个小数点");
                        }
                    } else if (0x30 <= chr && chr <= 0x39) {
                        /* ignore */
                    } else {
                        throwError(rowIndex, colIndex, "");
                    }
                }
                lastChar = chr;
                if (chr == 0x2E) {
                    pointSize ++;
                }
                fieldCharIndex++;

            }
        }  finally {
            reader.close();
            in.close();
        }
        return file;
    }


    /**
     * 按列索引获取字段类型
     * @param colIndex
     * @return
     */
    private String getFieldType(Integer colIndex) {
        // Columns matching the x or y index are reported NUMERIC. Any column at or beyond the last
        // metadata field is STRING. Every other column takes its field's pg type upper-cased, so
        // "numeric" becomes "NUMERIC".
        if(colIndex==xIndex||colIndex==yIndex){
            return "NUMERIC";
        }
        if(colIndex>=fieldsList.size()-1){
            return "STRING";
        }
        return fieldsList.get(colIndex).getPgType().toUpperCase();
    }

    /**
     * 抛出异常
     *
     * @param rowIndex
     * @param colIndex
     */
    private void throwError(Integer rowIndex, Integer colIndex, String msg) throws RuntimeException {
        // Reported rows are 1-based and count the header: rowIndex 0 with colIndex 2 yields row 2,
        // column 3, and the empty-file call with -1 yields row 1.
        throw new BusinessException("第" + (rowIndex + 2) + "行,第" + (colIndex + 1) + "列不是合法值！"+msg);
    }
}
