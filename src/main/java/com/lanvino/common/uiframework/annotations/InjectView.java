/*
 * Marks a field to receive the view with the given numeric id, looked up by
 * AnnotationParser.injectViews under the root view passed to it.
 */
package com.lanvino.common.uiframework.annotations;

import android.support.annotation.IdRes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface InjectView {
    @IdRes
    int value();
}
