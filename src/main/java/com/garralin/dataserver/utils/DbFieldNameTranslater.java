/*
 * Turns database field names into short lowercase identifiers and records the mapping back to the
 * original names. translate() walks fieldsList in order and derives a name per field with
 * getFieldName. It makes that name unique using repeatMap and a look-ahead over later fields, then
 * renames each Field in place and stores the original name as its alias. alias keeps
 * new-to-original pairs and is read through getAlias or getAliasStr after translate.
 */
package com.garralin.dataserver.utils;

import com.alibaba.fastjson.JSONObject;
import com.garralin.dataserver.dbmeta.bean.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;

public class DbFieldNameTranslater {

    /**
     * A key present means the name is taken. For a base name, the value is the last numeric suffix
     * used, starting at 1 for the plain name.
     */
    private Map<String,Integer> repeatMap;
    private List<Field> fieldsList;
    private JSONObject alias = null;

    public DbFieldNameTranslater(List<Field> fieldsList){
        this.repeatMap= new HashMap<String,Integer>();
        this.fieldsList = fieldsList;
        // true makes the JSONObject keep insertion order, so alias lists fields in translate
        // order.
        this.alias=new JSONObject(true);
    }
    public List<Field> translate(){
        //修改字段名称
        int len = this.fieldsList.size();
        String pinyinOri=null,pinyin = null;
        String fieldName = null;
        Field field = null;
        for(int i=0;i<len;i++){
            field = this.fieldsList.get(i);
            fieldName = field.getName();
            // Lowercased before the uniqueness step, so names that differ in case only are numbered.
            pinyinOri=getFieldName(fieldName).toLowerCase();
            pinyin= getUniqueFieldName(pinyinOri,i);
            this.repeatMap.put(pinyin,1);
            alias.put(pinyin,fieldName);
            // Fields are changed in place, so the returned list is the same list given to the
            // constructor.
            field.setAlias(fieldName);
            field.setName(pinyin);
        }
        return this.fieldsList;
    }
    public String getAliasStr(){
        return this.alias.toJSONString();
    }
    public JSONObject getAlias(){
        return this.alias;
    }
    /**
     * Keeps letters and digits and replaces each character in 0x4e00–0x9fa5 by the first letter of
     * its first pinyin reading. It drops everything else and stops after 20 kept characters.
     */
    public static String getFieldName(String oriName){
        StringBuilder result = new StringBuilder();
        char charAt;
        char nameChar;
        int len=oriName.length();
        for(int i=0;i<len;i++){
            charAt=oriName.charAt(i);
            nameChar = 0;
            if(charAt >= 0x4e00 && charAt <= 0x9fa5){
                nameChar=PinyinHelper.toHanyuPinyinStringArray(charAt)[0].charAt(0);
            }else if(Character.isLetter(charAt) || Character.isDigit(charAt)){
                nameChar = charAt;
            }else{
                continue;
            }
            result.append(nameChar);
            if(result.length()>=20){
                break;
            }
        }
        String name=result.toString();
        // An input with no kept characters is named "zd", the initials of "字段".
        if(name.isEmpty()){
            return "zd";
        }
        // Checked after filtering, so a name such as "1abc" aborts the whole translate with a
        // RuntimeException.
        if(Character.isDigit(name.charAt(0))){
            throw new RuntimeException("字段名不能以数字开头！");
        }
        return result.toString();
    }
    /**
     * 保证字段名称唯一
     */
    private String getUniqueFieldName(String pinyinOri, int i) {
        String pinyin = pinyinOri;
        // Example: fields "a","a","a2" become "a","a3","a2". The second field first gets candidate
        // "a2", but checkRepeat sees that the later field derives "a2", so the counter moves on to
        // 3.
        while(this.repeatMap.containsKey(pinyin)){
            // Suffixes start at 2 because the plain name holds count 1, so "Name","name" become
            // "name" and "name2".
            pinyin=pinyinOri+(repeatMap.get(pinyinOri)+1);
            this.repeatMap.put(pinyinOri,this.repeatMap.get(pinyinOri)+1);
            while(checkRepeat(pinyin,i)){
                pinyin=pinyinOri+(repeatMap.get(pinyinOri)+1);
                this.repeatMap.put(pinyinOri,this.repeatMap.get(pinyinOri)+1);
            }
        }
        return pinyin;
    }
    /**
     * Compares a candidate, ignoring case, with the names that fields after index would derive.
     * Those fields still hold their original names because translate renames them in order.
     */
    private boolean checkRepeat(String fieldName,int index){
        int size=this.fieldsList.size();
        if(StringUtils.isEmpty(fieldName) || size <=index){
            return false;
        }
        Field field = null;
        String oldName = null;
        String name = null;
        for(int i=index+1;i<size;i++){
            field = this.fieldsList.get(i);
            oldName= field.getName();
            name=getFieldName(oldName);
            if(fieldName.equalsIgnoreCase(name)){
                return true;
            }
        }

        return false;
    }

}
