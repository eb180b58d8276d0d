package com.elmenia.util.http;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * HttpFileRequest with form fields and a bitmap part, connected on creation.
 */
public class MultipartUtility extends HttpFileRequest {

    public MultipartUtility(Context context, String charset, String endpoint) throws IOException {
        super(context, endpoint);
        this.charset = charset;
        connectForMultipart();
    }

    /**
     * Sent as a JPEG at full quality.
     */
    public void addFilePart(String name, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        addFilePart(name, name + ".jpg", jpeg.toByteArray());
    }

    public String finish() throws IOException {
        finishMultipart();
        return getResponse();
    }
}
