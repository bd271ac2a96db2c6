/*
 * Business exception whose message is the fixed geometry-field error text, prefixed by the target
 * when one is given.
 */
package com.garralin.dataserver.expetion;

import com.garralin.application.framework.core.exception.BusinessException;

public class GeometryInvalidException extends BusinessException {
    public static final String MSG = "空间字段错误";

    public GeometryInvalidException(String target){
        super(target == null?MSG:target+MSG);
    }
}
