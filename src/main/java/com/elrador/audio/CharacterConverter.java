/*
 * Guesses the character set of text by feeding its bytes to a Mozilla chardet detector, then
 * re-decodes strings with the guessed charset. The constructor builds the detector with a language
 * hint taken from the default locale, unless told to ignore the locale. Callers feed data and then
 * call finishFeedingData. The detector reports its result through Notify, which sets the target
 * charset and the detected flag. convert returns null until that callback has run.
 */
package com.elrador.audio;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;

public class CharacterConverter implements nsICharsetDetectionObserver {

  private nsDetector detector;
  private String sourceCharset;
  private String targetCharset;
  private boolean isDetected;

  /**
   * Maps locales to detector language hints. A default locale of ko_KR, for example, yields
   * KOREAN, while a locale missing from the map leaves the hint at ALL.
   */
  private static Map<Locale, Integer> langMap = new HashMap<Locale, Integer>() {{
    put(Locale.JAPANESE, nsPSMDetector.JAPANESE);
    put(Locale.JAPAN, nsPSMDetector.JAPANESE);

    put(Locale.KOREAN, nsPSMDetector.KOREAN);
    put(new Locale("ko", "KR"), nsPSMDetector.KOREAN);

    put(Locale.SIMPLIFIED_CHINESE, nsPSMDetector.SIMPLIFIED_CHINESE);
    put(new Locale("zh", "CN"), nsPSMDetector.SIMPLIFIED_CHINESE);

    put(Locale.TRADITIONAL_CHINESE, nsPSMDetector.TRADITIONAL_CHINESE);
    put(new Locale("zh", "TW"), nsPSMDetector.TRADITIONAL_CHINESE);

    put(Locale.CHINESE, nsPSMDetector.CHINESE);
  }};

  public CharacterConverter(boolean ignoreLocale) {
    this("UTF-8", ignoreLocale);
  }

  public CharacterConverter(String sourceCharset, boolean ignoreLocale) {
    this.sourceCharset = sourceCharset;
    this.isDetected = false;
    int langHint = nsPSMDetector.ALL;

    if (!ignoreLocale) {
      Locale locale = Locale.getDefault();
      Integer lang = langMap.get(locale);
      if (lang != null) {
        langHint = lang;
      }
    }

    this.detector =  new nsDetector(langHint);
    this.detector.Init(this);
  }

  public void feedData(String text) throws UnsupportedEncodingException {
    if ((text == null) || (text.length() == 0)) {
      return;
    }
    // The text is turned back into bytes with the source charset so the detector sees the byte
    // sequence it was decoded from.
    byte[] data = text.getBytes(sourceCharset);
    feedData(data);
  }

  public void feedData(byte[] data) {
    feedData(data, data.length);
  }

  public void feedData(byte[] data, int len) {
    detector.DoIt(data, len, false);
  }

  public void finishFeedingData() {
    detector.Done();
  }

  public String convert(String text) throws UnsupportedEncodingException {
    if (!this.isDetected()) { // Character set not identified yet
      return null;
    }
    if (sourceCharset.equals(targetCharset)) {
      return text;
    }
    // Encoding with the source charset recovers the raw bytes, which are then decoded as the
    // detected charset.
    byte[] bytes = text.getBytes(sourceCharset);
    return new String(bytes, targetCharset);
  }

  ////
  // Accessors
  ////
  public boolean isDetected() {
    return isDetected;
  }

  public List<String> getPossibleCharsets() {
    // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
    return Arrays.asList(detector.getProbableCharsets());
  }

  public boolean needsConversion() {
    return !sourceCharset.equals(targetCharset);
  }

  public String getTargetCharset() {
    return this.targetCharset;
  }

  public String getSourceCharset() {
    return this.sourceCharset;
  }

  /**
   * Callback from the detector; a later call replaces the target charset set by an earlier one.
   */
  public void Notify(String charset) {
    this.isDetected = true;
    this.targetCharset = charset;
  }
}
