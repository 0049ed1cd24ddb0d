package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

/**
 * Stand-in for AndroidPdfViewer's PDFView: loads a PDF file with android's PdfRenderer and shows its default
 * page as a bitmap (no scrolling or zoom). The listeners are called after load, on the main thread.
 */
public class PDFView extends RelativeLayout {

    private final ImageView mImageView;
    private int mPageCount;
    private int mCurrentPage;
    private Bitmap mBitmap;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** The shown page as a bitmap, or null before a page has loaded. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public class Configurator {

        private final File mFile;
        private int mDefaultPage;
        private OnLoadCompleteListener mOnLoad;
        private OnPageChangeListener mOnPageChange;
        private OnPageErrorListener mOnPageError;

        private Configurator(File file) {
            mFile = file;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        /** The page is always shown fitted into the view. */
        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            mOnLoad = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            mOnPageChange = onPageChangeListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            mOnPageError = onPageErrorListener;
            return this;
        }

        public void load() {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                mPageCount = renderer.getPageCount();
                mCurrentPage = Math.max(0, Math.min(mDefaultPage, mPageCount - 1));
                try (PdfRenderer.Page page = renderer.openPage(mCurrentPage)) {
                    // Twice the page size in points, about 144 dpi.
                    mBitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                    mBitmap.eraseColor(Color.WHITE);
                    page.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                mImageView.setImageBitmap(mBitmap);
                post(() -> {
                    if (mOnLoad != null) mOnLoad.loadComplete(mPageCount);
                    if (mOnPageChange != null) mOnPageChange.onPageChanged(mCurrentPage, mPageCount);
                });
            } catch (Exception e) {
                post(() -> {
                    if (mOnPageError != null) mOnPageError.onPageError(mCurrentPage, e);
                });
            }
        }
    }
}
