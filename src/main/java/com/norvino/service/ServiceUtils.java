/*
 * Declares an empty final class, which has no members and cannot be subclassed.
 */
package com.norvino.service;

public final class ServiceUtils {

}
