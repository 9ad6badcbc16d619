/*
 * Parses JSON text into Jackson trees and writes trees back to text, and flattens a top-level JSON
 * object into a string map. jsonToStringMap calls parseAsNode, which returns null instead of
 * throwing on empty input, on "undefined" or on input that fails to parse, and calls stringify for
 * nested arrays and objects. parseAsNode and stringify share one JsonFactory, taken from an
 * ObjectMapper so that tree reading and writing work.
 */
package com.google.apps.dots.android.dotslib.util;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class JsonUtil {

  /**
   * Taken from an ObjectMapper so its parsers and generators carry the codec that readValueAsTree
   * and writeTree need.
   */
  private static final JsonFactory FACTORY = new ObjectMapper().getJsonFactory();

  private static final String TAG = JsonUtil.class.getSimpleName();

  private static void handleParseAsNodeException(Exception e, String jsonString) {
    Log.w(TAG, "Error parsing json as node: " + jsonString, e);
  }

  /**
   * Converts JSON to a String->String map
   *
   * The value types are converted to strings according to their js types. Numbers become Strings,
   * arrays and objects are left as JSON strings, and nulls are excluded.
   */
  public static Map<String, String> jsonToStringMap(String json) {
    // A new mutable map is returned on every path. Example: {"a":1,"b":null,"c":[1,2],"d":""}
    // gives {a=1, c=[1,2]}: b is dropped as null and d as empty text.
    Map<String, String> result = Maps.newHashMap();
    JsonNode node = parseAsNode(json);
    if (node == null) {
      // Bad JSON (null), not a dict (other type), or empty/null (empty)
      return result;
    }
    // A top-level array, number or string is not an object and yields the empty map.
    if (node.isObject()) {
      ObjectNode propNode = (ObjectNode) node;
      Iterator<String> fieldIterator = propNode.getFieldNames();
      while (fieldIterator.hasNext()) {
        String key = fieldIterator.next();
        JsonNode valNode = propNode.get(key);
        String strVal = null;
        if (!(valNode == null || valNode.isNull())) {
          if (valNode.isNumber()) {
            // The boxed number's toString is used, so 1.50 read as a double becomes "1.5".
            strVal = valNode.getNumberValue().toString();
          } else if (valNode.isTextual()) {
            strVal = valNode.getTextValue();
          } else if (valNode.isBoolean()) {
            strVal = Boolean.toString(valNode.getBooleanValue());
          } else if (valNode.isArray() || valNode.isObject()) {
            strVal = stringify(valNode);
          }
          // Empty text is skipped the same way as null, so a key mapped to "" never appears in the
          // result.
          if (!Strings.isNullOrEmpty(strVal)) {
            result.put(key, strVal);
          }
        }
      }
    }
    return result;
  }

  public static JsonNode parseAsNode(String jsonString) {
    if (Strings.isNullOrEmpty(jsonString)) {
      // The missing data check also covers the string "undefined"
    } else {
      // This returns before parsing, so the literal yields null without logging a warning.
      if (jsonString.equals("undefined")) {
        return null;
      }

      try {
        JsonParser parser = FACTORY.createJsonParser(jsonString);
        return parser.readValueAsTree();
      } catch (JsonParseException e) {
        // Each failure is logged with the whole input and then swallowed, so the method falls
        // through to return null.
        handleParseAsNodeException(e, jsonString);
      } catch (JsonProcessingException e) {
        handleParseAsNodeException(e, jsonString);
      } catch (IOException e) {
        handleParseAsNodeException(e, jsonString);
      }
    }
    return null;
  }

  public static String stringify(JsonNode node) {
    StringWriter stringWriter = new StringWriter();
    try {
      JsonGenerator jsonGenerator = FACTORY.createJsonGenerator(stringWriter);
      jsonGenerator.writeTree(node);
    } catch (IOException e) {
      // The writer is in memory, but any IOException is rethrown unchecked so callers need no
      // catch.
      throw Throwables.propagate(e);
    }
    return stringWriter.toString();
  }
}
