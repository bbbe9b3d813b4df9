/*
 * Reads layout, menu, keyboard and view annotations on UI classes through reflection. getLayoutId
 * and getMenuId take a resource id from the annotation's value, or look it up by name when the
 * value is -1. injectViews walks every field in an object's class hierarchy, assigns views found
 * under a root view to annotated fields and wires click listeners. recolorViews reads ColorView on
 * the same fields and passes each assigned view to a customizer, so it finds views only after
 * injection has filled the fields.
 */
package com.lanvino.common.uiframework.annotations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AnnotationParser {
    private static final String TAG = "AnnotationParser";
    /**
     * Keyed by the concrete runtime class. Each list holds the declared fields of that class and
     * its superclasses up to but excluding Object. A list is filled on first use and is not
     * removed in this class.
     */
    private static Map<Class<?>, List<Field>> fieldCache = new HashMap();

    private AnnotationParser() {
    }

    public static Optional<Integer> getLayoutId(Class<?> context, Context applicationContext) {
        if (!context.isAnnotationPresent(Layout.class)) {
            return Optional.missing();
        } else {
            Layout layout = context.getAnnotation(Layout.class);
            int id = layout.value();
            if (id == -1) {
                id = applicationContext.getResources().getIdentifier(layout.name(), "layout", applicationContext.getPackageName());
                if (id == 0) {
                    return Optional.missing();
                }
            }

            return Optional.strict(id);
        }
    }

    /**
     * Follows the same rules as getLayoutId, but resolves the name among menu resources.
     */
    public static Optional<Integer> getMenuId(Class<?> context, Context applicationContext) {
        if (!context.isAnnotationPresent(Menu.class)) {
            return Optional.missing();
        } else {
            Menu menu = context.getAnnotation(Menu.class);
            int id = menu.value();
            if (id == -1) {
                id = applicationContext.getResources().getIdentifier(menu.name(), "menu", applicationContext.getPackageName());
                if (id == 0) {
                    return Optional.missing();
                }
            }

            return Optional.strict(id);
        }
    }

    /**
     * Only the annotation's presence matters; no values are read from it.
     */
    public static boolean getStayUnderKeyboard(Class<?> context) {
        return context.isAnnotationPresent(StayUnderKeyboard.class);
    }

    /**
     * The class's own fields come first, then each superclass in turn. Cache hits and misses are
     * logged only in debug mode.
     */
    private static List<Field> getAllFieldsForClass(Class<?> context) {
        List<Field> allFields = fieldCache.get(context);
        if (allFields == null) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d("AnnotationParser", "Field cache miss!");
            }

            allFields = new ArrayList();

            for(Class c = context; c != null && c != Object.class; c = c.getSuperclass()) {
                allFields.addAll(Arrays.asList(c.getDeclaredFields()));
            }

            fieldCache.put(context, allFields);
        } else if (ClientConfig.get().isDebugMode()) {
            Log.d("AnnotationParser", "Field cache hit!");
        }

        return allFields;
    }

    /**
     * Returns a map from each injected view's id to the view. A missing InjectView target goes to
     * CrashInDebug and is skipped. A missing InjectByName target throws unless the field name
     * contains mToolbar. Any exception, including that one and reflection failures, is logged and
     * rethrown wrapped in a RuntimeException.
     */
    public static SparseArray<View> injectViews(@NonNull Object instance, View viewByFindViewByNameOrId) {
        try {
            List<Field> allFields = getAllFieldsForClass(instance.getClass());
            SparseArray<View> viewsWithIds = new SparseArray();
            Iterator<Field> iterator = allFields.iterator();

            while(true) {
                Field fieldOfTheInstance;
                View viewStateAccessor;
                String resourceIdName;
                // The do-while skips fields that carry neither injection annotation. It returns
                // the collected map once the iterator runs out, which is the loop's only normal
                // exit.
                do {
                    if (!iterator.hasNext()) {
                        return viewsWithIds;
                    }

                    fieldOfTheInstance = iterator.next();
                    viewStateAccessor = null;
                } while(!fieldOfTheInstance.isAnnotationPresent(InjectView.class) && !fieldOfTheInstance.isAnnotationPresent(InjectByName.class));

                if (fieldOfTheInstance.isAnnotationPresent(InjectView.class)) {
                    InjectView inject = fieldOfTheInstance.getAnnotation(InjectView.class);
                    viewStateAccessor = viewByFindViewByNameOrId.findViewById(inject.value());
                    if (viewStateAccessor != null) {
                        // setAccessible allows private fields to be assigned.
                        fieldOfTheInstance.setAccessible(true);
                        fieldOfTheInstance.set(instance, viewStateAccessor);
                    } else {
                        CrashInDebug.with("AnnotationParser", "Could not find view in " + instance + " injected into " + fieldOfTheInstance.getName());
                    }
                } else if (fieldOfTheInstance.isAnnotationPresent(InjectByName.class)) {
                    InjectByName inject = fieldOfTheInstance.getAnnotation(InjectByName.class);
                    resourceIdName = inject.value();
                    // The annotation's name is resolved as an id resource in the root view's
                    // package. An unknown name gives 0 from getIdentifier.
                    viewStateAccessor = viewByFindViewByNameOrId.findViewById(viewByFindViewByNameOrId.getContext().getResources().getIdentifier(resourceIdName, "id", viewByFindViewByNameOrId.getContext().getPackageName()));
                    if (viewStateAccessor != null) {
                        fieldOfTheInstance.setAccessible(true);
                        fieldOfTheInstance.set(instance, viewStateAccessor);
                    } else {
                        Log.w("AnnotationParser", "Could not find view for " + fieldOfTheInstance.getName());
                        // Fields whose name contains mToolbar may be absent; recolorViews applies
                        // the same exception.
                        if (!fieldOfTheInstance.getName().contains("mToolbar")) {
                            throw new RuntimeException("Could not find view in " + instance + " injected into fieldOfTheInstance " + fieldOfTheInstance.getName());
                        }
                    }
                } else {
                    CrashInDebug.with("AnnotationParser", "Unexpected annotation on " + fieldOfTheInstance);
                }

                // Only views that were found are recorded and wired. Views sharing an id overwrite
                // one another in the SparseArray, so the later field wins.
                if (viewStateAccessor != null) {
                    viewsWithIds.put(viewStateAccessor.getId(), viewStateAccessor);
                    // Clickable and LongClickable take effect only if the instance itself
                    // implements the matching listener, because the instance is installed as that
                    // listener.
                    if (fieldOfTheInstance.isAnnotationPresent(Clickable.class)) {
                        if (instance instanceof OnClickListener) {
                            viewStateAccessor.setOnClickListener((OnClickListener)instance);
                        } else {
                            CrashInDebug.with("AnnotationParser", "Field is annotated with Clickable, but instance does not implement OnClickListener.");
                        }
                    }

                    if (fieldOfTheInstance.isAnnotationPresent(LongClickable.class)) {
                        if (instance instanceof OnLongClickListener) {
                            viewStateAccessor.setOnLongClickListener((OnLongClickListener)instance);
                        } else {
                            CrashInDebug.with("AnnotationParser", "Field is annotated with LongClickable, but instance does not implement OnLongClickListener.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AnnotationParser", "Parsing annotations went wrong, issue: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies ColorView settings to views already stored in the instance's fields. For each
     * annotated field, a customizer receives the background, the foreground with its invert flag,
     * the tag and the target, and then applyChanges runs. Failures are logged and rethrown
     * wrapped.
     */
    public static void recolorViews(@NonNull Object instance) {
        try {
            List<Field> colorViewFields = getAllFieldsForClass(instance.getClass());

            for (Field originalColorField : colorViewFields) {
                if (!originalColorField.isAnnotationPresent(ColorView.class)) {
                    continue;
                }

                originalColorField.setAccessible(true);
                // A null value here means nothing was assigned to the field.
                View target = (View)originalColorField.get(instance);
                if (target == null) {
                    // Toolbars are optional, so a missing one is not reported
                    if (!originalColorField.getName().contains("mToolbar")) {
                        CrashInDebug.with("AnnotationParser", "View not injected? " + originalColorField + " " + instance.getClass());
                    }
                    continue;
                }

                ColorView customizeView = originalColorField.getAnnotation(ColorView.class);
                ESetting backgroundColor = customizeView.back();
                ESetting foregroundColor = customizeView.fore();
                int tag = customizeView.tag();
                boolean invertForeground = customizeView.inv();
                // The customizer is chosen by the field's declared type, not by the view's runtime
                // class.
                AbstractCustomizer customizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(originalColorField.getType());
                customizer.setBackgroundColor(backgroundColor);
                customizer.setForegroundColor(foregroundColor, invertForeground);
                customizer.setTag(tag);
                customizer.setTarget(target);
                customizer.applyChanges();
            }
        } catch (Exception e) {
            Log.e("AnnotationParser", "Parsing annotations went wrong, issue: ", e);
            throw new RuntimeException(e);
        }
    }
}
