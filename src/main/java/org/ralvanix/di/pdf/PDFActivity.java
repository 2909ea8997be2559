/*
 * Shows a PDF named by the launching intent. onCreate reads the "PDF" URL and "title" extras,
 * builds the navigation bar, then hands a PDFRunnable to DiExecutor. The runnable opens the URL
 * off the UI thread. On an HTTP 200 it passes the response stream to loadPDF on the UI thread; on
 * any other status or an IOException nothing is loaded.
 */
package org.ralvanix.di.pdf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.ralvanix.di.library.executor.DiExecutor;
import org.ralvanix.di.library.util.DiStatusBar;
import org.ralvanix.di.ui.title.DiNavigationBar;

public class PDFActivity extends Activity {
    private PDFView pdfView;
    private String loadUrl = "https://cdn-oss-test.example/app/device/pdf/instructions/XC-D60B(W).pdf";
    private String title = "产品使用说明";
    private PDFRunnable pdfRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        DiStatusBar.INSTANCE.setStatusBar(this, true, Color.WHITE,false);
        // These extras replace the field defaults, and an extra missing from the intent sets the
        // field to null.
        loadUrl = getIntent().getStringExtra("PDF");
        title = getIntent().getStringExtra("title");
        // Must come after the title extra is read, because initNavBar puts that value into the
        // bar.
        initNavBar();
        initPDF();
    }

    private void initPDF() {
        pdfView = findViewById(R.id.pdfView);
        if (pdfRunnable == null) {
            pdfRunnable = new PDFRunnable();
        }
        DiExecutor.INSTANCE.execute(10, new PDFRunnable());

    }

    /**
     * 在后台线程下载PDF并交给PDFView加载。
     */
    private class PDFRunnable implements Runnable {

        @Override
        public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(loadUrl).openConnection();
                // Only a 200 response is used; other codes fall through silently and leave the
                // view blank.
                if (connection.getResponseCode() == 200) {
                    BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    // PDFView is a view: it is set up on the UI thread, and reads the stream off it.
                    runOnUiThread(() -> loadPDF(inputStream));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadPDF(InputStream inputStream) {
        // Opens on the first page, scrolling vertically with 30 units of spacing between pages,
        // and draws annotations.
        pdfView.fromStream(inputStream)
                .defaultPage(0)
                .enableSwipe(true)
                .spacing(30)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .load();
    }

    private void initNavBar() {
        DiNavigationBar navBar = findViewById(R.id.nav_bar);
        navBar.setTitle(title);
        navBar.setNavListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity is the only action of the back control.
                finish();
            }
        }, false);
        ImageView backView = navBar.getBackView();
        // Throws NullPointerException if the navigation bar has no back view.
        Objects.requireNonNull(backView).setImageResource(R.drawable.ic_back_new);
    }


}
