/*
 * Checks the text recognition module under Robolectric against real Tesseract English data.
 * Availability and the language list follow the files in tessdata, recognizeText and detectText
 * read text drawn into PNG files, and each kind of failure yields a lone message. The text is
 * drawn with AWT at known positions, so the boxes detectText reports can be compared with where it
 * was drawn.
 */
package com.evlaza

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextRecognitionModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val tessdata = File(app.filesDir, "tessdata")
  /**
   * A new instance, and so a new module, is made for each test, and the first test relies on
   * tessdata being empty when a test starts.
   */
  private val module = TextRecognitionPackage().createNativeModules(ReactApplicationContext(app)).single() as NativeTextRecognitionSpec

  private fun installEnglish() {
    tessdata.mkdirs()
    // copyTo does not overwrite, so each test installs English at most once.
    File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").copyTo(File(tessdata, "eng.traineddata"))
  }

  /** Draws black lines of text on white, one every 70 pixels, and gives the PNG's file:// uri. */
  private fun drawText(vararg lines: String): String {
    // The height allows 70 pixels per line plus 20, so one line gives 90 and two give 160.
    val image = BufferedImage(520, 70 * lines.size + 20, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color.WHITE
    graphics.fillRect(0, 0, image.width, image.height)
    graphics.color = Color.BLACK
    graphics.font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
    // Baselines fall at 60, 130, 200 and so on, each starting 30 pixels from the left.
    lines.forEachIndexed { i, line -> graphics.drawString(line, 30, 60 + 70 * i) }
    // The file name depends only on the line count, so two drawings with the same count share one
    // file.
    val file = File(app.cacheDir, "text-${lines.size}.png")
    ImageIO.write(image, "png", file)
    return Uri.fromFile(file).toString()
  }

  /** Calls back synchronously, as the module does, and gives the arguments. */
  private fun callback(call: (com.facebook.react.bridge.Callback) -> Unit): List<Any?> {
    var result: List<Any?>? = null
    call { args -> result = args.toList() }
    // The !! fails the test if the callback was not called before the method returned.
    return result!!
  }

  /** Resolves synchronously, as the module does, and gives the value. */
  private fun resolved(call: (com.facebook.react.bridge.Promise) -> Unit): Any? {
    // The unresolved marker tells a missing resolve apart from a resolve with null.
    var value: Any? = "unresolved"
    call { value = it }
    return value
  }

  @Test
  fun isAvailableOnceALanguageIsInstalled() {
    assertEquals(false, resolved(module::isAvailable))
    installEnglish()
    assertEquals(true, resolved(module::isAvailable))
  }

  @Test
  fun supportedLanguagesAreTheInstalledDataFilesSorted() {
    installEnglish()
    // Empty data files count, since only names ending in .traineddata matter, and notes.txt is
    // ignored.
    File(tessdata, "spa.traineddata").writeText("")
    File(tessdata, "deu.traineddata").writeText("")
    File(tessdata, "notes.txt").writeText("")
    assertEquals(listOf("deu", "eng", "spa"), (resolved(module::getSupportedLanguages) as ReadableArray).toArrayList())
  }

  @Test
  fun recognizeTextReadsAFileImage() {
    installEnglish()
    val options = Arguments.createMap().apply { putString("language", "eng") }
    assertEquals(listOf(null, "Hello Bistro 42"), callback { module.recognizeText(drawText("Hello Bistro 42"), options, it) })
  }

  @Test
  fun detectTextGivesLinesInReadingOrderWithBoxesFromAContentUri() {
    installEnglish()
    val uri = Uri.parse("content://com.example.images/reservation")
    // The shadow ContentResolver serves the drawn PNG under a content URI, so the module reads it
    // through a content URI rather than a file.
    shadowOf(app.contentResolver).registerInputStream(uri, Uri.parse(drawText("Table for four", "Tonight at 8 pm")).path!!.let { File(it).inputStream() })
    val (error, lines) = callback { module.detectText(uri.toString(), it) }
    assertEquals(null, error)
    val found = (lines as ReadableArray).toArrayList().map { it as Map<*, *> }
    assertEquals(listOf("Table for four", "Tonight at 8 pm"), found.map { it["text"] })
    // Text is drawn from x 30, so each box should start near there, and baselines 70 apart should
    // give tops about 70 apart.
    assertTrue(found.all { (it["x"] as Int) in 25..35 && (it["width"] as Int) > 200 && (it["height"] as Int) in 20..50 })
    assertTrue((found[1]["y"] as Int) - (found[0]["y"] as Int) in 60..80)
  }

  @Test
  fun missingOrUnreadableImagesAndUninstalledLanguagesCallBackAMessageOnly() {
    installEnglish()
    val french = Arguments.createMap().apply { putString("language", "fra") }
    val unreadable = File(app.cacheDir, "broken.png").apply { writeText("not a picture") }
    // The three failures are a file that does not exist, read with null options so English is
    // used; bytes that are not an image; and French, which is not installed.
    val outcomes = listOf(
      callback { module.recognizeText(Uri.fromFile(File(app.cacheDir, "missing.png")).toString(), null, it) },
      callback { module.detectText(Uri.fromFile(unreadable).toString(), it) },
      callback { module.recognizeText(drawText("Hello"), french, it) }
    )
    // One argument each means a message alone, with neither an error slot of null nor a result.
    assertEquals(listOf(1, 1, 1), outcomes.map { it.size })
    assertTrue(outcomes.all { it[0] is String })
  }
}
