/*
 * Spring AOP aspect on every insertBatch method of classes in the handler.engine package and its
 * subpackages. doAfter runs after each call, whether it returns or throws, and reads the watch
 * flag from the target's manager metadata. doThrowing runs only when insertBatch throws an
 * Exception, and builds a path from the manager's package path and the data record id.
 */
package com.garralin.dataserver.process.log;

import com.garralin.dataserver.mvc.dto.TbimeCustomData;
import com.garralin.dataserver.process.handler.DataHandler;
import com.garralin.dataserver.process.handler.engine.DatabaseEngine;
import com.garralin.dataserver.process.manager.DataHandlerManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DataEngineLog {

    @Pointcut("execution(* com.garralin.dataserver.process.handler.engine..*.insertBatch(..))")
    private void DataEngineLog() {
    }

    @After("DataEngineLog()")
    public void doAfter(JoinPoint pjp) {
        // The cast needs the advised target to be a DatabaseEngine; any other class matched by the
        // pointcut raises ClassCastException here.
        DatabaseEngine obj = (DatabaseEngine) pjp.getTarget();
        DataHandlerManager manager = obj.getManager();
        boolean isWatch = manager.getMeta().getWatch();
        if (!isWatch) {
            return;
        }

    }

    @AfterThrowing(value = "DataEngineLog()", throwing = "e")
    public void doThrowing(JoinPoint joinPoint, Exception e) {
        DataHandler obj = (DataHandler) joinPoint.getTarget();
        DataHandlerManager manager = obj.getManager();
        TbimeCustomData data = manager.getData();
        // For example, package path "pkg" and record id 12 give "/pkg/12".
        String path = "/" + manager.getMeta().getPackagePath() + "/" + data.getId();
    }

}
