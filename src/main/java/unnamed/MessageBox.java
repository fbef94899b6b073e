/*
 * Shows a modal, paged text box for a HelpSection and blocks until it is closed. show splits each
 * page's text on spaces into lines that fit textWidth, stores them as [start,end) offsets in
 * MessageBoxPage objects, and starts a new page when the next line would pass maxHeight. It then
 * picks frame images from whether there is a title and how much text there is, draws, and runs
 * EventPump in state 2, where handleKey changes pageIndex and redraws. show, draw and handleKey
 * share static fields, so only one box can be active at a time.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox{

	/**
	 * Layout metrics are set again on every show call, depending on which branch runs.
	 */
	private static short
		textInset,
		topPadding,
		textWidth,
		maxHeight;

	private static HelpSection currentMessage;
	private static ObjectList pages;
	/**
	 * Index into pages of the page now drawn.
	 */
	private static short pageIndex;

	// Graphics
	private static Image
		headerImage,
		frameBottom,
		frameLeft,
		frameRight;
	private static int backgroundColor;
	private static int
		originX,
		originY,
		boxWidth,
		boxHeight;
	private static GameCanvas canvas;

	/**
	 * A position of -1 means the box is centred.
	 */
	public static void show(GameCanvas c, HelpSection hs)
		throws Exception{
			show(c, hs, -1, -1);
	}

	public static void show(GameCanvas c, HelpSection hs,int x,int y)
		throws Exception{

		// This nested show runs to completion before any static state below is assigned, because
		// the inner call nulls that state when it finishes.
		if(!GameThread.seenManual){

			// Show the help text once before the first message
			GameThread.seenManual=true;
			// An empty title sends the help box through the untitled layout.
			HelpSection hsHelp=new HelpSection("");
			hsHelp.addPage(TextTable.getReadBooksHelp());
			show(c, hsHelp);
		}
		pages=new ObjectList();
		currentMessage=hs;
		canvas=c;
		originX=x;
		originY=y;
		pageIndex=0;

		// Setup the renderer
		if(!currentMessage.title.equals("")){
			// Load the bg Image and the clipping area
			headerImage=null;
			// A titled box takes its size from the bottom frame's width and the bottom and left
			// heights, and it is always centred, ignoring x and y.
			frameBottom=Renderer.createImageSafe(GameThread.keyWait);
			frameLeft=Renderer.createImageSafe(GameThread.keyNone);
			frameRight=Renderer.createImageSafe(GameThread.keyMove);

			boxWidth=frameBottom.getWidth();
			boxHeight=frameBottom.getHeight()+frameLeft.getHeight();
			originX=(canvas.getWidth()-frameBottom.getWidth())/2;
			originY=(canvas.getHeight()-boxHeight)/2;

			textInset=17;
			topPadding=(short)(2);
			// For example, a 200 px wide frame gives a textWidth of 160.
			textWidth=(short)(frameBottom.getWidth()*0.8);
			maxHeight=(short)(frameLeft.getHeight()*1.03);
			backgroundColor=0xf3e2c5;
		}else{
			// Don't have a title
			textInset=10;
			topPadding=23;
			// In the untitled box the header is loaded now only to measure textWidth; the final
			// frames are chosen after pagination.
			headerImage=Renderer.createImageSafe(GameThread.keyMusic);
			textWidth=(short)(headerImage.getWidth()*0.92);
			frameLeft=Renderer.createImageSafe(GameThread.keyFont);
			maxHeight=(short)(frameLeft.getHeight()*1.25);
			backgroundColor=0xdac7a4;
		}

		// Generate the page information
		int pageHeight=0,
			cy=originY+topPadding;
		// Only the first page leaves room for the message title; continuation pages restart at
		// originY+topPadding.
		if(!currentMessage.title.equals(""))
			cy+=TextRenderer.getLineHeight((byte)1);

		for(short p=0;p<currentMessage.getPages().length;++p){

			// Reset the page
			MessageBoxPage page=new MessageBoxPage(p, p==0, true);
			// ol marks where the open line starts and po is how far the text has been scanned.
			int ol=0, po=0;

			// Leave room for the page title
			if(!currentMessage.getPages()[p][0].equals(""))
				cy+=TextRenderer.getLineHeight((byte)0);

			String message=currentMessage.getPages()[p][1];
			// Each pass of the do-while fills one page.
			do{
				int ow=0;
				String cl="";

				// Add the message as multiple lines until the page is full
				while(po<message.length()
					&& cy-originY<maxHeight-TextRenderer.getLineHeight((byte)0)){

					// The word keeps its trailing space: for "ab cd" with po=0, nextSpace is 3 and
					// the word is "ab ".
					int nextSpace=message.indexOf(" ", po)+1;
					if(nextSpace==0) nextSpace=message.length();

					String word=message.substring(po,nextSpace);
					// A <br> word closes the open line before the tag and skips the tag itself.
					if(word.indexOf("<br>")!=-1){
						// End the line and restart for new line
						page.lines.add(new int[]{ol, po});
						po=nextSpace;
						ol=po;
						cy+=TextRenderer.getLineHeight((byte)0);
						ow=0;
						cl="";
						continue;
					}else if(word.indexOf("<Image:")!=-1){
						// Add as image tag
						page.lines.add(new int[]{ol, po});
						cy+=TextRenderer.getLineHeight((byte)0);
						page.lines.add(new int[]{po, nextSpace});
						cy+=Renderer.getSprite(new Location(word)).getHeight();
						po=nextSpace;
						ol=po;
						ow=0;
						cl="";
						continue;
					}

					int wl=TextRenderer.measureWidth((byte)0, word);
					// A word always fits on an empty line, even when it is wider than textWidth.
					if( ow==0 || (ow+wl<=textWidth) ){
						cl=cl+word;
						ow+=wl;
						po=nextSpace;
						// The last word still closes the line
						if(nextSpace<message.length()) continue;
					}
					// A word that did not fit leaves po unchanged, so the word starts the next
					// line.
					page.lines.add(new int[]{ol, po});
					ol=po;
					cy+=TextRenderer.getLineHeight((byte)0);
					ow=0;
					cl="";
				}
				pages.add(page);
				// This page is only added if the do-while runs again, and it is marked last when
				// no text remains.
				page=new MessageBoxPage(p, false, (po>=message.length()));
				cy=originY+topPadding;
			// If outstanding text remains it continues on a new page
			}while(po<message.length());
		}
		if(currentMessage.title.equals("")){

			// Pull the bg Image and the clipping area
			// Several pages or a long first page use the larger frame
			if(pages.size>1 ||
				(pages.size>0&&((MessageBoxPage)pages.getAt((short)0)).
					lines.size>4)){

				frameBottom=Renderer.createImageSafe(GameThread.keySound);
				frameRight=Renderer.createSubImage(frameLeft,
												 0,
												 0,
												 frameLeft.getWidth(),
												 frameLeft.getHeight(), 3);
				boxWidth=headerImage.getWidth();
				boxHeight=headerImage.getHeight()+
							            frameBottom.getHeight()+
								        frameLeft.getHeight();
				// The larger frame is always centred, whatever x and y were given.
				originX=(canvas.getWidth()-
								boxWidth)/2;
				originY=(canvas.getHeight()-
								boxHeight)/2;
			}else{
				headerImage=Renderer.createImageSafe(GameThread.keyScript);
				frameBottom=Renderer.createSubImage(headerImage,
												  0,
												  0,
												  headerImage.getWidth(),
												  headerImage.getHeight(),
												  3);
				frameLeft=Renderer.createImageSafe(GameThread.keyMap);
				frameRight=Renderer.createSubImage(frameLeft,
												 0,
												 0,
												 frameLeft.getWidth(),
												 frameLeft.getHeight(),
												 3);
				boxWidth=headerImage.getWidth();
				boxHeight=headerImage.getHeight()+
								  frameBottom.getHeight()+
								  frameLeft.getHeight();
				// The smaller frame keeps the caller's x and y when they were given.
				if(originX==-1) originX=(canvas.getWidth()-
				                                headerImage.getWidth())/2;
				if(originY==-1) originY=(canvas.getHeight()-
				                         boxHeight)/2;
				textInset=5;
				topPadding=4;
			}
		}

		// Draw the start of the box
		draw();

		// Wait for modal interaction
		EventPump ep=new EventPump();
		// Blocks until handleKey returns true.
		ep.run((byte)2);

		// Unload the memory occupied by the graphics
		headerImage=null;
		frameBottom=null;
		frameLeft=null;
		frameRight=null;
		pages=null;
		currentMessage=null;
		canvas=null;
	}

	private static void draw()
		throws IOException{
		// Clear the area and draw the image if tag is present
		Graphics g=canvas.getBufferGraphics();
		byte topOffset=0;
		if(headerImage!=null){
			g.drawImage(headerImage, originX, originY,
				    Graphics.TOP|Graphics.LEFT);
			topOffset=(byte)headerImage.getHeight();
		}

		// Clear the Background
		g.drawImage(frameLeft, originX, originY+topOffset,
					Graphics.TOP|Graphics.LEFT);
		// The right frame is aligned to the box's right edge.
		g.drawImage(frameRight, originX+boxWidth-frameRight.getWidth(),
					originY+topOffset,
					Graphics.TOP|Graphics.LEFT);
		g.drawImage(frameBottom, originX, originY+boxHeight-frameBottom.getHeight(),
					Graphics.TOP|Graphics.LEFT);
		g.setColor(backgroundColor);
		// The fill lies between the side frames, below the header and above the bottom frame.
		g.fillRect(originX+frameLeft.getWidth(),
				   originY+topOffset,
				   boxWidth-frameLeft.getWidth()*2,
				   boxHeight-topOffset-frameBottom.getHeight());

		// Draw the text
		MessageBoxPage page;
		// With no page at this index, neither the text nor the repaint happens.
		if( (page=(MessageBoxPage) pages.getAt(pageIndex)) ==null ) return;
		int cy=originY+topPadding;
		// The message title appears only on a message's first page.
		if(page.first && !currentMessage.title.equals("")){
			TextRenderer.drawText(
				currentMessage.title,
				(byte)1,(byte)0,canvas,
				originX+textInset, cy);
			cy+=TextRenderer.getLineHeight((byte)1);
		}

		String[] pageText=currentMessage.getPages()[page.index];
		// A page title is drawn on pages marked last.
		if(page.last && !pageText[0].equals("")){
			TextRenderer.drawText(
				pageText[0],
				(byte)1,(byte)0,canvas,
				originX+textInset, cy);
			cy+=TextRenderer.getLineHeight((byte)1);
		}

			// Each entry is a [start,end) range into pageText[1] that the layout in show produced.
			for(short l=0; l<page.lines.size; l++){
				int[] startEnd=(int[])page.lines.getAt(l);
				int
					start=startEnd[0],
					end=startEnd[1];
				String line=pageText[1].substring(start, end);
				// Ranges holding an image tag are drawn as a sprite and advance by its height, as
				// in the layout.
				if(line.indexOf("<Image:")!=-1){
					Image img=Renderer.getSprite(new Location(line));
					canvas.getBufferGraphics().drawImage(img,
													  originX+textInset,
													  cy,
													  Graphics.LEFT|Graphics.TOP);
					cy+=img.getHeight();
					continue;
				}
				TextRenderer.drawText(line, (byte)0,
										    (byte)0, canvas,
										     originX+textInset, cy);
				cy+=TextRenderer.getLineHeight((byte)0);
			}
		// Only the box area is repainted, and serviceRepaints makes it happen now.
		canvas.repaint(originX, originY, boxWidth, boxHeight);
		canvas.serviceRepaints();
	}

	/**
	 * Returning true ends the EventPump loop in show.
	 */
	public static final boolean handleKey(int k)
		throws Exception{

		// Direction keys move between the pages
		if(GameCanvas.isGameKey(k)){
			// Keys 4 and 2 go back and keys 6 and 8 go forward, with pageIndex kept within 0 to
			// pages.size-1.
			if(k==Canvas.KEY_NUM4 ||
				k==Canvas.KEY_NUM2){
				if(pageIndex>0) --pageIndex;
			}
			else if(k==Canvas.KEY_NUM6 ||
					k==Canvas.KEY_NUM8){
				if(pageIndex<pages.size-1) ++pageIndex;
			}
		}
		// Select, show the next page or close after the last one
		else if(k==Canvas.KEY_NUM5){
			// Last page was seen
			if(pageIndex==pages.size-1) return true;
			// Show the next page
			++pageIndex;
		}
		// Do the drawing
		draw();

		// Any other key just redraws the current page.
		return false;
	}
}
