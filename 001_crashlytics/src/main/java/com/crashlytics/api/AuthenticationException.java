/*
 * Checked exception that carries only a message; many WebApi methods declare it alongside
 * IOException.
 */
package com.crashlytics.api;

public class AuthenticationException extends Exception {

  public AuthenticationException(final String msg) {
    super(msg);
  }
}
