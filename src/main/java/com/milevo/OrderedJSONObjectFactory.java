package com.milevo;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON Object는 기본적으로 HashMap을 사용한다. 그런데, JSONArray와 연동해서 결과적으로 ObjectMapper에서 값을 만들면
 * append한 순서대로 객체를 생성해야하는데 그게 해당 클래스에서 HashMap을 사용하다보니 값을 저장하는 순서가 보장되지
 * 않았다. 또한, 생성쪽은 LinkedHashMap을 사용하고 있어서, 이를 해결했다.
 * */
public class OrderedJSONObjectFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(OrderedJSONObjectFactory.class);

    /**
     * Swaps JSONObject's private "map" field for a LinkedHashMap so keys keep insertion order in
     * the output.
     */
    public static JSONObject newJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();

            Field mapField = jsonObject.getClass().getDeclaredField("map");
            mapField.setAccessible(true);
            mapField.set(jsonObject, new LinkedHashMap<>());
            mapField.setAccessible(false);
            return jsonObject;
        } catch (Exception ignored) {
            LOGGER.warn("changing JSONObject's inner container from HashMap to LinkedHashMap failed.");
            // On failure a plain JSONObject is returned, so output still works but key order is no
            // longer kept.
            return new JSONObject();
        }
    }

    public static JSONObject newJSONObject(Map<?, ?> map) {
        try {
            JSONObject jsonObject = new JSONObject();

            Field mapField = jsonObject.getClass().getDeclaredField("map");
            mapField.setAccessible(true);
            // The given map becomes the backing store itself, so later changes to either are
            // shared.
            mapField.set(jsonObject, map);
            mapField.setAccessible(false);
            return jsonObject;
        } catch (Exception ignored) {
            LOGGER.warn("changing JSONObject's inner container from HashMap to LinkedHashMap failed.");
            return new JSONObject();
        }
    }
}
