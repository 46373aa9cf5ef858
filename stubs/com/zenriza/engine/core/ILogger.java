/*
 * Declares one debug call and two warn calls, one of which also takes the exception.
 */
package com.zenriza.engine.core;

/**
 * Stand-in for the host engine's logger, which is not part of this project: only the methods
 * that OAuth2Utils calls.
 */
public interface ILogger {

	void debug(String message);

	void warn(String message, Exception e);

	void warn(String message);

}
