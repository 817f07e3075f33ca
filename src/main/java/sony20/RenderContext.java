/*
 * Wraps MIDP drawing one frame at a time. init() sizes the screen and may create an offscreen
 * image, beginFrame() picks that image or the screen Graphics as the target, the draw methods
 * paint into it, and flush() blacks out the area around the viewport and copies the image to the
 * screen. Every draw call adds offsetX and offsetY, so callers work in viewport coordinates. Text
 * wraps by character width, with "%Q" forcing a break, and fitLength() finds each line's end for
 * both drawWrappedText() and countLines().
 */
package sony20;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderContext
{
    public Graphics graphics;
    /**
     * Static, like the size, viewport and shadow fields below, so every instance shares it; true
     * from beginFrame() until flush().
     */
    public static boolean drawing = false;
	public int lineHeight;
	/**
	 * Filled by drawWrappedText() while its first entry is zero, with the shadow color and that
	 * call's text color.
	 */
	public static int[] savedState = new int[2];
	public static int width, height, offsetX, offsetY, clipWidth, clipHeight, shadowColor, shadowStyle, frameCount;
	private Font font;
    private Graphics offscreenGraphics, screenGraphics;
	private Image buffer;
    public int leftX, leftY, leftW, leftH, rightX, rightY, rightW, rightH;

	public final void init(int w, int h, boolean offscreen)
	{
		drawing = false;
		width = w; height = h;
        offsetX =  offsetY = 0;
        clipWidth = w; clipHeight = h;
		// Zero border sizes mean flush() fills no top or bottom band until setViewport() runs.
		leftX = leftY = leftW = leftH = rightX = rightY = rightW = rightH = frameCount = 0;
    	if (offscreen) 
    	{
			buffer = Image.createImage(width, height);
            offscreenGraphics = buffer.getGraphics();
    	}
		font = Font.getDefaultFont();
		font.stringWidth("A");
		lineHeight = font.getHeight();
	}

	public static int packRgb(int r, int g, int b)
	{
		// Each channel is expected in 0 to 255, since larger values spill into the next channel;
		// for example (255, 128, 0) gives 0xFF8000.
		return (r << 16) | (g << 8) | b;
	}

	public final Graphics beginFrame(Graphics gr)
	{
        screenGraphics = gr; drawing = true;
    	// Must run before any draw method, since they all use graphics; the screen Graphics is
    	// kept so flush() can copy the offscreen image onto it.
    	graphics = buffer != null ? offscreenGraphics : gr;
        graphics.setFont(font);
        graphics.setClip(offsetX, offsetY, width, height);
		return graphics;
	}

	public final void drawRegion(Image img, int x, int y, int w, int h, int ax, int ay, int transform)
	{
        if (img == null) return; 
        ax += offsetX;
        ay += offsetY;
        if (ax + w <= 0 || ay + h <= 0 || ax >= width | ay >= height)
            return;
        int imgW = img.getWidth(), imgH = img.getHeight();
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        int i;
        // Trims the source to the image edge: image width 64, x 48 and w 32 give i = 16, so w
        // becomes 16.
        if ((i = x + w - imgW) > 0)
            if ((w -= i) <= 0)
                w = 0;
        if ((i = y + h - imgH) > 0)
            if ((h -= i) <= 0)
                h = 0;
        // This clip spans the full screen size from the viewport offset rather than clipWidth and
        // clipHeight.
        graphics.setClip(offsetX, offsetY, width, height);
        graphics.drawRegion(img, x, y, w, h, transform, ax, ay, 0);
	}

    public final void drawRegionRow(Image img, int row, int w, int h, int x, int y, int transform)
    {
        if (img == null) return; 
        // Frames sit side by side in one strip, so row 3 with w 16 reads from source x 48,
        // starting at the image's top edge.
        int sourceX = row * w;
        x += offsetX;
        y += offsetY;
        if (x + w <= 0 || y + h <= 0 || x >= width | y >= RenderContext.height)
            return;
        int imgW = img.getWidth(), imgH = img.getHeight();
        int i;
        if ((i = sourceX + w - imgW) > 0)
            if ((w -= i) <= 0)
                w = 0;
        if ((i = h - imgH) > 0)
            h = imgH;
        graphics.setClip(offsetX, offsetY, width, RenderContext.height);
        graphics.drawRegion(img, sourceX, 0, w, h, transform, x, y, 0);
    }
    
	public final void drawTextShadow(String text, int x, int y, int color, int outlineColor)
	{
        x += offsetX;
        y += offsetY;
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
        graphics.setColor(outlineColor);
        // The outline color goes below and below-right of the text, and the main color is drawn
        // last so it stays on top.
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawTextOutline(String text, int x, int y, int color, int outlineColor)
	{
        x += offsetX;
        y += offsetY;
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
        graphics.setColor(outlineColor);
        // Five copies above, left, lower left, below and lower right form the outline before the
        // text itself is drawn over them.
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void fillRectBetween(int x, int y, int x2, int y2, int c)
	{
		x += offsetX; x2 += offsetX;
		y += offsetY; y2 += offsetY;
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setColor(c);
		// Corners may come in either order; swapping keeps the size non-negative, so (10, 5) to
		// (4, 2) fills a 6 by 3 area from (4, 2).
		if (x2 < x)
		{
			int i = x; x = x2; x2 = i;
		}
		if (y2 < y)
		{
			int i = y; y = y2; y2 = i;
		}
		graphics.fillRect(x, y, x2 - x, y2 - y);
	}
	
    /**
     * The shadowColor and shadowStyle parameters hide the static fields of the same names, so only
     * the passed values count. Style 3 draws a drop shadow, 6 an outline, 8 seven shadow copies
     * and then the character twice, one pixel apart, and any other value only the plain character.
     */
    public final void drawCharStyled(char ch, int x, int y, int color, int shadowColor, int shadowStyle)
    {
        x += offsetX; y += offsetY;
        if (shadowStyle == 3)
        {
            graphics.setColor(shadowColor);
            graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

        }
        else if (shadowStyle == 6)
        {
            graphics.setColor(shadowColor);
            graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        else if (shadowStyle == 8)
        {
            graphics.setColor(shadowColor);
            graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x + 2, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(color);
            graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
            // Style 8 has already drawn its own main color, so it returns before the plain draw
            // below.
            return;
        }
        graphics.setColor(color);
        graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }    
    
    public final void drawImageCropped(Image img, int cropStartX, int cropStartY, int w, int h, int x, int y)
    {
        if (img == null) return;
        x += offsetX;
        y += offsetY;
        if (x + w <= 0 || y + h <= 0 || x >= width | y >= RenderContext.height )
            return;
        // The clip limits output to the w by h destination, and the whole image is shifted so
        // pixel (cropStartX, cropStartY) lands at (x, y); this narrowed clip stays until a later
        // call or resetClip() replaces it.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - cropStartX, y - cropStartY, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void drawImageOffset(Image imageSet, int index, int w, int h, int x, int y)
    {
        if (imageSet == null) return;
        int sourceX = index * w;
        x += offsetX;
        y += offsetY;
        if (x + w <= 0 || y + h <= 0 || x >= width | y >= RenderContext.height)
            return;
        graphics.setClip(x, y, w, h);
        // Same crop with frames side by side: index 2 with w 20 shifts the image 40 pixels left.
        graphics.drawImage(imageSet, x - sourceX, y, Graphics.TOP | Graphics.LEFT);
    }
   
   	public final void drawImageAt(Image img, int x, int y)
   	{
	   if (img == null) return;
	   x += offsetX;
	   y += offsetY;
       graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
	   graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
   	}
    
    public final void drawRectBetween(int x, int y, int x2, int y2, int color)
    {
        x += offsetX; x2 += offsetX;
        y += offsetY; y2 += offsetY;
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
        graphics.setColor(color);
        if (x2 < x)
        {
            int i = x; x = x2; x2 = i;
        }
        if (y2 < y)
        {
            int i = y; y = y2; y2 = i;
        }
        graphics.drawRect(x, y, x2 - x, y2 - y);
	}
    
	public final void drawRectOutline(int x, int y, int w, int h, int color)
	{
        x += offsetX;
        y += offsetY;
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
	}

	public final void fillRectAt(int x, int y, int w, int h, int color)
	{
	    x += offsetX;
	    y += offsetY;
		graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}
	
	// "%Q" in the text marks a forced line break.
	public final int drawWrappedText(String text, int lineHeight, int start, int wrapWidth, int skip_lines, int draw_lines, int height, int posX, int posY, int color, int mode)
	{
	    // Walks the text line by line: the first skip_lines lines are only measured, the next
	    // draw_lines lines are drawn lineHeight apart, and the walk stops after the last line or
	    // once draw_lines is reached. Returns how many lines were actually painted.
	    if (text == null) return 0;
        int currentLine = 0;
        int charPos = 0;
		int widthCount = 0;
        int index, width, fit, x = posX + offsetX, y = posY + offsetY, xOrigin = x;
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
        graphics.setColor(color);
        // The shadow color and this text color are recorded only while savedState[0] is zero, so a
        // nonzero shadow color, once stored, stays.
        if (savedState[0] == 0)
        {
            savedState[0] = RenderContext.shadowColor;
            savedState[1] = color;
        }
        do
        {
            // Example: "AB%QCD" with skip_lines 1 moves charPos past "AB%Q" to 4, so only "CD" is
            // drawn.
            if (skip_lines > currentLine)
            {
                index = text.indexOf("%Q", charPos);
                // fitLength() returns -1 when the rest of the segment fits; otherwise the line is
                // cut there, and index is set 2 before the cut so that charPos = index + 2 lands
                // just after it, the same step that skips a "%Q".
                if ((width = fitLength(text, charPos, (index != -1 ? index : text.length()) - charPos, wrapWidth)) >= 0)
                    index = (charPos + width) - 2;
                charPos = index + 2;
            }
            else
            {
                if (currentLine - skip_lines < draw_lines)
                {
                    index = text.indexOf("%Q", charPos);
                    width = (index != -1 ? index : text.length()) - charPos;
                    if ((fit = fitLength(text, charPos, width, wrapWidth)) >= 0)
                    {
                        width = fit;
                        index = charPos + width - 2;
                    }
                    // A line is painted only when y, which already includes offsetY, is at least
                    // start - lineHeight and below height plus two line heights; lines outside
                    // that range still advance y and count toward draw_lines.
                    if (width > 0 && y >= (start - lineHeight) && y < height + (lineHeight << 1))
                    {
                        // HCENTER in mode centers each line within wrapWidth, so a 40-pixel line
                        // in 100 pixels starts 30 pixels right of posX.
                        if ((mode & Graphics.HCENTER) != 0)
						{
                            x = xOrigin + ((wrapWidth - stringWidth(text.substring(charPos, charPos + width))) >> 1);
                        }
                        widthCount++;
						// Styles 3 and 6 match drawTextShadow() and drawTextOutline(), using the
						// static shadow color set by setShadow().
						if (shadowStyle == 3)
						{
							graphics.setColor(shadowColor);
							graphics.drawSubstring(text, charPos, width, x, y + 1, Graphics.TOP | Graphics.LEFT);
							graphics.drawSubstring(text, charPos, width, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
							graphics.setColor(color);
						}
						else if (shadowStyle == 6)
						{
							graphics.setColor(shadowColor);
							graphics.drawSubstring(text, charPos, width, x, y - 1, Graphics.TOP | Graphics.LEFT);
							graphics.drawSubstring(text, charPos, width, x - 1, y, Graphics.TOP | Graphics.LEFT);
							graphics.drawSubstring(text, charPos, width, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
							graphics.drawSubstring(text, charPos, width, x, y + 1, Graphics.TOP | Graphics.LEFT);
							graphics.drawSubstring(text, charPos, width, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
							graphics.setColor(color);
						}                        
                        graphics.drawSubstring(text, charPos, width, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    charPos = index + 2;
                    y += lineHeight;
                }
                else
                {
                    // Past draw_lines, a -1 index ends the loop even if text remains.
                    index = -1;
                }
            }
            currentLine++;
        }
        while (index != -1);
        return widthCount;
	}


    public final int drawWrappedText(String text, int lineHeight, int start, int wrapWidth, int skip_lines, int draw_lines, int posX, int posY, int color, int mode)
    {
        // This form bounds painting by clipHeight.
        return drawWrappedText(text, lineHeight, start, wrapWidth, skip_lines, draw_lines, clipHeight, posX, posY, color, mode);
	}

    public final void flush()
    {
        // The borders are filled black with a full-screen clip: first the band above the viewport,
        // then the band below it, then the columns to its left and right.
        graphics.setColor(0);
		graphics.setClip(0, 0, width, height);
		// clear the border areas outside the viewport
		graphics.fillRect(leftX, leftY, leftW, leftH);
		graphics.fillRect(rightX, rightY, rightW, rightH);
		graphics.fillRect(0, 0, offsetX, height);
		graphics.fillRect(offsetX + clipWidth, 0, width - (offsetX + clipWidth), height);
        frameCount ++;
        // With no offscreen image, graphics already is the screen, so the copy is skipped.
        if (graphics != screenGraphics)
        	screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawing = false;
    }

	public final int charWidth(char ch) { return font.charWidth(ch); }
    public final int stringWidth(String text) { return font.stringWidth(text); }

	public final int countLines(String text, int wrapWidth)
	{
        // Counts lines the same way drawWrappedText() walks them, wrapping at wrapWidth and at
        // each "%Q": "AB%QCD" gives 2, an empty string 1 and null 0.
        if (text == null) return 0;
        boolean hasNext = true;
		int currentLine = 0;
		int width;
		int charPos = 0;
		int i;
		int fit;
		do
		{
			i = text.indexOf("%Q", charPos);
			int textLen = (i != -1 ? i : text.length()) - charPos;
			if ((fit = fitLength(text, charPos, textLen, wrapWidth)) >= 0)
			{
				textLen = fit;
				i = (charPos + textLen) - 2;
			}
			width = textLen;
			if (width >= 0)
			{
				charPos = i + 2;
				currentLine++;
			}
            if (i == -1)
                hasNext = false;
		} while (hasNext);
        return currentLine;
	}

	public static boolean isDrawing()
	{
		return drawing;
	}

    public final void resetClip()
    {
        // Restores the viewport clip after a crop draw has narrowed it.
        graphics.setClip(offsetX, offsetY, clipWidth, clipHeight);
    }

    public final void	setViewport(int x_pos, int y_pos, int width, int height)
    {
        // Example: on a 240 by 320 screen, setViewport(0, 20, 240, 280) leaves a 240 by 20 band at
        // the top and a 240 by 20 band from y 300 for flush() to blacken.
        clipWidth = width;
        clipHeight = height;
        offsetY = y_pos;
        offsetX = x_pos;
		// set left position and size of the borders
		leftX = 0; leftY = 0; leftW = this.width; leftH = offsetY;
		// set right position and size of the borders
        rightX = 0; rightY = offsetY + height; rightW = this.width; rightH = this.height - (offsetY + clipHeight);
    }

    public final void setFontSize(int size)
    {
	    // Only beginFrame() hands the font to graphics, so text drawn later in the same frame
	    // keeps the old font while stringWidth() and wrapping already measure with the new one.
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	    font.stringWidth("A");
	    lineHeight = font.getHeight();
    }

    public final static void setShadow(int style, int color)
    {
        shadowStyle = style;
        shadowColor = color;
    }

    private int fitLength(String text, int charPos, int width, int wrapWidth)
    {
        if (width <= 0)
            return -1;

        // Returns -1 when the whole segment is narrower than wrapWidth, so no wrap is needed.
        if (font.stringWidth(text.substring(charPos, charPos + width)) < wrapWidth)
            return -1;


        int i;
		char ch;
		int charWidth = 0;
		for (i = charPos; i < charPos + width; i++)
		{
			if ((ch = text.charAt(i)) == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'Q')
            {
                i += 2;
                break;
            }
            // Stops at the first character that brings the total to wrapWidth or more, so that
            // character starts the next line: 7-pixel characters with wrapWidth 30 give 4.
            if ((charWidth = charWidth + font.charWidth(ch)) >= wrapWidth)
            {
                break;
            }
		}
        return i - charPos;
    }
}
