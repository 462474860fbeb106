/*
 * Converts between plain Java values (null, strings, numbers, lists, maps) and javax.json values
 * in both directions. asJsonValue dispatches on type and recurses through asJsonArray and
 * asJsonObject for nested lists and maps. toObject walks back the other way through toMap. Round
 * trips are not exact: every JSON number comes back as a Double, and unknown Java types are
 * written as their toString text.
 */
package com.oracle.jamm.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

public class JsonUtils {
    public static JsonArray asJsonArray( List<Object> list ) {
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        list.forEach((pv) -> arrayBuilder.add(asJsonValue(pv)));
        return arrayBuilder.build();
    }
    
    public static JsonObjectBuilder asJsonObjectBuilder( Map<String, Object> map ) {
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        map.entrySet().forEach((e) -> objectBuilder.add(e.getKey(), asJsonValue(e.getValue())));
        return objectBuilder;
    }

    public static JsonObject asJsonObject( Map<String, Object> map ) {
        return asJsonObjectBuilder(map).build();
    }  

    public static JsonNumber asJsonNumber( Number number ) {
        // Integral boxed types widen to long so the JSON number stays exact, and BigInteger and
        // BigDecimal keep their own precision.
        if ( number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte ) {
            return Json.createValue(number.longValue());
        } else if ( number instanceof BigInteger ) {
            return Json.createValue((BigInteger)number);
        } else if ( number instanceof BigDecimal ) {
            return Json.createValue((BigDecimal)number);
        }
        // Any other Number, such as Float or Double, goes through doubleValue, so 1.5f is written
        // as 1.5.
        return Json.createValue(number.doubleValue());
    }
    
    public static JsonValue asJsonValue( Object value ) {
        if ( value == null ) {
            return JsonValue.NULL;
        } else if ( value instanceof JsonValue ) {
            return (JsonValue)value;
        } else if ( value instanceof String ) {
            return Json.createValue((String)value);
        } else if ( value instanceof Number ) {
            return asJsonNumber((Number)value);
        } else if ( value instanceof List ) {
            return asJsonArray((List)value);
        } else if ( value instanceof Map ) {
            return asJsonObject((Map)value);
        } else {
            // Anything else, for example an enum constant, is stored as the string returned by its
            // toString.
            return Json.createValue(value.toString());
        }
    }
    
    public static List<JsonObject> toObjectList( JsonArray json ) {
        // Each element must be a JSON object, otherwise asJsonObject throws ClassCastException.
        return json.stream().map( (v) -> v.asJsonObject()).collect(Collectors.toList());
    }
    
    public static Map<String, Object> toMap( JsonObject json ) {
        // Collectors.toMap rejects null values, so a JSON null member makes this throw
        // NullPointerException rather than map the key to null.
        return json.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> toObject(e.getValue())));
    }
    
    public static Object toObject( JsonValue value ) {
        switch (value.getValueType()) {
            case ARRAY: return ((JsonArray)value).stream().map( (i) -> toObject(i)).collect(Collectors.toList());
            case FALSE: return false;
            case NULL: return null;
            // Every number becomes a Double, so 3 comes back as 3.0, and integers beyond 2^53 can
            // lose precision.
            case NUMBER: return ((JsonNumber)value).doubleValue();
            case OBJECT: return toMap(value.asJsonObject());
            case STRING: return ((JsonString)value).getString();
            case TRUE: return true;
        }
        return value;
    }
    
    public static JsonObject modifyObject( JsonObject obj, Map<String, Object> modifications ) {
        // Starts from a copy of obj's members and adds each modification; adding an existing name
        // to a builder replaces its value, so the modifications win.
        return Json.createObjectBuilder(obj).addAll(asJsonObjectBuilder(modifications)).build();
    }
}
