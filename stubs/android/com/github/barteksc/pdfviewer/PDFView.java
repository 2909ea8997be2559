// Stand-in for android-pdf-viewer, which is not served here: only the calls this app makes.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows a PDF with android.graphics.pdf.PdfRenderer: pages at the view's width, one under the
 * other (or side by side with swipeHorizontal), scrolled by dragging; only the visible pages are
 * rendered. Nothing is shown until a document loads, or if it cannot be opened.
 */
public class PDFView extends View {
    private PdfRenderer renderer;
    private float[] aspects = new float[0];
    private final Map<Integer, Bitmap> cache = new LinkedHashMap<Integer, Bitmap>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
            return size() > 4;
        }
    };
    private int spacing;
    private boolean horizontal;
    private boolean swipe = true;
    private float offset;
    private float lastTouch;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    /** Settings for one load; load() reads the stream and opens the document. */
    public class Configurator {
        private final InputStream stream;
        private int defaultPage;
        private boolean enableSwipe = true;
        private int spacingDp;
        private boolean swipeHorizontal;

        Configurator(InputStream stream) {
            this.stream = stream;
        }

        public Configurator defaultPage(int page) {
            this.defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            this.enableSwipe = enable;
            return this;
        }

        public Configurator spacing(int dp) {
            this.spacingDp = dp;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.swipeHorizontal = horizontal;
            return this;
        }

        /** Annotations are drawn as PdfRenderer draws them for display. */
        public Configurator enableAnnotationRendering(boolean enable) {
            // The argument is ignored in this stub, which always renders for display, whereas in
            // android-pdf-viewer annotations are drawn only when this is set to true, and it is
            // off by default.
            return this;
        }

        /** Called on the UI thread; the stream is read and the document opened on a thread of its own. */
        public void load() {
            final float density = getResources().getDisplayMetrics().density;
            new Thread(() -> {
                final PdfRenderer opened = open(stream);
                if (opened == null) {
                    return;
                }
                final float[] ratios = new float[opened.getPageCount()];
                for (int i = 0; i < ratios.length; i++) {
                    try (PdfRenderer.Page page = opened.openPage(i)) {
                        ratios[i] = page.getHeight() / (float) Math.max(1, page.getWidth());
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        close();
                        renderer = opened;
                        aspects = ratios;
                        spacing = (int) (spacingDp * density);
                        horizontal = swipeHorizontal;
                        swipe = enableSwipe;
                        offset = 0f;
                        for (int i = 0; i < Math.min(defaultPage, aspects.length); i++) {
                            offset += pageLength(i) + spacing;
                        }
                        offset = Math.min(offset, maxOffset());
                        invalidate();
                    }
                });
            }).start();
        }
    }

    private PdfRenderer open(InputStream in) {
        File file = null;
        try {
            file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            try (OutputStream os = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                }
            }
            return new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException e) {
            Log.w("PDFView", "cannot open the document", e);
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void close() {
        cache.clear();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    private float pageHeight(int i) {
        return getWidth() * aspects[i];
    }

    private float pageLength(int i) {
        return horizontal ? getWidth() : pageHeight(i);
    }

    private float maxOffset() {
        float t = -spacing;
        for (int i = 0; i < aspects.length; i++) {
            t += pageLength(i) + spacing;
        }
        return Math.max(0f, t - (horizontal ? getWidth() : getHeight()));
    }

    private Bitmap page(int i) {
        Bitmap b = cache.get(i);
        if (b == null || b.getWidth() != getWidth()) {
            b = Bitmap.createBitmap(getWidth(), Math.max(1, (int) pageHeight(i)), Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            try (PdfRenderer.Page page = renderer.openPage(i)) {
                page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            cache.put(i, b);
        }
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null || getWidth() == 0) {
            return;
        }
        float pos = -offset;
        float end = horizontal ? getWidth() : getHeight();
        for (int i = 0; i < aspects.length && pos < end; i++) {
            float length = pageLength(i);
            if (pos + length > 0) {
                canvas.drawBitmap(page(i), horizontal ? pos : 0f, horizontal ? 0f : pos, null);
            }
            pos += length + spacing;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipe || renderer == null) {
            return super.onTouchEvent(event);
        }
        float at = horizontal ? event.getX() : event.getY();
        // Only a one-finger drag scrolls here, with no fling, whereas android-pdf-viewer also
        // zooms by pinch and by double tap.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            offset = Math.max(0f, Math.min(maxOffset(), offset - (at - lastTouch)));
            invalidate();
        }
        lastTouch = at;
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
