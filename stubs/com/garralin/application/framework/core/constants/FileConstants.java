/*
 * Stand-in for the maker's application framework, which no registry serves: file constants.
 */
package com.garralin.application.framework.core.constants;

public class FileConstants {

    /**
     * Bytes of a line end.
     */
    public static final int ENTER_LENGTH = System.lineSeparator().length();
}
