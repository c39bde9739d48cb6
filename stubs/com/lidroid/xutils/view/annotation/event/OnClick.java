// Stand-in for xUtils 2 (not served by any registry): only the members this app calls.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method taking one View that {@link com.lidroid.xutils.ViewUtils#inject} makes the click
 * listener of every view with one of these ids.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    int[] value();
}
