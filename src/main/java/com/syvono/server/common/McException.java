/*
 * Unchecked business exception. @ResponseStatus makes Spring answer 400 when it leaves a
 * controller, and assertAccessException throws it when the condition is true, as UtilMc.request
 * does for API errors.
 */
package com.syvono.server.common;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * @Description 业务异常，消息返回给调用方
 **/

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class McException extends RuntimeException {

    public McException(String message) {
        super(message);
    }

    public static void exceptionAccess(String message) {
        throw new McException(message);
    }

    /**
     * 条件成立时抛出异常
     */
    public static void assertAccessException(boolean condition, String message) {
        if (condition) {
            exceptionAccess(message);
        }
    }
}
