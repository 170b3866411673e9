/*
 * Renders text messages from two glyph-sheet images onto GameState.screenGraphics, using per-glyph
 * source rectangles and advance widths built in the constructor. loadText reads 125 messages of
 * glyph codes from a resource into lines, and the message-drawing, measuring and counting methods
 * then look a message up by index; drawColorBlock, typeOut and drawWrappedLine always use fixed
 * slots 15, 12 and 42 whatever id is passed. Codes 0..92 index the glyph tables, with code 0
 * acting as the word separator for wrapping, while codes 300 and 301 are layout controls that only
 * some methods handle. Word-wrap decisions go through fitsWidth, which checks against
 * MainCanvas.width, and typeOut keeps its progress in the static revealed counter between calls.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds two parallel sets of glyph tables, one for fontImage and one for colorFontImage. Both sets
 * share a 9-column grid of 17-pixel cells but use different insets and widths.
 */
public final class BitmapFont
{
    // fields
    private Image fontImage, colorFontImage;
    
    /**
     * Source top-left corner of each glyph in fontImage, indexed by glyph code 0..92. Looking up
     * any code outside that range throws ArrayIndexOutOfBoundsException.
     */
    private short[] fontRegionX,   fontRegionY;   // offSets
    /**
     * Pixels a glyph covers in fontImage. Most plain drawing methods move the pen by this width
     * plus 1 after each glyph, while typeOut adds 5 instead.
     */
    private short[] fontAdvance;                  // widths
    
    /**
     * Same layout as fontRegionX/fontRegionY but for colorFontImage, without the extra 1-pixel X
     * inset and with a 4-pixel Y inset instead of 3.
     */
    private short[] colorRegionX,  colorRegionY;  // offSets
    /**
     * Glyph widths for colorFontImage. Color drawing and measuring steps are this width plus 1.
     */
    private short[] colorAdvance;                 // widths
    
    /**
     * One array of glyph codes per message, with the slot index as the message id. All 125 slots
     * are filled by loadText.
     */
    private short[] lines[];               // messages        
    
    // codes
    private static final short NEW_LINE  = 300;  // newLine
    /**
     * drawColumns and countLines skip this code without giving it any width. During drawing,
     * drawColumns moves the pen to winLeft on the same row.
     */
    private static final short WRAP_LINE = 301;  // continue at the indent column
    
    /**
     * Number of message-12 codes that typeOut draws. It is static, so all instances share it, and
     * nothing in this class sets it back to 0, so it carries over from call to call.
     */
    public static int revealed = 0;              // # of chars


    // constants
    private static final int CHAR_HEIGHT = 17;   // character height 


    // ---------------------------------------------  
    // constructor setting 
    // ---------------------------------------------
    public BitmapFont(Graphics g)    
    {
        
        // Arrays of 93 start out all zero, so the codes that are never assigned below (0, 9, 18, …
        // 90) keep X 0, the sheet's left column.
        fontRegionX = new short[93];
        
        // Each assigned X equals (code % 9) * 17. For example, code 16 gives 16 % 9 = 7 and 7 * 17
        // = 119, which the +1 loop at the end of the constructor turns into 120.
        fontRegionX[1]= 17;
        fontRegionX[2]= 34;
        fontRegionX[3]= 51;
        fontRegionX[4]= 68;
        fontRegionX[5]= 85;
        fontRegionX[6]= 102;
        fontRegionX[7]= 119;
        fontRegionX[8]= 136;
        fontRegionX[10]=17;
        fontRegionX[11]=34;
        fontRegionX[12]=51;
        fontRegionX[13]=68;
        fontRegionX[14]=85;
        fontRegionX[15]=102;
        fontRegionX[16]=119;
        fontRegionX[17]=136;
        fontRegionX[19]=17;
        fontRegionX[20]=34;
        fontRegionX[21]=51;
        fontRegionX[22]=68;
        fontRegionX[23]=85;
        fontRegionX[24]=102;
        fontRegionX[25]=119;
        fontRegionX[26]=136;
        fontRegionX[28]=17;
        fontRegionX[29]=34;
        fontRegionX[30]=51;
        fontRegionX[31]=68;
        fontRegionX[32]=85;
        fontRegionX[33]=102;
        fontRegionX[34]=119;
        fontRegionX[35]=136;
        fontRegionX[37]=17;
        fontRegionX[38]=34;
        fontRegionX[39]=51;
        fontRegionX[40]=68;
        fontRegionX[41]=85;
        fontRegionX[42]=102;
        fontRegionX[43]=119;
        fontRegionX[44]=136;
        fontRegionX[46]=17;
        fontRegionX[47]=34;
        fontRegionX[48]=51;
        fontRegionX[49]=68;
        fontRegionX[50]=85;
        fontRegionX[51]=102;
        fontRegionX[52]=119;
        fontRegionX[53]=136;
        fontRegionX[55]=17;
        fontRegionX[56]=34;
        fontRegionX[57]=51;
        fontRegionX[58]=68;
        fontRegionX[59]=85;
        fontRegionX[60]=102;
        fontRegionX[61]=119;
        fontRegionX[62]=136;
        fontRegionX[64]=17;
        fontRegionX[65]=34;
        fontRegionX[66]=51;
        fontRegionX[67]=68;
        fontRegionX[68]=85;
        fontRegionX[69]=102;
        fontRegionX[70]=119;
        fontRegionX[71]=136;
        fontRegionX[73]=17;
        fontRegionX[74]=34;
        fontRegionX[75]=51;
        fontRegionX[76]=68;
        fontRegionX[77]=85;
        fontRegionX[78]=102;
        fontRegionX[79]=119;
        fontRegionX[80]=136;
        fontRegionX[82]=17;
        fontRegionX[83]=34;
        fontRegionX[84]=51;
        fontRegionX[85]=68;
        fontRegionX[86]=85;
        fontRegionX[87]=102;
        fontRegionX[88]=119;
        fontRegionX[89]=136;
        fontRegionX[91]=17;
        fontRegionX[92]=34;
        
        // Y offSets
        fontRegionY = new short[93];
        
        // Each Y equals (code / 9) * 17, with codes 0..8 left at 0. For example, code 16 gives 1 *
        // 17 = 17, which becomes 20 after the +3 shift, and code 90 gives 170.
        fontRegionY[ 9]=17;
        fontRegionY[10]=17;
        fontRegionY[11]=17;
        fontRegionY[12]=17;
        fontRegionY[13]=17;
        fontRegionY[14]=17;
        fontRegionY[15]=17;
        fontRegionY[16]=17;
        fontRegionY[17]=17;
        fontRegionY[18]=34;
        fontRegionY[19]=34;
        fontRegionY[20]=34;
        fontRegionY[21]=34;
        fontRegionY[22]=34;
        fontRegionY[23]=34;
        fontRegionY[24]=34;
        fontRegionY[25]=34;
        fontRegionY[26]=34;
        fontRegionY[27]=51;
        fontRegionY[28]=51;
        fontRegionY[29]=51;
        fontRegionY[30]=51;
        fontRegionY[31]=51;
        fontRegionY[32]=51;
        fontRegionY[33]=51;
        fontRegionY[34]=51;
        fontRegionY[35]=51;
        fontRegionY[36]=68;
        fontRegionY[37]=68;
        fontRegionY[38]=68;
        fontRegionY[39]=68;
        fontRegionY[40]=68;
        fontRegionY[41]=68;
        fontRegionY[42]=68;
        fontRegionY[43]=68;
        fontRegionY[44]=68;
        fontRegionY[45]=85;
        fontRegionY[46]=85;
        fontRegionY[47]=85;
        fontRegionY[48]=85;
        fontRegionY[49]=85;
        fontRegionY[50]=85;
        fontRegionY[51]=85;
        fontRegionY[52]=85;
        fontRegionY[53]=85;
        fontRegionY[54]=102;
        fontRegionY[55]=102;
        fontRegionY[56]=102;
        fontRegionY[57]=102;
        fontRegionY[58]=102;
        fontRegionY[59]=102;
        fontRegionY[60]=102;
        fontRegionY[61]=102;
        fontRegionY[62]=102;
        fontRegionY[63]=119;
        fontRegionY[64]=119;
        fontRegionY[65]=119;
        fontRegionY[66]=119;
        fontRegionY[67]=119;
        fontRegionY[68]=119;
        fontRegionY[69]=119;
        fontRegionY[70]=119;
        fontRegionY[71]=119;
        fontRegionY[72]=136;
        fontRegionY[73]=136;
        fontRegionY[74]=136;
        fontRegionY[75]=136;
        fontRegionY[76]=136;
        fontRegionY[77]=136;
        fontRegionY[78]=136;
        fontRegionY[79]=136;
        fontRegionY[80]=136;
        fontRegionY[81]=153;
        fontRegionY[82]=153;
        fontRegionY[83]=153;
        fontRegionY[84]=153;
        fontRegionY[85]=153;
        fontRegionY[86]=153;
        fontRegionY[87]=153;
        fontRegionY[88]=153;
        fontRegionY[89]=153;
        fontRegionY[90]=170;
        fontRegionY[91]=170;
        fontRegionY[92]=170;


        // X width(advance)
        fontAdvance = new short[] 
        {3, 6, 7,10,10,13,13,4,7,7,8,11,6,7,5,9,9,8,9,9,10,9,9, 
         10,9, 9,5,6,10, 11,10,7,15,14,12,13,13,12,11,13,14,8, 
          9,12,11,17,14,13,10,13,13,9, 12,13,14,18,13,13,12,7, 
          9, 7,12,5,8,10, 9,10,9,8,9,11, 6, 6,10,6,14, 10,9,9, 
         10, 8, 7,7,11,10,14,10,10,9,8,4,7 };   
         
        // Same column formula as fontRegionX, but this table gets no later +1, so color glyph 16
        // starts at x 119.
        colorRegionX = new short[93];
        
        colorRegionX[ 1]= 17;
        colorRegionX[ 2]= 34;
        colorRegionX[ 3]= 51;
        colorRegionX[ 4]= 68;
        colorRegionX[ 5]= 85;
        colorRegionX[ 6]= 102;
        colorRegionX[ 7]= 119;
        colorRegionX[ 8]= 136;
        colorRegionX[10]= 17;
        colorRegionX[11]= 34;
        colorRegionX[12]= 51;
        colorRegionX[13]= 68;
        colorRegionX[14]= 85;
        colorRegionX[15]= 102;
        colorRegionX[16]= 119;
        colorRegionX[17]= 136;
        colorRegionX[19]= 17;
        colorRegionX[20]= 34;
        colorRegionX[21]= 51;
        colorRegionX[22]= 68;
        colorRegionX[23]= 85;
        colorRegionX[24]= 102;
        colorRegionX[25]= 119;
        colorRegionX[26]= 136;
        colorRegionX[28]= 17;
        colorRegionX[29]= 34;
        colorRegionX[30]= 51;
        colorRegionX[31]= 68;
        colorRegionX[32]= 85;
        colorRegionX[33]= 102;
        colorRegionX[34]= 119;
        colorRegionX[35]= 136;
        colorRegionX[37]= 17;
        colorRegionX[38]= 34;
        colorRegionX[39]= 51;
        colorRegionX[40]= 68;
        colorRegionX[41]= 85;
        colorRegionX[42]= 102;
        colorRegionX[43]= 119;
        colorRegionX[44]= 136;
        colorRegionX[46]= 17;
        colorRegionX[47]= 34;
        colorRegionX[48]= 51;
        colorRegionX[49]= 68;
        colorRegionX[50]= 85;
        colorRegionX[51]= 102;
        colorRegionX[52]= 119;
        colorRegionX[53]= 136;
        colorRegionX[55]= 17;
        colorRegionX[56]= 34;
        colorRegionX[57]= 51;
        colorRegionX[58]= 68;
        colorRegionX[59]= 85;
        colorRegionX[60]= 102;
        colorRegionX[61]= 119;
        colorRegionX[62]= 136;
        colorRegionX[64]= 17;
        colorRegionX[65]= 34;
        colorRegionX[66]= 51;
        colorRegionX[67]= 68;
        colorRegionX[68]= 85;
        colorRegionX[69]= 102;
        colorRegionX[70]= 119;
        colorRegionX[71]= 136;
        colorRegionX[73]= 17;
        colorRegionX[74]= 34;
        colorRegionX[75]= 51;
        colorRegionX[76]= 68;
        colorRegionX[77]= 85;
        colorRegionX[78]= 102;
        colorRegionX[79]= 119;
        colorRegionX[80]= 136;
        colorRegionX[82]= 17;
        colorRegionX[83]= 34;
        colorRegionX[84]= 51;
        colorRegionX[85]= 68;
        colorRegionX[86]= 85;
        colorRegionX[87]= 102;
        colorRegionX[88]= 119;
        colorRegionX[89]= 136;
        colorRegionX[91]= 17;
        colorRegionX[92]= 34;
        
        // Y offSets
        colorRegionY = new short[93];
        // Same row formula as fontRegionY. The later +4 shift puts color glyph 16 at y 21.
        colorRegionY[ 9]=17;
        colorRegionY[10]=17;
        colorRegionY[11]=17;
        colorRegionY[12]=17;
        colorRegionY[13]=17;
        colorRegionY[14]=17;
        colorRegionY[15]=17;
        colorRegionY[16]=17;
        colorRegionY[17]=17;
        colorRegionY[18]=34;
        colorRegionY[19]=34;
        colorRegionY[20]=34;
        colorRegionY[21]=34;
        colorRegionY[22]=34;
        colorRegionY[23]=34;
        colorRegionY[24]=34;
        colorRegionY[25]=34;
        colorRegionY[26]=34;
        colorRegionY[27]=51;
        colorRegionY[28]=51;
        colorRegionY[29]=51;
        colorRegionY[30]=51;
        colorRegionY[31]=51;
        colorRegionY[32]=51;
        colorRegionY[33]=51;
        colorRegionY[34]=51;
        colorRegionY[35]=51;
        colorRegionY[36]=68;
        colorRegionY[37]=68;
        colorRegionY[38]=68;
        colorRegionY[39]=68;
        colorRegionY[40]=68;
        colorRegionY[41]=68;
        colorRegionY[42]=68;
        colorRegionY[43]=68;
        colorRegionY[44]=68;
        colorRegionY[45]=85;
        colorRegionY[46]=85;
        colorRegionY[47]=85;
        colorRegionY[48]=85;
        colorRegionY[49]=85;
        colorRegionY[50]=85;
        colorRegionY[51]=85;
        colorRegionY[52]=85;
        colorRegionY[53]=85;
        colorRegionY[54]=102;
        colorRegionY[55]=102;
        colorRegionY[56]=102;
        colorRegionY[57]=102;
        colorRegionY[58]=102;
        colorRegionY[59]=102;
        colorRegionY[60]=102;
        colorRegionY[61]=102;
        colorRegionY[62]=102;
        colorRegionY[63]=119;
        colorRegionY[64]=119;
        colorRegionY[65]=119;
        colorRegionY[66]=119;
        colorRegionY[67]=119;
        colorRegionY[68]=119;
        colorRegionY[69]=119;
        colorRegionY[70]=119;
        colorRegionY[71]=119;
        colorRegionY[72]=136;
        colorRegionY[73]=136;
        colorRegionY[74]=136;
        colorRegionY[75]=136;
        colorRegionY[76]=136;
        colorRegionY[77]=136;
        colorRegionY[78]=136;
        colorRegionY[79]=136;
        colorRegionY[80]=136;
        colorRegionY[81]=153;
        colorRegionY[82]=153;
        colorRegionY[83]=153;
        colorRegionY[84]=153;
        colorRegionY[85]=153;
        colorRegionY[86]=153;
        colorRegionY[87]=153;
        colorRegionY[88]=153;
        colorRegionY[89]=153;
        colorRegionY[90]=170;
        colorRegionY[91]=170;
        colorRegionY[92]=170;
        
        // Starts with the same raw widths as fontAdvance, but the loops below take 1 off these and
        // 2 off fontAdvance. So code 16 (raw 9) ends up 8 wide in color and 7 wide plain. Those
        // loops run to fontRegionY.length and fontAdvance.length, both 93, matching the color
        // arrays.
        colorAdvance = new short[] 
        {3, 6, 7,10,10,13,13,4,7,7,8,11,6,7,5,9,9,8,9,9,10,9,9, 
         10,9, 9,5,6,10, 11,10,7,15,14,12,13,13,12,11,13,14,8, 
          9,12,11,17,14,13,10,13,13,9, 12,13,14,18,13,13,12,7, 
          9, 7,12,5,8,10, 9,10,9,8,9,11, 6, 6,10,6,14, 10,9,9, 
         10, 8, 7,7,11,10,14,10,10,9,8,4,7 };
        
        // color font: shift glyph rows down 4 pixels
        for (int i = 0; i < fontRegionY.length; i++)
            colorRegionY[i] += 4;  
            
        // color font: subtract 1 pixel of width
        for (int i = 0; i < fontAdvance.length; i++)     
            colorAdvance[i] -= 1;
            
        // plain font: shift glyph rows down 3 pixels
        for (int i = 0; i < fontRegionY.length; i++)
            fontRegionY[i] += 3;
            
        // plain font: subtract 2 pixels of width
        for (int i = 0; i < fontAdvance.length; i++)
            fontAdvance[i] -= 2;

        // add 1 pixel                  
        for (int i = 0; i < fontRegionX.length; i++)     
            fontRegionX[i] += 1;
        
        // All 125 slots are null until loadText runs. Any message method called before then throws
        // NullPointerException at lines[id].length, which sits outside every try block.
        lines = new short[125][];                // messages
        
        try 
        {
            // Both loads share one try, so if the first fails the second is not attempted. A
            // failure is only printed and leaves the image null. drawRegion then throws
            // NullPointerException, which most draw methods print, but drawPagedLines, drawColumns
            // and drawIcon let it propagate.
            fontImage = Image.createImage("/7s_Font.png");
            colorFontImage = Image.createImage("/7s_colorFont_black.png");
        } 
        catch (Exception e) 
        { System.out.println("ImageFont loading" + e); }
        
    }


    // ---------------------------------------------
    // draw a single-line black string 
    // ---------------------------------------------
    public final void drawColorLine(int id, int x, int y) 
    {
        // Draws message id as one unwrapped row of 16-pixel-tall color glyphs and handles no
        // control codes. Its total pen travel equals measureColorLine(id).
        for (int i = 0; i < lines[id].length; i++) {
            short c = lines[id][i];
            
            try { 
            
                // Any exception from drawRegion, such as a source rectangle that falls outside the
                // image, is printed, and the loop goes on to the next code.
                GameState.screenGraphics.drawRegion( colorFontImage,           // srcImage 
                                                colorRegionX[c], // x_src 
                                                colorRegionY[c], // y_src
                                                colorAdvance[c], // width
                                                16,              // heigth
                                                Sprite.TRANS_NONE,              // transformation
                                                x, y,                           // x_dest, y_dest
                                                0 );                           // anchor          
              
              } catch (Exception e) { System.out.println( e ); }
              
              // Each glyph moves the pen by its width plus a 1-pixel gap. For codes [0, 16] that
              // is (2+1) + (8+1) = 12, the same value measureColorLine returns.
              x += colorAdvance[ c ]+1;
            
        }
    }


    // ---------------------------------------------
    // draw message 15 as a word-wrapped color block
    // ---------------------------------------------
    public final void drawColorBlock(int id, int x, int y) 
    {
        // Ignores id and always draws message 15 in the color font. The wrap check runs only after
        // each space has been drawn, looking ahead at the next word.
        for (int i = 0; i < lines[15].length; i++) {
            short c = lines[15][i];
            
            try { 
            
                GameState.screenGraphics.drawRegion( colorFontImage,           // srcImage 
                                                colorRegionX[c], // x_src 
                                                colorRegionY[c], // y_src
                                                colorAdvance[c], // width
                                                16,              // heigth
                                                Sprite.TRANS_NONE, // transformation
                                                x, y,                           // x_dest, y_dest
                                                0 );                            // anchor          
              
            } catch (Exception e) { System.out.println( e ); }
              
            x += colorAdvance[ c ]+1;
                        
            // x already points past the space here, so the space stays on the old row.
            if(c ==  0) {  // glyph 0 is space
                int wordEnd = x ;
                
                // Adds the colorAdvance of each following code up to the next space, NEW_LINE or
                // the end, without the per-glyph gap. fitsWidth is not reused here because it
                // measures with fontAdvance.
                for(int z = i+1;z <lines[15].length; z++ ) //find next word
                {
                    // A NEW_LINE code only ends this look-ahead. It gets no row-break handling in
                    // this method.
                    if(lines[15][z]==0 || lines[15][z]==NEW_LINE)
                        break;
                        
                     wordEnd +=   colorAdvance[ lines[15][z] ];    
                }
                
                // When the word fits, the empty branch leaves the pen where it is. For example, if
                // MainCanvas.width were 176 the limit is 169, so x 150 plus a word of 20 gives 170
                // and forces a wrap.
                if(wordEnd < ( MainCanvas.width - 7 ) ) {            
                    
                } else {                
                
                    // Continuation rows always restart at x 7, not at the caller's x.
                    x = 7;
                    // Rows step down 16 pixels, matching the 16-pixel height used for color
                    // glyphs.
                    y += CHAR_HEIGHT-1;
                }
                
            }

            
        }
    }
    

    // ---------------------------------------------
    // type out message 12, one more character per call
    // ---------------------------------------------
    public final boolean typeOut(int id, int x, int y, long delta) 
    {
    
        // Ignores id and redraws message 12 from its start at x, y on every call, up to the
        // revealed count. It takes glyph images from the color sheet but spaces them with
        // fontAdvance. cx and cy are the pen, and x is where each row restarts.
        int cx = x, cy = y;
        
        // This loop assumes revealed is no more than lines[12].length. The counter only grows
        // while it is below that length.
        for (int i = 0; i < revealed; i++) 
        {
            short c = lines[12][i];
        
            // NEW_LINE moves down the full CHAR_HEIGHT (17), while a word wrap further down moves
            // 16.
            if (c  == NEW_LINE) { 
                
                cx = x;
                cy += CHAR_HEIGHT;
                
            } else {
                try {
        
                    // Color glyphs are cut CHAR_HEIGHT (17) tall here, unlike the 16 used by the
                    // other color methods.
                    GameState.screenGraphics.drawRegion(  colorFontImage,            // source image
                                                colorRegionX[c], colorRegionY[c],   // source x,y
                                                colorAdvance[c], CHAR_HEIGHT,       // width, height
                                                Sprite.TRANS_NONE,                  // transFormation                                                
                                                cx, cy, // destination x,y to draw
                                                0 );    // anchor
                
                } catch (Exception e){ System.out.println(e.getMessage()); } 
                // Both branches of the conditional give 5, so every code moves the pen by
                // fontAdvance + 5. Code 16, for example, moves it 7 + 5 = 12.
                cx += fontAdvance[ c ] + (c != ' ' ? 5 : 5);
                
                
               // cx already includes the 5-pixel gap, but fitsWidth counts the following word's
               // glyphs at bare fontAdvance.
               if(c == 0 && !fitsWidth(12, i+1, cx)) {
                // Assigning x as well makes any later NEW_LINE in this call return to column 5
                // instead of the caller's x.
                cx = x = 5;
                cy += CHAR_HEIGHT-1;
                }
            }
        }
        
        
        // Adds at most one code per call, and only when delta is over 1000. It returns false right
        // after adding one. It returns true when the message is complete or when delta was too
        // small, so true alone does not mean the message is finished.
        if (revealed < lines[12].length && delta > 1000) { 
        
            revealed++;
        
            return false; 
        
        }
        return true;
    }



    // ----------------------------------------------------------------
    // draw message 42 word-wrapped, wrapped lines start at x 45
    // ----------------------------------------------------------------
    public final void drawWrappedLine(int id, int x, int y) 
    {
        // Ignores id and draws message 42 in the plain font. The first row starts at x and
        // continuation rows start at 45.
        for (int i = 0; i < lines[42].length; i++) {
            short c = lines[42][i];
            
            try { 
            
                GameState.screenGraphics.drawRegion( fontImage,           // srcImage 
                                                fontRegionX[c], // x_src 
                                                fontRegionY[c], // y_src
                                                fontAdvance[c], // width
                                                CHAR_HEIGHT,              // heigth
                                                Sprite.TRANS_NONE,              // transformation
                                                x, y,                           // x_dest, y_dest
                                                0 );                           // anchor
              
              } catch (Exception e) { System.out.println( e ); }
              
            
          // Pen step is the glyph width plus a 1-pixel gap, the same step measureLine sums.
          x += fontAdvance[ c ] +1;
          
          // wrap char
          if(c == 0 && !fitsWidth(42, i+1, x)) {
                // Wrapped rows restart at 45 and move down a full CHAR_HEIGHT.
                x = 45;
                y += CHAR_HEIGHT;
           } 

        } 
        
    }


    // ---------------------------------------------
    // draw a word-wrapped page, skipping the first 'offset' lines
    // ---------------------------------------------
    public final boolean drawPagedLines( int id, int x, int y, int endY, int offset)
    {
        // Every row of the simulated and drawn layout starts at column 45, whatever x is.
        int offX = 45;
        int i = 0;
        
        // This skip phase replays the drawing phase's word wrapping without drawing, to find where
        // page offset starts. With offset 2 it passes two wrapping spaces and drawing begins at
        // the code after the second. Only word-wrap breaks are counted here.
        if(offset > 0)
        {
          for (; i < lines[id].length; i++) 
          {
             short ch = lines[ id ][ i ];
             
             offX += fontAdvance[ch] +1;
               
               // This is the same space-then-look-ahead test the drawing loop uses, so skipped
               // rows break where they would have been drawn.
               if(ch== 0 && !fitsWidth(id, i+1, offX)) {
                          
                offX = 45;
                 offset--;
                 // i++ steps past the wrapping space so the page does not begin with it. If the
                 // message ends before offset reaches 0, i equals the length, nothing is drawn and
                 // the method returns true.
                 if(offset <= 0) { //offset becomes zero mean, we are at drawing page
                    i++;
                    break;
                 }
                }  
             }
        }
        
        // The drawing phase always starts its first row at column 45.
        offX = 45;
        
        for (; i < lines[id].length; i++) 
        {
            short ch = lines[ id ][ i ];
            
            // Not wrapped in try, so drawRegion failures and out-of-range codes propagate to the
            // caller.
            GameState.screenGraphics.drawRegion( fontImage,           // srcImage 
                                                fontRegionX[ch], // x_src 
                                                fontRegionY[ch], // y_src
                                                fontAdvance[ch], // width
                                                CHAR_HEIGHT,              // heigth
                                                Sprite.TRANS_NONE,              // transformation
                                                offX, y,                           // x_dest, y_dest
                                                0 );                           // anchor
                                                
            offX += fontAdvance[ ch ] + 1;
            
            if( ch==0 ) {
              // The wrap check runs only after a space, with the space itself left on the finished
              // row.
              if(!fitsWidth( id, i+1, offX) ) {
            
                 offX = 45;
                 y += CHAR_HEIGHT; //add line height
                 
                 // A row whose y equals endY is still drawn. Once a wrap pushes y past endY the
                 // method stops and returns false, and the remaining codes belong to later pages.
                 if(endY <  y ) {  //no more next page
                    return false;  
                  }
                }
              }
                        
        }
        
        // Returns true when the message ended without y passing endY.
        return true;
        
    }



    // ---------------------------------------------
    // loads language
    // ---------------------------------------------
    public final void loadText() {
    
        // Reads all 125 messages in order from /7s_En.dat as consecutive big-endian 16-bit values.
        // Each message ends with the value -1.
        InputStream is = null;
        DataInputStream in = null;
        
        try {
        
            is = getClass().getResourceAsStream("/7s_En.dat");
            in = new DataInputStream(is);
    
            // Scratch buffer reused for every message. A message longer than 850 codes overflows
            // it and throws, which ends loading and leaves the later slots null.
            short[] buff = new short[850];
            
            // The count is fixed at 125 to match the size of lines. If the stream ends early,
            // readShort throws EOFException, which is caught below and leaves the remaining slots
            // null.
            for (int l = 0; l < 125; l++) {
            
                int count = 0;
                short value;
            
                // each message ends with -1
                while( (value=in.readShort())!= -1)
                buff[count++] = value;
            
                // The copy is exact-size, so lines[l].length is the message length that every loop
                // relies on. A message that is just -1 gives an empty array, which draws nothing
                // and measures 0.
                lines[l] = new short[count];
                // buff is overwritten by the next message, so the copy is required. Otherwise
                // every slot would share one array.
                System.arraycopy(buff, 0, lines[l], 0, count);
            
            }
            
        }
        catch (Exception e) 
        { e.printStackTrace(); }
        finally
        {
            // Closing the DataInputStream closes the wrapped stream too. Errors while closing are
            // ignored.
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }


    // ---------------------------------------------
    // draw simple proportional un-wrapped single-line string
    // ---------------------------------------------
    public final void drawLine(int id, int x, int y) 
    {
        // Draws message id on one row in the plain font, with no wrapping and no control-code
        // handling.
        for (int i = 0; i < lines[id].length; i++) {
            short c = lines[id][i];
            try { 
                 GameState.screenGraphics.drawRegion( fontImage, fontRegionX[c], fontRegionY[c], fontAdvance[c], CHAR_HEIGHT, Sprite.TRANS_NONE, x, y, 0 );
              } catch (Exception e) { System.out.println( e ); } 
            // For codes [0, 16] the pen moves (1+1) + (7+1) = 10, matching measureLine.
            x += fontAdvance[c]+1;
            }
    }


    // ---------------------------------------------
    // draw word-wrapped string, wrapped lines start at x 7
    // ---------------------------------------------
    public final void drawWrapped(int id, int x, int y) 
    {
        // The first row starts at x, and word-wrapped rows restart at x 7 one CHAR_HEIGHT lower.
        for (int i = 0; i < lines[id].length; i++) 
        {
            short c = lines[id][i];
        
            try {
        
                GameState.screenGraphics.drawRegion( fontImage, fontRegionX[c], fontRegionY[c], fontAdvance[c], CHAR_HEIGHT, Sprite.TRANS_NONE,
                x, y, 0); 
            
            }
            catch (Exception e) { System.out.println(e); }
            
            x += fontAdvance[c] + 1;
            
            // Wrapping is checked only after a space has been drawn, so the space stays at the end
            // of the old row.
            if (c == 0 && !fitsWidth(id, i+1, x)) 
            { x = 7; y += CHAR_HEIGHT; }
        }
    }
    
    // ---------------------------------------------
    // like drawWrapped() but wrapped lines start at x 17
    // ---------------------------------------------
    public final void drawWrappedIndent(int id, int x, int y) 
    {
        // Works the same as drawWrapped except that wrapped rows restart at x 17.
        for (int i = 0; i < lines[id].length; i++) 
        {
            short c = lines[id][i];
        
            try {
        
                GameState.screenGraphics.drawRegion( fontImage, fontRegionX[c], fontRegionY[c], fontAdvance[c], CHAR_HEIGHT, Sprite.TRANS_NONE,
                x, y, 0); 
            
            }
            catch (Exception e) { System.out.println(e); }
            
            x += fontAdvance[c] + 1;
            
            if (c == 0 && !fitsWidth(id, i+1, x)) 
            { x = 17; y += CHAR_HEIGHT; } 
        }
    }


    //---------------------------------------------
    // true if the word starting at 'begin' still fits on the current line
    // ---------------------------------------------
    private final boolean fitsWidth(int id, int begin, int x) 
    {
        // begin is the index just after a space. The loop adds fontAdvance for each following
        // code, without the 1-pixel gaps the drawers add, and stops at the end, the next space or
        // a NEW_LINE.
        for (int i = begin; i < lines[id].length && lines[id][i] != 0 && 
            lines[id][i] != NEW_LINE; i++) {
                x += fontAdvance[lines[id][i]];
            }
        
        // The test is strict, against the same right margin that drawColorBlock uses. For example,
        // x 150 plus glyphs of 7 and 8 gives 165, which fits only if MainCanvas.width is over 172.
        return x < (MainCanvas.width - 7);
    }


    //---------------------------------------------
    // a function to return the size pixel of string. compatable with 'drawWrapped' function
    // ---------------------------------------------
    public final int measureLine(int id) 
    {
        // Adds fontAdvance + 1 for every code, including a gap after the last glyph. Walking
        // backwards gives the same total, and an empty message returns 0.
        int len = 0;
        int i = lines[id].length-1;
        
        while (i >= 0)
        len += fontAdvance[lines[id][i--]]+1;
        
        return len;
    }
    

    //---------------------------------------------
    // a function to return the size pixel of string. compatable with 'drawColorBlock' function
    // ---------------------------------------------
    public final int measureColorLine(int id) 
    {
        // Color version of measureLine. For codes [0, 16] it returns (2+1) + (8+1) = 12.
        int len = 0;
        int i = lines[id].length-1;
        
        while (i >= 0)
        len += colorAdvance[lines[id][i--]]+1;
        
        return len;
    }


    // ---------------------------------------------
    // draw number value, right-aligned at x
    // ---------------------------------------------
    public final void drawNumber(int n, int x, int y) 
    {
        // Draws digits from least significant first, stepping left, so x is the right edge of the
        // number. Because the loop is a do-while, n = 0 still draws one "0".
        do {
            // Digit glyphs are codes 16..25, so digit d maps to code 16 + d.
            int off = 16+n%10;
            n /= 10;
            // Worked example for drawNumber(407, 100, y): 7 is code 23 of width 8, so x becomes
            // 91. Then 0 is code 16 of width 7, giving 83. Then 4 is code 20 of width 8, giving 74
            // as the left edge.
            x  -= fontAdvance[off] + 1;
            
            try {
            // Draw failures are ignored silently, and the remaining digits are still drawn.
            GameState.screenGraphics.drawRegion( fontImage, fontRegionX[off], fontRegionY[off], fontAdvance[off], CHAR_HEIGHT, Sprite.TRANS_NONE,
             x, y, 0 );
             } catch(Exception e) { 
            
            }
        }   while (n > 0);
    }
    
    // ---------------------------------------------
    // draw colored number value
    //  same as drawNumber() but with colorFontImage
    // ---------------------------------------------
    public final void drawColorNumber(int n, int x, int y) 
    {
        // Works like drawNumber but with color widths and a height of 16. The same 407 at x 100
        // gives 90, then 81, then a left edge of 71.
        do {
            int off = 16+n%10;
            n /= 10;
            x  -= colorAdvance[off] + 1;
            
            try {
            GameState.screenGraphics.drawRegion( colorFontImage, colorRegionX[off], colorRegionY[off], colorAdvance[off], 16, Sprite.TRANS_NONE,
             x, y, 0 );
             } catch(Exception e) { 
            
            }
        }   while (n > 0);
    }


    // --------------------------------------------
    // draw glyph 5 from the color font image
    // --------------------------------------------
    final void drawIcon(byte c, int x, int y) 
    { GameState.screenGraphics.drawRegion(colorFontImage, colorRegionX[5], colorRegionY[5],
     colorAdvance[5], 16, Sprite.TRANS_NONE, x, y, 0); }
          
   
   
    //---------------------------------------------
    // draw a page of text with explicit line breaks, skipping the first 'offset' lines
    // ---------------------------------------------
    public final boolean drawColumns(int id, int x, int y, int endY, int offset, int winLeft) 
    {
        
        // Each row starts at x, and WRAP_LINE codes indent to winLeft. Unlike drawPagedLines, this
        // skip phase counts NEW_LINE rows as well as word-wrap rows toward offset.
        int offX = x;
        int i = 0;
        // winLeft is copied once and used only where WRAP_LINE is drawn.
        int text_offset = winLeft;
        
        //-----------------------------
        //    going to drawing area
        //-----------------------------
        if(offset > 0)
        {
          for (; i < lines[id].length; i++) 
          {
             short ch;
             
             // NEW_LINE ends a row during skipping and takes no width, which is why the loop
             // continues.
             if( (ch=lines[ id ][ i ]) == NEW_LINE) {
                offX = x;
                offset--;
                if(offset <= 0) {
                    i++;           //skip NEW_LINE char to drawing         
                    break;
                }
                continue;
                }
                
             else if( ch==WRAP_LINE ) {
                // During skipping, WRAP_LINE takes no width and leaves the pen where it is.
                continue;
               }   
                 
             // Pen step matches the drawing phase: the glyph width plus 1.
             offX += fontAdvance[ch] + 1; 
               
               // Word wrap counts as one more skipped row, and the pen returns to x.
               if( ch==0 && !fitsWidth(id, i+1, offX)) {
                offX = x; 
                 if(ch != NEW_LINE) {
                    offset--;
                    if(offset <= 0) { //offset becomes zero mean, we are at drawing page
                        i++;
                          break;
                      }
                   }
                 }
             }
       }
        
        //-----------------------------
        //    drawing
        //-----------------------------
    
        offX = x;
    
        // Drawing starts from the first code of the requested page with the pen at x.
        for (; i < lines[id].length; i++) 
        {
            short ch;
            // NEW_LINE starts a new row at x, one CHAR_HEIGHT lower, without drawing anything.
            if( (ch=lines[ id ][ i ]) == NEW_LINE) 
            {
               offX = x;
               y += CHAR_HEIGHT;
                
               // A row at exactly endY is still allowed. Returning false means codes remain for a
               // later page.
               if(endY <  y ) { //no more next page
                  return false;  
                }   
                continue;     /* drawing new line */   
            }
            
             
             else if(ch==WRAP_LINE) { // continue at the indent column
                // The pen jumps to the indent column on the current row, and y stays the same.
                offX = text_offset;
                continue;       
             }        
        
            // Not wrapped in try, so drawRegion failures propagate to the caller.
            GameState.screenGraphics.drawRegion( fontImage, fontRegionX[ch], fontRegionY[ch], fontAdvance[ch], CHAR_HEIGHT, 
                Sprite.TRANS_NONE, offX, y, 0 );
                                                
            offX += fontAdvance[ ch ] + 1;
            
            if( ch==0 ) {
              // Word wrap uses the same rule as the other wrapped drawers and also checks for the
              // end of the page.
              if(!fitsWidth( id, i+1, offX) ) {
            
                 offX = x;
                 y += CHAR_HEIGHT; //add line height
                 
                 if(endY <  y ) {  //no more next page
                    return false;  
                  }
                }
              }
        }
        
        // Returns true when the message ended before y passed endY.
        return true;
    }
    

    //---------------------------------------------
    // count number of next line count
    // ---------------------------------------------
    public final int countLines(int id, int x, int y) 
    {
        // Counts row breaks, both NEW_LINE codes and word wraps, with the first row starting at x.
        // A non-empty message therefore takes n + 1 rows.
        int n = 0;
        int offX  = x;
        
        for (int i = 0; i < lines[id].length; i++) 
        {
            short ch;
            // Each NEW_LINE counts one break and resets the pen to x.
            if( (ch=lines[ id ][ i ]) == NEW_LINE) {
            
                n++;
                offX = x;
                continue; 
              }
              
              else if(ch==WRAP_LINE) {
                continue; 
              } 
                
              
              // WRAP_LINE never reaches this point. Every other code moves the pen by its width
              // plus 1.
              offX += fontAdvance[ ch ] + 1;
                        
              if( ch ==0 && !fitsWidth( id, i+1, offX )) {
                // After a word wrap the count continues from x - 5, which is 5 pixels left of
                // where the row starts.
                offX = x - 5; 
                n++;                //add one line
              }
          
        }
        
        // A message with no breaks returns 0.
        return n;
    }
    
    
     //-------------------------------------
     // count word-wrap line breaks of a message
     // ----------------------------------------
     public final int countWrappedLines(int id, int x, int y) 
     {
        // Counts only word-wrap breaks. The simulated first row starts at column 20 whatever x is
        // passed, and continuation rows start at 15.
        int n = 0;
        int offX  = 20;
        
        for (int i = 0; i < lines[id].length; i++) 
        {
            short ch = lines[ id ][ i ];
            offX += fontAdvance[ ch ] + 1;
                        
              // The same space-then-look-ahead rule as the drawers. NEW_LINE codes get no special
              // handling in this loop.
              if( ch ==0  && !fitsWidth( id, i+1, offX )) {  
                // Continuation rows are simulated from column 15, narrower than the first row's
                // start at 20.
                offX =   15;
                n++;
              }          
        } 
        
        // Returns the number of wraps, so the message spans this count plus one row.
        return n; 
     }
        

           
}
