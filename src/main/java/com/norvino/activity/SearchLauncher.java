/*
 * Declares a final, memberless class that cannot be subclassed and carries no behavior.
 */
package com.norvino.activity;

public final class SearchLauncher {
}
