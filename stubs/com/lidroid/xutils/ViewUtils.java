// Stand-in for xUtils 2 (not served by any registry): only the members this app calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds {@link ViewInject} fields and {@link OnClick} methods of an activity to its views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Walks the activity's class and its superclasses, stopping at the first framework or library
     * class (android.*, androidx.*, java.*). Each {@link ViewInject} field, private ones too, is set
     * to findViewById(id). Each {@link OnClick} method becomes the click listener of the views with
     * its ids. An id that no view has is skipped.
     */
    public static void inject(Activity activity) {
        Class<?> type = activity.getClass();
        while (type != null && !isFrameworkClass(type)) {
            injectFields(activity, type);
            injectClicks(activity, type);
            type = type.getSuperclass();
        }
    }

    private static boolean isFrameworkClass(Class<?> type) {
        String name = type.getName();
        return name.startsWith("android.") || name.startsWith("androidx.")
                || name.startsWith("java.") || name.startsWith("javax.");
    }

    private static void injectFields(Activity activity, Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject == null) {
                continue;
            }
            View view = activity.findViewById(viewInject.value());
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(activity, view);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void injectClicks(final Activity activity, Class<?> type) {
        for (final Method method : type.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick == null) {
                continue;
            }
            method.setAccessible(true);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        method.invoke(activity, v);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            for (int id : onClick.value()) {
                View view = activity.findViewById(id);
                if (view != null) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }
}
