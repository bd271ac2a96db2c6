package com.garralin.dataserver.mvc.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.application.framework.core.exception.BusinessException;
import com.garralin.dataserver.dbmeta.bean.access.VectorDataAccessBean;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * 自定义数据：每个入库的图层一条记录，access中记录其所在的数据库、表和视图
 */
@Entity
@Table(name = "tbime_custom_data")
public class TbimeCustomData {

    /**
     * 入库完成
     */
    public static final Integer COMPLETED = 1;

    /**
     * 入库失败
     */
    public static final Integer FAILED = 2;

    /**
     * Zoom is always kept within 1..18.
     */
    private static final int MIN_ZOOM = 1;

    private static final int MAX_ZOOM = 18;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "f_id")
    private Long id;

    @Column(name = "f_name")
    private String name;

    /**
     * "1" marks region data.
     */
    @Column(name = "f_type")
    private String type;

    /**
     * JSON of a VectorDataAccessBean.
     */
    @Column(name = "f_access")
    private String access;

    /**
     * JSON {"alias":{...}}.
     */
    @Column(name = "f_meta_data")
    private String metaData;

    /**
     * 0 while importing, then COMPLETED or FAILED.
     */
    @Column(name = "f_status")
    private Integer status;

    @Column(name = "f_source")
    private Integer source;

    @Column(name = "f_srid")
    private Integer srid;

    @Column(name = "f_geometry_type")
    private String geometryType;

    @Column(name = "f_geometry_field")
    private String geometryField;

    @Column(name = "f_center")
    private String center;

    @Column(name = "f_zoom")
    private Integer zoom;

    @Column(name = "f_thumb")
    private String thumb;

    @Column(name = "f_userid")
    private Long userid;

    @Column(name = "f_res_id")
    private String resId;

    @Column(name = "f_create_time")
    private Date createTime;

    @Column(name = "f_update_time")
    private Date updateTime;

    /**
     * Parses access afresh on every call, so getters always see the current JSON. Null access
     * yields an empty bean whose getters return null.
     */
    private VectorDataAccessBean accessBean() {
        return access == null ? new VectorDataAccessBean() : JSON.parseObject(access, VectorDataAccessBean.class);
    }

    public String getAddress() {
        return accessBean().getAddress();
    }

    public String getUser() {
        return accessBean().getUser();
    }

    public String getPassword() {
        return accessBean().getPassword();
    }

    public String getViewName() {
        return accessBean().getViewName();
    }

    /**
     * 物理表名
     */
    public String getRealTableName() {
        return accessBean().getTableName();
    }

    /**
     * 查询用的表名：有视图时为视图名，否则为物理表名
     */
    public String getTableName() {
        VectorDataAccessBean bean = accessBean();
        // An empty viewName counts as no view.
        return StringUtils.isNotEmpty(bean.getViewName()) ? bean.getViewName() : bean.getTableName();
    }

    public String getAlias() {
        // Null when metaData is null; otherwise the "alias" value as text.
        return metaData == null ? null : JSON.parseObject(metaData).getString("alias");
    }

    /**
     * 依据数据范围计算中心点和地图级别，范围为空时不变
     */
    public void setLevelAndZoom(String extentWkt) {
        // Null WKT leaves center and zoom unchanged; malformed WKT throws BusinessException.
        if (extentWkt == null) {
            return;
        }
        Envelope envelope;
        try {
            envelope = new WKTReader().read(extentWkt).getEnvelopeInternal();
        } catch (ParseException e) {
            throw new BusinessException("数据范围错误：" + extentWkt);
        }
        // Stored as "x,y" text.
        this.center = envelope.centre().x + "," + envelope.centre().y;
        double size = Math.max(envelope.getWidth(), envelope.getHeight());
        // Levels halve from 360 units per tile. A 10-wide extent gives log2(36) = 5.17, so level
        // 5. A 360-wide extent gives 0, clamped to 1. A single point (size 0) gives 18.
        int level = size == 0 ? MAX_ZOOM : (int) Math.floor(Math.log(360 / size) / Math.log(2));
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

    public String getGeometryField() {
        return geometryField;
    }

    public void setGeometryField(String geometryField) {
        this.geometryField = geometryField;
    }

    public String getCenter() {
        return center;
    }

    public Integer getZoom() {
        return zoom;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
