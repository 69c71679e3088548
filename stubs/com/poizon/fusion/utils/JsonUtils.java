package com.poizon.fusion.utils;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in (stubs/) for the JSON helper of an outside library that no registry serves:
 * the two members the library calls, handing on to fastjson.
 */
public class JsonUtils {

    public static String serialize(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T deserialize(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
