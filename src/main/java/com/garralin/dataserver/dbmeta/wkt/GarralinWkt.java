/*
 * Wraps a WKT string and reads its geometry type from the text before the first parenthesis or
 * space. It checks that the type is known and that the text has enough separators for that type.
 */
package com.garralin.dataserver.dbmeta.wkt;

import com.garralin.application.framework.core.constants.GeometryConstants;

public class GarralinWkt {
	private String wkt;
	private final Integer type;  	
	private final int pointsNum=0;
	public GarralinWkt(String wkt) {
		if(wkt==null || "".equals(wkt)){
			throw new NullPointerException("wkt字符串不能为空！");
		}
		this.wkt=wkt;
        // A string with neither a parenthesis nor a space is taken whole as the type.
        int index = wkt.indexOf("(");
        if (index == -1) {
            index = wkt.indexOf(" ");
        }
        //获得wkt第一个括号前的字符串
		String typeStr = index == -1 ? wkt : wkt.substring(0, index);
		typeStr = typeStr.trim();
		//获得类型
		this.type = GeometryConstants.getGeomType(typeStr);
	}
	
	public boolean isValid(){
		if(this.type==null || this.type==-1){//wkt类型错误
			return false;
		}
		return isPointsNumValid();
	}
	
	private boolean isPointsNumValid() {
		if(wkt.contains("EMPTY")){
			return true;
		}
		char[] value = wkt.toCharArray();
		int length = value.length;
		int num=0;
		// A line needs at least one comma (two points), and a polygon at least three, as in
		// "POLYGON((0 0,1 0,1 1,0 0))". Any other type needs one space. Any text containing
		// "EMPTY" passes.
		int minNum=0;
		char key = ',';
		if(type==GeometryConstants.LINE_TYPE){
			minNum = 1;
		}else if(type==GeometryConstants.POLYGON_TYPE){
			minNum = 3;
		}else {
			key = ' ';
		}
		for(int i=0;i<length;i++){
			if(value[i]==key){
				num++;
				if(num>=minNum){
					return true;
				}
			}
		}
		return false;
	}

	public Integer getType() {
		return type;
	}

	public String getWkt() {
		return wkt;
	}

	public void setWkt(String wkt) {
		this.wkt = wkt;
	}

	public int getPointsNum() {
		// pointsNum is always 0, so this returns the number of comma-separated pieces, for example
		// 2 for "LINESTRING(0 0,1 1)".
		if(0==pointsNum){
            String[] splitStr = wkt.split(",");
            return splitStr.length;
		}
		return 0;
	}
}
