/*
 * Reads the id and status of the given data records from tbime_custom_data with one parameterised
 * IN query. Ids with no row are simply absent from the result.
 */
package com.garralin.dataserver.mvc.service.impl;

import com.garralin.dataserver.mvc.service.ICheckStatusService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CheckStatusServiceImpl implements ICheckStatusService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public List<Map<String, Object>> checkDataStatus(Integer[] dataids) {
        int len = dataids.length;
        // An empty array returns null rather than an empty list, since "in (  )" would not be
        // valid SQL.
        if (len == 0) {
            return null;
        }
        // One placeholder per id, so three ids give "?,?,?". The values are bound by JDBC, not
        // spliced into the text.
        String[] holderArr = new String[dataids.length];
        for (int i = 0; i < len; i++) {
            holderArr[i] = "?";
        }
        String holder = StringUtils.join(holderArr, ",");
        String sql = "select f_id as dataid,f_status as status from tbime_custom_data where f_id in ( " + holder + " )";
        List<Map<String, Object>> data = jdbcTemplate.queryForList(sql, dataids);
        return data;
    }
}
