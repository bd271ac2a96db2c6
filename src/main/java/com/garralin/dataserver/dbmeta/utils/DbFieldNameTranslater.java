/*
 * Turns a list of original column names into short identifier-style names and records an alias map
 * from each new name back to its source. Each name is reduced by getFieldName, then made unique by
 * getUniqueFieldName against repeatMap. Both repeatMap and alias live as long as the object, so a
 * second translate() call treats the first call's names as taken. getAlias only reflects names
 * after translate() has run.
 */
package com.garralin.dataserver.dbmeta.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;

public class DbFieldNameTranslater {
    /**
     * Every issued name maps to 1. A base name also maps to the highest numeric suffix tried for
     * it, so the next duplicate continues from there.
     */
    private final Map<String, Integer>  repeatMap;
    private final List<String> fieldsList;//原始字段名称list


    private JSONObject alias=null;

    public DbFieldNameTranslater(List<String> fieldsList) {
        this.repeatMap=new HashMap<>();
        this.fieldsList = fieldsList;
        alias=new JSONObject();
    }

    /**
     * 转换列名
     * @return 转换后的列名列表
     */
    public List<String> translate(){
        List<String> newFieldNameList = new ArrayList<>();
        int len = fieldsList.size();

        String pinyinOri=null;
        String pinyin = null;
        String field=null;

        alias.put("gid","主键");
        for (int i = 0; i < len; i++) {
            field=fieldsList.get(i);
            pinyinOri=getFieldName(field);
            pinyin=getUniqueFieldName(pinyinOri,i);
            repeatMap.put(pinyin,1);
            newFieldNameList.add(pinyin);

            alias.put(pinyin, field);
        }
        return newFieldNameList;
    }

    public String getAlias() {
        return alias.toJSONString();
    }

    /**
     * 将汉字转换为拼音首字母，保留字母和数字，跳过其他字符，最长20个字符
     * @param oriName
     * @return
     */
    public static String getFieldName(String oriName){
    	StringBuilder result=new StringBuilder();
    	char charAt;
    	int len=oriName.length();
    	// Example: "road name(1)" keeps its letters and digits and drops the space and
    	// parentheses, giving "roadname1". A Han character in the range adds the first letter of
    	// its first pinyin reading.
    	for(int i=0;i<len;i++){
    		charAt = oriName.charAt(i);
			char nameChar=0;
			String[] strings;
    		//汉字
			if(charAt>=0x4E00 && charAt<=0x9FA5){
				 //如果是汉字
				strings = PinyinHelper.toHanyuPinyinStringArray(charAt);
				nameChar=strings[0].charAt(0);
			}else if(Character.isLetter(charAt) ||  Character.isDigit(charAt)){
				nameChar=charAt;
			}else{
                continue;
			}

			result.append(nameChar);
	        // Checked after each append, so the result never exceeds 20 characters.
	        if(result.length()>=20){
	        	break;
	        }
    	}

		String name = result.toString();
		// An empty result, for example from a name made only of symbols, is named "zd", the
		// initials of "字段".
		if(name.isEmpty()) {
			return "zd";
		}
		// Checked on the reduced name, so "1a" and "_1a" both fail while "a1" passes.
		if(Character.isDigit(name.charAt(0))) {
			throw new RuntimeException("字段名不能以数字开头！");
		}
        return result.toString();

    }

    private String getUniqueFieldName(String pinyinOri, int i) {
    	String pinyin = pinyinOri;
    	// Example: for ["mc", "mc", "mc2"], the second field first tries "mc2". checkRepeat sees
    	// that the third field reduces to "mc2", so the second field takes "mc3" and the third
    	// keeps "mc2".
    	while(repeatMap.containsKey(pinyin)){
    		pinyin=pinyinOri+(repeatMap.get(pinyinOri)+1);
    		repeatMap.put(pinyinOri, repeatMap.get(pinyinOri)+1);
    		//检查后续字段的pinyin中是否有相同的，如果有，将此字段的repeatIndex+1
    		while(checkRepeat(pinyin, i)){
    			pinyin=pinyinOri+(repeatMap.get(pinyinOri)+1);
        		repeatMap.put(pinyinOri, repeatMap.get(pinyinOri)+1);
    		}
    	}

    	return pinyin;
	}

    /**
     * 后续字段中是否有此字段名称
     * @param fieldName
     * @param index
     * @return
     */
	private boolean checkRepeat(String fieldName, int index) {
    	int size = this.fieldsList.size();
    	if(!StringUtils.isEmpty(fieldName) && size>index){
    		String field = null;
    		String name = null;
			for(int i=index+1;i<size;i++){
				field = this.fieldsList.get(i);
				name = getFieldName(field);
				if(fieldName.equals(name)){
					return true;
				}
			}
		}
		return false;
	}
}
