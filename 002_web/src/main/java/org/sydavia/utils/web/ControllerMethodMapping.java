package org.sydavia.utils.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Маппинг методов контроллера
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ControllerMethodMapping {
    /** Пути метода */
    String[] paths() default {""};

    /** HTTP методы */
    HttpMethod[] methods() default {HttpMethod.GET, HttpMethod.POST};
}
