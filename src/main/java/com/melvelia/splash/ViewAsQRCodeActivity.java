/*
 * Shows a QR code for a link passed in the launching intent's text extra, and closes when the done
 * button is pressed; the link is encoded as a 500-pixel square bitmap, which then replaces the
 * progress indicator on a later UI-thread pass.
 */
package com.melvelia.splash;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class ViewAsQRCodeActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_as_qrcode);

        // Set a handler on the done button.
        Button btn = (Button) ViewAsQRCodeActivity.this.findViewById(R.id.view_as_qr_code_done);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whatever screen launched this one.
                ViewAsQRCodeActivity.this.finish();
            }
        });

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing intent or a null extra skips encoding entirely.
            String url = startIntent.getStringExtra(Intent.EXTRA_TEXT);
            // Only text with the app's share-link prefix is encoded. Anything else leaves the
            // layout as inflated.
            if (url != null && url.startsWith("https://app.example")) {
                MultiFormatWriter writer = new MultiFormatWriter();
                try {
                    // Used as both width and height, so the encoder returns a square 500 by 500
                    // bit matrix.
                    int resoultion = 500;
                    BitMatrix m = writer.encode(url, BarcodeFormat.QR_CODE, resoultion, resoultion);
                    BarcodeEncoder encoder = new BarcodeEncoder();
                    // Converts the bit matrix into a Bitmap of the same dimensions.
                    final Bitmap bitmap = encoder.createBitmap(m);
                    final ImageView imageView = (ImageView) ViewAsQRCodeActivity.this.findViewById(R.id.qr_code_image);
                    imageView.setImageBitmap(bitmap);
                    if (bitmap != null && imageView != null) {
                        // The posted runnable runs later on the UI thread, after onCreate returns,
                        // where it hides the progress bar and reveals the image.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                                ProgressBar progress = (ProgressBar) ViewAsQRCodeActivity.this.findViewById(R.id.qr_code_progress);
                                // A layout without the progress bar is tolerated; the image is
                                // still shown.
                                if (progress != null) progress.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (WriterException e1) {
                    // An encoding failure is only printed, so the progress bar stays visible.
                    e1.printStackTrace();
                }
            }
        }

    }
}
