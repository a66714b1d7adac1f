/*
 * Holds what parsing a sheet's header yields: the sheet, the root scheme node and the content row
 * range, which XLSJSONGenerator reads from start to end inclusive.
 */
package com.milevo;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.Sheet;

public class XLSJSONScheme {
    private final Sheet sheet_;
    private XLSJSONSchemeNode root_;
    private int contentStartRowNum_; // from zero
    private int contentEndRowNum_;

    public XLSJSONScheme(Sheet sheet, XLSJSONSchemeNode root, int contentStartRowNum, int contentEndRowNum) {
        this.sheet_ = sheet;
        this.root_ = root;
        contentStartRowNum_ = contentStartRowNum;
        contentEndRowNum_ = contentEndRowNum;
    }

    public int getContentEndRowNum() {
        return contentEndRowNum_;
    }

    public int getContentStartRowNum() {
        return contentStartRowNum_;
    }

    public XLSJSONSchemeNode getRootNode() {
        return root_;
    }

    public Sheet getSheet() {
        return sheet_;
    }

    /**
     * Iterates root.linear() in its list order, and XLSJSONGenerator takes the first element as
     * the root.
     */
    public Iterator<XLSJSONSchemeNode> iterator() {
        return root_.linear().iterator();
    }


}
