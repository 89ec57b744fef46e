/*
 * Runs the text recognition module under Robolectric on the images named as program arguments and
 * prints each answer. English data is copied in before the package creates the module. main hands
 * the arguments to the test through a system property, since JUnit tests take no parameters.
 */
package examples;

import android.app.Application;
import com.evlaza.NativeTextRecognitionSpec;
import com.evlaza.TextRecognitionPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does React Native's part for the text recognition package, with Robolectric as the Android
 * device: installs the English language data as the app does, creates the package, takes its module
 * and calls its four methods on the image files named on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class TextRecognitionExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File tessdata = new File(app.getFilesDir(), "tessdata");
    tessdata.mkdirs();
    // The copy replaces an existing file, so repeated runs do not fail on it.
    Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
        new File(tessdata, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);

    // The package returns a one-element list, and the module is used through its spec type, which
    // declares the four methods called below.
    NativeModule nativeModule = new TextRecognitionPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
    NativeTextRecognitionSpec module = (NativeTextRecognitionSpec) nativeModule;
    System.out.println("module " + module.getName());
    module.isAvailable(value -> System.out.println("isAvailable -> " + value));
    module.getSupportedLanguages(value -> System.out.println("getSupportedLanguages -> " + value));
    WritableMap options = Arguments.createMap();
    options.putString("language", "eng");
    // main joins the arguments with newlines. With no arguments the property is an empty string,
    // split yields one empty entry, and continue skips it.
    for (String path : System.getProperty("examples.images").split("\n")) {
      if (path.isEmpty()) continue;
      String uri = "file://" + new File(path).getAbsolutePath();
      module.recognizeText(uri, options, args -> System.out.println("recognizeText(" + path + ") -> " + Arrays.toString(args)));
      module.detectText(uri, args -> System.out.println("detectText(" + path + ") -> " + Arrays.toString(args)));
    }
  }

  public static void main(String[] args) {
    System.setProperty("examples.images", String.join("\n", args));
    Result result = JUnitCore.runClasses(TextRecognitionExample.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
