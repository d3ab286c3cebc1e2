/*
 * Declares an empty final class with no fields or methods.
 */
package com.norvino.json;

public final class EmptyJsonHolderB {
}
