/*
 * Splits a string into tokens with one shared cursor, pos, that moves through str up to maxPos;
 * the hasMoreTokens, nextToken, peekToken, getRemainder and countTokens methods all start from
 * that cursor. When delimiters are returned, skipping is turned off and each delimiter character
 * comes back as its own one-character token.
 */
package com.jalrelin.util;

/** An alternative to java.util.StringTokenizer;
 *   all methods are non-synchronized 
 */
public final class StrTok {
  private int pos=0;
  private int maxPos;
  private String str;
  private String delim;
  private boolean retTokens;
  public StrTok(String tokThis,String delimiters,boolean returnDelims) {
    str=tokThis;
    maxPos=str.length();
    delim=delimiters;
    retTokens=returnDelims;
  }
  public StrTok(String tokThis,String delimiters) {
    this(tokThis,delimiters,false);
  }
  public StrTok(String tokThis) {
    this(tokThis," \t\n\r\f",false);
  }
  public StrTok(String tokThis,boolean returnDelims) {
    this(tokThis," \t\n\r\f",returnDelims);
  }
  private int skipDelimiters(int startPos) {
    if(retTokens) return startPos;
    int p=startPos;
    while(p<maxPos && delim.indexOf(str.charAt(p))>=0) {
      p++;
    }
    return p;
  }
  public boolean hasMoreTokens() {
    pos=skipDelimiters(pos);
    return (pos<maxPos);
  }
  public String nextToken() {
    pos=skipDelimiters(pos);
    if(pos>=maxPos) throw new java.util.NoSuchElementException();
    int startPos=pos;
    while(pos<maxPos && delim.indexOf(str.charAt(pos))<0) {
      pos++;
    }
    // When the scan stops at once on a delimiter, step over that one character so the token is not
    // empty and the cursor still moves; for "a,b" at pos 1 this returns ",".
    if(retTokens && startPos==pos && delim.indexOf(str.charAt(pos))>=0) pos++;
    return str.substring(startPos,pos);
  }
  public String nextToken(String newDelimiters) {
    delim=newDelimiters;
    return nextToken();
  }
  public String peekToken() {
    // Restoring pos undoes the move, and like nextToken it throws NoSuchElementException when no
    // token is left.
    int oldpos=pos;
    String s=nextToken();
    pos=oldpos;
    return s;
  }
  /** Rest of the string; skips the delimiter after the last token unless delimiters are returned as tokens */
  public String getRemainder() {
    // For "a b c" after "a", pos sits on the space, so p=2 gives "b c".
    int p=retTokens?pos:(pos+1);
    if(p<maxPos) return str.substring(p);
    else return null;
  }
  public int countTokens() {
    int n,startPos,p=pos;
    // Counts from a copy of pos, so the cursor itself stays where it is.
    for(n=0;;n++) {
      p=skipDelimiters(p);
      if(p>=maxPos) return n;
      startPos=p;
      while(p<maxPos && delim.indexOf(str.charAt(p))<0) {
        p++;
      }
      if(retTokens && startPos==p && delim.indexOf(str.charAt(p))>=0) p++;
    }
  }
}
