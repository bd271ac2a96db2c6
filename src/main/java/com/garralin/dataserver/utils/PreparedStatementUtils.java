/*
 * Binds each given value to the prepared statement by position, the first value to parameter 1,
 * then runs the query. The caller keeps ownership of the statement and the returned ResultSet.
 */
package com.garralin.dataserver.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class PreparedStatementUtils {
    public static ResultSet executeQuery(PreparedStatement ps, Object[] paras) throws SQLException {
        for(int i=0;i<paras.length;i++){
            ps.setObject(i+1,paras[i]);
        }
        return ps.executeQuery();
    }

    public static ResultSet executeQuery(PreparedStatement ps, List paras) throws SQLException {
        int length=paras.size();
        for(int i=0;i<length;i++){
            ps.setObject(i+1,paras.get(i));
        }
        return ps.executeQuery();
    }
}
