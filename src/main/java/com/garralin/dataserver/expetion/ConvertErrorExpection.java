/*
 * Unchecked exception that carries only the message it is given.
 */
package com.garralin.dataserver.expetion;

public class ConvertErrorExpection extends RuntimeException {
	public ConvertErrorExpection(String msg) {
		super(msg);
	}
}
