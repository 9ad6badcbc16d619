package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * Represents a location. This location may be represented in one of two formats:
 * <ol>
 * <li> As a fraction: eg. 0.50 indicates an item is about half-way down a page.
 * </li>
 * <li> As a page number: eg. 5 indicates an item is on the fifth page.
 * </li>
 * </ol>
 * 
 * We support two formats for communicating this information because sometimes it is more useful to
 * reason about locations in terms of page fractions (eg. when rendering stuff we need to know the
 * exact position of stuff) and sometimes refer to the page number is more useful (eg. showing info
 * about your position in a post).
 * 
 */
public class PageLocation {
  private static final String PARSE_ERROR_MESSAGE =
      "Invalid PageLocation format. Expecting either a float in [0, 1] or a positive integer.";
  /**
   * Setters and factories keep at most one of these non-null, but the two-argument constructor can
   * set both, and toString then prints the fraction.
   */
  private Float pageFraction;
  private Integer pageNumber;

  public PageLocation() {
    this(null, null);
  }

  public PageLocation(Float pageFraction, Integer pageNumber) {
    this.pageFraction = pageFraction;
    this.pageNumber = pageNumber;
  }

  public static PageLocation fromFraction(Float fraction) {
    return new PageLocation(fraction, null);
  }

  public static PageLocation fromNumber(Integer number) {
    return new PageLocation(null, number);
  }

  /**
   * Parses a PageLocation from a string. Accepts any string that is compatible with
   * {@link PageLocation#toString()}.
   * <p>
   * If the string is empty or null, {@code PageLocation.fromFraction(0)} is returned.
   * <p>
   * If the string is a float in [0, 1], {@code PageLocation.fromFraction(parsedFloat)} is returned.
   * <p>
   * If the string is a non-negative integer, {@code PageLocation.fromNumber(parsedInt)} is returned.
   * <p>
   * In all other cases, an {@link IllegalArgumentException} is thrown and should be handled by the
   * caller. If you have more domain-specific knowledge about what to do when a PageLocation can't
   * be parsed, use the following code snippet:
   * 
   * <pre>
   * PageLocation location = PageLocation.fromFraction(0);
   * try {
   *   location = PageLocation.fromString(str);
   * } catch (IllegalArgumentException e) {
   *   // Handle the error; do something else or log the error.
   * }
   * </pre>
   */
  public static PageLocation fromString(String str) throws IllegalArgumentException {
    PageLocation parsedLocation = null;

    if (Strings.isNullOrEmpty(str)) {
      // If the string is null or empty, set the location to the beginning of the post.
      parsedLocation = PageLocation.fromFraction(0f);

    } else if (str.indexOf('.') >= 0) {
      // If the string contains a ., let's try parsing it as a fraction.
      try {
        // A '.' alone picks this format. "1.0" is fraction 1, "1" is page 1, and "5.0" is rejected
        // as out of range. Both ends of [0, 1] are accepted.
        Float fraction = Float.parseFloat(str);
        if (fraction < 0f || fraction > 1f) {
          // This is not caught by the NumberFormatException handler below, so it reaches the
          // caller unchanged.
          throw new IllegalArgumentException(PARSE_ERROR_MESSAGE);
        }
        parsedLocation = PageLocation.fromFraction(fraction);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(PARSE_ERROR_MESSAGE, e);
      }

    } else {
      // If we get here, we should assume the string contains a number.
      try {
        // Zero is accepted. Values outside int range fail parseInt and become
        // IllegalArgumentException, and so does exponent notation without a dot such as "1e2".
        Integer number = Integer.parseInt(str);
        if (number < 0) {
          throw new IllegalArgumentException(PARSE_ERROR_MESSAGE);
        }
        parsedLocation = PageLocation.fromNumber(number);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(PARSE_ERROR_MESSAGE, e);
      }
    }

    return parsedLocation;
  }

  public void clear() {
    pageFraction = null;
    pageNumber = null;
  }

  /**
   * other must not be null.
   */
  public void copyFrom(PageLocation other) {
    this.pageFraction = other.pageFraction;
    this.pageNumber = other.pageNumber;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof PageLocation) {
      PageLocation other = (PageLocation) obj;
      return Objects.equal(other.pageFraction, pageFraction)
          && Objects.equal(other.pageNumber, pageNumber);
    }
    return false;
  }

  /**
   * Null reads as 0, the start of the post.
   */
  public float getNonNullPageFraction() {
    return pageFraction == null ? 0 : pageFraction.floatValue();
  }

  public Float getPageFraction() {
    return pageFraction;
  }

  public Integer getPageNumber() {
    return pageNumber;
  }

  /**
   * Only a lower bound is checked, so a fraction above 1 still counts as valid.
   */
  public boolean hasValidPageFraction() {
    return pageFraction != null && pageFraction >= 0;
  }

  public boolean hasValidPageNumber() {
    return pageNumber != null && pageNumber >= 0;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(pageFraction, pageNumber);
  }

  /**
   * Sets the page fraction to the specified value. This clears any previously set page number.
   */
  public void setPageFraction(float v) {
    pageFraction = v;
    pageNumber = null;
  }

  /**
   * Sets the page number to the specified value. This clears any previously set page fraction.
   */
  public void setPageNumber(int v) {
    pageFraction = null;
    pageNumber = v;
  }

  @Override
  public String toString() {
    // An empty location prints as "", which fromString reads back as fraction 0, so it does not
    // round-trip to an equal object.
    if (pageFraction == null && pageNumber == null) {
      return "";
    } else if (pageFraction != null) {
      return pageFraction.toString();
    } else {
      return pageNumber.toString();
    }
  }
}
