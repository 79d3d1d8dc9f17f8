/**
 * Animates and draws a multi-frame image built from rectangular cells cut out of shared tile
 * glyphs. load reads the frames (variants: a 5-byte header followed by 4-byte cells holding dx, dy
 * and a 16-bit cell number) and the sequences, then computes a bounding box for each frame. load
 * reads the static cellData table, so initTiles and then loadTiles must run before it. draw paints
 * the current frame cell by cell, while advance steps the current sequence on each call: it
 * changes the frame, moves the offset and reports the end of the sequence to GameScreen.subScreen.
 * Static reference counts for the prototypes in sprites feed per-tile usage counts, and flushTiles
 * unloads unused tiles and loads the ones that are needed.
 */
public final class Sprite
{
    // ====================================================================
    // Image sequence types

    static final int TYPE_FLIPX   = 2;
    /**
     * Marks a sequence whose frames take 2 shorts (delay, variant) instead of 4 (delay, dx, dy,
     * variant) and do not move the sprite.
     */
    static final int TYPE_VALUE2  = 4;

    // ====================================================================
    // Id

    public int id;

    // ====================================================================
    // Image data

    private short[] bounds;

    /**
     * Each sequence holds [0] the type, [1] the pass count (0 or less repeats forever) and [2] the
     * value passed to onSequenceEnd, then one group of 4 or 2 shorts per frame.
     */
    private short[][] sequences;
    /**
     * Holds one byte array per frame: the low 2 bits of byte 0 are the frame type, bytes 1 to 4
     * are header values (byte 2 is read as the width and byte 4 as the height), and 4 bytes per
     * cell follow.
     */
    private byte[][]  frameData;

    // ====================================================================
    // Offsets

    private int offsetX;
    /**
     * Added to the draw position; advance accumulates the current frame's dx and dy here.
     */
    private int offsetY;

    // ====================================================================
    // Main controls

    public boolean enabled = true;
    private byte   mode    = -1;
    /**
     * Selects an alternate tile when it is below that tile's flag count; otherwise the base tile
     * is used.
     */
    public byte    tileOffset;

    /**
     * A non-zero value mirrors horizontally, but only for frames whose type is TYPE_FLIPX.
     */
    private byte mirror = 0;

    // ====================================================================
    // Animations

    private short variant = 0;

    public short sequence = -1;
    /**
     * Points to the next slot to read in sequences[sequence]; -1 means stopped and 3 means at the
     * first frame.
     */
    private short cursor   = -1;
    /**
     * Ticks left on the current frame; reaching -1 loads the next frame.
     */
    private short delay;
    /**
     * Counts the passes completed through the current sequence.
     */
    private short step;

    // ====================================================================
    // Static variables

    static Sprite[] sprites;
    /**
     * Holds one count per prototype; acquire raises a count only from 0, so repeated acquires do
     * not stack.
     */
    private static int[]     refCounts;

    private static Glyph[]   tiles;
    /**
     * The low 7 bits give how many consecutive tiles entries, starting at this index, draw can
     * pick through tileOffset and flushTiles clears.
     */
    private static byte[]    tileFlags;
    private static boolean[] tileUsed;
    private static int[]     tileUsage;
    /**
     * Stores five bytes per cell: x, y, width and height within the tile, then the tile index;
     * cell number k reads bytes 5k to 5k + 4.
     */
    private static byte[]    cellData;

    // ====================================================================
    // Ctors

    public Sprite() {}
    /**
     * Copies the prototype sprites[index]: the array fields become shared references, while
     * animation state such as variant, cursor, delay and offsets is copied so that each copy
     * advances on its own.
     */
    public Sprite(int index)
    {
        final Sprite source = sprites[index];

        id        = source.id;
        sequences = source.sequences;
        frameData = source.frameData;
        bounds    = source.bounds;
        offsetX   = source.offsetX;
        offsetY   = source.offsetY;
        enabled   = source.enabled;
        mode      = source.mode;
        tileOffset= source.tileOffset;
        mirror    = source.mirror;
        variant   = source.variant;
        sequence  = source.sequence;
        cursor    = source.cursor;
        delay     = source.delay;
        step      = source.step;
    }

    // ====================================================================
    // Drawing

    public final void draw(int x, int y)
    {
        // Nothing is drawn while the sprite is disabled or when variant is -1.
        if (!enabled)     {return;}
        if (variant == -1) {return;}

        x += offsetX;
        y += offsetY;

        // Flipping applies only when the frame is of type TYPE_FLIPX and mirror is non-zero, and
        // in that case 2 is passed as the transform.
        int flip = mirror;
        final byte[] frame;

        //|--------------------------------------------------------------
        //| Flip check

        if (((frame = frameData[variant])[0] & 3) == TYPE_FLIPX)
        {flip = flip == 0 ? 0 : 2;}
        else
        {flip = 0;}

        // With every bit set, the mask test below always passes, so each cell is drawn; paintMask
        // rotates, so cell n uses bit n modulo 64.
        final long     visibleMask = 0xffFFffFFffFFffFFl;
        long           paintMask   = 0x01;
        final Painter  g           = Platform.getPainter();

        //|--------------------------------------------------------------
        //| Cell data read

        for (int i = 5; i < frame.length; )
        {
            if ((visibleMask & paintMask) == 0)
            {
                i+=4;
            }
            else
            {
                // Each cell holds a signed dx and dy, then a big-endian cell number that is
                // multiplied by 5 to index cellData.
                int dx = frame[i++];
                final int dy = frame[i++];
                int bx = ((frame[i++]&0xff)<<8)|((frame[i++]&0xff));
                        bx *=5;
                final int cx = cellData[bx++]&0xff;
                final int cy = cellData[bx++]&0xff;
                final int cw = cellData[bx++]&0xff;
                final int ch = cellData[bx++]&0xff;
                final int ti = cellData[bx]&0xff;
                final byte flgs = tileFlags[ti];
                // Uses an alternate tile only when tileOffset is below the tile's count: with a
                // count of 3, offset 2 gives tiles[ti + 2] and offset 3 falls back to tiles[ti].
                final byte b = (tileOffset<(flgs&0x7f)?tileOffset:0);
                final Glyph  tile = tiles[ti + b];

                //|--------------------------------------------------------------
                //| mirror

                if(flip == 2)
                {dx=-dx-cw;}

                // When flipped, dx has become -dx - cw so that the cell mirrors about x; dx 4 with
                // width 10 spans -14 to -4 instead of 4 to 14.
                g.drawImageRegion(tile, cx, cy, cw, ch, flip, x +(dx), y +(dy), 20);
            }
            // The mask advances even for skipped cells so that bit n always matches cell n (mod 64).
            paintMask= paintMask<<1|paintMask>>>63;
        }
    }

    // ====================================================================
    // Animations

    public final void advance()
    {
        // Does nothing before setSequence or after the sequence has ended.
        if(sequence == -1) {return;}
        if(cursor   == -1) {return;}

        final short[] seq;

        if((seq = sequences[sequence]) == null) {return;}

        //|--------------------------------------------------------------
        //| Pocitadlo

        while (--delay == -1)
        {
           // Each call decrements delay, and the next frame loads when it passes 0. A frame with
           // delay d stays for d calls, and frames with delay 0 are passed through in the same
           // call. Example: after setSequence, the first call loads frame 0 with delay 2 and the
           // third call loads frame 1.
           if(cursor == seq.length)
           {
                step++;

                // Restarts at slot 3 with delay 0, so continue loads frame 0 at once, until step
                // reaches seq[1]; a seq[1] of 0 or less loops forever, and a seq[1] of 2 stops at
                // the second end.
                if(step < seq[1] || seq[1] <= 0)
                {
                    cursor = 3;
                    delay  = 0;
                    continue;
                }
                else
                {
                    // Sets cursor to -1 before the listener is told, so isRunning already returns
                    // false inside onSequenceEnd.
                    cursor = -1;
                    final FrameListener listener;
                    if((listener = GameScreen.subScreen) != null)
                    {listener.onSequenceEnd(this, sequence, seq[2]);}
                    return;
                }
            }

            // Reads the delay, skips dx and dy for four-slot types, then reads the variant,
            // leaving cursor at the start of the next frame.
            delay = seq[cursor++];

            if(seq[0] != TYPE_VALUE2)
            {
                cursor++;
                cursor++;
            }

            variant = seq[cursor++];
        }

        // Runs on every call that does not stop the sequence, so the current frame's dx and dy (at
        // cursor - 3 and cursor - 2) move the sprite on each call while that frame stays current;
        // frames passed through within the same call add nothing.
        if(seq[0] != TYPE_VALUE2)
        {
            final short x = seq[cursor-3];
            final short y = seq[cursor-2];

            offsetX += x;
            offsetY += y;
        }
    }

    public final boolean isRunning()
    {
        return (sequence > -1 && cursor > 0);
    }

    /**
     * Starts seqIndex from its first frame on the next advance; the current frame and offset stay
     * unchanged until then.
     */
    public final void setSequence(int seqIndex)
    {
        sequence = (short)seqIndex;
        cursor   = 3;
        delay    = 0;
        step     = 0;
    }

    public final void selectVariant(int seqIndex, int i)
    {
        int idx;
        // The index adds 3 twice, so the variant is taken from the last slot of frame i of
        // sequence seqIndex.
        final short[] seq = sequences[seqIndex];

        if(seq[0] != TYPE_VALUE2)
        {
            // Example: frame 1 of a four-slot sequence reads seq[10].
            idx = (i * 4) + 3;
        }
        else
        {
            idx = (i * 2) + 1;
        }

        variant = seq[idx + 3];
    }

    public final int getFrameIndex()
    {
        if (!isRunning()) {return -1;}

        int o;
        final short[] seq = sequences[sequence];

        if(seq[0] != TYPE_VALUE2)
        {
            // Frame k leaves cursor at 3 + 4(k + 1), so this gives k + 1 and the return gives k;
            // cursor 11 returns 1. Right after setSequence, cursor 3 returns -1 even though
            // isRunning is true.
            o = (cursor -3) /4;
        }
        else
        {
            o = (cursor -3) /2;
        }

        return o - 1;
    }

    public final int getSequenceCount()
    {
        return sequences.length;
    }

    public final int getFrameCount(int seqIndex)
    {
        // The count leaves out the three header slots.
        final short[] seq = sequences[seqIndex];
        final int frameCount = seq.length;
        // Example: a four-slot sequence of length 11 has 2 frames.
        return (seq[0] != TYPE_VALUE2) ? (frameCount -3) /4 : (frameCount -3) /2;
    }

    public final int getVariantValue(int variantIndex)
    {
        // Reads header byte variantIndex + 1 of the current frame, so indices 0 to 3 cover bytes 1
        // to 4.
        return frameData[variant][variantIndex+1];
    }

    //|--------------------------------------------------------------
    //| Vlastnosti

    public final int getWidth()
    {
        // A variant past the end of frameData measures 0.
        if (variant >= frameData.length)
        {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(variant).toString();
            return 0;
        }

        return ((frameData[variant][2]));
    }

    public final int getHeight()
    {
        if (variant >= frameData.length)
        {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(variant).toString();
            return 0;
        }

        return ((frameData[variant][4]));
    }

    // ====================================================================
    // Static initialization

    public static void initTiles(int length)
    {tiles = new Glyph[length]; tileUsed  = new boolean[length]; tileUsage = new int[length]; tileFlags = new byte[(length)];}

    public static void initSprites(int length)
    {sprites = new Sprite[length];refCounts = new int[length];}

    // ====================================================================
    // Load obrazku

    public final void load(DataReader s)
    {
        int i,seqLen,imgLen,k;

        imgLen= s.readShort();
        seqLen= s.readShort();

        //|--------------------------------------------------------------
        //| Header

        final long   header  = s.readLong();

        //|--------------------------------------------------------------
        //| Load jednotlivych klicovych framu (varianty, flipx flagy,...)

        final int variants = s.readShort();
        i = 0;

        final byte[][] variantData = frameData = new byte[variants][];

        //|--------------------------------------------------------------
        //| Nacteni variant

        while(i < variants)
        {
            // Reads each frame whole: its 5 header bytes plus 4 bytes per cell.
            final int cellCount = s.readShort();
            final byte[] variant = new byte[5 + (cellCount << 2)];
            s.readFully(variant);

            variantData[i++] = variant;
        }

        final short[][] sequences = this.sequences = new short[s.readShort()][];

        i = 0;

        //|--------------------------------------------------------------
        //| Sequences read

        while(i < sequences.length)
        {
            int type;

            final int modules = s.readShort();
            // modules is read before type, and type decides whether each frame takes 4 or 2 shorts
            // after the 3 header slots.
            final short[] sequence = new short[3 + (modules * (
                    ((type = s.readByte()) == TYPE_VALUE2) ?
                    2 :
                    4))];

            sequence[0] = (short)type;
            // The pass count and the end value are read as single signed bytes.
            sequence[1] = (short)s.readByte();
            sequence[2] = (short)s.readByte();

            k = 3;

            //|--------------------------------------------------------------
            //| Datova cast

            while (k < sequence.length)
            {
                sequence[k++] = s.readShort();
            }

            sequences[i++] = sequence;
        }

        //|--------------------------------------------------------------
        //| Bounds

        final Sprite target = this;
        // Stores four shorts per frame (minX, minY, maxX, maxY), taken over each cell's dx and dy
        // and its dx + width and dy + height, with cell sizes read from cellData.
        final int length = variantData.length;
        final short[] boundsData = new short[length * 4];
        int index = 0;

        for (int i2 = 0; i2 < length; i2++)
        {
            int outIndex = index;
            final short[] out = boundsData;
            final int frameIndex = i2;
            final Sprite self = target;

            // A frame with no cells keeps these extremes, which cast to short give -1, -1, 1, 1.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -Integer.MAX_VALUE;
            int maxY = -Integer.MAX_VALUE;

            final byte[] frame = self.frameData[frameIndex];

            for (int pos = 5; pos < frame.length;)
            {
                final byte dx = frame[pos];
                final byte dy = frame[pos + 1];
                final int index2 = (((frame[pos + 2] & 0xff) << 8) | (frame[pos + 3] & 0xff)) * 5;

                final int width = (cellData[index2 + 2]) & 0xff;
                final int height = (cellData[index2 + 3]) & 0xff;

                minX = Math.min(minX, dx);
                minY = Math.min(minY, dy);
                maxX = Math.max(maxX, dx + width);
                maxY = Math.max(maxY, dy + height);

                pos += 4;
            }

            out[outIndex++] = (short) minX;
            out[outIndex++] = (short) minY;
            out[outIndex++] = (short) maxX;
            out[outIndex] = (short) maxY;

            index += 4;
        }

        target.bounds = boundsData;
    }


    public static void loadTiles(DataReader s)
    {
        // c is the total cell count; cells are stored in the order they are read, so the k-th cell
        // read becomes cell number k.
        final int c = s.readShort();
        byte[] cellData = Sprite.cellData = new byte[c * 5];
        int i1 = 0;
        int count = s.readShort();

        while (count > 0)
        {
            // Each group gives a cell count and the tile all of its cells lie on; for each cell,
            // four bytes x, y, w, h are copied and then the tile index is stored.
            final int modules     = s.readShort();
            final int i           = s.readUnsignedByte();
            int k         = 0;

            k = modules;

            while (k>0)
            {
                        s.readFully(cellData,i1,4); //|-- xywh
                        i1+=4;

                cellData[i1++] = (byte)i; //|-- RawIndex
                // Requires initTiles to have run first, because tileUsed is indexed by the tile
                // byte.
                tileUsed[i] = true;

                k--;
            }

            count--;
        }
    }

    // ====================================================================
    // Memory management

    public static void acquire(int index)
    {
        // Only the first acquire of an index counts; further calls are ignored until the count
        // drops back to 0.
        if (refCounts[index] == 0)
        {
            refCounts[index]++;
            sprites[index].addUsage(1);
        }
    }

    /**
     * Drops every counted sprite not listed in indices, subtracting its full count from tile
     * usage, then calls flushTiles so the loaded tiles match the new usage.
     */
    public static void releaseUnused(int[] indices)
    {
        final byte[] keep = new byte[sprites.length];

        for (int i = 0; i < indices.length; i++)
        {
            keep[indices[i]] = 1;
        }

        for (int i = 0; i < sprites.length; i++)
        {
            final int count;

            if ((count = refCounts[i]) > 0 && keep[i] != 1)
            {
                refCounts[i] = 0;
                sprites[i].addUsage(count * -1);
            }
        }

        flushTiles();
    }

    public static void release(int index)
    {
        // Ignores indices past the sprite table and counts that are already 0; tiles are not
        // flushed here.
        if (index >= sprites.length) {return;}

        if (refCounts[index] > 0)
        {
            refCounts[index]--;
            sprites[index].addUsage(-1);
        }
    }

    /**
     * Adds delta to the usage of the tile under every cell of every frame, so a tile under three
     * cells changes by 3 * delta.
     */
    private void addUsage(int delta)
    {
        for (int o = 0; o <frameData.length; o++)
        {
            final int amount = delta;
            final int frameIndex = o;
            final Sprite self = this;

            final byte[] frame   = frameData[frameIndex];

            for (int i1 = 5; i1 <frame.length; )
            {
                i1 += 2;
                final int v        = ((short)((frame[i1++]&0xff)<<8))|((frame[i1++]&0xff));
                // 5v + 4 is the tile index byte of cell v.
                final int tileIndex  = cellData[v+v+v+v+v+4]&0xff;
                tileUsage[tileIndex] += amount;
            }
        }
    }

    /**
     * Unloads tiles first, then loads tiles, with each pass covering every tile index.
     */
    public static void flushTiles()
    {
        int i1 = 0;

        int c = tileUsage.length;

        for (; i1 < c; i1++)
        {
            // A tile that some cell uses, whose usage is now zero and which is still loaded, is
            // dropped together with the entries its flag count covers; a count of 3 clears entries
            // i1 to i1 + 2.
            boolean b = (tileUsed[i1]&&tileUsage[i1]==0&&tiles[i1]!=null); //|-- odpoj

            if (b)
            {
                tiles[i1]=null;

                final int n = (tileFlags[i1]&0x7f);

                tileFlags[i1]=0;

                for (int i2 = 0; i2 < n; i2++)
                {
                    tiles[i1 + i2] = null;
                }
            }
        }

                i1=0;

                for (; i1 < c; i1++)
                {
                    // Reads a used tile with positive usage and no glyph from the resource /s
                    // followed by its index, for example /s12.
                    if (tileUsed[i1]&&tileUsage[i1]>0&&tiles[i1]==null) //|-- napoj
                    {
                        final DataReader s=Platform.openResourceReader("/s"+i1);

                        GlyphLoader.loadGlyph(s,tiles,tileFlags,i1,-1);
                        s.close();
                    }
                }
    }
}
