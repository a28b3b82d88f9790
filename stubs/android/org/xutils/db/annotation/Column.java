// Small replacement of the xUtils 3 API (own code, written from the app's callers): a stored field; an id column with
// autoGen is an INTEGER PRIMARY KEY AUTOINCREMENT filled in on save.
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean isId() default false;

    boolean autoGen() default true;
}
