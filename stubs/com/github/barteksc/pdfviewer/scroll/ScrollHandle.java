package com.github.barteksc.pdfviewer.scroll;

/** Stand-in for AndroidPdfViewer's ScrollHandle (the stand-in view draws none). */
public interface ScrollHandle {
}
