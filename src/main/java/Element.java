/**
 * Describes one UI item and paints or measures it by kind and valueType. It can be plain or
 * label-indexed text, a glyph image, a sprite, a row of child elements or a coloured horizontal
 * line, and it can carry a hint row of label text above it. paint draws through Painter and
 * TextFont with offset as the x and spacing as the y position, and it moves the origin down past
 * the hint and back up afterwards. getHeight and getWidth follow the same kind and valueType
 * branches to report the item's size. Label text comes from the shared labels array, indexed by
 * textIndex, by hintIndex or by an entry of an int array value.
 */
public final class Element
{
    /**
     * Holds the same array object as GameScreen.messages, not a copy; textIndex, hintIndex and the
     * entries of an int[] value all index into it.
     */
    String[] labels  = GameScreen.messages;
    short boundsX,boundsY;
    short boundsWidth,boundsHeight;
    /**
     * Selects the branch in paint, getHeight and getWidth: 1 is text, 0 and 3 pick their content
     * by valueType, 4 is a glyph, 6 a sprite, 9 a row of children and 10 a line; other kinds paint
     * nothing and measure as the hint alone.
     */
    final byte kind;
    private boolean visible = true;

    byte align;
    /**
     * Picks the current entry of an Element[], int[] or String[] value (valueTypes 5, 6 and 7); it
     * is not range-checked here.
     */
    short index;
    short spacing = 3;
    short offset = 0;
    /**
     * -1 means no hint row; any other value is a labels index whose text is drawn above the
     * content in font style.
     */
    short hintIndex;
    Object value  ;
    int textIndex  ;
    byte fontId;

    byte normalFont      = 2;
    byte selectedFont   = 1;
    private byte style    = 1;
    /**
     * Tags what value holds: 1 an Element, 2 a Glyph, 3 nothing (the text is labels[textIndex]), 4
     * a String, 5 an Element[], 6 an int[] of labels indices, 7 a String[]. Kinds 9 and 10 ignore
     * it and cast value to Element[] and to int[] {width, colour}; kind 6 casts it to Sprite.
     */
    byte valueType;
    /**
     * When set, a String value (valueType 4) of kind 0 or 3 is painted from the lines array
     * instead, one font height apart, and getHeight counts the lines; getWidth still measures
     * value.
     */
    public boolean multiLine = false;
    public String[] lines;

    /**
     * Builds a label-text element: valueType 3, so its content is labels[textIndex].
     */
    public Element(int kind, int textIndex)
    {
        this.kind       = (byte)kind;
        this.textIndex  = textIndex;
        valueType       = 3;
        hintIndex       = (short)-1;
        chooseFont(kind);
    }

    public Element(int kind, String text)
    {
        this.kind        = (byte)kind;
        value       = text;
        valueType        = 4;
        hintIndex        = (short)-1;
        chooseFont(kind);
    }

    public Element(int kind, Glyph image)
    {
        this.kind = (byte)kind;
        this.value   = image;
        valueType    = 2;
        hintIndex    = (short)-1;
        chooseFont(kind);
    }

    /**
     * Ignores the kind argument and always builds kind 0 with that kind's font; it paints
     * labels[data[index]], with index starting at 0.
     */
    public Element(int kind, int[] data) // indices into labels
    {
        this.kind = 0;
        this.value   = data;
        valueType    = 6;
        hintIndex    = (short)-1;
        chooseFont(0);
    }

    /**
     * Kinds 0 and 3 get font 2; every other kind, 6 included, gets font 0.
     */
    private void chooseFont(int kind)
    {
        switch (kind)
        { case 0: case 3: this.fontId = (byte) 2;return; case 6: this.fontId = (byte) 0;return;
          default: this.fontId = (byte) 0;}
    }

    // ====================================================================
    // Render do canvasu

    public final void paint(Painter g, int anchor)
    {
        int hintOffset = 0;
        final String[] messages = this.labels;

        //|--------------------------------------------------------------
        //| Popisek

        if (this.hintIndex != -1)
        {
            final byte font = style;
            // The hint row's height moves the origin down so that the content is painted below it;
            // the translate at the end of paint moves it back.
            hintOffset = TextFont.getHeight(font);
            TextFont.drawText(font, messages[hintIndex],offset,spacing,anchor);
            g.translate(0,hintOffset);
        }

        //|--------------------------------------------------------------
        //| Hlavni obsah

        switch (kind)
        {
            case 4: if(valueType == 2){g.drawImage((Glyph)value,offset,spacing,anchor);} break;

            case 6: // sprite
            {
                final Sprite sprite = (Sprite)value;

                // Removes the current translation and adds it into the sprite's draw coordinates
                // instead, then restores it. Example: with translation (10, 20), offset 0, spacing
                // 3 and a sprite getWidth of 16, the sprite draws at (10, 7).
                final int translateX = g.graphics.getTranslateX();
                final int translateY = g.graphics.getTranslateY();

                g.translate(-translateX, -translateY);
                sprite.draw(translateX + offset, translateY + spacing - sprite.getWidth());
                g.translate(translateX, translateY);
                break;
            }

            case 9: // panel
            {
                // Paints children left to right, each at the origin moved right by the widths of
                // the children before it; widths 20 and 30 put the children at x 0 and x 20.
                final Element[] items = (Element[])value;
                final int translateX = g.graphics.getTranslateX();

                for (int i = 0; i < items.length; i++)
                {
                    final Element item;
                    (item=items[i]).paint(g, anchor);
                    g.translate(item.getWidth(), 0);
                }

                // Returns to the starting x using the difference from the saved translation, which
                // undoes the sum of the child widths (a move of -50 after widths 20 and 30).
                g.translate(translateX - g.graphics.getTranslateX(), 0);
                break;
            }

            case 10: // line
            {
                // lineData[0] is the width and lineData[1] the colour; the line is a single row at
                // y 0 and does not use offset or spacing.
                final int[] lineData = (int[])value;

                g.setColor(lineData[1]);

                int startOffset = 0;
                final int lineWidth = lineData[0];

                // 8: right-aligned, 1: horizontally centred
                if ((anchor&8)!=0) {startOffset-=lineWidth;}
                else if ((anchor&1)!=0) {startOffset-=lineWidth>>1;}

                // Example: a width of 40 draws from 0 to 40 when left-aligned, from -40 to 0 when
                // right-aligned and from -20 to 20 when centred.
                g.drawLine(startOffset,0,startOffset+lineWidth,0);
                break;
            }

            // Kind 1 draws either a String value (valueType 4) or, for any other valueType,
            // labels[textIndex], always on one line.
            case 1:
            {
                final String text;
                if (this.valueType == 4)
                {
                    text = (String)value;
                }
                else
                {
                    text = messages[this.textIndex];
                }
                TextFont.drawText(this.fontId, text, offset, this.spacing, anchor);
                break;
            }

            case 0:
            case 3:
                if (this.valueType == 4 )
                {
                    if (multiLine)
                    {
                        for(int i = 0; i < lines.length; i++)
                        {
                            // Draws row i at spacing plus i font heights; with spacing 3 and a
                            // height of 12 the rows start at 3, 15 and 27.
                            TextFont.drawText(fontId,lines[i],offset,spacing + (i * TextFont.getHeight(fontId)), anchor);
                        }
                    }
                    else
                    {
                        TextFont.drawText(fontId ,(String)value,offset,spacing,anchor);
                    }
                }
                else if (this.valueType == 3)
                {
                    TextFont.drawText(this.fontId, messages[this.textIndex],offset, this.spacing ,anchor);
                }
                else if (this.valueType == 1)
                {
                    ((Element)this.value).paint(g, anchor);
                }
                else if (this.valueType == 2)
                {
                    g.drawImage((Glyph)this.value,offset,this.spacing,anchor);
                }
                else
                {
                    // Handles the remaining types: 7 draws the indexed String, 5 paints the
                    // indexed child Element and 6 draws the label named by the indexed int; any
                    // other valueType draws nothing.
                    if (this.valueType != 7)
                    {
                        if (this.valueType != 5)
                        {
                            if (this.valueType == 6)
                            {
                                final int[] intValue = (int[])this.value;
                                TextFont.drawText(this.fontId,messages[intValue[this.index]],offset,this.spacing,anchor);
                            }
                        }
                        else
                        {
                            ((Element[])this.value)[this.index].paint(g, anchor);
                        }
                    }
                    else
                    {
                        TextFont.drawText(this.fontId,((String[])(Object[])this.value)[this.index],offset,this.spacing,anchor);
                    }
                }
                break;

            default: break;

        }

        // Every element undoes its hint offset, also one that paints a child Element (kind 0 with
        // value types 1 or 5), since the child undoes only its own.
        g.translate(0,-hintOffset);
    }

    // ====================================================================
    // Vlastnosti

    public final boolean isFocusable()
    {
        // Only kinds 0, 3 and 9 can take focus, and only while visible.
        return (this.visible &&
        (this.kind == 3 ||
         this.kind == 0 ||
         this.kind == 9));
    }

    public final int getHeight()
    {
        int hintOffset = 0;

        if (this.hintIndex != -1)
        {
            // The hint row is painted with font style, so it is that font's height.
            hintOffset = TextFont.getHeight(this.style);
        }

        switch (this.kind)
        {
            case 4:
                if (this.valueType == 2 )
                {
                    return ((Glyph)this.value).image.getHeight();
                }
                break;

            case 6:
                break;

            // A row is as tall as its tallest child plus the hint; children 12 and 20 high give 20
            // plus the hint height.
            case 9:
            {
                int maxHeight = 0;
                final Element[] items = (Element[])this.value;

                for (int i = 0; i < items.length; i++)
                {
                    final int height;
                    if ((height = items[i].getHeight()) > maxHeight)
                    {
                        maxHeight = height;
                    }
                }

                return hintOffset + maxHeight;
            }

            // A line counts as one pixel high, with no hint row added.
            case 10:
                return 1;

            case 0:
            case 1:
            case 3:
            {
                if (valueType == 1)
                {
                    final Element e = (Element)value;
                    return hintOffset + e.getHeight();
                }
                else if (valueType == 5)
                {
                    final Element[] e = (Element[])value;
                    return hintOffset + e[this.index].getHeight();
                }
                else if (valueType == 2)
                {
                    final Glyph image = (Glyph)value;
                    return image.image.getHeight();
                }
                else
                {
                    if(multiLine == true)
                    {
                        return hintOffset + lines.length*(TextFont.getHeight(fontId));
                    }

                    return hintOffset + TextFont.getHeight(this.fontId);
                }
            }

            // Other kinds measure as the hint row alone, or 0 when there is no hint.
            default:
                return hintOffset;

        }

        // kinds 4 and 6 end up here and treat the value as a sprite
        final Sprite self = (Sprite)this.value;
        return hintOffset + (self.getHeight() - self.getWidth());
    }

    /**
     * Computes the content width by kind and valueType, then widens it to the width of the hint
     * text; kind 6 and unknown kinds contribute 0 for their content.
     */
    public final int getWidth()
    {
        int width = 0;

        switch (this.kind)
        {
            case 4:
                if (this.valueType == 2 )
                {
                    final Glyph image = (Glyph)this.value;
                    width += image.image.getWidth();
                }
                break;


            case 0:
            case 1:
            case 3:
                if (this.valueType == 4)
                {
                    width = TextFont.measureText(this.fontId, (String)this.value);
                }
                else if (this.valueType == 7)
                {
                    width = TextFont.measureText(this.fontId, ((String[])this.value)[this.index]);
                }
                else if (this.valueType == 1)
                {
                    final Element e1 = (Element)this.value;
                    width = e1.getWidth();
                }
                else if (this.valueType == 5)
                {
                    final Element[] e2 = (Element[])this.value;
                    width = e2[this.index].getWidth();
                }
                else if (this.valueType == 3)
                {
                    width = TextFont.measureText(this.fontId, this.labels[this.textIndex]);
                }
                else if (this.valueType == 6)
                {
                    width = TextFont.measureText(this.fontId, this.labels[((int[])this.value)[this.index]]);
                }
                break;

            // A row is as wide as the sum of its children, so widths 20 and 30 give 50.
            case 9:
            {
                final Element[] items = (Element[])(Object[])this.value;

                for (int i = 0; i < items.length; i++)
                {
                    width += items[i].getWidth();
                }
            }
            break;

            case 10: {width = ((int[])this.value)[0]; break;}

            default: break;
        }

        if (this.hintIndex != -1)
        {
            // Takes the wider of the content and the hint, with the hint measured in font 0;
            // content 40 and a hint of 55 give 55.
            width = Math.max(width, TextFont.measureText(0, this.labels[this.hintIndex]));
        }

        return width;
    }
}
