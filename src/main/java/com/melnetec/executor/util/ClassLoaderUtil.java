package com.melnetec.executor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.ClassUtils;

/**
 * 按类名加载类，支持数组类型名
 *
 */
public class ClassLoaderUtil {
    /**
     * Matches a dotted name followed by one or more "[]", e.g. "java.lang.String[][]" captures
     * "java.lang.String" and "[][]".
     */
    private static Pattern arrayPattern = Pattern.compile("^([\\w\\.]*)((?:\\[\\])+)$");

    public static Class<?> getClassFor(String className) throws ClassNotFoundException {
        // 如果是数组
        Matcher m = arrayPattern.matcher(className);
        if (m.find()) {
            String elementName = m.group(1);
            // Builds the JVM array descriptor, one "[" a dimension, e.g. "[[Ljava.lang.String;";
            // this only works for object element types, not primitives.
            return Class.forName(m.group(2).replace("[]", "[") + "L" + elementName + ";");
        }
        // 非数组; a primitive name such as "int" is resolved too
        Class<?> primitiveClass = ClassUtils.resolvePrimitiveClassName(className);
        return primitiveClass != null ? primitiveClass : Class.forName(className);
    }
}
