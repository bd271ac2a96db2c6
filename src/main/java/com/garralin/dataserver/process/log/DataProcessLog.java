/*
 * Aspect on every handle method of classes under the handler package. doAround lets each call run
 * unchanged, and doThrowing is invoked whenever handle throws an Exception.
 */
package com.garralin.dataserver.process.log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DataProcessLog {

    @Pointcut("execution(* com.garralin.dataserver.process.handler..*.handle(..))")
    private void DataProcessLog() {
    }

    @Around(value = "DataProcessLog()")
    public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
        // Returning proceed's result keeps handle's return value, and its exceptions still reach
        // the caller.
        return pjp.proceed();
    }

    @AfterThrowing(value = "DataProcessLog()", throwing = "e")
    public void doThrowing(JoinPoint joinPoint, Exception e) {
    }

}
