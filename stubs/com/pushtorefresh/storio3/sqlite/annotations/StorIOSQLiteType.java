// Stand-in for StorIO 3's annotation (no registry here serves it): marks a class mapped to a table.
package com.pushtorefresh.storio3.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StorIOSQLiteType {
	String table();

	boolean generateTableClass() default true;
}
