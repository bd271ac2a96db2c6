CREATE EXTENSION IF NOT EXISTS postgis;

CREATE TABLE IF NOT EXISTS tbime_custom_data (
    f_id bigserial PRIMARY KEY,
    f_name varchar(255),
    f_type varchar(10),
    f_access text,
    f_meta_data text,
    f_status integer,
    f_source integer,
    f_srid integer,
    f_geometry_type varchar(50),
    f_geometry_field varchar(100),
    f_center varchar(100),
    f_zoom integer,
    f_thumb text,
    f_userid bigint,
    f_res_id varchar(100),
    f_create_time timestamp,
    f_update_time timestamp
);

CREATE TABLE IF NOT EXISTS tbime_custom_region (
    f_code varchar(20) PRIMARY KEY,
    f_province varchar(100),
    f_city varchar(100),
    f_county varchar(100),
    f_town varchar(100),
    f_village varchar(100),
    f_level integer,
    f_text varchar(255),
    f_shape geometry(MultiPolygon, 4326)
);
