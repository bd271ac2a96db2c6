DELETE FROM tbime_custom_region WHERE f_code IN ('420000', '420100', '420500');
INSERT INTO tbime_custom_region (f_code, f_province, f_city, f_level, f_text, f_shape) VALUES
    ('420000', '湖北省', NULL, 1, '湖北省', ST_GeomFromText('MULTIPOLYGON(((108 29, 116 29, 116 33, 108 33, 108 29)))', 4326)),
    ('420100', '湖北省', '武汉市', 2, '湖北省武汉市', ST_GeomFromText('MULTIPOLYGON(((113.7 29.9, 115 29.9, 115 31.3, 113.7 31.3, 113.7 29.9)))', 4326)),
    ('420500', '湖北省', '宜昌市', 2, '湖北省宜昌市', ST_GeomFromText('MULTIPOLYGON(((110 29.9, 112 29.9, 112 31.5, 110 31.5, 110 29.9)))', 4326))
