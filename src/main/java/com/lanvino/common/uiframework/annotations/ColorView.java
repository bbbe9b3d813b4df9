/*
 * Field annotation that recolorViews reads to get the background and foreground color settings, a
 * tag and an invert flag for the view stored in that field.
 */
package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface ColorView {
    ESetting back() default ESetting.ColorTransparent;

    ESetting fore() default ESetting.ColorTransparent;

    int tag() default -1;

    boolean inv() default false;
}
