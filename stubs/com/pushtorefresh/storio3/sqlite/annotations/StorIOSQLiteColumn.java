// Stand-in for StorIO 3's annotation (no registry here serves it): maps a field to a column.
package com.pushtorefresh.storio3.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface StorIOSQLiteColumn {
	String name();

	boolean key() default false;
}
