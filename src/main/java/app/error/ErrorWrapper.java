/*
 * Final Error subclass whose only constructor passes its message to Error.
 */
package app.error;

/**
 * Error class
 */
public final class ErrorWrapper extends Error {
  public ErrorWrapper(String str) {
    super(str);
  }
}
