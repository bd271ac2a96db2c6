DROP VIEW IF EXISTS meta_points_v;
DROP VIEW IF EXISTS meta_points_novid;
DROP TABLE IF EXISTS meta_points;
DROP TABLE IF EXISTS meta_loose;
DROP TABLE IF EXISTS meta_twice;
DROP TABLE IF EXISTS meta_shapes;
CREATE TABLE meta_points (gid serial PRIMARY KEY, name text, num integer, geom geometry(Point, 4326));
INSERT INTO meta_points (name, num, geom) VALUES ('a', 1, 'SRID=4326;POINT(1 2)'), ('b', 2, 'SRID=4326;POINT(3 4)');
CREATE VIEW meta_points_v AS SELECT *, gid AS vid FROM meta_points;
CREATE VIEW meta_points_novid AS SELECT name FROM meta_points;
CREATE TABLE meta_loose (id serial PRIMARY KEY, geom geometry);
INSERT INTO meta_loose (geom) VALUES ('SRID=3857;LINESTRING(0 0, 1 1)');
CREATE TABLE meta_twice (id serial PRIMARY KEY, a geometry(Point, 4326), b geometry(Point, 4326));
CREATE TABLE meta_shapes (gid serial PRIMARY KEY, shape_name text, shape geometry(Point, 4326));
INSERT INTO meta_shapes (shape_name, shape) VALUES ('a', 'SRID=4326;POINT(1 2)');
CREATE SCHEMA IF NOT EXISTS meta_schema;
DROP TABLE IF EXISTS meta_schema.meta_nosrid;
CREATE TABLE meta_schema.meta_nosrid (id serial PRIMARY KEY, geom geometry);
INSERT INTO meta_schema.meta_nosrid (geom) VALUES ('POINT(1 2)')
