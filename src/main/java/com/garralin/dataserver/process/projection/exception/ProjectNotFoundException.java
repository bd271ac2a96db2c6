package com.garralin.dataserver.process.projection.exception;

import com.garralin.application.framework.core.exception.BusinessException;

/**
 * 无法识别的坐标系
 */
public class ProjectNotFoundException extends BusinessException {

    /**
     * A BusinessException, so handlers catching that type catch this too.
     */
    public ProjectNotFoundException(String msg) {
        super(msg);
    }
}
