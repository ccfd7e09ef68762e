package com.dorsafen.insight.agent.api;

import android.util.Log;

import com.dorsafen.insight.agent.annotation.ContainsJsonEntities;
import com.dorsafen.insight.agent.annotation.JsonIgnoreField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An implementation of JsonEntity able to provide a Json representation
 * of all its fields and the fields of its parent classes.
 */
public abstract class AbstractJsonEntity implements JsonEntity {

    /**
     * Static fields are still read by getAllFields; this annotation keeps the tag out of the JSON.
     */
    @JsonIgnoreField
    private final static String TAG = "InsightAgent_Json";

    /**
     * Determines whether we should process the field or not.
     * Final fields declared in nested classes are not processed.
     *
     * @param field the field to check
     * @return true if the field is a final field of a nested class
     */
    private boolean isFinalFieldOfNestedClass(Field field) {
        // Nested and anonymous classes have a declaring class; top-level classes return null.
        Class declarerClazz = field.getDeclaringClass();
        // First check if it's a nested class
        // Second checks if it's a final field, in this case we don't need to process it.
        return declarerClazz.getDeclaringClass() != null && Modifier.isFinal(field.getModifiers());
    }

    /**
     * Get all declared field of current and parent classes
     * For each field, put into the list under construction
     *
     * @param c the class of interest
     * @return the list of fields
     */
    private List<Field> getAllFields(Class c) {
        // Fields are collected from the class up to, but not including, Object. Subclass fields
        // come first.
        List<Field> fields = new ArrayList<>();
        for (Field field : c.getDeclaredFields())
            if (!field.isAnnotationPresent(JsonIgnoreField.class)) {
                if (!isFinalFieldOfNestedClass(field)) {
                    fields.add(field);
                }
            }
        c = c.getSuperclass();
        // An entity must extend some class below Object, which AbstractJsonEntity guarantees.
        if (!c.equals(Object.class)) {
            fields.addAll(getAllFields(c));
        }
        return fields;
    }

    /**
     * Null values, empty lists and empty maps are left out; enums are written using toString().
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Looks the runtime class up by name, so the fields of subclasses are included.
            List<Field> fields = getAllFields(Class.forName(this.getClass().getName()));
            for (Field field : fields) {
                boolean isAccessible = field.isAccessible();
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue = field.get(this);
                if (fieldValue instanceof List) {
                    JSONArray list = new JSONArray();
                    // Without the annotation, list items are put in as they are rather than
                    // through toJson.
                    if (field.isAnnotationPresent(ContainsJsonEntities.class))
                        for (JsonEntity jsonEntity : (List<JsonEntity>) fieldValue)
                            list.put(jsonEntity.toJson());
                    else {
                        for (Object object : (List) fieldValue)
                            list.put(object);
                    }
                    if (list.length() > 0)
                        jsonObject.put(fieldName, list);
                } else if (fieldValue instanceof Map) {
                    if (((Map) fieldValue).size() > 0)
                        jsonObject.put(fieldName, new JSONObject((Map) fieldValue));
                } else if (fieldValue instanceof Enum) {
                    jsonObject.put(fieldName, fieldValue.toString());
                } else if (fieldValue != null) {
                    // A null value must not be serialized.
                    if (fieldValue instanceof JsonEntity) {
                        jsonObject.put(fieldName, ((JsonEntity) fieldValue).toJson());
                    } else
                        jsonObject.put(fieldName, fieldValue);
                }
                // Not reached if an exception is thrown; the catch then returns the fields built
                // so far.
                field.setAccessible(isAccessible);
            }
        } catch (Exception e) {
            // A failure stops the loop, and the object returned is only partly filled.
            Log.e(TAG, "Error while converting object to Json", e);
        }
        return jsonObject;
    }
}
