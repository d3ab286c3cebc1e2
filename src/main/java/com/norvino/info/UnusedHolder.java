/*
 * Declares an empty final class with no fields or methods.
 */
package com.norvino.info;

public final class UnusedHolder {
}
