/*
 * Turns a byte count into a localized string such as "1.50 KB". It divides by 1024 until the value
 * drops below 1024 or reaches the largest suffix, then formats it with a fixed number of decimals.
 * The overloads default the precision to 2 and the suffix case to upper.
 */
package com.elrador.ui;

import java.text.NumberFormat;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class UIHelper {
  protected static I18n i18n = I18nFactory.getI18n(UIHelper.class, "com.elrador.i18n.Messages");

  public static String readableBytes(long bytes, int precision, boolean isUpperCase) {
    String[] suffixes = { i18n.tr("B"), i18n.tr("KB"), i18n.tr("MB"), i18n.tr("GB"), i18n.tr("TB"), i18n.tr("PB") };
    int unit = 0;
    double size = bytes;
    String formattedStr;

    // iterate thru to the appropriate unit size
    while ((size >= 1024) && (unit < (suffixes.length - 1))) {
      size = size / 1024;
      unit++;
    }

    // configure number formatter for rounding
    NumberFormat numFormat = NumberFormat.getInstance();
    // Whole values drop decimals: 2048 gives "2 KB", not "2.00 KB", whatever precision was asked
    // for.
    if (Math.floor(size) == size) {
      precision = 0;
    }
    numFormat.setMinimumFractionDigits(precision);
    numFormat.setMaximumFractionDigits(precision);

    formattedStr = numFormat.format(size) + " ";
    formattedStr += isUpperCase ? suffixes[unit].toUpperCase() : suffixes[unit].toLowerCase();

    return formattedStr;
  }

  public static String readableBytes(long bytes, int precision) {
    return readableBytes(bytes, precision, true);
  }

  public static String readableBytes(long bytes, boolean isUpperCase) {
    return readableBytes(bytes, 2, isUpperCase);
  }

  public static String readableBytes(long bytes) {
    return readableBytes(bytes, 2, true);
  }
}
