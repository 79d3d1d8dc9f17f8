/*
 * Holds Element rows and shows the run of them that fits from topIndex, with countVisible deriving
 * the window length from row heights plus spacings. refresh must run after rows are added: it
 * resets the window, the selection and the soft-key labels. handleKey then moves the selection
 * (scrolling the window), cycles multi-value rows, or passes an activation to the selected row or
 * a soft button. It notifies listener, and a kind-3 item makes GameScreen.instance show the Panel
 * it carries. updateLabels rebuilds the soft-key texts and icons after each selection change;
 * paint draws them, the scroll arrows and the visible rows, storing each row's screen bounds.
 * addText uses the static wrapText to turn text into rows that fit the width.
 */
import java.util.Vector;

/**
 * A vertical list of Elements shown through a scroll window (topIndex plus visibleCount rows),
 * with one selected row and two soft-key labels or icons from leftButton, rightButton and the
 * selection.
 */
public final class Panel {
    public GameScreen listener;
    public Element leftButton;
    public Element rightButton;
    private String leftLabel;
    private String rightLabel;
    private Glyph leftIcon;
    private Glyph rightIcon;
    /**
     * Anchor bits for rows: 20 by default. In paint, horizontal bit 1 centres and 8 right-aligns;
     * vertical bit 32 bottom-aligns.
     */
    public int anchor;
    public int offsetX;
    public int offsetY;
    /**
     * Rows in display order. addItem stamps each with its position, but addText does not.
     */
    Vector items;
    public boolean allowScrollUp;
    public boolean allowScrollDown;
    private boolean labelsEnabled;
    public Element selectedItem;
    /**
     * Position of the selected row, -1 until refresh finds one.
     */
    private int selectedIndex;
    public int topIndex;
    /**
     * -1 until countVisible first runs.
     */
    int visibleCount;
    public int maxY;
    public int rowHeight;
    public int width;
    public int height;
    public int visibleHeight;
    public int style;
    public int titleIndex;
    /**
     * When set, the selection may move to any row, not just one row beyond the window, and the
     * window scrolls to follow.
     */
    static final int STYLE_SCROLLABLE = 0x20;
    String[] labels;
    public boolean needsLayout;
    private static int tickCount;
    private static int frameCount;
    /**
     * Characters that end a word in wrapText; each stays attached to the end of its word.
     */
    private static char[] wordBreaks = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};

    public Panel(int width, int height) {
        this.anchor = 20;
        this.offsetX = 0;
        this.offsetY = 0;
        this.items = new Vector();
        this.labelsEnabled = true;
        this.selectedIndex = -1;
        this.visibleCount = -1;
        // When positive, visibleHeight replaces height as the vertical limit in countVisible.
        this.visibleHeight = -1;
        this.titleIndex = -1;
        this.labels = GameScreen.messages;
        this.width = width;
        this.height = height;
    }

    public final Element addItem(Element item) {
        // Stored as a short, so positions above 32767 wrap.
        item.index = (short) this.items.size();
        this.items.addElement(item);
        return item;
    }

    /**
     * Splits on '\n', wraps each segment to width and appends one kind-1 row per wrapped line, all
     * with font 0 and spacing 2; an empty segment between two breaks adds one empty row.
     */
    public final void addText(String text) {
        // An empty string still adds one row, holding a single space.
        if (text.length() == 0) {
            Element item;
            (item = new Element(1, " ")).fontId = 0;
            item.spacing = 2;
            this.items.addElement(item);
            return;
        }
        int start = 0;
        int end;
        // end marks the current segment, reaching to the next '\n' or the text end, so "ab\ncd"
        // gives "ab" then "cd".
        if ((end = text.indexOf("\n")) < 0) {
            end = text.length();
        }
        while (start < text.length()) {
            String[] parts = wrapText(text.substring(start, end), this.width, 0);
            for (int lineIndex = 0; lineIndex < parts.length; lineIndex++) {
                Element item;
                (item = new Element(1, parts[lineIndex])).fontId = 0;
                item.spacing = 2;
                this.items.addElement(item);
            }
            // Steps past the newline. A trailing '\n' makes start reach the length, so it adds no
            // empty last row.
            start = end + 1;
            if ((end = text.indexOf("\n", start)) < 0) {
                end = text.length();
            }
        }
    }

    /**
     * Returns to the top, puts kind-0 rows back on their unselected normalFont and selects the
     * first focusable row in the first window.
     */
    public final void refresh() {
        this.topIndex = 0;
        this.selectedIndex = -1;
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Element item;
            if ((item = (Element) this.items.elementAt(i)).kind == 0) {
                item.fontId = item.normalFont;
            }
        }
        this.countVisible();
        int min = Math.min(this.visibleCount, this.items.size());
        Element item;
        // Starts from -1 and stops on the first focusable row among the first min rows.
        while (++this.selectedIndex < min && !(item = (Element) this.items.elementAt(this.selectedIndex)).isFocusable()) {}
        // With no focusable row it falls back to the last visible row, so min=3 selects index 2.
        // With no rows it stays -1 and selectedItem keeps its old value.
        if (this.selectedIndex == min) {
            this.selectedIndex = min - 1;
        }
        if (this.selectedIndex >= 0) {
            this.selectedItem = (Element) this.items.elementAt(this.selectedIndex);
        }
        this.updateLabels();
    }

    /**
     * A row fits if its height, added to the heights and spacings of earlier rows, is within the
     * limit; its own spacing counts only toward later rows. With limit 40 and rows of height 12
     * and spacing 2, the rows end at 12, 26 and 40, and a fourth would end at 54, so 3 rows fit.
     */
    private void countVisible() {
        int maxHeight = this.height;
        if (this.visibleHeight > 0) {
            maxHeight = this.visibleHeight;
        }
        int used = 0;
        int size = this.items.size();
        int index = this.topIndex;
        if (!this.items.isEmpty()) {
            while (index < size) {
                Element item = (Element) this.items.elementAt(index);
                int next;
                if ((next = used + item.getHeight()) > maxHeight) {
                    break;
                }
                index++;
                used = next + item.spacing;
            }
        }
        this.visibleCount = index - this.topIndex;
    }

    private void moveSelection(boolean up) {
        if (this.items.isEmpty()) {
            return;
        }
        if (up) {
            // Upward moves may reach one row above the window, or row 0 when scrollable. The move
            // stops on the first focusable row, or at the limit even if that row is not focusable.
            int max = Math.max(0, this.topIndex - 1);
            if ((this.style & STYLE_SCROLLABLE) != 0) {
                max = 0;
            }
            while (this.selectedIndex > max) {
                --this.selectedIndex;
                Element item;
                if ((item = (Element) this.items.elementAt(this.selectedIndex)).isFocusable()) {
                    break;
                }
            }
            // Scrolls so the selected row becomes the top row, then recounts the window.
            if (this.selectedIndex < this.topIndex) {
                this.topIndex = this.selectedIndex;
                this.countVisible();
            }
        } else {
            // Downward moves may reach one row past the window, capped at the last row, or any row
            // when scrollable.
            int last = this.topIndex + this.visibleCount - 1;
            int min = Math.min(this.items.size() - 1, last + 1);
            if ((this.style & STYLE_SCROLLABLE) != 0) {
                min = this.items.size() - 1;
            }
            while (this.selectedIndex < min) {
                ++this.selectedIndex;
                Element item;
                if ((item = (Element) this.items.elementAt(this.selectedIndex)).isFocusable()) {
                    break;
                }
            }
            // Scrolls one row at a time, recounting each time, until the selected row is inside
            // the window.
            for (; this.selectedIndex > last; last = this.topIndex + this.visibleCount - 1) {
                ++this.topIndex;
                this.countVisible();
            }
        }
        this.selectedItem = (Element) this.items.elementAt(this.selectedIndex);
        this.updateLabels();
    }

    public final void updateLabels() {
        // Clears all four so each call rebuilds them from the current state alone.
        this.leftLabel = null;
        this.rightLabel = null;
        this.leftIcon = null;
        this.rightIcon = null;
        // Style 0x800 forces " OK" with leftButton's glyph and skips all else; leftButton must then
        // exist and hold a Glyph.
        if ((this.style & 0x800) != 0) {
            this.leftLabel = " OK";
            this.leftIcon = (Glyph) this.leftButton.value;
            return;
        }
        // Style 0x2000 turns off the labels derived from leftButton or the selection.
        if (this.selectedItem != null && (this.style & 0x2000) == 0) {
            // Priority for the left label: a kind-4 leftButton gives messages[20] with its glyph,
            // and a kind-1 leftButton gives its own string. Otherwise a kind-0 selection gives
            // messages[12] with image 7 when its valueType is 1, 3 or 4 and it has no hint, and
            // messages[13] with image 9 in every other case.
            if (this.leftButton != null && this.leftButton.kind == 4) {
                this.leftLabel = GameScreen.messages[20];
                this.leftIcon = (Glyph) this.leftButton.value;
            } else if (this.leftButton != null && this.leftButton.kind == 1) {
                this.leftLabel = (String) this.leftButton.value;
            } else if (this.selectedItem.kind == 0) {
                if (this.selectedItem.valueType != 4 && this.selectedItem.valueType != 1 && this.selectedItem.valueType != 3 || this.selectedItem.hintIndex != -1) {
                    this.leftLabel = GameScreen.messages[13];
                    this.leftIcon = GameScreen.getImage(9);
                } else {
                    this.leftLabel = GameScreen.messages[12];
                    this.leftIcon = GameScreen.getImage(7);
                }
            }
        }
        // Fallbacks from labelOf apply only where nothing above set a label.
        if (this.leftLabel == null) {
            this.leftLabel = labelOf(this.leftButton);
        }
        if (this.rightLabel == null) {
            this.rightLabel = labelOf(this.rightButton);
        }
        // A left label equal to messages[9] with no icon yet gets image 7.
        if (this.leftIcon == null && this.leftLabel != null && this.leftLabel.equals(GameScreen.messages[9])) {
            this.leftIcon = GameScreen.getImage(7);
        }
        if (this.rightButton != null) {
            // A glyph rightButton always supplies the right icon, and messages[5] if no label was
            // found.
            if (this.rightButton.kind == 4) {
                this.rightIcon = (Glyph) this.rightButton.value;
                if (this.rightLabel == null) {
                    this.rightLabel = GameScreen.messages[5];
                    return;
                }
            } else {
                // A right label equal to messages[10] gets image 6. Otherwise a kind-3 button or
                // one with textIndex 14 gets image 5.
                if (this.rightLabel != null && this.rightLabel.equals(GameScreen.messages[10])) {
                    this.rightIcon = GameScreen.getImage(6);
                    return;
                }
                if (this.rightButton.kind == 3 || this.rightButton.textIndex == 14) {
                    this.rightIcon = GameScreen.getImage(5);
                }
            }
        }
    }

    private static String labelOf(Element item) {
        // Kind-0 with valueType 4 carries its own string, while valueType 3 and kind 3 look up
        // messages[textIndex]. Everything else, null included, gives null.
        if (item != null) {
            if (item.kind == 0) {
                if (item.valueType == 4) {
                    return (String) item.value;
                }
                if (item.valueType == 3) {
                    return GameScreen.messages[item.textIndex];
                }
            } else if (item.kind == 3) {
                return GameScreen.messages[item.textIndex];
            }
        }
        return null;
    }

    public final void handleKey(int key) {
        Element item = null;
        // Keys 18 and 9 move down; 17 and 3 move up.
        if (key == 18 || key == 9) {
            this.moveSelection(false);
        } else if (key == 17 || key == 3) {
            this.moveSelection(true);
        } else {
            final boolean isSelect;
            // Keys 16 and 6 activate the selection. Key 14 also does unless style 0x2000 is set.
            final boolean isSelectOrFire = (isSelect = (key == 16)) | (key == 6);
            final boolean isAction = isSelectOrFire | (key == 14 && (this.style & 0x2000) == 0);
            if (this.selectedItem != null && this.selectedItem.kind == 0 && (isSelectOrFire | isAction)) {
                item = this.selectedItem;
                // Value types 5, 6 and 7 hold an array (int[] for 6) whose position is the row's
                // index. Each activation advances it with wraparound, so with length 3 it goes
                // from 2 back to 0.
                if (this.selectedItem.kind == 0 && (this.selectedItem.valueType == 6 || this.selectedItem.valueType == 7 || this.selectedItem.valueType == 5)) {
                    final int length = (this.selectedItem.valueType == 6) ? ((int[])(Object)this.selectedItem.value).length : ((Object[])this.selectedItem.value).length;
                    if (key == 19) {
                        --this.selectedItem.index;
                        if (this.selectedItem.index < 0) {
                            this.selectedItem.index = (short)(length - 1);
                        }
                    } else if (++this.selectedItem.index == length) {
                        this.selectedItem.index = 0;
                    }
                } else if (key == 19 || key == 20) {
                    item = null;
                }
            }
        }
        // Action keys not taken by the selection go to leftButton; key 15 goes to rightButton.
        if (item == null && (key == 14 || key == 16 || key == 6) && this.leftButton != null) {
            item = this.leftButton;
        }
        if (item == null && key == 15 && this.rightButton != null) {
            item = this.rightButton;
        }
        // The listener is told before a kind-3 item switches the active panel to the Panel it
        // carries.
        if (item != null) {
            if (this.listener != null) {
                this.listener.onItemSelected(item, this);
            }
            if (item.kind == 3) {
                GameScreen.instance.setPanel((Panel)item.value);
            }
        }
    }

    public final void paint(Painter painter) {
        if (this.labelsEnabled && (this.leftLabel != null || this.rightLabel != null)) {
            // Soft-key x positions are the screen edges inset by 1, with the current translation
            // undone so they are in screen space.
            int left = -painter.graphics.getTranslateX() + 1;
            int right = -painter.graphics.getTranslateX() + GameScreen.screenWidth - 1;
            if (this.leftIcon != null) {
                // An icon takes precedence over its label. Anchor 36 is used on the left edge and
                // 40 on the right, both at the bottom row of the screen.
                painter.drawImage(this.leftIcon, left, GameScreen.screenHeight - 1, 36);
            } else if (this.leftLabel != null) {
                TextFont.drawText(0, this.leftLabel, left, GameScreen.screenHeight - 1, 36);
            }
            if (this.rightIcon != null) {
                painter.drawImage(this.rightIcon, right, GameScreen.screenHeight - 1, 40);
            } else if (this.rightLabel != null) {
                TextFont.drawText(0, this.rightLabel, right, GameScreen.screenHeight - 1, 40);
            }
        }
        // up is true when rows remain below the window, and down when rows lie above it.
        final boolean up = this.topIndex + this.visibleCount < this.items.size();
        final boolean down = this.topIndex > 0;
        GameScreen.instance.drawScrollArrows(up, down, this.allowScrollUp, this.allowScrollDown);
        // The panel offset is applied once; each row then shifts the origin by its own spacing and
        // height.
        painter.translate(this.offsetX, this.offsetY);
        int count = this.visibleCount;
        int size = this.items.size();
        for (int index = this.topIndex; index < size; index++) {
            Element item = (Element)this.items.elementAt(index);
            // Only kinds 0 and 9 change font: selectedFont if selected, else normalFont; font 0 for
            // every row under style 0x2.
            if (item.kind == 0 || item.kind == 9) {
                if (index == this.selectedIndex) {
                    if ((this.style & 0x2) != 0x0) {
                        item.fontId = 0;
                    }
                    else {
                        item.fontId = item.selectedFont;
                    }
                }
                else if ((this.style & 0x2) != 0x0) {
                    item.fontId = 0;
                }
                else {
                    item.fontId = item.normalFont;
                }
            }
            // Clip is reset to the full screen for each row, in translated coordinates.
            painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY(), GameScreen.screenWidth, GameScreen.screenHeight);
            final int width = item.getWidth();
            final int height = item.getHeight();
            // Bounds record the screen position: the translation plus the row's offset and
            // spacing.
            item.boundsX = (short)(painter.graphics.getTranslateX() + item.offset);
            item.boundsY = (short)(painter.graphics.getTranslateY() + item.spacing);
            item.boundsWidth = (short)width;
            item.boundsHeight = (short)height;
            final int anchor = this.anchor & 0xD;
            final int anchor2 = this.anchor & 0x32;
            switch (anchor) {
                case 1: {
                    item.boundsX -= (short)(item.boundsWidth / 2);
                    break;
                }
                case 8: {
                    item.boundsX -= item.boundsWidth;
                    break;
                }
            }
            switch (anchor2) {
                case 32: {
                    item.boundsY -= item.boundsHeight;
                    break;
                }
            }
            // A listener, if set, draws the row in place of the row's own paint.
            if (this.listener != null) {
                this.listener.paintItem(this, item, this.anchor);
            }
            else {
                item.paint(painter, this.anchor);
            }
            // Same height-plus-spacing step that countVisible adds up, so the drawn rows match the
            // counted window.
            painter.translate(0, item.spacing + item.getHeight());
            // stops once the visible count is used up; with none visible, after the first row
            if (--count <= 0) {
                break;
            }
        }
    }

    // breaks the text into lines that fit into maxWidth for the given font
    public static String[] wrapText(String text, int maxWidth, int fontId) {
        // '|' is treated as a line break, the same as '\n'.
        String rest = text.replace('|', '\n');
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String out = "";
        while (rest != null && rest.length() > 0) {
            int length = rest.length();
            int bi = 0;
            while (bi < Panel.wordBreaks.length) {
                final int idx;
                // Keeps the earliest of all break characters. In "ab, cd", ',' at 2 beats ' ' at
                // 3, so the word is "ab," and the rest is " cd".
                if ((idx = rest.indexOf(Panel.wordBreaks[bi])) < length && idx != -1) {
                    length = idx;
                }
                ++bi;
            }
            String word;
            if (length == rest.length()) {
                word = rest.substring(0, length);
                rest = "";
            }
            else {
                word = rest.substring(0, length + 1);
                rest = rest.substring(length + 1, rest.length());
            }
            int w;
            // Multi-character words are measured trimmed; their surrounding space is counted
            // separately as spaceW.
            if (word.length() <= 1) {
                w = TextFont.measureText(fontId, word);
            }
            else {
                w = TextFont.measureText(fontId, word.trim());
            }
            int spaceW = 0;
            if (word.trim().length() != word.length()) {
                spaceW = TextFont.charWidth(fontId, ' ');
            }
            // The word joins the line if the total stays below maxWidth-1 and the line holds no
            // '\n'. With maxWidth 100, lineWidth 80, w 15 and spaceW 4, 99 < 99 fails, so the word
            // goes to a new line.
            if (lineWidth + w + spaceW < maxWidth - 1 && line.indexOf('\n') == -1) {
                line = line + word;
                lineWidth += w + spaceW;
            }
            else {
                int ci = 0;
                // A word wider than the whole width is split: characters are added while they fit,
                // the first ci-1 join the line and the rest is carried on.
                if (w > maxWidth) {
                    while (ci < word.length()) {
                        if (lineWidth + TextFont.charWidth(fontId, word.charAt(ci)) < maxWidth) {
                            lineWidth += TextFont.charWidth(fontId, word.charAt(ci));
                            ++ci;
                        }
                        else {
                            if (ci > 1) {
                                line += word.substring(0, ci - 1);
                                word = word.substring(ci - 1, word.length());
                                w = TextFont.measureText(fontId, word.trim());
                            }
                            // If the remainder now fits, the line is flushed and the remainder
                            // starts the next line. Otherwise the line is flushed and splitting
                            // resumes on an empty line.
                            if (w < maxWidth) {
                                if (line.indexOf('\n') == 0) {
                                    ++lineCount;
                                }
                                out += line;
                                if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                    out += '\n';
                                }
                                line = word;
                                lineWidth = w + spaceW;
                                ++lineCount;
                                break;
                            }
                            if (line.indexOf('\n') == 0) {
                                ++lineCount;
                            }
                            out += line;
                            if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
                                out += '\n';
                            }
                            line = "";
                            ++lineCount;
                            lineWidth = 0;
                            ci = 0;
                        }
                    }
                }
                else {
                    // Ordinary overflow flushes the current line and starts a new one with this
                    // word. lineCount tracks the breaks so the result array can be sized.
                    if (line.length() > 0) {
                        out += line;
                        if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            out += '\n';
                        }
                        if (word.indexOf('\n') != 0 || (rest.indexOf('\n') == 0 && word.indexOf('\n') == 0) || line.indexOf('\n') != -1) {
                            ++lineCount;
                        }
                    }
                    line = word;
                    lineWidth = w + spaceW;
                }
            }
            // When the input runs out, the last line is appended without a trailing break.
            if (rest.length() == 0 && word.length() > 0) {
                out += line;
            }
        }
        // Sized lineCount+1, and out is split on '\n' with each piece trimmed. Entries beyond the
        // pieces found stay null, and pieces beyond the array are dropped.
        final String[] parts = new String[lineCount + 1];
        int pos = 0;
        for (int n = 0; pos != -1 && n < parts.length; ++n) {
            String piece;
            if ((pos = out.indexOf("\n")) == -1) {
                piece = out.substring(0, out.length());
            }
            else {
                piece = out.substring(0, pos);
            }
            parts[n] = piece.trim();
            if (pos >= out.length() || pos == -1) {
                break;
            }
            out = out.substring(pos + 1, out.length());
        }
        return parts;
    }
}
