/*
 * Response envelope in which success leaves code at the int default 0, so 0 marks success, and
 * sets msg to success; data may be null.
 */
package com.syvono.server.common;

import lombok.Data;

/**
 * @Description 接口统一返回
 **/

@Data
public class McR {

    private int code;

    private String msg;

    private Object data;

    public static McR success() {
        return success(null);
    }

    public static McR success(Object data) {
        McR r = new McR();
        r.setMsg("success");
        r.setData(data);
        return r;
    }
}
