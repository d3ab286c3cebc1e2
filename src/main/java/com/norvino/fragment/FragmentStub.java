/*
 * Empty final class with no members, fields or methods.
 */
package com.norvino.fragment;

public final class FragmentStub {
}
