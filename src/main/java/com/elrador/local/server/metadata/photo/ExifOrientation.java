/*
 * Maps EXIF orientation tag numbers 1 to 8 to named corner layouts, with 0 as Unknown.
 * getOrientation scans the constants linearly and returns Unknown for any unmatched number, so
 * both 9 and -1 give Unknown.
 */
package com.elrador.local.server.metadata.photo;

public enum ExifOrientation {

  Unknown(0),
  TopLeft(1),
  TopRight(2),
  BottomRight(3),
  BottomLeft(4),
  LeftTop(5),
  RightTop(6),
  RightBottom(7),
  LeftBottom(8);

  public static final ExifOrientation MINIMUM = Unknown;
  public static final ExifOrientation MAXIMUM = LeftBottom;

  private int value = 0;

  private ExifOrientation(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static ExifOrientation getOrientation(int input) {
    for (ExifOrientation orientationValue : ExifOrientation.values()) {
      if (orientationValue.value == input) {
        return orientationValue;
      }
    }
    return Unknown;
  }
}
