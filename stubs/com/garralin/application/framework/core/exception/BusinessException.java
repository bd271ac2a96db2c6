/*
 * Stand-in for the maker's application framework, which no registry serves: a business error whose
 * message is shown to the user.
 */
package com.garralin.application.framework.core.exception;

public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
