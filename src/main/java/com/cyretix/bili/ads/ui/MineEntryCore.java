/*
 * Reflection helpers for finding a host RecyclerView's adapter item list and building a new menu
 * item in it without referring to host types at compile time. walkRecyclers finds RecyclerViews by
 * class name; listOf and itemsOf pick the adapter's list by checking the runtime class name of its
 * first element; buildItem, containsUri and titleOf create and inspect items by field name. Field
 * and method lookups go through allFields and allMethods, which walk the class chain up to but
 * excluding Object. read, call and setField turn reflection failures into null or a silent no-op.
 */
package com.cyretix.bili.ads.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cyretix.bili.ads.core.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** "我的" 页入口注入的纯逻辑（遍历视图树/反射取 item 列表/构造 item）。 */
final class MineEntryCore {
    private MineEntryCore() {
    }

    /** 沿类继承链按类名识别 RecyclerView，不直接引用该类型。 */
    static boolean isRecycler(View view) {
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if ("androidx.recyclerview.widget.RecyclerView".equals(c.getName())) return true;
        }
        return false;
    }

    /** 遍历视图树，对每个 RecyclerView 回调 {@code sink}。用按下标读取的 {@link ArrayList}
     *  做广度优先队列。 */
    static void walkRecyclers(View root, Sink sink) {
        ArrayList<View> stack = new ArrayList<>();
        stack.add(root);
        // Works as a breadth-first queue: the index advances while children are appended at the
        // end, and nothing is removed, so the list grows to the total number of views. Children of
        // a RecyclerView are visited too, so nested RecyclerViews are reported after their parent.
        for (int i = 0; i < stack.size(); i++) {
            View view = stack.get(i);
            if (isRecycler(view)) sink.accept(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int j = 0; j < group.getChildCount(); j++) stack.add(group.getChildAt(j));
            }
        }
    }

    /** 从 adapter 里取 item 列表：先找 List 字段，再找无参返回 List 的方法；首个元素须通过
     *  {@link #isItem} 校验，否则返回 null。 */
    static List<Object> listOf(Object adapter, String itemClassName) {
        // Fields are tried before methods, subclass fields before superclass ones; a field
        // declared as Object that holds a List is skipped because only the declared type is
        // checked.
        for (Field field : allFields(adapter.getClass())) {
            if (Modifier.isStatic(field.getModifiers())
                    || !List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            List<Object> list = asItemList(read(field, adapter), itemClassName);
            if (list != null) return list;
        }
        for (Method method : allMethods(adapter.getClass())) {
            // Any non-static no-arg method returning exactly List is invoked on the adapter,
            // inherited ones included; a method that throws yields null and the next one is tried.
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getReturnType() != List.class) continue;
            List<Object> list = asItemList(call(method, adapter), itemClassName);
            if (list != null) return list;
        }
        return null;
    }

    private static List<Object> asItemList(Object value, String itemClassName) {
        if (!(value instanceof List)) return null;
        List<?> raw = (List<?>) value;
        // An empty list is never accepted here because its item type cannot be checked; a list
        // whose first element is a subclass of the named class is also rejected, since names must
        // match exactly.
        return !raw.isEmpty() && isItem(raw.get(0), itemClassName) ? (List<Object>) raw : null;
    }

    /** adapter 里首元素按类名命中的 List 字段；没有则返回第一个空 List 字段，都没有返回 null。 */
    static List<Object> itemsOf(Object adapter, String itemClassName) {
        List<Object> firstListField = null;
        for (Field field : allFields(adapter.getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || !List.class.isAssignableFrom(field.getType())) continue;
            Object value = read(field, adapter);
            if (!(value instanceof List)) continue;
            List<?> raw = (List<?>) value;
            if (!raw.isEmpty() && isItem(raw.get(0), itemClassName)) return (List<Object>) raw;
            // Example: with fields a=[] and b=[item of the named class] the method returns b; with
            // fields a=[] and c=[] it returns a.
            if (raw.isEmpty() && firstListField == null) firstListField = (List<Object>) raw;
        }
        return firstListField;
    }

    /** item 的标题：首个非空的实例 String 字段，没有则返回空串。 */
    static String titleOf(Object item) {
        // Which String field counts as first depends on allFields order (subclass fields first)
        // and, within a class, on the order reflection reports them; fields holding null are
        // skipped.
        for (Field field : allFields(item.getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) continue;
            Object value = read(field, item);
            if (value instanceof String) return (String) value;
        }
        return "";
    }

    /** 只按运行时 item 类名判断，不使用 instanceof 宿主类型。 */
    static boolean isItem(Object item, String itemClassName) {
        return item != null && itemClassName.equals(item.getClass().getName());
    }

    /** 用宿主 ClassLoader 反射构造 item 并按字段名填值；失败返回 null。 */
    static Object buildItem(Context context, String itemClassName, String title, String uri, long id) {
        // A null context returns null without logging, unlike the construction failures caught
        // below.
        if (context == null) return null;
        try {
            Class<?> cls = Reflect.findClass(itemClassName, context.getClassLoader());
            Object item = Reflect.newInstance(cls);
            // Each setField is a silent no-op when no field has that name or its type is a
            // primitive other than int or long, so the returned item may be only partly filled; an
            // int id field receives the long narrowed by intValue.
            setField(item, "id", id);
            setField(item, "title", title);
            setField(item, "uri", uri);
            setField(item, "needLogin", 0);
            setField(item, "visible", 1);
            setField(item, "localRedDot", 0);
            return item;
        } catch (Throwable t) {
            FbaLog.e("[ENTRY] 构造菜单项失败: " + itemClassName, t);
            return null;
        }
    }

    /** 列表里是否已有目标 uri。 */
    static boolean containsUri(List<Object> items, String uri) {
        for (Object item : items) {
            // uri must be non-null; items without a String uri field yield null here and never
            // match.
            if (uri.equals(stringField(item, "uri"))) return true;
        }
        return false;
    }

    static List<Field> allFields(Class<?> cls) {
        ArrayList<Field> all = new ArrayList<>();
        // Subclass fields come before superclass ones, so a shadowed name resolves to the subclass
        // field in field and setField.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(all, c.getDeclaredFields());
        }
        return all;
    }

    static List<Method> allMethods(Class<?> cls) {
        ArrayList<Method> all = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(all, c.getDeclaredMethods());
        }
        return all;
    }

    static Object read(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable t) {
            // A failed read cannot be told apart from a field that holds null.
            return null;
        }
    }

    static Object call(Method method, Object target) {
        try {
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    static Object field(Object target, String name) {
        if (target == null) return null;
        for (Field field : allFields(target.getClass())) {
            if (field.getName().equals(name)) return read(field, target);
        }
        return null;
    }

    static String stringField(Object target, String name) {
        Object value = field(target, name);
        return value instanceof String ? (String) value : null;
    }

    static void setField(Object target, String name, Object value) {
        for (Field field : allFields(target.getClass())) {
            // Only the first field with this name is considered; on a type mismatch, for example
            // an Integer for a boolean field, nothing is written and the method still returns.
            if (!field.getName().equals(name)) continue;
            try {
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == long.class && value instanceof Number) {
                    field.setLong(target, ((Number) value).longValue());
                } else if (type == int.class && value instanceof Number) {
                    field.setInt(target, ((Number) value).intValue());
                } else if (!type.isPrimitive()) {
                    field.set(target, value);
                }
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    /** 遍历视图树时的 RecyclerView 回调。 */
    interface Sink {
        void accept(View recyclerView);
    }
}
