/*
 * Wraps one shared Gson instance for turning objects into JSON and back, and exposes reusable Type
 * constants for generic targets whose element types Java erases at runtime. Parse failures are
 * rethrown as ValidationException carrying Gson's message, so callers handle a single exception
 * type for bad JSON. Separate factory methods build new Gson instances with a minute-precision
 * date pattern for callers that need that output.
 */
package de.telnevia.gdpr.shared.general.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.telnevia.gdpr.shared.announcement.model.AnnouncementModel;
import de.telnevia.gdpr.shared.general.model.GDPRObjectFieldModel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.validation.ValidationException;

public final class GDPRJsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Each anonymous TypeToken subclass captures its full generic signature, which a plain class
     * literal cannot.
     */
    public static final Type HASH_SET_STRING_TYPE = new TypeToken<HashSet<String>>() {
    }.getType();

    public static final Type HASH_SET_LONG_TYPE = new TypeToken<HashSet<Integer>>() {
    }.getType();

    public static final Type MAP_STRING_STRING_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    public static final Type MAP_STRING_MAP_STRING_OBJECT_TYPE = new TypeToken<Map<String, Map<String, Object>>>() {
    }.getType();

    public static final Type HASHMAP_STRING_LIST_OBJECT_FIELD_MODEL_TYPE = new TypeToken<HashMap<String, List<GDPRObjectFieldModel>>>() {
    }.getType();

    public static final Type HASHMAP_STRING_OBJECT_TYPE = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    public static final Type LIST_STRING_TYPE = new TypeToken<List<String>>() {
    }.getType();

    public static final Type ANNOUNCEMENT_LIST_TYPE = new TypeToken<List<AnnouncementModel>>() {
    }.getType();

    private GDPRJsonUtils() {
    }

    /**
     * On null the setter is not called at all, so the target keeps what it held before rather than
     * receiving the JSON text null.
     */
    public static <V> void setJsonIfNotNull(V value, Consumer<String> setter) {
        if (Objects.nonNull(value)) {
            setter.accept(toJson(value));
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        try {
            return gson.fromJson(json, typeOfT);
        } catch (JsonParseException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    public static Gson getGsonWithDateFormat() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
    }

    /**
     * Same date pattern as above, but characters such as < and > are written as they are instead
     * of as unicode escapes.
     */
    public static Gson getGsonDisableHtmlEscaping() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").disableHtmlEscaping().create();
    }

    /**
     * Builds the type at runtime, so getListObjectType(String.class) yields the same List<String>
     * type as LIST_STRING_TYPE.
     */
    public static <T> Type getListObjectType(Class<T> contentClass) {
        return TypeToken.getParameterized(List.class, contentClass).getType();
    }

    public static <T> Type getHashMapObjectType(Class<T> contentClass) {
        return TypeToken.getParameterized(HashMap.class, String.class, contentClass).getType();
    }
}
