/*
 * Calls the consumer only when the value is present: non-null, and for a String also non-empty, so
 * a string of spaces still counts as present.
 */
package com.jalriro.common.util;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ValueUtil {

    public static <E> void acceptIfPresent(E value, Consumer<E> consumer) {
        // 如果 value 是 String 类型，判断是否为空再放进去
        if (value instanceof String) {
            if (StringUtils.isNotEmpty((String) value)) {
                consumer.accept(value);
            }
        } else {
            // 其他类型，不为 null 就放进去
            if (value != null) {
                consumer.accept(value);
            }
        }
    }

}
