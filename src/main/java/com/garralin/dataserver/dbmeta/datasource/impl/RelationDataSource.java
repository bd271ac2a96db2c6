/*
 * Checks a JDBC database by opening a new connection on each call. The type code picks a driver
 * class from DbDriverDictionary, DriverManager connects with the stored address and credentials,
 * and a trivial select is run. The type code comes from the constructor or, when null, from the
 * address text. Both checks return true on success and turn any failure into a BusinessException,
 * so callers get an error, not false. The connection is closed in finally, and errors on close are
 * ignored.
 */
package com.garralin.dataserver.dbmeta.datasource.impl;

import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.constants.RelationDbTypeConstants;
import com.garralin.dataserver.dbmeta.datasource.IDataSource;
import com.garralin.dataserver.dbmeta.dictionary.DbDriverDictionary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationDataSource implements IDataSource {
    private final Logger logger = LoggerFactory.getLogger(RelationDataSource.class);

    protected String address;

    protected String user;

    protected String password;

    protected Integer dbType;

    public RelationDataSource(String address, String user, String password, Integer dbType) {
        this.address = address;
        this.user = user;
        this.password=password;
        // A null type is inferred from the URL, so the address must be non-null in that case. A
        // URL that matches nothing leaves dbType null.
        this.dbType = dbType == null ? matchDbType(): dbType;
    }

    @Override
    public boolean isValid(){
        Connection conn = null;
        try {
            // Loading the class registers the driver with DriverManager before the connection is
            // opened.
            Class.forName(DbDriverDictionary.getDriversStr(dbType));
            conn = DriverManager.getConnection(address, user, password);
            String sql = "select 1";
            // Oracle needs a FROM clause, so it queries the one-row dual table; the other
            // databases accept a bare select.
            if(this.dbType == RelationDbTypeConstants.DB_TYPE_ORACLE){
                sql = "select 1 from dual";
            }

            Statement stmt = conn.createStatement();
            stmt.execute(sql);

            ResultSet rs = stmt.getResultSet();
            rs.close();
            stmt.close();
            return true;
        } catch (Exception e) {
            logger.error("连接失败", e);
            String message = "连接失败，"+address;
            if(e instanceof PSQLException){
                message+="    原因：";
                message+=e.getMessage();
            }
            throw new BusinessException(message);
        }finally {
            try{
                if(conn!=null){
                    conn.close();
                }
            }catch (Exception e){

            }

        }
    }

    @Override
    public boolean isExist(String tableName) {
        Connection conn = null;
        try {
            Class.forName(DbDriverDictionary.getDriversStr(dbType));
            conn = DriverManager.getConnection(address, user, password);
            // Selecting from a missing table fails, and that failure becomes a BusinessException,
            // so this method never returns false.
            String sql = "select 1 from " + quoteTableName(conn, tableName);
            Statement stmt = conn.createStatement();
            stmt.execute(sql);

            ResultSet rs = stmt.getResultSet();
            rs.close();
            stmt.close();
            return true;
        } catch (Exception e) {
            logger.error("连接失败", e);
            String message = "连接失败，"+address;
            if(e instanceof PSQLException){
                message+="    原因：";
                message+=e.getMessage();
            }
            throw new BusinessException(message);
        }finally {
            try{
                if(conn!=null){
                    conn.close();
                }
            }catch (Exception e){

            }

        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getDbType() {
        return dbType;
    }

    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }

    /**
     * Quotes each dot-separated part of a name that may include a schema, using the database's
     * quote string. For example, public.my table becomes public."my table". Splitting with limit
     * -1 keeps empty parts, so a.b. ends with an empty quoted part "". If the driver reports a
     * blank quote string, which JDBC does when quoting is unsupported, a double quote is used.
     */
    private String quoteTableName(Connection conn, String tableName) throws java.sql.SQLException {
        String q = conn.getMetaData().getIdentifierQuoteString();
        if (q == null || q.trim().isEmpty()) {
            q = "\"";
        }
        String[] parts = tableName.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(quoteIdentifierPart(parts[i], q));
        }
        return sb.toString();
    }

    /**
     * A part is left bare if it starts with a letter or underscore and goes on with letters,
     * digits, _ or $. A part already wrapped in the quote, with no quote inside, is also kept as
     * is. Any other part has its inner quotes doubled and is wrapped, so ab"c becomes "ab""c".
     */
    private String quoteIdentifierPart(String part, String q) {
        boolean simple = !part.isEmpty() && (Character.isLetter(part.charAt(0)) || part.charAt(0) == '_');
        for (int i = 1; simple && i < part.length(); i++) {
            char c = part.charAt(i);
            simple = Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }
        if (simple) {
            return part;
        }
        if (part.length() >= 2 * q.length() && part.startsWith(q) && part.endsWith(q)
                && !part.substring(q.length(), part.length() - q.length()).contains(q)) {
            return part;
        }
        return q + part.replace(q, q + q) + q;
    }

    /**
     * Checks substrings in order, so a URL that contains postgresql wins over any later match.
     * Mongo has no case here and yields null.
     */
    private Integer matchDbType(){

        if(address.contains("postgresql")){
            return RelationDbTypeConstants.DB_TYPE_POSTGRES;
        }else if(address.contains("mysql")){
            return RelationDbTypeConstants.DB_TYPE_MYSQL;
        }else if(address.contains("oracle")){
            return RelationDbTypeConstants.DB_TYPE_ORACLE;
        }else if(address.contains("sqlite")){
            return RelationDbTypeConstants.DB_TYPE_SQLITE;
        }else{
            return null;
        }
    }
}
