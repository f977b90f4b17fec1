package app.depth.render;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads raw resources as strings.
 */
public class RawResourceReader {
  /**
   * Reads the text contents from the raw resource as a string,
   * each line ending with a newline.
   */
  public static String readRawResource(Context context, int resId) {
    // Lines end with '\n', so a resource lacking a final newline still gains one; read errors are
    // rethrown unchecked.
    InputStream resourceStream = context.getResources().openRawResource(resId);
    InputStreamReader in = new InputStreamReader(resourceStream);
    StringBuilder text = new StringBuilder();
    String line;
    // Closing the reader closes the resource stream too, on success or on a read error.
    try (BufferedReader reader = new BufferedReader(in)) {
      while ((line = reader.readLine()) != null) {
        text.append(line).append('\n');
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return text.toString();
  }
}
