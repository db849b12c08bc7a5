package org.sydavia.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class Escape {
  //-- Html -----------------------------------------------------------------

  /**
   * Returns text in escaped form, ready to be outputted as part of HTML.
   *
   * <p>
   * The main use of this method is to avoid cross-site scripting attacks.
   */
  public static String toSafeHtml(String text) {
      StringBuilder result = new StringBuilder();
      StringCharacterIterator iterator= new StringCharacterIterator(text);
      // For empty text current() returns DONE at once, so the result is "".
      char character =  iterator.current();
      while (character != CharacterIterator.DONE ){
          // Tab and every ASCII punctuation mark are replaced, using named entities or decimal
          // references padded to three digits. Letters, digits, space and non-ASCII characters
          // pass through unchanged. Example: "a-b <c>" becomes "a&#045;b &lt;c&gt;".
          switch (character)  {
          case '\t':
              result.append("&#009;");
              break;
          case '!':
              result.append("&#033;");
              break;
          case '"':
              result.append("&quot;");
              break;
          case '#':
              result.append("&#035;");
              break;
          case '$':
              result.append("&#036;");
              break;
          case '%':
              result.append("&#037;");
              break;
          case '&':
              result.append("&amp;");
              break;
          case '\'':
              result.append("&#039;");
              break;
          case '(':
              result.append("&#040;");
              break;
          case ')':
              result.append("&#041;");
              break;
          case '*':
              result.append("&#042;");
              break;
          case '+':
              result.append("&#043;");
              break;
          case ',':
              result.append("&#044;");
              break;
          case '-':
              result.append("&#045;");
              break;
          case '.':
              result.append("&#046;");
              break;
          case '/':
              result.append("&#047;");
              break;
          case ':':
              result.append("&#058;");
              break;
          case ';':
              result.append("&#059;");
              break;
          case '<':
              result.append("&lt;");
              break;
          case '=':
              result.append("&#061;");
              break;
          case '>':
              result.append("&gt;");
              break;
          case '?':
              result.append("&#063;");
              break;
          case '@':
              result.append("&#064;");
              break;
          case '[':
              result.append("&#091;");
              break;
          case '\\':
              result.append("&#092;");
              break;
          case ']':
              result.append("&#093;");
              break;
          case '^':
              result.append("&#094;");
              break;
          case '_':
              result.append("&#095;");
              break;
          case '`':
              result.append("&#096;");
              break;
          case '{':
              result.append("&#123;");
              break;
          case '|':
              result.append("&#124;");
              break;
          case '}':
              result.append("&#125;");
              break;
          case '~':
              result.append("&#126;");
              break;
          default:
              //the char is not a special one
              //add it to the result as is
              result.append(character);
              break;
          }
          character = iterator.next();
      }
      return result.toString();
  }

  //-- Xml ---------------------------------------------------------------------

  /**
   * Returns text in escaped form, ready to be outputted as part of XML.
   * Only <tt>&amp;</tt>, <tt>"</tt>, <tt>&lt;</tt>, <tt>&gt;</tt> and the apostrophe
   * are replaced; all other characters are returned as is.
   *
   * @param text String of text to be put into XML.
   */
  public static String toValidXml( final String text ){
      StringBuilder result = new StringBuilder();
      StringCharacterIterator iterator= new StringCharacterIterator(text);
      char character =  iterator.current();
      while(character != CharacterIterator.DONE ){
          // Example: "Tom's <b>" becomes "Tom&#039;s &lt;b&gt;". The apostrophe uses the same
          // numeric form as toSafeHtml.
          switch (character) {
              case '&':
                  result.append("&amp;");
                  break;
              case '"':
                  result.append("&quot;");
                  break;
              case '<':
                  result.append("&lt;");
                  break;
              case '>':
                  result.append("&gt;");
                  break;
              case '\'':
                  result.append("&#039;");
                  break;
              default:
                  result.append(character);
          }

          character = iterator.next();
      }
      return result.toString();
  }

  //-- Url -----------------------------------------------------------------

  /**
   * Returns text in escaped form, ready to be outputted as part of Url.
   */
  public static String toValidUrl( String text ) {
      try {
          // Form encoding turns a space into "+" and percent-encodes the UTF-8 bytes of reserved
          // characters. Example: "a b&c" becomes "a+b%26c".
          return URLEncoder.encode(text, "UTF-8");
      }
      catch (UnsupportedEncodingException ex) {
          // Every Java platform must support UTF-8, so this only wraps the checked exception.
          throw new RuntimeException("This is impossible! UTF-8 not supported!", ex);
      }
  }
}
