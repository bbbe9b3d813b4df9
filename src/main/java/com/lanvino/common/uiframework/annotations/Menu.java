package com.lanvino.common.uiframework.annotations;

import android.support.annotation.MenuRes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The options menu a screen shows in its toolbar; -1 selects the menu by {@link #name()} instead.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Menu {
    @MenuRes
    int value() default -1;

    String name() default "";
}
