/*
 * Renders one table cell as an HTML td element, joining the HTML of each paragraph in cells and
 * turning cellStyle into inline width, padding, background and border styles.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class HtmlCell
{
  List<HtmlParagraph> cells = new ArrayList<HtmlParagraph>();
  String align = "";
  CellBorder cellStyle ;


  public final String toHtml(int montageTiefe)
  {
    String returnValue = "";

    // With no paragraphs no td is written at all; past this point cellStyle is read and must be
    // non-null.
    if(cells.size() == 0)
      return "";

    for(int i=0; i < cells.size(); i++)
    {
      returnValue = returnValue + cells.get(i).toHtml(montageTiefe);
    }


    // Paragraphs that render to nothing still give the cell a non-empty body.
    if(returnValue.equals("")){
    	returnValue = "\u200c"; // Zero-width non-joiner
    }
    //handling width = 0
    String widthStr = "";
    // A width of 0 or less leaves out the width attribute.
    if (this.cellStyle.width > 0 )
    {
    	widthStr = " width=\'" + cellStyle.width + "\' ";
    }

    //border handling
    String styles = "";
	styles += " style= 'padding:0cm 5pt 0cm 5pt; ";
	styles += (cellStyle.background.equals("") ? "" :   "background:" + cellStyle.background + "; ");
	     // Each side is either its width in points, solid, in its color, or none when its flag is
	     // set; bottomWidth 1 and bottomColor #000 give border-bottom:1pt solid #000;.
	     if (!cellStyle.bottomNone)  styles += " border-bottom:" + cellStyle.bottomWidth + "pt solid " + cellStyle.bottomColor + ";";
	else                      styles += " border-bottom:" + "none ;";
	     if (!cellStyle.topNone)  styles += " border-top:" + cellStyle.topWidth + "pt solid " + cellStyle.topColor + ";";
	else                      styles += " border-top:" + " none ;" ;
	     if (!cellStyle.leftNone)  styles += " border-left:" + cellStyle.leftWidth + "pt solid " + cellStyle.leftColor + ";";
	else                      styles += " border-left:" + " none ;" ;
	     if (!cellStyle.rightNone)  styles += " border-right:" + cellStyle.rightWidth + "pt solid " + cellStyle.rightColor + ";";
	else                      styles += " border-right:" + "none ;" ;
	styles += "' ";

    return "<td " + widthStr + styles + (this.align==""?"" : "align='" + this.align + "'") + ">" + returnValue + "</td>\r\n";
  }

}
