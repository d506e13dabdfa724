/*
 * Builds objects from XML raw resources by reflection: each declared field of the target class
 * takes its value from the child element of the same name. parseRawList and parseRawObject read
 * the resource as UTF-8 with JDOM's SAXBuilder and pass the root element to parseList or
 * parseObject, which recurse into each other for list fields. Any parse failure gives null rather
 * than an exception.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.util.Log;

import com.elvalia.crossstitch.bean.Group;
import com.elvalia.crossstitch.bean.Work;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class XmlParser {
    private static <T> T parseObject(Element element, Class<T> classOfT) {
        boolean hasField = false;
        Field[] fields = classOfT.getDeclaredFields();
        T object = null;
        try {
            // The class needs an accessible no-argument constructor; otherwise null is returned.
            object = classOfT.newInstance();
        } catch (InstantiationException e2) {
            e2.printStackTrace();
            return null;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return null;
        }

        for (Field f : fields) {
            f.setAccessible(true);
            String name = f.getName();
            try {
                // Trimmed text of the same-named child, or null if absent. Example: <id> 7 </id>
                // sets a long id to 7 and <name>A</name> sets a String name to "A".
                String value = element.getChildTextTrim(name);
                if (value != null && !"".equals(value)) {
                    if (f.getType().equals(Long.class) || f.getType().equals(long.class)) {
                        f.set(object, Long.parseLong(value));
                        hasField = true;
                    } else if (f.getType().equals(String.class)) {
                        f.set(object, value);
                        hasField = true;
                    } else if (f.getType().equals(Double.class) || f.getType().equals(double.class)) {
                        f.set(object, Double.parseDouble(value));
                        hasField = true;
                    } else if (f.getType().equals(Integer.class) || f.getType().equals(int.class)) {
                        f.set(object, Integer.parseInt(value));
                        hasField = true;
                    } else if (f.getType().equals(Date.class)) {
                        // Date.parse accepts only its legacy formats; anything else throws, is
                        // logged, and leaves the field unset.
                        f.set(object, new Date(Date.parse(value)));
                        hasField = true;
                    } else if (f.getType().equals(boolean.class)) {
                        f.set(object, Boolean.parseBoolean(value));
                        hasField = true;
                    } else {
                        // Other types, such as a Boolean wrapper, count as present but are left
                        // unset.
                        hasField = true;
                    }
                } else if (f.getType().equals(List.class) && element.getChild(name) != null) { // 这个if内不能加hasField = true
                    // 如果解析的属性是list类型的，把子元素也一起解析了
                    if ("groups".equals(name)) {
                        // A list element has child elements but no text of its own, so it reaches
                        // this branch. The field named groups holds Group items and any other list
                        // holds Work items; lists don't set hasField, so an object with only lists
                        // is discarded.
                        f.set(object, parseList(element.getChild(name), Group.class));
                    } else {
                        f.set(object, parseList(element.getChild(name), Work.class));
                    }

                }
            } catch (Exception ex) {
                // A bad value, e.g. "abc" for an int, skips just that field and keeps its default.
                Log.e("TAG", "exception in xmlUtil parse", ex);
            }

        }

        if (hasField) {
            return object;
        } else {
            return null;
        }
    }

    /**
     * Parses each direct child as classOfT and drops those that came back null.
     */
    private static <T> List<T> parseList(Element element, Class<T> classOfT) {
        List<Element> childEles = element.getChildren();
        List<T> result = new ArrayList<>();
        for (int i = 0; i < childEles.size(); i++) {
            T t = parseObject(childEles.get(i), classOfT);

            if (t != null) { // 只在有数据的情况下，加入list
                result.add(t);
            }
        }
        return result;
    }

    public static <T> List<T> parseRawList(Context context, int resourceId, Class<T> classOfT) {
        InputSource is = new InputSource(context.getResources().openRawResource(resourceId));
        is.setEncoding("UTF-8");
        SAXBuilder builder = new SAXBuilder();
        Document document = null;
        try {
            document = builder.build(is);

            Element root = document.getRootElement();
            return parseList(root, classOfT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached when the resource is not well-formed XML.
        return null;
    }

    public static <T> T parseRawObject(Context context, int resourceId, Class<T> classOfT) {
        InputSource is = new InputSource(context.getResources().openRawResource(resourceId));
        is.setEncoding("UTF-8");
        SAXBuilder builder = new SAXBuilder();
        Document document = null;
        try {
            document = builder.build(is);

            Element root = document.getRootElement();
            return parseObject(root, classOfT);
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return null;
    }
}
