/*
 * Lays out and draws one row of a panel, choosing what to draw from a numeric type code and the
 * runtime class of its content, with string-table indices in refs as a second source of text.
 * paint draws the optional header, then the content, then any referenced texts, and finally
 * translates the Graphics origin down by top plus getHeight, so rows can be painted one after
 * another without tracking y. getHeight must mirror paint's per-type layout for that stacking to
 * line up. index selects which element of an array content or refs is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Component
{

	/**
	 * Gap in pixels above the content; every constructor sets it to 5 and paint adds it to the
	 * final translate.
	 */
	public int top;
	Object content;
	protected int header;  // text index of the header line, -1 if none
	protected int[] refs;  // indices of static texts
	/**
	 * Picks the shown element of a String[], Component[] or multi-entry refs for type 0; for type
	 * 9 it is the x of the right-aligned string.
	 */
	protected int index;
	public int font;
	int type;
	int marker;
	int extra;
	int align;
	public Panel owner;  


	public Component(int t, int[] _refs, Object _content)
	{
		top = 5; // gap between components

		marker = -1;
		type = t;
		refs = _refs;
		content = _content; 
		header = -1;

		// configure runs after content is assigned because type 6 casts content to Control and
		// resets it.
		configure(t);
	}


	public Component(int t, int _ref, Object _content)
	{
		top = 5; // gap between components
		marker = -1;

		type = t;
		if (_ref >= 0) {
			refs = new int[1];
			refs[0] = _ref;
		}
		content = _content;
		header = -1;

		configure(t);
		
	}

	public Component(int t, int _ref)
	{
	    top = 5; // gap between components
	    marker = -1;	    

	    type = t;
	    if (_ref >= 0) {
			refs = new int[1];
			refs[0] = _ref;
		}
	    content = null;
	    header = -1;
	    
	    configure(t);   
	    
	}
	
	private void configure(int t) {
	    switch(t)
	    {
		    case 0 :
		      this.font = 1;
		      break;
	
		    // Type 6 falls through to default, so a control component also gets font 0 after its
		    // control is reset and marked dirty.
		    case 6 : 
		      ((Control)content).reset();
		      ((Control)content).dirty = true;
	
		    default : 
		      this.font = 0;
	    }
	}


	public final void paint(Graphics g, int anchor)
	{
	    int y = 0;

	    if (header != -1) {
	      // The header takes one line plus 2 pixels, the same amount getHeight adds.
	      y = Integrity.lineHeight() + 2;  
	      // The header is drawn at top before the translate, so the content below it starts one
	      // header height lower.
	      if (GameCanvas.stringTable != null && GameCanvas.stringTable[header] != null) {
	        Integrity.drawText(Control.defaultFont, GameCanvas.stringTable[header], 0 , top, anchor);
	      }
	      g.translate(0, y);
	    }  

	    if (content != null)
	    {

	      switch (type)
	      {

	      case 0 :
		    if (content instanceof String) {
		    	Integrity.drawText(font, (String)content, 0 , top, anchor);
		    } else if (content instanceof String[]) {
		    	Integrity.drawText(font, ((String[])content)[index], 0 , top, anchor);
		    } else if (content instanceof Component) {
		    	Component comp = (Component)content;
		    	comp.paint(g, anchor);
		    } else if (content instanceof Image) {
		    	GameHost.drawImage((Image)content, 0 , top, anchor);
		    } else if (content instanceof Component[]) {
		    	Component[] comps = (Component[])content;
		    	comps[index].paint(g, anchor);
		    }
	    	break;

	  
	      case 9 :
	        String[] params = (String[])content;
	        Integrity.drawText(font, params[0], 0 , top, Graphics.TOP | Graphics.LEFT);
	        // index is the right-edge x of the second string.
	        Integrity.drawText(font, params[1], index , top, Graphics.TOP | Graphics.RIGHT);

	        break;

	      case 8 : 
	        int lineY = top;
	        int h = Integrity.lineHeight() + 2;

	        for (int i = 0; i < ((String[])content).length; i++) {
	          Integrity.drawText(font, ((String[])content)[i], 0, lineY, anchor);
	          lineY += h;  
	        }
	        break;

	      case 1 :
	    	Integrity.drawText(font, (String)content, 0 , top, anchor);
	        break;

	      case 4 :
	        if (content instanceof byte []) {
	        	if (((byte[])content).length == 2) {
	        		GameHost.drawBar(((byte[])content)[0], 0, top, ((byte [])content)[1]);
		        } else {
		        	GameHost.drawBar(((byte[])content)[0], -(refs != null ? refs[0] : 0), top, ((byte [])content)[1], ((byte [])content)[2], ((byte [])content)[3], ((byte [])content)[4]);
		        }
	        } else if (content instanceof Image) {
	        	GameHost.drawImage((Image)content, 0 , top, anchor);
	        }
	        	
	        
	        break;
	   
	      
	      case 5 : 
	    	byte[] value = (byte[])content;
	        g.setColor(0xe0e0e0); 
	        byte n = value[0];

	        if (value.length == 3)
	        {
	          // Static bar: value holds percent, width and height; the fill starts at the frame's
	          // left edge -width/2 and is capped at 100 percent, so width 100 at 50 percent fills
	          // x -50 to 0.
	          g.fillRect(-(value[1] >> 1), top, value[1] * Math.min(n, 100) / 100, value[2]);
	        } 
	        else
	        {
	          // moving segment, advanced by value[3] on every paint
	          int d = (value[1] >> 2);
	          
	          // The segment of width d travels from the left edge to width-d as n goes from 0 to
	          // 100; with width 100, d is 25, and n 40 gives x = 75*40/100 - 50 = -20.
	          g.fillRect((value[1] - d) * n / 100 - (value[1] >> 1), top, d, value[2]);

	          int next = n + value[3];
	          // Taking the sum modulo 101 keeps n within 0..100, so the segment restarts at the
	          // left after the right end; with step 5, 100 becomes 105 % 101 = 4.
	          value[0] = (byte)(next % 101);
	        }

	        g.setColor(0xffe700);
	        // The outline is drawn after the fill so it stays on top, centred on x 0 like the
	        // fill.
	        g.drawRect(-(value[1] >> 1), top, value[1], value[2]);

	        break;

	      case 6 : 
	        ((Control)content).layout(0, top);
	        break;
	      }

	      // A nested component has already moved the origin in its own paint, so returning here
	      // stops the shared translate from moving it again; refs are not drawn in this case.
	      if (type == 0 && (content instanceof Component || content instanceof Component[])) return;
	    }


	    
	    if (refs != null) {
	    	switch (type)
	      {
	        case 0 : 
	      	// With several refs, index picks one text; a single ref or an out-of-range index falls
	      	// back to refs[0].
	      	if (refs.length > 1 && index < refs.length) {
	  	        if (GameCanvas.stringTable != null) Integrity.drawText(font, GameCanvas.stringTable[refs[index]], 0 , top, anchor);
	  	        break;
	        } else {
	        	Integrity.drawText(font, GameCanvas.stringTable[refs[0]], 0 , top, anchor);
	        	break;
	        }
		    case 1 :
		      Integrity.drawText(font, GameCanvas.stringTable[refs[0]], 0 , top, anchor);
		      break;
		      
	        case 8 :
	        	
	        	// Lines step by one line height plus 2 pixels, the same step getHeight multiplies
	        	// by refs.length.
	        	int off = 0;
	        	int h = Integrity.lineHeight() + 2;
	        	
    	        for (int i = 0; i < refs.length; i++) { 
    	          Integrity.drawText(font, GameCanvas.stringTable[refs[i]], 0 , top + off, anchor);
    	          off += h;
    	        }
    	        break;
    	        
    	        default:
    	      }

	    }

	    // Net shift is top plus this component's height; y is subtracted because the header
	    // translate already moved the origin, and getHeight counts the header too. With a
	    // 10-pixel line (y = 12), the moves are 12, then 5 + H - 12, netting 5 + H.
	    g.translate(0, top + getHeight() - y);
	}
	


	public final int getIndex()
	{
	    return index;
	}
	
	
	public final void setIndex(int index)
	{
	    this.index = index;
	}
	
	
	/**
	 * Returns true for types 3, 0 and 8; every other type returns false.
	 */
	public final boolean isExpandable()
	{
	    switch(type)
	    {
		    case 3 : 
		    case 0 : 
		    case 8 :
		    	return true;
		    
		    default : 
		    	return false;
	    }
	}
	
	/**
	 * Returns the height paint moves past, not counting top. For the types in the first switch,
	 * non-null content always returns there, so refs are counted only when content is null or the
	 * type is not handled there.
	 */
	public final int getHeight()
	{
		
	    int height = 0;
	    if (header != -1) height = Integrity.lineHeight() + 2;  
	    
	      
	    if (content != null) 
	    {  
	      
		    switch (type)
		    {
		      case 0 :
		    	if (content instanceof Component)  {
		    		Component comp = (Component)content;
		    		return height + comp.getHeight();
		    	}          
		      
		    	else if (content instanceof Component[]) {
		    		Component[] comps = (Component[])content;
		    		return height + comps[index].getHeight();  
		    	}
		    		      
		    	else if (content instanceof Image) {
		    		Image img = (Image)content;
		    		return height + img.getHeight();
		    	}
		    	return height + Integrity.lineHeight();
		      
		      case 1 :
		      case 9 :
		    	if (content instanceof Component)  {
		    		return height + ((Component)content).getHeight();
		    	}
		    	else if (content instanceof Component[]) {
		    		return height + ((Component[])content)[index].getHeight();
		    	}
		      return height + Integrity.lineHeight();
	
		      case 8 :
		      // Matches paint's multi-line spacing: three strings with a 10-pixel line give 3 * 12
		      // = 36.
		      return height + ((String[])content).length * (Integrity.lineHeight() + 2); 
	
		      case 4 :
		        if (content instanceof byte[]) {
		        	if (((byte[])content).length == 2) {
		        		return height + GameHost.barHeight(((byte[])content)[0]);
		        	}
			        // A longer byte array divides the bar height by content[2]; a 40-pixel bar
			        // with content[2] of 4 gives 10.
			        int h = GameHost.barHeight(((byte[])content)[0]);
			        int s = ((byte[])content)[2];
			        return height + (h / s);
		        
		        } else if (content instanceof Image) {
			        return height + ((Image)content).getHeight();
		        }
		        
			    return height + ((byte [])content)[2];
	
		      case 6 :
		      return height + ((Control)content).contentHeight() + ((Control)content).footerHeight();
		      
		      case 5 : 
		      return height + ((byte [])content)[2];
		    }
		    
		    
	    }
	    
	    if (refs != null) {
		    switch (type)
		    {
		      case 0 :
			    return height + Integrity.lineHeight();

			  case 1 :
			    return height + Integrity.lineHeight();

		      case 8 : 
		      return height + refs.length * (Integrity.lineHeight() + 2);
		    }
	    }
	      
	    // Reached when neither content nor refs yields a height for this type, leaving only the
	    // header height, which may be 0.
	    return height;
	    
	  } 


}
