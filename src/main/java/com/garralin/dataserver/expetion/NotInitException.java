/*
 * Business exception whose message is the fixed failed-initialisation text, prefixed by the target
 * when one is given.
 */
package com.garralin.dataserver.expetion;

import com.garralin.application.framework.core.exception.BusinessException;

public class NotInitException extends BusinessException {

    public static final String MSG = "未能正确初始化";

    public NotInitException(String target){
        super(target == null?MSG:target+MSG);
    }
}
