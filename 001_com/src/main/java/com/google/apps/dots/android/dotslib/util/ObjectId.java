package com.google.apps.dots.android.dotslib.util;

import android.util.Base64;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;

/**
 * ObjectIds uniquely identify an object within Dots. The wrapper provides helpful utility methods
 * for creating Ids from strings (eg. passed around Intents), comparing their types, and serializing
 * objects with their ids.
 */
public class ObjectId {
  private static final Logd LOGD = Logd.get(ObjectId.class);

  // The string representation of the Id.
  private final String id;
  // The proto representation of the Id.
  private DotsShared.ObjectIdProto proto;

  /**
   * The string form is derived from the proto so the two always agree.
   */
  private ObjectId(DotsShared.ObjectIdProto protoId) {
    Preconditions.checkNotNull(protoId, "Cannot create an ObjectId from a null proto.");
    this.proto = protoId;
    this.id = encode(protoId);
  }
  
  /**
   * The string is kept as given rather than re-encoded. Null or empty input fails the check, and
   * undecodable Base64 or proto bytes also end as IllegalArgumentException.
   */
  public ObjectId(String id) throws IllegalArgumentException {
    // Validate the input. If invalid, decode(id) will throw.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id),
        "Cannot create an ObjectId from null or empty String.");
    this.id = id;
    try {
      this.proto = decode(id);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("'" + id + "' is not a valid object ID");
    }
  }

  /** Helper method to decode an ID. */
  private static DotsShared.ObjectIdProto decode(String id) throws IllegalArgumentException,
      InvalidProtocolBufferException {
    if (id == null) {
      return null;
    }
    // These flags must match encode so that ids round-trip through plain strings.
    byte[] bytes = Base64.decode(id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    return DotsShared.ObjectIdProto.parseFrom(bytes);
  }

  /** Helper method to encode an ID. */
  private static String encode(DotsShared.ObjectIdProto proto) {
    if (proto == null) {
      return null;
    }
    return Base64.encodeToString(proto.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING |
        Base64.NO_WRAP);
  }

  /** Helper method to find the first proto of the requested type in the hierarchical
   * protos. */
  private static DotsShared.ObjectIdProto find(Type desiredType, DotsShared.ObjectIdProto proto) {
    // Checks this proto first, then walks up the parent chain, so the nearest match wins.
    if (proto == null) {
      return null;
    }
    if (proto.getType() == desiredType) {
      return proto;
    }
    if (proto.hasParentId()) {
      return find(desiredType, proto.getParentId());
    }
    return null;
  }

  public static String findIdOfType(DotsShared.ObjectIdProto protoId, Type idType) {
    return findIdOfType(protoId, idType, false /* logIfErrors */);
  }

  private static String findIdOfType(DotsShared.ObjectIdProto protoId, Type idType,
      boolean logIfErrors) {
    try {
      DotsShared.ObjectIdProto foundProtoId = find(idType, protoId);
      if (foundProtoId == null) {
        if (logIfErrors) {
          LOGD.w("Unable to find type %s from id %s", idType, protoId);
        }
        return null;
      }
      // Returns the encoding of the matching ancestor, not of protoId.
      return new ObjectId(foundProtoId).getId();
    } catch (Exception e) {
      if (logIfErrors) {
        LOGD.e("Error finding type %s from id %s, error: %s", idType, protoId, e.getMessage());
      }
      return null;
    }
  }

  /**
   * Returns the id for the first proto of type {@code idType} found within {@code idToSearch} if
   * one exists, or {@code null} if one doesn't. If there are multiple of type {@code idType}, this
   * method only finds the first. If some kind of error occurs when searching, {@code null} is
   * returned and a warning and error are logged.
   */
  public static String findIdOfType(String idToSearch, Type idType) {
    return findIdOfType(idToSearch, idType, true /* logIfErrors */);
  }

  /**
   * Any failure, including bad Base64 or proto bytes, yields null. A null id decodes to null, so
   * it is reported as not found rather than as an error.
   */
  private static String findIdOfType(String idToSearch, Type idType, boolean logIfErrors) {
    try {
      DotsShared.ObjectIdProto protoId = decode(idToSearch);
      protoId = find(idType, protoId);
      if (protoId == null) {
        if (logIfErrors) {
          LOGD.w("Unable to find type %s from id %s", idType, idToSearch);
        }
        return null;
      }
      return new ObjectId(protoId).getId();
    } catch (Exception e) {
      if (logIfErrors) {
        LOGD.e("Error finding type %s from id %s, error: %s", idType, idToSearch, e.getMessage());
      }
      return null;
    }
  }

  /**
   * Determines whether or not the specified ID represents a "fake app" that is actually a special
   * kind of live content.
   */
  public static boolean isNullOrFakeAppId(String appId) {
    // A null id counts as fake.
    return appId == null || "SavedPostEditionApp".equals(appId)
        || LiveContentUtil.isBreakingStory(appId);
  }

  /**
   * Recurses through parents, so the output nests one level per ancestor.
   */
  private String toString(DotsShared.ObjectIdProto proto) {
    return String.format("{type: %s, value: '%s', parent: %s}",
        proto.getType().name(), encode(proto),
        (proto.hasParentId() ? toString(proto.getParentId()) : "null"));
  }

  /**
   * Like {@code ObjectId.findIdOfType(String, Type)}, but intended for usage when failure is
   * expected (OK or frequent). No warnings or errors are logged on failures.
   */
  public static String tryFindIdOfType(String idToSearch, Type idType) {
    return findIdOfType(idToSearch, idType, false /* logIfErrors */);
  }

  /**
   * Tries to parse an {@link ObjectId} from a string. If it is a valid object ID, the
   * {@code ObjectIdProto} is returned; otherwise, returns null.
   */
  public static DotsShared.ObjectIdProto tryParseObjectId(String id) {
    // Both null input and invalid input give null.
    DotsShared.ObjectIdProto proto = null;
    try {
      proto = decode(id);
    } catch (InvalidProtocolBufferException e) {
    } catch (IllegalArgumentException e) {
    }
    return proto;
  }

  /**
   * Finds, if it exists, the first ancestor of the specified type. Logs warnings if no ancestor was
   * found or one or more errors were thrown.
   */
  public ObjectId findAncestorOfType(DotsShared.ObjectIdProto.Type idType) {
    // Unlike the static proto variant, this always logs on failure.
    try {
      DotsShared.ObjectIdProto foundProtoId = find(idType, proto);
      if (foundProtoId == null) {
        LOGD.w("Unable to find ancestor of type %s from proto %s", idType, toString(proto));
        return null;
      }
      return new ObjectId(foundProtoId);
    } catch (Exception e) {
      LOGD.e("Error finding ancestor of type %s from proto %s, error: %s", idType, toString(proto),
          e.getMessage());
      return null;
    }
  }

  public String getId() {
    return id;
  }

  public Type getType() {
    return proto.getType();
  }

  @Override
  public String toString() {
    return toString(proto);
  }
}
