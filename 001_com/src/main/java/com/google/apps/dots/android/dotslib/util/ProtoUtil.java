package com.google.apps.dots.android.dotslib.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilities for working with protos.
 */
public class ProtoUtil {

  private static final String INDENT = "  ";

  /**
   * Strips underscores and lowercases so the constant "FOO_BAR", the field "fooBar_" and the
   * getter suffix "FooBar" all compare as "foobar".
   */
  private static String normalizeFieldName(String fieldName) {
    return fieldName.replace("_", "").toLowerCase();
  }

  private static void printField(StringBuilder builder, String fieldName, Object fieldValue,
      String indent) {
    builder.append(indent).append(fieldName).append(" : ");
    if (fieldValue instanceof MessageLite) {
      // A nested message recurses with the same indent, so its closing brace lines up with its
      // field name and its fields go one level deeper.
      toStringHelper(builder, (MessageLite) fieldValue, indent);
    } else {
      builder.append(fieldValue).append("\n");
    }
  }

  /**
   * Returns a readable, indented multi-line string describing the protocol buffer.
   */
  public static String toString(MessageLite m) {
    // A null message prints as "null" instead of braces.
    return (m == null) ? "null" : toStringHelper(new StringBuilder(), m, "").toString();
  }

  private static StringBuilder toStringHelper(StringBuilder builder, MessageLite m, String indent) {
    builder.append("{\n");

    // Find all the protobuf field names from the *_FIELD_NUMBER constants and the *_ backing
    // fields.
    Set<String> protoFieldNames = Sets.newHashSet();
    for (Field field : m.getClass().getDeclaredFields()) {
      // "FOO_BAR_FIELD_NUMBER" yields "FOO_BAR"; failing that, a backing field "fooBar_" yields
      // "fooBar". The empty start always matches.
      String protoFieldName = unsandwich(field.getName(), "", "_FIELD_NUMBER");
      if (protoFieldName == null) {
        protoFieldName = unsandwich(field.getName(), "", "_");
      }
      if (protoFieldName != null) {
        protoFieldNames.add(normalizeFieldName(protoFieldName));
      }
    }

    // Find all the getter and list methods sorted alphabetically.
    Map<String, Method> methodsByName = Maps.newTreeMap();
    // Keyed by name only, so overloads collapse to a single entry and iteration is alphabetical.
    for (Method method : m.getClass().getDeclaredMethods()) {
      methodsByName.put(method.getName(), method);
    }

    // Print out the fields.
    for (Map.Entry<String, Method> methodEntry : methodsByName.entrySet()) {
      String methodName = methodEntry.getKey();
      Method method = methodEntry.getValue();

      // Print out fields found from getVariable() methods.
      String variableName = unsandwich(methodName, "get", "");
      // "getFooList" also matches here as "FooList", but it is skipped unless "foolist" is itself
      // a proto field name.
      if (variableName != null && protoFieldNames.contains(normalizeFieldName(variableName))) {

        // Only parameterless methods are fields.
        if (method.getParameterTypes().length == 0) {

          // If there is a corresponding hasVariable() method, exclude not-present fields.
          boolean include = true;
          try {
            // For "getFoo" this looks up "hasFoo"; a missing or non-Boolean result leaves the
            // field included.
            Method hasMethod = methodsByName.get("has" + variableName);
            if (hasMethod != null) {
              Object hasResult = hasMethod.invoke(m);
              if (hasResult instanceof Boolean) {
                include = ((Boolean) hasResult).booleanValue();
              }
            }
            if (include) {
              Object fieldValue = method.invoke(m);
              if (fieldValue != null) {
                printField(builder, variableName, fieldValue, indent + INDENT);
              }
            }
          } catch (Exception e) {
            // This should never happen if the methods are protobuf accessors.
          }
          // A matched getter never reaches the List check, even when it was excluded or threw.
          continue;
        }
      }

      // Print out fields found from getVariableList() methods.
      variableName = unsandwich(methodName, "get", "List");
      // "getFooList" yields "Foo".
      if (variableName != null && protoFieldNames.contains(normalizeFieldName(variableName))) {
        try {
          Object fieldValue = method.invoke(m);
          if (fieldValue instanceof List) {
            for (Object value : (List<?>) fieldValue) {
              // Each element prints as its own "Foo : value" line, so an empty list prints
              // nothing.
              printField(builder, variableName, value, indent + INDENT);
            }
          }
        } catch (Exception e) {
          // This should never happen if the methods are protobuf accessors.
        }
        continue;
      }
    }

    builder.append(indent).append("}\n");
    return builder;
  }

  /**
   * Returns the text between start and end, or null if either does not match; empty affixes always
   * match.
   */
  private static String unsandwich(String str, String start, String end) {
    if (str.startsWith(start) && str.endsWith(end)) {
      return str.substring(start.length(), str.length() - end.length());
    }
    return null;
  }
}
