/*
 * Decodes a GIF stream into full-screen Android bitmaps, one per image, each paired with its delay
 * in milliseconds. read() resets state, parses the header and optional global color table, then
 * readContents walks the block stream: a graphic control extension sets disposal, transparency and
 * delay for the next image, and each image descriptor is LZW-decoded into an index buffer and
 * composited onto the previous frame by buildFrame. All parsing state lives in instance fields
 * shared by these private methods, and any error sets status, which ends the block loop. Frames
 * are read back afterwards through getFrame, getDelay and getFrameCount.
 */
package com.brivevio.tvlink.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.InputStream;
import java.util.Vector;

/**
 * One instance can decode several streams in turn, because read() starts by resetting frames,
 * count and status; the LZW tables and index buffer are kept and reused between images.
 */
public class GifDecoder
{
    /**
     * Holds one data sub-block; a sub-block length is a single byte, so at most 255 bytes are ever
     * read into it.
     */
    private final byte[] block;
    /**
     * Length byte of the last sub-block read, or -1 at end of stream; a value of 0 or less ends
     * the skipExtension and readNetscapeExt loops.
     */
    private int blockSize;
    /**
     * LZW dictionary: for each code, prefix holds the code of the string it extends and suffix its
     * last byte; both get 4096 entries, the 12-bit code limit of GIF, on the first decode.
     */
    private short[] prefix;
    private byte[] suffix;
    /**
     * Receives a code's bytes in reverse while the prefix chain is walked, then is popped into
     * pixels in order.
     */
    private byte[] pixelStack;
    /**
     * Color indexes of the current image, row by row at frameWidth; it is only ever grown, so it
     * may be longer than the current image needs.
     */
    private byte[] pixels;
    /**
     * Decoded frames in stream order; frameCount mirrors its size and is incremented just before
     * each frame is built.
     */
    private Vector<GifFrame> frames;
    private int frameCount;
    private InputStream input;
    /**
     * 0 while decoding succeeds, 1 after a read or format error, 2 when read() was given a null
     * stream.
     */
    private byte status;
    
    private int width;
    private int height;
    
    private boolean hasGlobalTable;
    private int globalTableSize;
    /**
     * Color tables hold 256 opaque ARGB ints whatever their declared size; activeColorTable
     * aliases whichever table the current image uses, and its transparent entry is overwritten
     * while that image is built.
     */
    private int[] globalColorTable;
    private int[] localColorTable;
    private int[] activeColorTable;
    
    /**
     * backgroundColor is the global table entry at backgroundIndex, or transparent once an image
     * without a local table uses that same index as its transparent color.
     */
    private int backgroundIndex;
    private int backgroundColor;
    /**
     * Background color as it stood when the previous frame was saved, used when that frame's area
     * is restored to background.
     */
    private int lastBackgroundColor;
    
    private boolean interlaced;
    
    /**
     * Position and size of the current image inside the logical screen; the last* fields hold the
     * previous image's values so buildFrame can apply that image's disposal.
     */
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int lastX;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    /**
     * frameImage is the bitmap being built; lastImage is the previous result, the base the next
     * frame is drawn over.
     */
    private Bitmap frameImage;
    private Bitmap lastImage;
    
    /**
     * These come from the latest graphic control extension and apply to the next image only;
     * saveLastFrame clears them afterwards.
     */
    private int delay;
    private int disposalMethod;
    private int lastDisposal;
    private boolean hasTransparency;
    private int transparentIndex;

    public GifDecoder()
    {
        this.block = new byte[256]; 
        this.blockSize = 0;
        this.disposalMethod = 0;
        this.lastDisposal = 0;
        this.hasTransparency = false;
    }

    /**
     * Returns the delay in milliseconds of the given frame, or -1 when the index is outside
     * 0..frameCount-1, including before any read; the value is also left in the delay field.
     */
    public int getDelay(final int number)
    {
        this.delay = -1;
        
        if (number >= 0 && number < this.frameCount)
        {
            this.delay = this.frames.elementAt(number).delay;
        }
        
        return this.delay;
    }

    /**
     * Logical screen size from the header; every frame bitmap has these dimensions.
     */
    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public int getFrameCount()
    {
        return this.frameCount;
    }

    /**
     * Composes the current image onto a width-by-height canvas: it starts from the previous frame
     * as that frame's disposal method dictates, then writes the decoded indexes through
     * activeColorTable, skipping transparent entries so the base shows through; the result
     * replaces frameImage.
     */
    private void buildFrame()
    {
        int pictureWidth;
        int pictureHeight;
        int interalRow;
        int[] pixels;
        int row;
        int passNumber;
        int pixelFrom;
        int sourcePosition;
        int pixelTo;
        int destinationPosition;
        int index;
        
        pictureWidth = GifDecoder.this.width;
        pictureHeight = GifDecoder.this.height;
        // A new int array is all zero, which is Color.TRANSPARENT, so the first frame, and any
        // frame after one with disposal 0, starts from a transparent canvas.
        pixels = new int[pictureWidth * pictureHeight];

        if (GifDecoder.this.lastDisposal > 0)
        {
            // frameCount already counts the frame being built, so row is the previous frame's
            // index and row - 1 the one before it; building the third frame gives frameCount 3,
            // row 1 and frame 0 as base, while building the second gives row 0 and a blank canvas.
            if (GifDecoder.this.lastDisposal == 3)
            {
                // Handle "revert to previous" frames.
                row = GifDecoder.this.frameCount - 2;
                Bitmap previousFrame = null;
                
                if (row > 0)
                {
                    previousFrame = this.getFrame(row - 1);
                }
                
                GifDecoder.this.lastImage = previousFrame;
            }

            // Every positive disposal copies the base frame whole; only disposal 2 then clears
            // part of it.
            if (GifDecoder.this.lastImage != null)
            {
                GifDecoder.this.lastImage.getPixels(pixels, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
                
                // Clears the previous image's rectangle, clipped at the bottom and right edges;
                // with width 100, lastX 90 and lastWidth 20, each row fills only the 10 pixels up
                // to the row end.
                if (GifDecoder.this.lastDisposal == 2)
                {
                    // Handle "restore to background" frames by drawing transparent / background color.
                    
                    int backgroundPixel;
                    // Uses transparent when the current image declares transparency, otherwise the
                    // background color recorded with the previous frame.
                    backgroundPixel = GifDecoder.this.hasTransparency ? Color.TRANSPARENT : GifDecoder.this.lastBackgroundColor;
                    
                    for (index = 0; index < GifDecoder.this.lastHeight; index++)
                    {
                        row = GifDecoder.this.lastY + index;
                        
                        if (row >= pictureHeight)
                        {
                            break;
                        }
                        
                        final int rowEnd = (row + 1) * pictureWidth;
                        pixelFrom = row * pictureWidth + GifDecoder.this.lastX;
                        pixelTo = pixelFrom + GifDecoder.this.lastWidth;
                        
                        if (pixelTo > rowEnd)
                        {
                            pixelTo = rowEnd;
                        }
                        
                        for (; pixelFrom < pixelTo; pixelFrom++)
                        {
                            pixels[pixelFrom] = backgroundPixel;
                        }
                    }
                }
            }
        }

        // Interlaced rows arrive in four passes; for frameHeight 10 the destination rows are 0 and
        // 8, then 4, then 2 and 6, then 1, 3, 5, 7 and 9.
        interalRow = 0;        
        passNumber = 1;
        int increment = 8;
        
        for (int frameRow = 0; frameRow < GifDecoder.this.frameHeight; frameRow++)
        {
            int line = frameRow;
            
            if (GifDecoder.this.interlaced)
            {
                // When the next row would pass the bottom, move to the next pass; increment stays
                // 8 for pass 2, which shares pass 1's spacing.
                if (interalRow >= GifDecoder.this.frameHeight)
                {
                    passNumber++;
                    
                    switch (passNumber)
                    {
                        case 2:
                            interalRow = 4;
                            break;
                        case 3:
                            interalRow = 2;
                            increment = 4;
                            break;
                        case 4:
                            interalRow = 1;
                            increment = 2;
                            break;
                        default:
                            break;
                    }
                }
                
                line = interalRow;
                interalRow += increment;
            }
            
            // Rows that fall below the logical screen are dropped.
            index = line + GifDecoder.this.frameY;
            
            if (index < pictureHeight)
            {
                // The source buffer is read in decode order by frameRow, while line only picks the
                // destination row, so interlacing changes where rows land, not how the buffer is
                // read.
                sourcePosition = frameRow * GifDecoder.this.frameWidth;
                index = index * pictureWidth;
                destinationPosition = index + GifDecoder.this.frameX;
                pixelTo = destinationPosition + GifDecoder.this.frameWidth;
                index = index + pictureWidth;
                
                // Clip the row at the right edge of the picture.
                if (index < pixelTo)
                {
                    pixelTo = index;
                }
                
                for (pixelFrom = destinationPosition; pixelFrom < pixelTo;  pixelFrom++)
                {
                    //Pixel to Color Table Reference
                    final byte byteData = GifDecoder.this.pixels[sourcePosition++];
                    final int intData = (int)byteData & 0xff;
                    // Color.TRANSPARENT is 0 and every table color has alpha 0xff, so only the
                    // entry replaced for the transparent index is skipped, leaving the base pixel
                    // visible.
                    index = GifDecoder.this.activeColorTable[intData];
                    
                    if (index != Color.TRANSPARENT)
                    {
                        pixels[pixelFrom] = index;
                    }
                }
            }
        }
        
        // ARGB_4444 keeps 4 bits per channel, halving memory against ARGB_8888 at the cost of
        // color precision.
        this.frameImage = Bitmap.createBitmap(pixels, pictureWidth, pictureHeight, Bitmap.Config.ARGB_4444);
    }

    /**
     * Returns the stored bitmap for number modulo frameCount, so with 3 frames getFrame(5) returns
     * frame 2; null when there are no frames. A negative number gives a negative remainder, which
     * Vector.elementAt rejects with an exception.
     */
    public Bitmap getFrame(int number)
    {
        Bitmap image;
        final int frameCount;
        
        image = null;
        frameCount = GifDecoder.this.frameCount;
        
        if (frameCount > 0)
        {
            int index  = number % frameCount;
            image = GifDecoder.this.frames.elementAt(index).image;
        }
        
        return image;
    }

    /**
     * Decodes a whole stream synchronously, until the terminator block or the first error; frames
     * and status stay in the instance for the getters, and the stream is not closed here.
     */
    public void read(final InputStream stream)
    {
        this.resetState();
        
        if (stream != null)
        {
            // Start reading image.
            this.input = stream;
            this.readHeader();
            
            // A bad signature or a short global color table stops before any blocks are read,
            // leaving zero frames.
            if (!this.hasError())
            {
                this.readContents();
                
                if (this.frameCount < 0)
                {
                    // Image is unreadable.
                    GifDecoder.this.status = 1;
                }
            }
        }
        else
        {
            // Input stream is invalid.
            GifDecoder.this.status = 2;
        }        
    }

    /**
     * Decodes the current image's LZW data into pixels, one color index per byte. Codes are read
     * least significant bit first across sub-blocks, start at lzwMinCodeSize + 1 bits and widen up
     * to 12 bits as the dictionary fills; each code's string is built on pixelStack by walking the
     * prefix chain and then popped out one pixel per loop pass.
     */
    private void decodeLzw()
    {
        int numberOfPixels;
        int data;
        int nullCode;
        int inCode;
        int code;
        int count;
        int bits;
        int i;
        int lzwMinCodeSize;
        int clearCode;
        
        int availableCode;
        int oldCode;
        int endOfImage;
        int codeSize;
        int firstCode;
        int codeMask;
        int pixelIndex;
        int blockIndex;
        int stackTop;
        int stackIndex;
        
        count = 0;
        bits = 0;
        nullCode = -1;
        pixelIndex = 0;
        blockIndex = 0;
        stackTop = 0;
        firstCode = 0;
        data = 0;
        
        // The index buffer is reallocated only when this image needs more room than an earlier one
        // did.
        numberOfPixels = this.frameWidth * this.frameHeight;
        
        if ((this.pixels == null) || (this.pixels.length < numberOfPixels))
        {
            this.pixels = new byte[numberOfPixels];
        }

        if (this.prefix == null)
        {
            this.prefix = new short[4096];
        }

        if (this.suffix == null)
        {
            this.suffix = new byte[4096];
        }

        if (this.pixelStack == null)
        {
            this.pixelStack = new byte[4096];
        }
        
        // initialize GIF data and stream variables
        lzwMinCodeSize = this.readByte();
        
        // setup the code table
        clearCode = 1 << lzwMinCodeSize;
        // With lzwMinCodeSize 8: clear code 256, end code 257, first free code 258, and codes
        // start at 9 bits with mask 511.
        endOfImage = clearCode + 1;
        availableCode = clearCode + 2;
        oldCode = nullCode;
        codeSize = lzwMinCodeSize + 1;
        codeMask = (1 << codeSize) - 1;
        
        // Seeds the root codes, each standing for the single byte equal to itself.
        for (code = 0; code < clearCode; code++)
        {
            // Keeps the seeding inside the 4096-entry tables when lzwMinCodeSize is above 12.
            if (code >= 4096)
            {
                continue;
            }
            
            this.prefix[code] = 0;
            this.suffix[code] = (byte) code;
        }

        // decode LZW encoded image data
        i = 0;
        
        // Stops once every pixel is written, or earlier on the end code, a bad code, an empty
        // block or a full table; pixels left over are zeroed below.
        while (i < numberOfPixels)
        {
            // A non-empty stack still holds bytes of the last code, so one is popped without
            // reading input; code is set to oldCode so oldCode survives the pop step.
            if (stackTop == 0)
            {
                // Bits accumulate little-endian: with codeSize 9 and no bits held, two bytes are
                // appended to give 16 bits, the low 9 form the code and 7 remain for the next.
                if (bits < codeSize) 
                {
                    if (count == 0) 
                    {
                        // Read a new data block.
                        count = this.readBlock();

                        // An empty or unreadable sub-block means the data ended before the image
                        // was full.
                        if (count <= 0) 
                        {
                            break;
                        }
                        
                        blockIndex = 0;
                    }
                    
                    data += (this.block[blockIndex] & 0xff) << bits;
                    bits += 8;
                    blockIndex++;
                    count--;
                    continue;
                }
                
                code = data & codeMask;
                data = data >> codeSize;
                bits = bits - codeSize;
                
                // A code above the next free slot cannot be decoded, the end code finishes the
                // image, and codes of 4096 and over do not fit the tables.
                if (code > availableCode || code == endOfImage || code >= 4096)
                {
                    // Stop decoding.
                    break;
                }
                
                // The clear code restores the starting width and dictionary size, and the next
                // code is treated as a first code again.
                if (code == clearCode) 
                {
                    codeSize = lzwMinCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    availableCode = clearCode + 2;
                    oldCode = nullCode;
                    continue;
                }
                
                // The first code after a clear is a root code, so its byte is output directly and
                // it becomes the previous code.
                if (oldCode == nullCode)
                {
                    this.pixelStack[stackTop++] = this.suffix[code];
                    oldCode = code;
                    firstCode = code;
                    continue;
                }
                
                inCode = code;
                stackIndex = stackTop;
                
                // A code equal to the next free slot is not yet defined: its string is the
                // previous string followed by that string's first byte, so that byte is pushed
                // first and decoding continues from oldCode.
                if (code == availableCode)
                {
                    this.pixelStack[stackIndex++] = (byte) firstCode;
                    inCode = oldCode;
                }
                
                // Pushes suffix bytes last to first until a root code remains; the 4095 bound
                // leaves room for the root byte pushed below.
                while (inCode > clearCode && stackIndex < 4095)
                {
                    this.pixelStack[stackIndex] = this.suffix[inCode];
                    inCode = this.prefix[inCode];
                    stackIndex++;
                }
                
                // The remaining root code's byte is the first byte of the whole string, needed for
                // the new dictionary entry and for the next undefined-code case.
                firstCode = ((int) this.suffix[inCode]) & 0xff;
                
                if (availableCode >= 4096)
                {
                    break;
                }
                
                // The first byte goes on top so it pops first; the new entry is the previous
                // string plus this first byte.
                this.pixelStack[stackIndex] = (byte) firstCode;
                stackTop = stackIndex + 1;
                this.prefix[availableCode] = (short) oldCode;
                this.suffix[availableCode] = (byte) firstCode;
                availableCode++;
                
                // Widens codes when the next free code reaches a power of two: at 512 with mask
                // 511, 512 & 511 is 0, so codes become 10 bits and the mask 1023.
                if (((availableCode & codeMask) == 0) && (availableCode < 4096))
                {
                    codeSize++;
                    codeMask += availableCode;
                }
            }
            else
            {
                code = oldCode;
            }
            
            // Pop a pixel off the pixel stack.
            stackTop--;
            this.pixels[pixelIndex++] = this.pixelStack[stackTop];
            i++;
            oldCode = code;
        }

        // Pixels the data did not cover become index 0, so a truncated image still yields a full
        // frame.
        for (i = pixelIndex; i < numberOfPixels; i++)
        {
            this.pixels[i] = 0; // clear missing pixels
        }
    }

    // Returns true if an error was encountered during reading/decoding
    private boolean hasError()
    {
        return status != 0;
    }

    // Initializes or re-initializes reader
    private void resetState()
    {
        this.status = 0;
        this.frameCount = 0;
        this.frames = new Vector<GifFrame>();
        this.globalColorTable = null;
        this.localColorTable = null;
    }

    // Reads next 8-bit value, returns 0 if error
    private int readByte()
    {
        // At end of stream InputStream.read returns -1, which is passed on without setting status;
        // only an exception gives 0 with status 1.
        int currentByte = 0;
        
        try
        {
            currentByte = this.input.read();
        }
        catch (Exception exception)
        {
            this.status = 1;
        }
        
        return currentByte;
    }

    // Reads next variable length block from input.
    private int readBlock()
    {
        // Reads the length byte, then loops because read may return fewer bytes than asked; a
        // length of 0 or -1 reads nothing and returns 0.
        int n = 0;
        int count = 0;
        
        this.blockSize = this.readByte();

        if (this.blockSize > 0)
        {
            try
            {
                while (n < this.blockSize)
                {
                    // -1 means end of stream; the loop stops and the length check below flags it.
                    if ((count = this.input.read(this.block, n, this.blockSize - n)) == -1)
                    {
                        break;
                    }
                    
                    n += count;
                }

            }
            catch (Exception exception) 
            {
            }

            // Also catches an exception thrown mid-block, since n then stays short of blockSize.
            if (n < this.blockSize)
            {
                this.status = 1;
            }
        }
        return n;
    }

    // Reads color table as 256 RGB integer values
    private int[] readColorTable(final int count)
    {
        // Reads count RGB triples into a 256-slot array; returns null and sets status 1 when fewer
        // than count * 3 bytes arrive.
        int position;
        int index;
        int red;
        int green;
        int blue;
        int array[];
        
        int numberOfColors;
        int numberRead;
        
        array  = null;
        position = 0;
        
        numberOfColors = count * 3;
        final byte[] colorBytes = new byte[numberOfColors];
        
        try
        {
            // A single read call, so a stream that returns only part of the table at once counts
            // as a short read.
            numberRead = this.input.read(colorBytes);
        }
        catch (Exception exception) 
        {
            numberRead = 0;
        }

        if (numberRead < numberOfColors)
        {
            this.status = 1;
        }
        else
        {
            array = new int[256]; // max size to avoid bounds checks
            
            for (index = 0; index < count; index++)
            {
                red = colorBytes[position++] & 0xff;
                green = colorBytes[position++] & 0xff;
                blue = colorBytes[position++] & 0xff;
                // Packs each triple as opaque ARGB, e.g. bytes 0x12, 0x34, 0x56 become 0xFF123456.
                array[index] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        
        return array;
    }

    // Main file parser. Reads GIF content blocks.
    private void readContents()
    {
        int code;
        int endOfImage;
        int index;
        
        String extension;
        endOfImage = 0;
        
        while (endOfImage == 0 && !this.hasError())
        {
            // At end of stream readByte gives -1, which reaches the default case and ends the loop
            // with status 1; frames decoded so far are kept.
            code = this.readByte();

            switch (code)
            {
                case 0x2C: // image separator
                    this.readImage();
                    break;
                    
                case 0x21: // extension
                    code = this.readByte();
                    
                    switch (code)
                    {
                        // Its values apply to the next image descriptor only.
                        case 0xf9: // graphics control extension
                            this.readGraphicControl();
                            break;

                        case 0xff: // application extension
                            // The first sub-block of an application extension is its 11-byte
                            // identifier, read into block before the comparison.
                            this.readBlock();
                            
                            extension = "";
                            
                            for (index = 0; index < 11; index++)
                            {
                                extension += (char) this.block[index];
                            }
                            
                            if (extension.equals("NETSCAPE2.0"))
                            {
                                // These sub-blocks are read and dropped; the loop count they carry
                                // is not kept.
                                this.readNetscapeExt();
                            }
                            else
                            {
                                this.skipExtension();
                            }
                            break;

                        case 0xfe:// comment extension
                            this.skipExtension();
                            break;

                        case 0x01:// plain text extension
                            this.skipExtension();
                            break;

                        default: // uninteresting extension
                            this.skipExtension();
                    }
                    break;
                    
                case 0x3b: // terminator
                    endOfImage = 1;
                    break;
                    
                default:
                    this.status = 1;
                    break;
            }
        }
    }

    // Reads in Graphics Extension.
    private void readGraphicControl()
    {
        // block size
        this.readByte();
        
        // Packed Fields
        int packed = this.readByte();
        
        // disposal method
        this.disposalMethod = (packed & 0x1c) >> 2;
        
        if (this.disposalMethod == 0)
        {
            // Elect to keep old image if discretionary.
            this.disposalMethod = 1;
        }
        
        // Bit 0 of the packed byte is the transparent color flag; bits 2 to 4 gave the disposal
        // method above.
        this.hasTransparency = (packed & 1) != 0;
        
        // Delay x 1/100 sec
        this.delay = this.readShort() * 10; 
        
        // Read whether or not the flag is set; only hasTransparency decides if it is used. The
        // delay above is in hundredths of a second and becomes milliseconds, e.g. 10 gives 100.
        this.transparentIndex = this.readByte();
        
        // block terminator
        this.readByte(); 
    }

    // Reads GIF file header information.
    private void readHeader()
    {
        String id = "";
        
        for (int i = 0; i < 6; i++)
        {
            id += (char) this.readByte();
        }

        // Only the GIF prefix of the six signature bytes is checked, so any version suffix passes.
        if (!id.startsWith("GIF"))
        {
            this.status = 1;
        }

        this.readLogicalScreen();
        
        // The logical screen descriptor is read even after a bad signature, but the color table is
        // then skipped.
        if (this.hasGlobalTable && !this.hasError())
        {
            this.globalColorTable = this.readColorTable(this.globalTableSize);
            
            // backgroundIndex comes from one byte, so 0 to 255 or -1 at end of stream, and the
            // table always has 256 slots; the check keeps -1 out.
            if (this.globalColorTable != null && this.backgroundIndex >= 0 && this.backgroundIndex < this.globalColorTable.length)
            {
                this.backgroundColor = this.globalColorTable[this.backgroundIndex];
            }
        }
    }

    // Reads next frame image.
    private void readImage()
    {
        int colorTableSize;
        int packed;
        
        this.frameX = this.readShort(); // (sub)image position & size
        this.frameY = this.readShort();
        this.frameWidth = this.readShort();
        this.frameHeight = this.readShort();
        
        packed = this.readByte();
        
        // Negative values can only come from end of stream, as readShort with a -1 byte is
        // negative, e.g. -1 | (5 << 8) is -1. Products are checked in long so pixel buffer sizes
        // cannot overflow int.
        if (this.frameX < 0 || this.frameY < 0 || this.frameWidth < 0 || this.frameHeight < 0
                || this.width <= 0 || this.height <= 0
                || (long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE
                || (long) this.width * this.height > Integer.MAX_VALUE
                || (this.hasTransparency && this.transparentIndex < 0))
        {
            this.status = 1;
        }
        
        // Bit 7 marks a local color table, bit 6 interlacing, and the low three bits n give a
        // table size of 2^(n+1), e.g. 7 gives 256.
        boolean localColorTable = (packed & 0x80) != 0;
        this.interlaced = (packed & 0x40) != 0;
        
        // 3 - sort flag; reserved = 0;
        colorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
        
        int save = 0;
        
        // A local table replaces the global one for this image only; saveLastFrame drops it
        // afterwards.
        if (localColorTable)
        {
            // Read local color table.
            this.localColorTable = this.readColorTable(colorTableSize);
            this.activeColorTable = this.localColorTable;
        }
        else
        {
            this.activeColorTable = globalColorTable;
            
            // Without a local table, a background index equal to the transparent index makes
            // backgroundColor transparent, and it stays so for later frames.
            if (this.backgroundIndex == this.transparentIndex)
            {
                this.backgroundColor = Color.TRANSPARENT;
            }
        }
        
        // With neither table there are no colors to map, so the image is an error.
        if (this.activeColorTable == null)
        {
            this.status = 1;
        }
        
        if (this.hasError())
        {
            return;
        }
        
        // The transparent entry becomes Color.TRANSPARENT so buildFrame leaves those pixels
        // showing the base; 256-slot tables keep any index 0 to 255 in bounds. The saved color
        // goes back after the frame is built, because the global table is shared by later images.
        if (this.hasTransparency)
        {
            save = this.activeColorTable[this.transparentIndex];
            this.activeColorTable[this.transparentIndex] = Color.TRANSPARENT;
        }

        this.decodeLzw();
        // Consumes whatever sub-blocks LZW decoding left unread, up to and including the
        // zero-length terminator.
        this.skipExtension();
        
        if (this.hasError())
        {
            return;
        }
        
        // Incremented before buildFrame, whose disposal 3 handling counts on frameCount including
        // the frame being built.
        this.frameCount++;
        this.frameImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        this.buildFrame();
        this.frames.addElement(new GifFrame(this.frameImage, this.delay));
        
        if (this.hasTransparency)
        {
            this.activeColorTable[this.transparentIndex] = save;
        }
        
        // Rolls this frame into the last* fields and clears the per-image control values.
        this.saveLastFrame();
    }

    // Reads Logical Screen Descriptor
    private void readLogicalScreen()
    {
        int packed;
        this.width = this.readShort(); // logical screen size
        this.height = this.readShort();
        // Bit 7 flags a global color table, whose entry count is 2 << (low three bits), e.g. 7
        // gives 256.
        packed = this.readByte();

        // 7 : global color table flag = 1 (gct used)
        this.hasGlobalTable = (packed & 0x80) != 0; 
        
        // 6-4 : color resolution = 7
        // 3 - gct sort flag = 0
        this.globalTableSize = 2 << (packed & 7);
        
        // background color index
        this.backgroundIndex = this.readByte();                  
        
        // pixel aspect ratio
        this.readByte(); 
    }

    // Reads the Netscape extension blocks.
    private void readNetscapeExt()
    {
        // Reads sub-blocks until the zero-length terminator, a short read, or end of stream where
        // blockSize is -1.
        do 
        {
            this.readBlock();
        }
        while ((this.blockSize > 0) && !this.hasError());
    }

    // Reads next 16-bit value, LSB first
    private int readShort()
    {
        // read 16-bit value, LSB first
        return this.readByte() | (this.readByte() << 8);
    }

    // Resets frame state for reading next image.
    private void saveLastFrame()
    {
        // Runs after buildFrame, so lastImage is the finished bitmap the next frame is drawn over.
        this.lastDisposal = this.disposalMethod;
        this.lastX = this.frameX;
        this.lastY = this.frameY;
        this.lastWidth = this.frameWidth;
        this.lastHeight = this.frameHeight;
        this.lastImage = this.frameImage;
        this.lastBackgroundColor = this.backgroundColor;

        // An image with no graphic control extension of its own therefore gets disposal 0, no
        // transparency and a 0 delay, and the frame after it starts from a blank canvas.
        this.disposalMethod = 0;
        this.hasTransparency = false;
        this.delay = 0;
        this.localColorTable = null;
    }

    // Skips variable length blocks up to and including next zero length block.
    private void skipExtension()
    {
        // Also stops at end of stream, where blockSize is -1.
        do 
        {
            this.readBlock();
        }
        while ((this.blockSize > 0) && !this.hasError());
    }
    
    /**
     * Immutable pair of a finished bitmap and its delay in milliseconds.
     */
    private static class GifFrame 
    {
        public final Bitmap image;
        public final int delay;
    
        public GifFrame(final Bitmap image, final int delay) 
        {
            this.image = image;
            this.delay = delay;
        }
    }
}
