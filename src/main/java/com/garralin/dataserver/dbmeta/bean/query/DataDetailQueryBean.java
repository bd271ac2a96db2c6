package com.garralin.dataserver.dbmeta.bean.query;

/**
 *  数据分页查询条件
 **/
public class DataDetailQueryBean {

    /**
     * Zero-based: page 1 with rows 1 is the second row.
     */
    private Integer pageIndex;

    private Integer rows;

    /**
     * Null means no filtering; count then covers all rows.
     */
    private String keyWord;

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
