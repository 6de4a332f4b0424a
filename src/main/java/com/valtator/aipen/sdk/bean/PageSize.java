package com.valtator.aipen.sdk.bean;

/**
 * Size of the pages of one book, in dots, for the page numbers pageFrom to pageTo.
 */
public class PageSize {
    public int bookNum;
    public int width;
    public int height;
    public int pageFrom;
    public int pageTo;
}
