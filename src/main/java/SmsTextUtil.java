/*
 * Static helpers for sending one SMS through the Wireless Messaging API, decoding and encoding
 * Base64, splitting and word-wrapping text to a bitmap font width, converting between Unicode and
 * single-byte cp1251 codes, URL escaping, and parsing numbers and dates. Sending passes its
 * arguments in the static fields messageText and phoneNumber and its result back in sent, so the
 * worker thread and the caller share them. send joins the thread before it reads sent. wrapText
 * builds on split, and urlEncode on charToCp1251.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// =====================================================================
// SMS sending, Base64, text wrapping and cp1251 conversion helpers
// =====================================================================
public class SmsTextUtil implements Runnable {
  /**
   * Result of the last run, read by send after the join.
   */
  public static boolean sent;

  public static String  phoneNumber;

  public static String  messageText;

  public void run() {
    final String url = "sms://" + phoneNumber;
    MessageConnection msgConn = null;
    try {
      msgConn = (MessageConnection) Connector.open(url);
      final TextMessage msg = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setPayloadText(messageText);
      msgConn.send(msg);
      sent = true;
    } catch (final Exception ex) {
      sent = false;
    } finally {
      try {
        if (msgConn != null) msgConn.close();
      } catch (final Exception ex) {
      }
    }
  }

  // Sends the message on a separate thread and waits for it to finish
  public static boolean send(final String message, final String phone) {
    try {
      messageText = message;
      phoneNumber = phone;
      final Thread thread = new Thread(new SmsTextUtil());
      thread.start();
      // join blocks until run has finished, so sent holds the outcome of this send.
      thread.join();
      return sent;
    } catch (final Exception ex) {
      sent = false;
      return sent;
    }
  }

  /**
   * Returns null for null input, for a length under four or not a multiple of four, and for any
   * character outside the Base64 alphabet. Each group of four characters fills 24 bits, and the
   * data characters times 6, divided by 8, give the bytes written. Example: "TQ==" has two data
   * characters, 12 bits, so one byte.
   */
  public static final byte[] decodeBase64(final String s) {
    if (s == null) {
      return null;
    }
    if ((s.length() % 4) != 0 || s.length() < 4) {
      return null;
    }
    ByteArrayOutputStream out = null;
    try {
      out = new ByteArrayOutputStream();
      for (int i = 0; i < s.length();) {
        int bits = 0;
        int buffer = 0;
        for (int j = 0; j < 4; ++j) {
          final char ch = s.charAt(i + j);
          int val = 0;
          if (ch != '=') {
            if ((val = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(ch)) == -1) {
              return null;
            }
            bits += 6;
          }
          // A '=' still shifts in six zero bits, so every group lines up in the same 24 bits.
          buffer = (buffer << 6) | val;
        }
        bits >>= 3;
        for (int j = 0; j < bits; ++j) {
          // The top byte of the 24 bits is written, then the buffer shifts left to bring up the
          // next one.
          out.write(255 & (buffer >> 16));
          buffer <<= 8;
        }
        i += 4;
      }
      return out.toByteArray();
    } catch (final Exception ex) {
      return null;
    } finally {
      try {
        out.close();
      } catch (final Exception ex) {
      }
      out = null;
    }
  }

  /**
   * Reads the input three bytes at a time and writes four alphabet characters per group. With
   * escapeForUrl, '/' is written as "%2f" and '+' as "%2b" so the text can sit in a URL, while
   * padding '=' is written unchanged. Read and write errors are swallowed, which can leave partial
   * output.
   */
  public static final void encodeBase64(final InputStream in, final OutputStream out, final boolean escapeForUrl) {
    if (in == null || out == null) {
      return;
    }
    try {
      int inBuf = 0;
      int bcnt = 0;
      int obuf = 0;
      int inPos = 0;
      final byte[] inBytes = new byte[3];
      // obuf gathers up to three bytes. A full group writes four characters by taking the top six
      // of its 24 bits and shifting left six each time.
      while ((inBuf = in.read()) != -1) {
        obuf = obuf | (inBuf & 255);
        inBytes[inPos++] = (byte) inBuf;
        if ((inBuf = in.read()) != -1) {
          obuf = (obuf << 8) | (inBuf & 255);
          inBytes[inPos++] = (byte) inBuf;
          if ((inBuf = in.read()) != -1) {
            obuf = (obuf << 8) | (inBuf & 255);
            inBytes[inPos++] = (byte) inBuf;
            for (int i = 0; i < 4; i++, obuf <<= 6) {
              // inPos is reused to hold the 6-bit alphabet index, which is why it is zeroed after
              // the group.
              inPos = 63 & (obuf >> 18);
              if (escapeForUrl) {
                switch (inPos) {
                case 63:
                  out.write("%2f".getBytes());
                  break;
                case 62:
                  out.write("%2b".getBytes());
                  break;
                default:
                  out.write((byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(inPos));
                }
              } else {
                out.write((byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(inPos));
              }
            }
            obuf = 0;
            inPos = 0;
          }
        }
        // An incomplete group means the input has ended
        if (inPos > 0) {
          break;
        }
      }
      // The one or two leftover bytes are packed into the top of 24 bits, and bcnt counts the data
      // bits still to write. Each character uses six of them, and '=' (61) is written once bcnt
      // goes below zero. Example: one byte gives bcnt 8, 2, -4, -10, so two characters and two
      // '='.
      if (inPos > 0) {
        obuf = 0;
        for (int i = 0; i < 3; i++, obuf <<= 8) {
          if (i < inPos) {
            obuf |= 255 & inBytes[i];
          }
        }
        // The loop shifts after its last pass too, so this shift brings the bytes back to the low
        // 24 bits.
        obuf >>= 8;
        bcnt = inPos << 3;
        for (int i = 0; i < 4; i++, bcnt -= 6) {
          if (bcnt < 0) {
            out.write(61);
          } else {
            inPos = 63 & (obuf >> 18);
            if (escapeForUrl) {
              switch (inPos) {
              case 63:
                out.write("%2f".getBytes());
                break;
              case 62:
                out.write("%2b".getBytes());
                break;
              default:
                out.write((byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(inPos));
              }
            } else {
              out.write((byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(inPos));
            }
            obuf <<= 6;
          }
        }
      }
    } catch (final Exception ex) {
    }
  }

  /**
   * Compares the separator-length substring at each position. On a match, the text gathered so far
   * becomes a part and the scan jumps past the separator. An empty separator returns the whole
   * source. A limit other than -1 caps the part count: split(",", "a,b,c", 2) gives "a" and "b"
   * and drops the rest. Adjacent separators give empty parts, so "a,,b" yields "a", "", "b".
   */
  public static String[] split(final String separator, final String source, final int limit) {
    if (separator.length() == 0) {
      return new String[] { source };
    }
    final StringBuffer sb = new StringBuffer();
    final int separatorLength = separator.length();
    String piece;
    final Vector parts = new Vector();
    final boolean limited = limit != -1;
    for (int i = 0; i < source.length(); i++) {
      // Near the end the piece is shorter than the separator, so it cannot match and the character
      // is kept.
      if (i + separatorLength > source.length()) {
        piece = source.substring(i);
      } else {
        piece = source.substring(i, i + separatorLength);
      }
      if (piece.equals(separator)) {
        if (limited && parts.size() == limit) {
          break;
        }
        parts.addElement(sb.toString());
        sb.delete(0, sb.length());
        // One less than the separator length, because the loop's own increment adds the last step.
        i += (separatorLength - 1);
      } else {
        sb.append(source.charAt(i));
      }
    }
    if (!limited || parts.size() < limit) {
      parts.addElement(sb.toString());
    }
    final String[] array = new String[parts.size()];
    parts.copyInto(array);
    return array;
  }

  public static String[] split(final String separator, final String source) {
    return split(separator, source, -1);
  }

  /**
   * Breaks any word wider than width into pieces that fit, adding characters until the next would
   * overflow. It then packs the words into lines whose measured width stays within width. A
   * numberOfStrings other than -1 caps the line count and drops the words left over. Empty text
   * yields one empty line.
   */
  public static String[] wrapText(final String text, final BitmapFont font, final int width, final int numberOfStrings) {
    final StringBuffer sb = new StringBuffer();
    final String[] tokens = split(" ", text);
    final int spaceLen = font.stringWidth(" ");
    Vector outputWords = new Vector();
    String[] wordBreakOutput = null;
    String[] outputStrings = null;
    final boolean limited = numberOfStrings != -1;
    for (int i = 0; i < tokens.length; ++i) {
      if (font.stringWidth(tokens[i]) > width) {
        int currentWidth = 0;
        int startIndex = 0;
        for (int j = 0; j < tokens[i].length(); ++j) {
          if (currentWidth + font.charWidth(tokens[i].charAt(j)) > width) {
            outputWords.addElement(tokens[i].substring(startIndex, j));
            // The character that overflowed starts the next piece, and its width seeds the new
            // count.
            currentWidth = font.charWidth(tokens[i].charAt(j));
            startIndex = j;
          } else {
            currentWidth += font.charWidth(tokens[i].charAt(j));
          }
        }
        if (currentWidth != 0) {
          outputWords.addElement(tokens[i].substring(startIndex));
        }
      } else {
        outputWords.addElement(tokens[i]);
      }
    }
    wordBreakOutput = new String[outputWords.size()];
    outputWords.copyInto(wordBreakOutput);
    outputWords.removeAllElements();
    for (int i = 0; i < wordBreakOutput.length; ++i) {
      if (i == 0) {
        sb.append(" " + wordBreakOutput[i]);
      } else {
        // Every line is built with a leading space, so one space width is taken off before
        // comparing with width.
        if (font.stringWidth(sb.toString() + " " + wordBreakOutput[i]) - spaceLen > width) {
          if (limited && outputWords.size() == numberOfStrings) {
            break;
          }
          outputWords.addElement(sb.toString());
          sb.delete(0, sb.length());
        }
        sb.append(" " + wordBreakOutput[i]);
      }
    }
    if ((!limited) || (outputWords.size() < numberOfStrings)) {
      outputWords.addElement(sb.toString());
    }
    wordBreakOutput = null;
    outputStrings = new String[outputWords.size()];
    outputWords.copyInto(outputStrings);
    for (int i = 0; i < outputStrings.length; ++i) {
      // Strips the leading space that each line was built with.
      outputStrings[i] = outputStrings[i].substring(1);
    }
    return outputStrings;
  }

  public static String[] wrapText(final String text, final BitmapFont font, final int width) {
    return wrapText(text, font, width, -1);
  }

  /**
   * Removes only ' ' characters, and returns an empty string when the input is all spaces or
   * empty.
   */
  public static String trimLeading(final String str) {
    for (int i = 0; i < str.length(); ++i) {
      if (str.charAt(i) != ' ') {
        return str.substring(i);
      }
    }
    return "";
  }

  /**
   * Codes up to 127 pass through, and higher codes are shifted up by 848, so 192 becomes 1040
   * (U+0410) and 255 becomes 1103. 168 and 184 instead map to U+0401 and U+0451.
   */
  public static char cp1251ToChar(final int code) {
    char value = (char) code;
    if (code > 127) {
      value += 848;
    }
    if (code == 168) {
      value = 1025;
    }
    if (code == 184) {
      value = 1105;
    }
    return value;
  }

  /**
   * Reverses cp1251ToChar for characters above 975, so 1040 becomes 192. U+0401 and U+0451 become
   * 168 and 184, and characters up to 975 keep their value.
   */
  public static int charToCp1251(final char c) {
    int value = c;
    if (value > 975) {
      value -= 848;
    }
    if (c == 1025) {
      value = 168;
    }
    if (c == 1105) {
      value = 184;
    }
    return value;
  }

  /**
   * Escapes every character, letters and digits too, as a percent sign and its cp1251 code in
   * lowercase hex. Example: 'A' gives "%41" and U+0410 gives "%c0".
   */
  public static final String urlEncode(final String s) {
    if (s == null) {
      return null;
    }
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      final int c = charToCp1251(s.charAt(i));
      // Codes below 16 get a leading zero, so each escape has two hex digits.
      sb.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c));
    }
    return sb.toString();
  }

  /**
   * "#ff" is read as hex 255, and anything else as decimal. A NumberFormatException propagates to
   * the caller.
   */
  public static final int parseNumber(final String str) {
    if (str.startsWith("#")) {
      return Integer.parseInt(str.substring(1), 16);
    }
    return Integer.parseInt(str);
  }

  /**
   * Reads "yyyy-mm-dd", with an optional " hh:mm" or " hh:mm:ss", as milliseconds since 1970 in
   * GMT. Malformed input throws.
   */
  public static final long parseDate(final String str) {
    final String[] parts = split(" ", str.trim());
    final String[] day = split("-", parts[0]);
    final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // Starting from time zero leaves unset fields, such as milliseconds and a missing time of day,
    // at zero.
    calendar.setTime(new Date(0L));
    calendar.set(Calendar.YEAR, Integer.parseInt(day[0]));
    // Calendar months count from 0, so "03" becomes 2.
    calendar.set(Calendar.MONTH, Integer.parseInt(day[1]) - 1);
    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day[2]));
    if (parts.length > 1) {
      final String[] time = split(":", parts[1]);
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
      calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
      calendar.set(Calendar.SECOND, time.length > 2 ? Integer.parseInt(time[2]) : 0);
    }
    return calendar.getTime().getTime();
  }

  /**
   * Turns length bytes from offset into text. Control bytes 0 to 31 become spaces, 168 and 184
   * become U+0401 and U+0451, and 192 to 255 map upward from U+0410. Other bytes keep their code,
   * and a range running past the array returns null.
   */
  public static String bytesToText(final byte[] stream, final int offset, final int length) {
    if (stream == null) {
      return null;
    }
    final StringBuffer sb = new StringBuffer();
    try {
      for (int i = offset; i < offset + length; ++i) {
        final int c = stream[i] & 255;
        if (c >= 0 && c <= 31) {
          sb.append(' ');
        } else {
          char ch;
          switch (c) {
          case 168:
            ch = '\u0401';
            break;
          case 184:
            ch = '\u0451';
            break;
          default:
            ch = ((c < 192 || c > 255) ? ((char) c) : ((char) (1040 + c - 192)));
            break;
          }
          sb.append(ch);
        }
      }
      return sb.toString();
    } catch (final Exception ex) {
      return null;
    }
  }
}
