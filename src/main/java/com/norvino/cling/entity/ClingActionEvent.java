/*
 * Immutable result of a cast action: the action name on success, or the error message on failure.
 */
package com.norvino.cling.entity;

/**
 * 投屏操作的结果，失败时带出错信息
 */
public class ClingActionEvent {
    private final String message;

    public ClingActionEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
