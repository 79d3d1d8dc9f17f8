/**
 * Draws and measures text with bitmap fonts, one glyph image and glyph table per slot, read by
 * load after updateFontForLanguage has chosen the resource path and the uppercase and lowercase
 * code-point ranges for the current language. Each table holds 5-byte records: uppercase letters
 * first, then lowercase, then the symbols in the slot's label string, with the last ten records
 * holding marks. drawText and charWidth map a character the same way: substitute through srcChars
 * and dstChars, fold case where needed, then index the letter blocks or search the labels.
 */
public final class TextFont {
  private static int count;
  private static Glyph[] glyphs;
  private static byte[] advances;
  private static int upperMin = 65;
  private static int upperMax = 90;
  private static int lowerMin = 97;
  private static int lowerMax = 122;
  /**
   * Each range is max minus min, one less than its letter count: Latin gives 25 and 25, so
   * letterCount is 50, lowercase records start at 26 and symbols at letterCount + 2 = 52.
   */
  private static int upperRange = upperMax - upperMin;
  private static int lowerRange = lowerMax - lowerMin;
  private static int letterCount = upperRange + lowerRange;
  /**
   * Parallel with dstChars: a character found at position k of srcChars is drawn as dstChars at k,
   * with mark code altFlags[k].
   */
  private static String srcChars;
  private static String dstChars;
  private static byte[] altFlags;
  private static String[] labels;
  private static byte[] kernings;
  private static byte[] heights;
  private static byte[] xOffsets;
  private static byte[] yOffsets;
  private static byte[] spacings;
  /**
   * Per slot, five bytes per record: x and y (used unsigned), width, height and a y offset added
   * when drawing.
   */
  private static byte[][] glyphData;
  private static boolean[] boldFlags;
  private static boolean[] italicFlags;
  private static byte[] spaceWidths;
  private static byte[] charSpacings;
  public static String fontPath = null;
  
  /**
   * Reused across drawText calls; a string longer than it replaces it with that string's own
   * array.
   */
  private static char[] charBuffer = new char[64];
  
  /**
   * Ranges are reset on every call; the cached glyph images are cleared, and true returned, only
   * when the chosen path differs from fontPath.
   */
  public static boolean updateFontForLanguage() {
    String path;
    String lang;
    if((lang = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase()).equals("el")) {
      path = "/font__el";
      upperMin = 913;
      upperMax = 937;
      lowerMin = 945;
      lowerMax = 969;
    } else if(lang.equals("ru")) {
      path = "/font__ru";
      upperMin = 1040;
      upperMax = 1071;
      lowerMin = 1072;
      lowerMax = 1103;
    } else {
      path = "/font";
      upperMin = 65;
      upperMax = 90;
      lowerMin = 97;
      lowerMax = 122;
    }
    upperRange = upperMax - upperMin;
    lowerRange = lowerMax - lowerMin;
    letterCount = upperRange + lowerRange;
    boolean d;
    if((d = !path.equals(fontPath))) {
      if(glyphs != null && glyphs.length > 0) {
        for(int j = glyphs.length - 1; j > -1; j--) {
          glyphs[j] = null;
        }
      }
    }
    fontPath = path;
    return d;
  }
  
  /**
   * Until this has run, drawText draws nothing and measureText and charWidth return -1, since
   * glyphData is still null.
   */
  public static void load(DataReader del) {
    updateFontForLanguage();
    count = del.readShort();
    glyphs = new Glyph [count];
    advances = new byte [count];
    // each loaded entry may cover several consecutive font slots
    for(int j = 0; j < count; j += advances[j]) {
      GlyphLoader.loadGlyph(del, glyphs, advances, j, -1);
    }
    srcChars = del.readUTF();
    dstChars = del.readUTF();
    altFlags = new byte[del.readShort()];
    if(altFlags.length > 0) {
      del.readFully(altFlags);
    }
    del.readShort();
    labels = new String [count];
    heights = new byte [count];
    kernings = new byte [count];
    xOffsets = new byte [count];
    yOffsets = new byte [count];
    spacings = new byte [count];
    boldFlags = new boolean [count];
    italicFlags = new boolean [count];
    glyphData = new byte [count][];
    charSpacings = new byte [count];
    spaceWidths = new byte [count];
    del.readShort();
    for(int j = 0; j < count; j++) {
      int advance = advances[j];
      labels[j] = del.readUTF();
      boldFlags[j] = false;
      glyphData[j] = null;
      charSpacings[j] = 0;
      // d counts the tagged fields that follow, each a tag byte and its value; order matters, so
      // tag 4 after tag 1 replaces the height derived from the table.
      int d = del.readShort();
      while(--d >= 0) {
        switch(del.readByte()) {
        case 0:
          boldFlags[j] = del.readBoolean();
          break;
        case 1:
          short v = del.readShort();
          glyphData[j] = new byte [v];
          if(v > 0) {
            del.readFully(glyphData[j]);
          }
          // Record 0's height plus its y offset, e.g. 9 and 2 give 11.
          heights[j] = (byte)(glyphData[j][3] + glyphData[j][4]);
          break;
        case 2:
          charSpacings[j] = del.readByte();
          break;
        case 3:
          spacings[j] = del.readByte();
          break;
        case 4:
          heights[j] = del.readByte();
          break;
        case 5:
          xOffsets[j] = del.readByte();
          break;
        case 6:
          yOffsets[j] = del.readByte();
          break;
        case 7:
          italicFlags[j] = del.readByte() != 0;
          break;
        case 8:
          spaceWidths[j] = del.readByte();
          break;
        }
      }
      // When no space width was given, field 2 of the first record is used.
      if(spaceWidths[j] <= 0) {
        spaceWidths[j] = glyphData[j][2];
      }
      // Slots covered by one entry copy its properties and share its table array; j advances here
      // as well, so an advance of 3 at slot 4 fills 5 and 6 and the loop resumes at 7.
      for(; advance > 1; advance--) {
        j++;
        labels[j] = labels[j - 1];
        heights[j] = heights[j - 1];
        kernings[j] = kernings[j - 1];
        boldFlags[j] = boldFlags[j - 1];
        glyphData[j] = glyphData[j - 1];
        charSpacings[j] = charSpacings[j - 1];
        spaceWidths[j] = spaceWidths[j - 1];
        xOffsets[j] = xOffsets[j - 1];
        yOffsets[j] = yOffsets[j - 1];
        spacings[j] = spacings[j - 1];
        italicFlags[j] = italicFlags[j - 1];
      }
    }
  }

  /**
   * Draws at startX, startY by default, with alignment holding Graphics anchor bits; each glyph is
   * followed by the next at its width plus the slot's spacing.
   */
  public static void drawText(int f, String t, int startX, int startY, int alignment) {
    int max;
    if((max = t.length()) <= charBuffer.length) {
      t.getChars(0, max, charBuffer, 0);
    } else {
      charBuffer = t.toCharArray();
    }
    char[] buffer = charBuffer;
    int _baseline = alignment;
    int _max = startY;
    int _startX = startX;
    int fontId = f;
    Painter g = Platform.getPainter();
    if (glyphData != null && fontId < glyphData.length) {
      Glyph image = glyphs[fontId];
      int dx = xOffsets[fontId];
      int dy = yOffsets[fontId];
      int spacing = spacings[fontId];
      boolean bold = boldFlags[fontId];
      // Counts the table's records, so imageHeight - 10 + 9 is the last record.
      int imageHeight = glyphData[fontId].length / 5;
      // anchor bits as in Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 16 TOP
      if ((_baseline & 8) != 0) {
        // Right alignment moves left by the full width and centring by half: 40 pixels at x 100
        // start at 60 or 80.
        _startX -= measureChars(fontId, buffer, 0, max);
      } else if ((_baseline & 1) != 0) {
        _startX -= measureChars(fontId, buffer, 0, max) >> 1;
      }
      if ((_baseline & 32) != 0) {
        _max -= heights[fontId];
      } else if ((_baseline & 2) != 0) {
        // Centring lifts y by half the slot height and then adds the same shift as the top anchor:
        // the last record's height plus spacing.
        _max = (_max - (heights[fontId] >> 1)) + (glyphData[fontId][((imageHeight - 10) + 9) * 5 + 3] + spacing);
      } else if ((_baseline & 16) != 0) {
        _max += glyphData[fontId][((imageHeight - 10) + 9) * 5 + 3] + spacing;
      }
      int spaceWidth = spaceWidths[fontId];
      int glyphIndex = 0;
      int charSpacing = charSpacings[fontId];
      // first glyph slot of the extra symbols listed in labels
      int symbolOffset = letterCount + 2;
      if (bold) {
        // Bold slots have no lowercase block, so symbols follow the uppercase records; Latin gives
        // 25 + 1 = 26.
        symbolOffset = lowerRange + 1;
      }
      int u = max + 0;
      for (int n = 0; n < u; n++) {
        char c = buffer[n];
        // In a bold Latin slot 'b' becomes 'B' and uses record 1; in the font chosen for "ru" a
        // plain 'a' becomes 'A' by the same shift, which then must be found through srcChars or
        // the labels.
        if (!bold || !((c >= upperMin && c <= upperMax) || ((c >= lowerMin && c <= lowerMax) || (lowerMin != 'a' && c >= 'a' && c <= 'z')))) {
          if (lowerMin != 'a' && c >= 'a' && c <= 'z') {
            c = normalizeChar(c);
          }
        } else {
          c = normalizeChar(c);
        }
        byte diacritic = 0;
        boolean uppercase = c >= upperMin && c <= upperMax;
        boolean lowercase = false;
        if (!uppercase && !bold) {
          lowercase = c >= lowerMin && c <= lowerMax;
        }
        if (!uppercase && !lowercase) {
          int length = srcChars.length();
          for (int k = 0; k < length; k++) {
            if (srcChars.charAt(k) == c) {
              c = dstChars.charAt(k);
              diacritic = altFlags[k];
              if (bold) {
                c = normalizeChar(c);
              }
              break;
            }
          }
          uppercase = c >= upperMin && c <= upperMax;
          lowercase = false;
          if (!uppercase && !bold) {
            lowercase = c >= lowerMin && c <= lowerMax;
          }
        }
        if (uppercase) {
          glyphIndex = c - upperMin;
        } else if (!lowercase) {
          // Both space codes draw nothing and only move x by the slot's space width plus spacing.
          if (c == ' ' || c == 160) {
            _startX += spaceWidth + charSpacing;
            continue;
          }
          int length = labels[fontId].length();
          char uc = c;
          if (bold) {
            if (c == 231) {
              uc = 199;
            } else if (c == 261) {
              uc = 260;
            } else if (c == 281) {
              uc = 280;
            } else if (c == 322) {
              uc = 321;
            }
          }
          for (int k = 0; k < length; k++) {
            char lc;
            if ((lc = labels[fontId].charAt(k)) == c || (bold && lc == uc)) {
              glyphIndex = k + symbolOffset;
              break;
            }
          }
        } else {
          // Latin 'c' gives 99 - 97 + 25 + 1 = 28.
          glyphIndex = c - lowerMin + upperRange + 1;
          // A plain 'i' gets mark code 10, drawn from the last record except in slots 1 and 2.
          if (c == 'i' && diacritic == 0) {
            diacritic = 10;
          }
        }
        int o = glyphIndex * 5;
        int imageX = glyphData[fontId][o++] & 255;
        int imageY = glyphData[fontId][o++] & 255;
        int imageWidth = glyphData[fontId][o++];
        int imageHeight2 = glyphData[fontId][o++];
        int verticalPadding = glyphData[fontId][o];
        g.drawImageRegion(image, imageX, imageY, imageWidth, imageHeight2, 0, _startX, _max + verticalPadding, 20);
        if (diacritic > 0 && (diacritic != 10 || c != 'i' || (fontId != 2 && fontId != 1))) {
          int centerX = imageWidth >> 1;
          int diacriticOffsetY = verticalPadding;
          // Code 2 starts from the glyph's right edge instead of its middle; codes above 1 drop by
          // one before the lookup, so codes 1 and 2 both use record imageHeight - 9 and code 10
          // the last.
          if (diacritic == 2) {
            centerX += imageWidth >> 1;
          }
          if (diacritic > 1) {
            diacritic--;
          }
          // diacritic glyphs are stored in the last records of the font
          o = (imageHeight - 10 + diacritic) * 5;
          int diacriticX = glyphData[fontId][o++] & 255;
          int diacriticY = glyphData[fontId][o++] & 255;
          int diacriticWidth = glyphData[fontId][o++];
          int diacriticHeight = glyphData[fontId][o];
          int diacriticOffsetX = centerX + dx;
          if (diacritic == 1) {
            diacriticOffsetX += diacriticWidth >> 1;
          } else if (diacritic == 2) {
            diacriticOffsetX -= diacriticWidth >> 1;
          }
          // With anchor 17 (TOP|HCENTER) and y reduced by its height, the mark's bottom lands at
          // the glyph's y offset plus dy for lowercase, or plus spacing otherwise.
          int diacriticTop = lowercase ? diacriticOffsetY + dy : diacriticOffsetY + spacing;
          g.drawImageRegion(image, diacriticX, diacriticY, diacriticWidth, diacriticHeight, 0, _startX + diacriticOffsetX, (_max + diacriticTop) - diacriticHeight, 17);
        }
        _startX += imageWidth + charSpacing;
      }
    }
  }
  
  /**
   * Sums charWidth and removes the spacing after the last character: widths 5 and 6 with spacing 1
   * give 6 + 7 - 1 = 12. An empty string gives minus the spacing; -1 means no font loaded or an id
   * beyond the slots.
   */
  public static int measureText(int id, String text) {
    if(glyphData != null && id < glyphData.length) {
      int length;
      int sum = 0;
      for(int j = 0, d = (length = text.length()) + 0; j < d; j++) {
        sum += charWidth(id, text.charAt(j));
      }
      return sum - charSpacings[id];
    }
    return -1;
  }

  public static int charWidth(int id, char chr) {
    if(glyphData != null && id < glyphData.length) {
      char toMeasure = chr;
      boolean bold = boldFlags[id];
      int index = 0;
      boolean uppercase = toMeasure >= upperMin && toMeasure <= upperMax;
      boolean lowercase = false;
      if(!uppercase && !bold) {
        lowercase = toMeasure >= lowerMin && toMeasure <= lowerMax;
      }
      if(!uppercase && !lowercase) {
        for(int j = 0, d = srcChars.length(); j < d; j++) {
          if(srcChars.charAt(j) == toMeasure) {
            toMeasure = dstChars.charAt(j);
            break;
          }
        }
      }
      // As in drawText: bold folds every letter, and a non-Latin font folds Latin lowercase too.
      if((bold && ((toMeasure >= upperMin && toMeasure <= upperMax) || (toMeasure >= lowerMin && toMeasure <= lowerMax))) || (lowerMin != 'a' && toMeasure >= 'a' && toMeasure <= 'z')) {
        toMeasure = normalizeChar(toMeasure);
      }
      if(toMeasure >= upperMin && toMeasure <= upperMax) {
        index = toMeasure - upperMin;
      } else {
        if(toMeasure < lowerMin || toMeasure > lowerMax) {
          if(toMeasure == ' ' || toMeasure == 160) {
            return spaceWidths[id] + charSpacings[id];
          }
          for(int i = 0, e = labels[id].length(); i < e; i++) {
            if(labels[id].charAt(i) == toMeasure) {
              if(bold) {
                // letterCount - lowerRange + 1 equals drawText's lowerRange + 1 while the two
                // ranges match, as they do for all three fonts.
                index = i + letterCount - lowerRange + 1;
              } else {
                index = i + letterCount + 2;
              }
              break;
            }
          }
          return glyphData[id][index * 5 + 2] + charSpacings[id];
        }
        index = toMeasure - lowerMin + upperRange + 1;
        if(bold) {
          index -= upperRange + 1;
        }
      }
      return glyphData[id][index * 5 + 2] + charSpacings[id];
    }
    return -1;
  }

  /**
   * Keeps the trailing spacing that measureText removes, so drawText aligns text as if one more
   * spacing followed it.
   */
  private static int measureChars(int id, char[] chars, int o, int length) {
    if(o > chars.length) {
      return 0;
    }
    int sum = 0;
    for(int j = 0, d = length + 0; j < d; j++) {
      sum += charWidth(id, chars[j]);
    }
    return sum;
  }

  /**
   * Shifts a code point by the distance between the ranges, e.g. Latin 'b' gives 98 + 65 - 97 =
   * 66, 'B'; uppercase passes unchanged and 962 has a fixed target.
   */
  private static char normalizeChar(char c) {
    if(c >= upperMin && c <= upperMax) {
      return c;
    }
    if(c == 962) {
      return '\u03a3';
    }
    return (char)(c + (upperMin - lowerMin));
  }
  
  /**
   * Either tag 4's value or the height derived in load; throws NullPointerException before load.
   */
  public static int getHeight(int id) {
    return heights[id];
  }
}
