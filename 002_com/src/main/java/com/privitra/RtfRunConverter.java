/*
 * Turns one inline HTML element into a formatted RTF text run. parseElement splits the element
 * into attributes and inner source, then either flattens leading inline tags into style flags and
 * plain text or passes the content to appendElement. createChild absorbs the body into this run on
 * its first call and later creates sibling nodes that share this node's maps and parent. writeRtf
 * emits an optional list prefix and hyperlink field around one RTF group of character formatting
 * plus text escaped by escapeRtf.
 */
package com.privitra;

import com.privitra.tools.Html;

public final class RtfRunConverter extends HtmlNode 
{
	private String text="";
	private String pendingText="";
	
	private boolean inBold=false;
	private boolean inItalic=false;
	private boolean inUnderline=false;
	private boolean lineBreak = false;
	/**
	 * True until the first createChild call, which fills this run instead of creating a node.
	 */
	private boolean firstCall=true;
	private int depth=0;

	public RtfRunConverter()
	{
		tagName="span";
	}
	
	/**
	 * Parses an element from its opening tag and the source that follows it.
	 * @param remaining the opening tag of the element
	 * @param readBuffer the source of the element, starting at its opening tag
	 */
	@Override
	public final void parseElement(String remaining, String readBuffer)
	{
		this.tagName=remaining.replace("<","").replace(">","");
		if (remaining.startsWith("<br"))
		{
			lineBreak=true;
			return;
		}
		// Example: remaining '<span>' and readBuffer '<span style="a">Hi</span>' give closeTag
		// '<span', attributes ' style="a"' and, after cutting closeTag length plus 2 characters,
		// inner 'Hi'. readBuffer must therefore end with exactly that closing tag.
		String closeTag=remaining.replace(">","");
		int tagIndex=closeTag.length();
		int close=readBuffer.indexOf(">");
		String tag=readBuffer.substring(tagIndex,close);
		this.applyAttributes(closeTag,tag);
		
		readBuffer=readBuffer.substring(close+1);
		String inner=readBuffer.substring(0,readBuffer.length()-closeTag.length()-2).trim();
		
		if ((this.indexOfTag(inner,"<span")==0) || (inner.startsWith("<") && (this.indexOfTag(inner,"<span")==1) && inner.endsWith("</span>")))
			this.parseMarkup(inner);
		else
			this.appendElement("base", RtfHelper.extractTag(inner), inner);
	}
	
	
	@Override
	public final void createChild(String start, String elementBody)
	{
		// The first call copies the style into childStyle before parseMarkup changes this.style,
		// so later children start from the style as it was before this run's own bold, italic and
		// similar tags.
		if (firstCall)
		{
			this.childStyle=this.style.copy();
			parseMarkup(elementBody);
			firstCall=false;
			return;
		}
		
		// The node type follows start, matched as a whole tag: h1 gives a ParagraphNode, but h4
		// and b are unlisted and give another RtfRunConverter.
		HtmlNode nextNode=null;
		// Whole-tag test, so only img, br or hr gives a line break node.
		if ("<img><br><hr>".contains("<"+start+">"))
			nextNode=new LineBreakNode();
		else
		if ("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>".contains("<"+start+">"))
			nextNode=new ParagraphNode();
		else
			nextNode=new RtfRunConverter();
		
		nextNode.styleMap=this.styleMap;
		nextNode.colorMap=this.colorMap;
		nextNode.classMap=this.classMap;
		nextNode.fontMap=this.fontMap;
		// The child gets this node's parent, which makes it a sibling of this run rather than a
		// nested node.
		nextNode.parent= this.parent;
		nextNode.setStyle(childStyle);
		
		if (this.parent!=null)
			parent.addChild(nextNode);
		
		// Only the bare tag name is passed here. parseElement reads the attributes from
		// elementBody, which therefore must begin with the full opening tag.
		nextNode.parseElement("<"+start+">", elementBody);
	}
	
	/**
	 * Consumes tags only while one sits at the very start of body. Each known inline tag sets a
	 * style flag for the whole run and removes every occurrence of its open and close tags, so
	 * '<b>Hi</b>' sets bold and leaves 'Hi'.
	 */
	private void parseMarkup(String body)
	{
		int start = body.indexOf("<");
		int end = body.indexOf(">",start);
		while (start == 0 && end > 0)
		{
			String elementName=body.substring(start+1,end);
			int elementEnd=body.indexOf("</"+elementName+">");			
			
			if (elementName.equals("b"))
			{
				this.style.weight="bold";
				body=body.replace("<b>", "").replace("</b>", "");
			}
			else
			if (elementName.equals("q"))	
				body=body.replace("<q>", "\"").replace("</q>", "\"");
			else
			if (elementName.equals("u"))	
			{
				this.style.underline=true;
				body=body.replace("<u>", "").replace("</u>", "");
			}
			else
			if (elementName.equals("i"))	
			{
				this.style.italic=true;
				body=body.replace("<i>", "").replace("</i>", "");
			}
			else
			if (elementName.equals("sub"))	
			{
				this.style.subscript=true;
				body=body.replace("<sub>", "").replace("</sub>", "");
			}
			else
			if (elementName.equals("sup"))	
			{
				this.style.superscript=true;
				body=body.replace("<sup>", "").replace("</sup>", "");
			}
			else
			if (elementName.equals("del"))	
			{
				this.style.strike=true;
				body=body.replace("<del>", "").replace("</del>", "");
			}
			else
			if (elementName.startsWith("span"))
			{
				end = body.indexOf(">");
				String attr=body.substring(5,end);
				
				this.applyAttributes(this.tagName, attr);
				
				body=body.substring(end+1);
				if (end>0)
					body=body.replace("</span>", "");
			}
			else
			if (elementName.startsWith("a"))
			{
				this.inLink=true;
				this.style.underline=true;
				end = body.indexOf(">");
				String attr=body.substring(2,end);
				
				this.applyAttributes(this.tagName, attr);
				
				body=body.substring(end+1);
				body=body.replace("</a>", "");
			}
			else
			{
				// Other tags are dropped along with their attributes. For '<font
				// color=x>hi</font>', the exact opening tag is removed, then '</font>' is found
				// through the name before the space, leaving 'hi'.
				body=body.replace("<"+elementName+">","").replace("</"+elementName+">","");
				int attrIndex=elementName.indexOf(" ");
				
				if (attrIndex>=0)
				{
					String tempTag=elementName.substring(0,elementName.indexOf(" ")).trim();
					body=body.replace("</"+tempTag+">","");
				}
			}
			start=body.indexOf("<");
			end=body.indexOf(">",start);
		}
		
		this.appendText(body);
	}
	
	private void appendText(String inner)
	{
		if (inner.length()>0)
		{
			if (!inner.equals("\t") && !inner.equals("\n")) 
				this.text+=inner;
			
			if (text.indexOf("</")>0)
				this.text=text.substring(0, text.indexOf("</"));
		}
		
		// A link whose text is only whitespace is switched off, so writeRtf emits no empty
		// hyperlink field.
		if (this.inLink && this.text.trim().length()==0)
		{
			this.inLink=false;
			this.style.underline=false;
		}
		
		// With preserveSpace, each &nbsp; first counts as one character and the text becomes that
		// many spaces, so '&nbsp;&nbsp;' yields two spaces. Otherwise HTML entities are unescaped.
		if (this.preserveSpace)
		{
			this.text=this.text.replaceAll("&nbsp;", " ");
			int length = this.text.length();
			this.text="";
			for (int x=0;x<length;x++)
				this.text+=" ";
		}
		else
			this.text=Html.unescapeHtml(this.text);
	}
	
	@Override
	public final void setLeftIndent(int indent)
	{
		this.leftIndent=indent;
	}
	
	@Override
	public final void writeRtf(boolean ltr,StringBuilder rtfBody)
	{
		if (this.lineBreak)
		{
			rtfBody.append( "{\\rtlch\\ltrch\\par}" );
			return;
		}
		
		if (this.isOrderedList || this.isBulletList)
		{
			rtfBody.append( "{\\rtlch \\ltrch" );
			int listId=1;
			RtfHelper.listUsed=true;
			String symbol="";
			rtfBody.append( "\\listtext" );
			
			// for wingdings
			if ("Wingdings".equals(symbol) && RtfHelper.symbolMap.containsKey(this.text))
				this.text=RtfHelper.symbolMap.get(this.text);
			
			String search=RtfHelper.lookupSymbol(this.text);
			symbol= search.equals("") ? this.text : search ;
			if (this.isBulletList)
				symbol="\\'6c";
				
			// The symbol is registered in RtfHelper.symbolList, and its 1-based position becomes
			// the \ls number, so the second registered symbol gives \ls2.
			RtfHelper.registerSymbol(symbol);
			int index = RtfHelper.symbolList.indexOf(symbol);
			if (index>=0)
				listId=index+1;
			
			if (this.leftIndent==0)
				this.leftIndent=420;
			
			if (symbol.equals("chinese"))
			{
				this.text=" "+RtfHelper.encodeUnicode(this.text);
			}
			else
			this.text=" "+ this.text;
			rtfBody.append(symbol);
			rtfBody.append( "\\tab}\\pard \\ltrpar\\qj \\fi-420\\li" );
			rtfBody.append(this.leftIndent);
			rtfBody.append( "\\ls" );
			rtfBody.append( listId );
		}
		// Builds a HYPERLINK field. The instruction carries the escaped target and options, and
		// the \fldrslt group opened here holds the visible run. A fixed default target is used
		// when hyperlink is empty.
		if (this.inLink)
		{
			if (this.style.hyperlink.equals(""))
				this.style.hyperlink="http://www.goole.com";
			
			rtfBody.append("{\\field\\fldedit{\\*\\fldinst{\\rtlch\\ltrch\\hich\\dbch\\loch  HYPERLINK ");
			rtfBody.append(escapeRtf(this.style.hyperlink));
			rtfBody.append(" \\\\t ");
			rtfBody.append(escapeRtf(this.style.linkOptions));
			rtfBody.append("  }}{\\fldrslt");
		}
		
		rtfBody.append( "{\\rtlch \\ltrch" );
		String fontWeight=this.style.weight;
		// bold
		if (fontWeight!=null && fontWeight.toLowerCase().equals("bold"))
			rtfBody.append("\\b");
		rtfBody.append( " \\hich\\dbch\\loch");
		// underline
		if (this.style.underline)
			rtfBody.append( "\\ul" );
		// italic
		if (this.style.italic)
			rtfBody.append( "\\i" );
		// strike
		if (this.style.strike)
			rtfBody.append( "\\strike" );
		if (this.style.subscript)
			rtfBody.append( "\\sub" );
		if (this.style.superscript)
			rtfBody.append( "\\super" );
		
		String highlightColor=this.style.highlight;
		// highlight
		if (highlightColor!=null && !highlightColor.equals(""))
		{
			highlightColor=this.colorMap.get(highlightColor);
			rtfBody.append( "\\highlight" );
			rtfBody.append( highlightColor );
		}
		
		String fontFamily=this.style.fontFamily;
		// fontFamily
		if (fontFamily!=null)
		{
			// get the corresponding font
			fontFamily=this.fontMap.get(fontFamily);
			// A family missing from fontMap or mapped to empty falls back to \f0. Found values are
			// appended after a backslash in the same form as f0.
			if (fontFamily==null || fontFamily.equals(""))
			{
				rtfBody.append( "\\" );
				rtfBody.append( "f0");
			}
			else
			{
				rtfBody.append( "\\" );
				rtfBody.append( fontFamily );
			}
		}
		else
		{
			rtfBody.append( "\\" );
			rtfBody.append( "f0");
		}
			
		
		String fontSize=this.style.fontSize;
		// font size
		if (fontSize!=null && !fontSize.equals(""))
		{
			fontSize=fontSize.trim();
			// A parsed size is truncated to int and used as the \fs value unless it equals the
			// constant below, so 24.7 gives \fs24. In that case medium and unrecognised words give
			// 32, small 26 and large 36; a missing size gives \fs21.
			int iSize = (int) HtmlNode.parseSize(fontSize);
			if (iSize != -9.1456824E7F)
				fontSize=String.valueOf(iSize);
			else
			if ("medium".equals(fontSize))
				fontSize="32";
			else
			if ("small".equals(fontSize))
				fontSize="26";
			else
			if ("large".equals(fontSize))	
				fontSize="36";
			else
				fontSize="32";
			
			rtfBody.append("\\fs");
			rtfBody.append(fontSize);
		}
		else
		{
			rtfBody.append( "\\" );
			rtfBody.append( "fs21");
		}
		// color
		String color=this.style.color;
		if (color!=null && !color.equals(""))
		{
			String rgbColor=this.colorMap.get(color);
			rtfBody.append("\\cf");
			rtfBody.append(rgbColor);
		}
		// The space ends the last control word so the run's text is not read as part of it.
		rtfBody.append(" ");
		rtfBody.append(escapeRtf(text));
		rtfBody.append(" ");
		
		rtfBody.append("}");
		if (this.inLink)
			rtfBody.append("}}\\sectd \\ltrsect\\linex0\\sectdefaultcl\\sftnbj");
		rtfBody.append("\r\n");
	}
	
	public static String escapeRtf(String value) 
	{
		if (value == null) 
			return value;
		
	    int valueLength = value.length();
	    StringBuilder escapedValue = new StringBuilder(valueLength);
	    for (int i = 0; i < valueLength; i++) 
	    {
	    	char c = value.charAt(i);
	        if (c >= 0x20 && c < 0x80) 
	        {
	            if (c == '\\' || c == '{' || c == '}') 
	            	escapedValue.append('\\');
	            escapedValue.append(c);
	        } 
	        else if (c >= 0x20 && (c < 0x80 || c > 0xff)) 
	        {
	            escapedValue.append("\\u");
	            escapedValue.append((short) c);
	            escapedValue.append("?");
	        }
	        else
	        {	
	        	escapedValue.append("\\'");
	        	escapedValue.append(String.format("%02x", (int) c));
	        }
	    }
		return escapedValue.toString();
	}
	
}
