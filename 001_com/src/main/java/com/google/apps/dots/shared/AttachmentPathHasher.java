/*
 * Hashes a string to the 32-character lowercase hex MD5 digest of its UTF-8 bytes.
 */
package com.google.apps.dots.shared;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

public abstract class AttachmentPathHasher {

  public static String hashString(CharSequence string) {
    return Hashing.md5().hashString(string, Charsets.UTF_8).toString();
  }
}
