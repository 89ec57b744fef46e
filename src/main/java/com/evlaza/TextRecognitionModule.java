/*
 * Implements the React Native text recognition spec with Tesseract and Leptonica through their
 * JavaCPP bindings. The installed languages are worked out afresh on each call from the data file
 * names in the tessdata folder, and isAvailable and getSupportedLanguages resolve from that list.
 * recognizeText and detectText both go through recognize, which checks the language, reads the
 * image bytes through the ContentResolver, decodes them and runs Tesseract. In line mode,
 * textLines collects each text line with its box.
 */
package com.evlaza;

import android.net.Uri;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.tesseract.ResultIterator;
import org.bytedeco.tesseract.TessBaseAPI;

import static org.bytedeco.leptonica.global.leptonica.pixDestroy;
import static org.bytedeco.leptonica.global.leptonica.pixReadMem;
import static org.bytedeco.tesseract.global.tesseract.RIL_TEXTLINE;

/**
 * Recognizes text in images with Tesseract. Language data is the app's own, installed as
 * <filesDir>/tessdata/<code>.traineddata.
 */
public class TextRecognitionModule extends NativeTextRecognitionSpec {
  private static final String DATA_SUFFIX = ".traineddata";
  private static final String DEFAULT_LANGUAGE = "eng";

  public TextRecognitionModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private File tessdataDir() {
    return new File(getReactApplicationContext().getFilesDir(), "tessdata");
  }

  /**
   * The folder is scanned on every call, so files copied in later are seen at once. A missing
   * folder gives a null array and so an empty list, and sorting turns spa, eng, deu into deu, eng,
   * spa.
   */
  private List<String> installedLanguages() {
    List<String> languages = new ArrayList<>();
    File[] files = tessdataDir().listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().endsWith(DATA_SUFFIX)) {
          // The suffix is stripped, so eng.traineddata gives eng; files with other endings are
          // ignored.
          languages.add(file.getName().substring(0, file.getName().length() - DATA_SUFFIX.length()));
        }
      }
    }
    Collections.sort(languages);
    return languages;
  }

  @Override
  public void isAvailable(Promise promise) {
    // Resolves true as soon as one data file is present, whatever its content.
    promise.resolve(!installedLanguages().isEmpty());
  }

  @Override
  public void getSupportedLanguages(Promise promise) {
    WritableArray languages = Arguments.createArray();
    for (String language : installedLanguages()) {
      languages.pushString(language);
    }
    promise.resolve(languages);
  }

  @Override
  public void recognizeText(String imageUri, ReadableMap options, Callback callback) {
    // Null options, or options without a language key, fall back to English.
    String language = options != null && options.hasKey("language") ? options.getString("language") : DEFAULT_LANGUAGE;
    recognize(imageUri, language, callback, false);
  }

  @Override
  public void detectText(String imageUri, Callback callback) {
    // detectText takes no options, so it always uses English and asks for lines with boxes.
    recognize(imageUri, DEFAULT_LANGUAGE, callback, true);
  }

  /** Calls back (null, text) or (null, lines with boxes), or (message) on any failure. */
  private void recognize(String imageUri, String language, Callback callback, boolean lines) {
    // The language is checked before the image is opened, so an uninstalled language fails without
    // any file access.
    if (!installedLanguages().contains(language)) {
      callback.invoke("Language not installed: " + language);
      return;
    }
    byte[] bytes;
    // Content and file URIs both go through the ContentResolver. A read error, or a null stream
    // through its NullPointerException, is reported as a message.
    try (InputStream in = getReactApplicationContext().getContentResolver().openInputStream(Uri.parse(imageUri))) {
      bytes = in.readAllBytes();
    } catch (Exception e) {
      callback.invoke("Cannot read image " + imageUri + ": " + e.getMessage());
      return;
    }
    // Leptonica decodes from memory, and bytes it cannot read as an image give null.
    PIX image = pixReadMem(bytes, bytes.length);
    if (image == null) {
      callback.invoke("Not a readable image: " + imageUri);
      return;
    }
    // From here, the finally block ends the API and frees the image on every path, including the
    // early return when Init fails.
    TessBaseAPI api = new TessBaseAPI();
    try {
      // Init loads the named language from the tessdata folder and returns non-zero on failure.
      if (api.Init(tessdataDir().getAbsolutePath(), language) != 0) {
        callback.invoke("Cannot load language data: " + language);
        return;
      }
      api.SetImage(image);
      if (lines) {
        callback.invoke(null, textLines(api));
      } else {
        BytePointer text = api.GetUTF8Text();
        // No text gives an empty string; otherwise the UTF-8 text is trimmed, and its native
        // buffer is freed after the callback.
        callback.invoke(null, text == null ? "" : text.getString("UTF-8").trim());
        if (text != null) text.deallocate();
      }
    } catch (Exception e) {
      callback.invoke("Text recognition failed: " + e.getMessage());
    } finally {
      api.End();
      pixDestroy(image);
    }
  }

  /** The recognized lines in reading order, each with its box in image pixels. */
  private static WritableArray textLines(TessBaseAPI api) {
    WritableArray found = Arguments.createArray();
    // A failed recognition or a missing iterator gives an empty array rather than an error
    // message.
    if (api.Recognize(null) != 0) return found;
    ResultIterator iterator = api.GetIterator();
    if (iterator == null) return found;
    // One-element native ints, reused for every line, receive the box corners.
    IntPointer left = new IntPointer(1), top = new IntPointer(1), right = new IntPointer(1), bottom = new IntPointer(1);
    // In a do-while loop, continue jumps to the Next condition, so skipped lines still advance the
    // iterator.
    do {
      BytePointer text = iterator.GetUTF8Text(RIL_TEXTLINE);
      if (text == null) continue;
      String line = text.getString().trim();
      text.deallocate();
      // Lines that are blank after trimming, or that have no box, are left out.
      if (line.isEmpty() || !iterator.BoundingBox(RIL_TEXTLINE, left, top, right, bottom)) continue;
      WritableMap entry = Arguments.createMap();
      entry.putString("text", line);
      entry.putInt("x", left.get());
      entry.putInt("y", top.get());
      // Width and height are corner differences, so left 30 and right 250 give a width of 220.
      entry.putInt("width", right.get() - left.get());
      entry.putInt("height", bottom.get() - top.get());
      found.pushMap(entry);
    } while (iterator.Next(RIL_TEXTLINE));
    iterator.deallocate();
    return found;
  }
}
