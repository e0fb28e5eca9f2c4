/*
 * Builds raw HashMaps from comma-separated key lists and reads typed values out of untyped maps.
 */
package com.syvono.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description Map工具
 **/

public class UtilMap {

    /**
     * 按位置组装Map，keys以逗号分隔
     */
    public static Map map(String keys, Object... values) {
        Map map = new HashMap();
        String[] keyArr = keys.split(",");
        // Keys are trimmed and matched to values by position, so "a, b" works. Keys must not
        // outnumber values, extra values are ignored, and a repeated key keeps the later value.
        for (int i = 0; i < keyArr.length; i++) {
            map.put(keyArr[i].trim(), values[i]);
        }
        return map;
    }

    /**
     * 从source中按fromKeys取值，按位置写入keys
     */
    public static Map map(String keys, String fromKeys, Map source) {
        // Each trimmed fromKey is looked up in source, and the value is stored under the key at
        // the same position; a missing source key stores null.
        return map(keys, Arrays.stream(fromKeys.split(",")).map(key -> source.get(key.trim())).toArray());
    }

    public static String getString(Map map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public static float getFloat(Map map, String key) {
        // String.valueOf turns a missing value into "null", which throws NumberFormatException
        // rather than giving 0.
        return Float.parseFloat(String.valueOf(map.get(key)));
    }

    public static long getLong(Map map, String key) {
        // A missing key fails in the same way as in getFloat.
        return Long.parseLong(String.valueOf(map.get(key)));
    }
}
