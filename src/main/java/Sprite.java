/*
 * Draws a movable sprite whose pictures come from either lcdui Images or ByteImage pixel arrays,
 * chosen by imagetype in an init call, with each picture a sheet of equal-size frames laid out in
 * rows. paint steps the animation through gotoNextAnimationFrame, where a sequence lists frame
 * numbers within the current sheet. It then clips to one frame and shifts the sheet so that frame
 * lands at x, y. paintSimpleMultiImageAnim instead treats the sequence as picture indexes and
 * draws the whole picture. The per-picture size and frame arrays are indexed by currentImgIndex,
 * so an init must run before any paint or size query.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    Image[] images;
    ByteImage[] byteimages;

    /**
     * Tags which array, images or byteimages, holds the pictures; alloc and drawImage branch on
     * it.
     */
    private static final int IMAGE_TYPE_IMAGE = 1;
    private static final int IMAGE_TYPE_BYTEIMAGE = 2;

    int imagetype;

    int numImages;
    int currentImgIndex;

    GameCanvas canvas;
    int x;
    int y;
    int vx;
    int vy;

    /**
     * Parallel per-picture arrays, each numImages long and indexed by currentImgIndex; widths and
     * heights give one frame's size, not the whole sheet's.
     */
    int[] widths;
    int[] heights;
    int[] numFrameRows;
    int[] numFramesPerRow;
    int[] numFramesArr;


    /**
     * Frame number within the current sheet, counted row by row from 0.
     */
    int frame;
    int		numAdvance;		//# frames to advance every update (neg means 0)

    //ANIMATION STUFF
    boolean	animated;
    boolean animationCycled;
    boolean animationDisappears;
    /**
     * The sequence now playing; first is what restartAnimSequence replays, and second, when set,
     * replaces the current one once its last entry has been painted.
     */
    int[] animationFrameSequence;
    int[] firstAnimationFrameSequence;
    int[] secondAnimationFrameSequence;
    int onSequence;
    int		numAnimFrames;	//# frames to cycle through
    int		animationIndex; 	//index into array
    /**
     * Forces the next step to advance before switchEvery is reached and lets the index wrap even
     * when the animation is not cycled.
     */
    boolean animationCycleStart;
    boolean finishedAnimationCycle;	//this means we've just gone through a cycle
    int		switchCount;
    int		switchEvery;	//every this many frames switch
    //ANIMATION STUFF END

    boolean visible;

    public Sprite(GameCanvas cvs)
    {
        canvas = cvs;

        images = null;
        byteimages = null;
        numImages = 0;

        widths = null;
        heights = null;
        numFrameRows = null;
        numFramesPerRow = null;
        numFramesArr = null;
    }


    /**
     * imagetype and numImages must be set before alloc, which picks the array by type and sizes
     * every array by count.
     */
    void init(Image pImage, int pWidth, int pHeight, int pNumFrameRows, int pNumFramesPerRow, int pNumFrames)
    {
        imagetype = IMAGE_TYPE_IMAGE;

        numImages = 1;
        alloc();
        currentImgIndex = 0;

        images[0] = pImage;


        widths[0] = pWidth;

        heights[0] = pHeight;
        numFrameRows[0] = pNumFrameRows;
        numFramesPerRow[0] = pNumFramesPerRow;
        numFramesArr[0] = pNumFrames;


        visible = true;
        animated = false;

        System.gc();
    }



    void init(ByteImage pImage, int pWidth, int pHeight, int pNumFrameRows, int pNumFramesPerRow, int pNumFrames)
    {
        imagetype = IMAGE_TYPE_BYTEIMAGE;

        numImages = 1;
        alloc();
        currentImgIndex = 0;

        byteimages[0] = pImage;


        widths[0] = pWidth;

        heights[0] = pHeight;
        numFrameRows[0] = pNumFrameRows;
        numFramesPerRow[0] = pNumFramesPerRow;
        numFramesArr[0] = pNumFrames;


        visible = true;
        animated = false;

        System.gc();
    }


	/**
	 * The given arrays are stored, not copied, so later changes by the caller show through; each
	 * must be at least pImages.length long.
	 */
	void init(Image[]  pImages, int[] pWidths, int[] pHeights, int[] pNumFrameRows,
				int[] pNumFramesPerRow, int[] pNumFrames)
	{
	    imagetype = IMAGE_TYPE_IMAGE;
	    numImages = pImages.length;

	    images = pImages;

		widths = pWidths;
		heights = pHeights;
		numFrameRows = pNumFrameRows;
		numFramesPerRow = pNumFramesPerRow;
		numFramesArr = pNumFrames;

		visible = true;
		animated = false;

		currentImgIndex = 0;
	}

    void init(ByteImage[]  pImages, int[] pWidths, int[] pHeights, int[] pNumFrameRows,
				int[] pNumFramesPerRow, int[] pNumFrames)
	{
	    imagetype = IMAGE_TYPE_BYTEIMAGE;

	    numImages = pImages.length;
	    byteimages = pImages;

		widths = pWidths;
		heights = pHeights;
		numFrameRows = pNumFrameRows;
		numFramesPerRow = pNumFramesPerRow;
		numFramesArr = pNumFrames;

		visible = true;
		animated = false;

		currentImgIndex = 0;
	}

	protected void alloc()
	{
	    if (imagetype == IMAGE_TYPE_IMAGE)
            images = new Image[numImages];
        else if (imagetype == IMAGE_TYPE_BYTEIMAGE)
            byteimages = new ByteImage[numImages];

		widths = new int[numImages];
		heights = new int[numImages];
		numFrameRows = new int[numImages];
		numFramesPerRow = new int[numImages];
		numFramesArr = new int[numImages];
	}



	void reset()
	{
	    currentImgIndex = 0;
	    animated = false;
	}

	/**
	 * setAnimationInfo clears the second sequence, so it is saved and put back; switchEvery is
	 * kept, while numAdvance returns to 1 and the index to the last entry.
	 */
	void restartAnimSequence()
	{
		//retain original...
		int[] memSecond = secondAnimationFrameSequence;
		setAnimationInfo(firstAnimationFrameSequence, switchEvery);
		secondAnimationFrameSequence = memSecond;
	}

    /**
     * Half the size difference between two pictures; e.g. widths 40 and 20 give (40 - 20) / 2 =
     * 10.
     */
    private int computeXOffset(int index0, int index1)
    {
        return (getWidth(index0)-getWidth(index1)) / 2;
    }

    private int computeYOffset(int index0, int index1)
    {
        return (getHeight(index0)-getHeight(index1)) / 2;
    }

    /**
     * Shifts x and y by the half-difference so the new picture stays centred where the old one
     * was; going from a 40-wide to a 20-wide picture adds 10 to x.
     */
    void setCurrentImgIndex(int pIndex)
    {
        if (pIndex != currentImgIndex)
        {
            int xpix = computeXOffset(currentImgIndex, pIndex);
            int ypix = computeYOffset(currentImgIndex, pIndex);
            x += xpix;
            y += ypix;
        }

        currentImgIndex = pIndex;
    }

    int getWidth()
    {
        return widths[currentImgIndex];
    }

    int getHeight()
    {
        return heights[currentImgIndex];
    }

    int getWidth(int index)
    {
        return widths[index];
    }

    int getHeight(int index)
    {
        return heights[index];
    }


	private int getFrame()
	{
		return frame;
	}

	/**
	 * Frames run left to right, then down; e.g. frame 7 with 3 frames per row is row 2, column 1.
	 */
	private int getFrameRow()
	{
		return frame / numFramesPerRow[currentImgIndex];
	}

	private int getFrameCol()
	{

		return frame % numFramesPerRow[currentImgIndex];
	}

	private int getNumFramesPerRow()
	{
		return numFramesPerRow[currentImgIndex];
	}

	private int getNumFrameRows()
	{
		return numFrameRows[currentImgIndex];
	}

	private int getNumFrames()
	{
		return numFramesArr[currentImgIndex];
	}

	/**
	 * Frames outside 0 to numFrames - 1 of the current picture raise an exception, which paint
	 * catches when it comes from an animation step.
	 */
	void setFrame(int f) throws Exception
	{
		if (f >= 0 && f <= getNumFrames()-1)
			frame = f;
		else
			throw new Exception("EXCEPTION: Sprite.setFrame: incorrect frame number: "+f);
	}

	boolean isVisible()
	{
		return visible;
	}

	void setVisible(boolean v)
	{
		visible = v;
	}

	/**
	 * Also sets animationCycled to the same value, so a play-once animation must call
	 * setAnimationCycled(false) after this.
	 */
	void setAnimated(boolean b)
	{
		animated = b;
		setAnimationCycled(b);
	}

	boolean isAnimated()
	{
		return animated;
	}

	void setAnimationCycled(boolean b)
	{
		animationCycled = b;
	}

	boolean isAnimationCycled()
	{
		return animationCycled;
	}

	/**
	 * The index starts on the last entry with animationCycleStart set, so the first step wraps to
	 * entry 0; e.g. a four-entry sequence goes from index 3 to 4, wraps to 0 and shows its first
	 * frame.
	 */
	void setAnimationInfo(int[] frameSequence)
	{
		setAnimated(true);
		animationCycleStart = true;
		finishedAnimationCycle = false;

		animationFrameSequence = frameSequence;
		firstAnimationFrameSequence = frameSequence;
		secondAnimationFrameSequence = null;
		onSequence = 1;
		numAnimFrames = animationFrameSequence.length;
		animationIndex = numAnimFrames - 1;
		switchEvery = 1;
		numAdvance = 1;
		switchCount = switchEvery;
		frame = animationFrameSequence[animationIndex];
		setAnimationDisappears(false);
	}

	void setAnimationInfo(int[] frameSequence, int pSwitchEvery)
	{
		setAnimated(true);
		animationCycleStart = true;
		finishedAnimationCycle = false;

		animationFrameSequence = frameSequence;
		firstAnimationFrameSequence = frameSequence;
		secondAnimationFrameSequence = null;
		onSequence = 1;
		numAnimFrames = animationFrameSequence.length;
		animationIndex = numAnimFrames - 1;
		switchEvery = pSwitchEvery;
		switchCount = switchEvery;
		numAdvance = 1;
		frame = animationFrameSequence[animationIndex];
		setAnimationDisappears(false);
	}

	/**
	 * Unlike the other forms, frame is left as it was and animationIndex is set to startFrame, so
	 * the first step shows entry startFrame + 1, or entry 0 when startFrame is the last index.
	 */
	void setAnimationInfo(int[] frameSequence, int startFrame, int pSwitchEvery)
	{
		setAnimated(true);
		animationCycleStart = true;
		finishedAnimationCycle = false;

		animationFrameSequence = frameSequence;
		firstAnimationFrameSequence = frameSequence;
		secondAnimationFrameSequence = null;
		onSequence = 1;
		numAnimFrames = animationFrameSequence.length;
		animationIndex = startFrame;

		switchEvery = pSwitchEvery;
		numAdvance = 1;
		switchCount = switchEvery;
		setAnimationDisappears(false);
	}

    /**
     * Returns false only when a non-cycled animation that disappears runs past its end, which also
     * hides the sprite and stops it animating; otherwise true, with the frame possibly unchanged.
     */
    protected boolean gotoNextAnimationFrame() throws Exception
	{
	    if (isAnimated() == true)
		{
			// With switchEvery 3, switchCount goes 1, 2, 3 after a reset to 0, so the frame
			// advances on every third call.
			switchCount++;
			if (switchCount >= switchEvery  || animationCycleStart)
			{
				switchCount = 0;
				animationIndex++;
				if (animationIndex >= numAnimFrames)
				{
					if (isAnimationCycled() || animationCycleStart)
					{

						animationIndex = 0;
					}
					else
					{
						// Past the end of a non-cycled sequence: hide the sprite if it disappears,
						// otherwise hold on the last entry.
						if (doesAnimationDisappear())
						{
							setVisible(false);
							setAnimated(false);
							return false;
						}
						else
							animationIndex = numAnimFrames - 1;
					}
				}
		        setFrame(animationFrameSequence[animationIndex]);

				animationCycleStart = false;
			}
		}

		return true;
	}

    /**
     * Sequence entries here are picture indexes, not frame numbers; currentImgIndex is set
     * directly, so pictures of different sizes are not recentred as setCurrentImgIndex would do.
     * Example: index 5, numAdvance 2 and six entries give 7 % 6 = 1.
     */
    protected boolean gotoSimpleNextAnimationImage() throws Exception
	{
		// A negative advance is treated as 0, leaving the picture unchanged.
		if (numAdvance < 0)
			numAdvance = 0;

	    if (isAnimated() == true)
		{
		    animationIndex += numAdvance;
		    if (animationIndex >= numAnimFrames)
		        animationIndex %= numAnimFrames;

	        currentImgIndex = animationFrameSequence[animationIndex];

			animationCycleStart = false;

		}


		return true;
	}


	int getAnimationIndex()
	{
	    return animationIndex;
	}

	void setSwitchEvery(int pSwitchEvery)
	{
		switchEvery = pSwitchEvery;
	}

	/**
	 * Draws the whole current picture at x, y with no clip after one step of the picture sequence;
	 * an exception skips the draw.
	 */
	void paintSimpleMultiImageAnim(Graphics g)
	{
		if (isVisible() == false)
			return;
        try {
            gotoSimpleNextAnimationImage();
    		drawImage(g, x, y);
        } catch (Exception e)  {
    	    System.out.println("Some sort of error in sprite paintSimpleMultiImageAnim");
        }
	}

	void paint(Graphics g)
	{
		if (isVisible() == false)
			return;

    	// Pixels of the frame lying off the left or top edge, taken off the clip size so the clip
    	// starts at the canvas edge.
    	int xpix = 0;
    	if (x < 0)
    		xpix = -x;

    	int ypix = 0;
    	if (y < 0)
    		ypix = -y;

		try
        {
			// With numAdvance 0 no step runs and the current frame is simply redrawn.
			boolean paintFrame = true;

            //advance numAdvance frames before drawing
            for (int ii  =0; ii < numAdvance; ii++)
			{
				paintFrame = gotoNextAnimationFrame();
				if (paintFrame == false)
					return;
			}


			int frmRow = getFrameRow();
			int frmCol = getFrameCol();

			if (paintFrame == true)
			{
                g.setClip(x < 0 ? 0 : x, y < 0 ? 0 : y, getWidth() - xpix, getHeight() - ypix);

                // Shifting the sheet left and up by the frame's column and row puts that cell at
                // x, y; e.g. column 2 of 16-pixel frames at x 50 draws the sheet at 18, so pixels
                // 50 to 65 show the cell.
                drawImage(g, x - frmCol * getWidth(), y - frmRow * getHeight());

                // Restores a full-canvas clip for later drawing.
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

				// On the last entry, a waiting second sequence takes over, starting from its own
				// last entry as setAnimationInfo does.
				if (isAnimated() && animationIndex == numAnimFrames - 1)
				{
					finishedAnimationCycle = true;
					if (secondAnimationFrameSequence != null)
					{
						animationFrameSequence = secondAnimationFrameSequence;

						numAnimFrames = secondAnimationFrameSequence.length;
						animationIndex = numAnimFrames - 1;
					}

					return;
				}
			}
			else
			    return;
        }
        catch (Exception e)
        {
        	System.out.println("Some sort of error in sprite paint");
        }
    }

	/**
	 * True when any part of the current frame overlaps the canvas.
	 */
	boolean isOnScreen()
	{
		if ( x + getWidth() > 0 &&
		        x < canvas.getWidth() &&
				y + getHeight() > 0 &&
				y < canvas.getHeight())
			return true;
		else
			return false;
	}

	void setAnimationDisappears(boolean b)
	{
		animationDisappears = b;
	}

	boolean doesAnimationDisappear()
	{
		return animationDisappears;
	}


	private void drawImage(Graphics g, int xpix, int ypix)
	{
	    if (imagetype == IMAGE_TYPE_IMAGE)
            g.drawImage(images[currentImgIndex], xpix, ypix, Graphics.TOP | Graphics.LEFT );
        else if (imagetype == IMAGE_TYPE_BYTEIMAGE)
            drawByteImage(g, byteimages[currentImgIndex], xpix, ypix);
	}


	/**
	 * Uses Nokia DirectGraphics to draw bimg.data as 4444 ARGB pixels with transparency, reading
	 * bimg.scanlength entries per row.
	 */
	private void drawByteImage(Graphics g, ByteImage bimg, int xpix, int ypix)
	{
	    DirectUtils.getDirectGraphics(g).
                drawPixels(bimg.data, true, 0,
                        bimg.scanlength, xpix, ypix, bimg.width, bimg.height, 0, com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB);

	}


}
