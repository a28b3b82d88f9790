// Small replacement of the xUtils 3 API (own code, written from the app's callers): sets the @ContentView layout and
// fills @ViewInject fields by reflection, walking the app's superclasses.
package org.xutils.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewInjector {

    public void inject(Activity activity) {
        ContentView contentView = findContentView(activity.getClass());
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        injectFields(activity, activity.getWindow().getDecorView());
    }

    /** Inflates the fragment's layout into container (not attached) and returns it. */
    public View inject(Object fragment, LayoutInflater inflater, ViewGroup container) {
        ContentView contentView = findContentView(fragment.getClass());
        if (contentView == null) {
            return null;
        }
        View view = inflater.inflate(contentView.value(), container, false);
        injectFields(fragment, view);
        return view;
    }

    public void inject(Object holder, View view) {
        injectFields(holder, view);
    }

    private static boolean isAppClass(Class<?> c) {
        return c != null && c != Object.class && !c.getName().startsWith("android.")
                && !c.getName().startsWith("java.");
    }

    private static ContentView findContentView(Class<?> c) {
        for (; isAppClass(c); c = c.getSuperclass()) {
            ContentView contentView = c.getAnnotation(ContentView.class);
            if (contentView != null) {
                return contentView;
            }
        }
        return null;
    }

    /** A view missing from the layout leaves its field null. */
    private static void injectFields(Object target, View root) {
        for (Class<?> c = target.getClass(); isAppClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = root.findViewById(inject.value());
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (Exception e) {
                    throw new RuntimeException("cannot inject " + c.getName() + "." + field.getName(), e);
                }
            }
        }
    }
}
