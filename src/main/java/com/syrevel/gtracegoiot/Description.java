/*
 * Plain row record with public fields; FastMessageAdapter shows caption, textColor, textStyle and
 * textSize, and treats category 1 as a folder.
 */
package com.syrevel.gtracegoiot;

/**
 * A row of descriptions: a fast message or a folder of them.
 */
public class Description {
    public long id;
    public long fatherId;
    public long type;
    public String codeAbbrev;
    public String caption;
    public String textColor;
    public String textStyle;
    public int textSize;
    public int autoSend;
    public int category;
    public int activated;
}
