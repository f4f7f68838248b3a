/*
 * Overrides the body and content type, so Volley sends a hand-built multipart body instead of form
 * params. getBody writes the quantity part and the image part's header, then the JPEG bytes into
 * the same buffer, and ends with the closing boundary. The photo is read from the content resolver
 * only when Volley asks for the body, so the Uri must stay readable until then.
 */
package at.torlabex.mobile.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the receipt photo of a cashback coupon code with the bought quantity (PUT
 * redeem/{couponCodeUid}/{token}, multipart fields "quantity" and "image"). The photo is scaled to
 * App.getImageBoundary() at most and sent as a JPEG of quality App.getImageCompressionLevel().
 * A 403 in the response means the receipt was already sent.
 */
public class RedeemPutRequest<T> extends GsonRequest<T> {

    /**
     * Used by the Content-Type header and every part delimiter; the closing delimiter adds a
     * trailing "--".
     */
    private static final String BOUNDARY = "torlaBexReceiptBoundary";
    private static final String CRLF = "\r\n";

    private final Context context;
    private final Uri imageUri;
    private final int quantity;

    @SuppressWarnings("unchecked")
    public RedeemPutRequest(Context context, String couponCodeUid, Uri imageUri, int quantity,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.PUT, ApiHelper.URL_REDEEM_COUPON + couponCodeUid + "/" + App.getInstance().getLoginToken(),
                null, (Class<T>) StatusResponse.class, null, listener, errorListener);
        this.context = context;
        this.imageUri = imageUri;
        this.quantity = quantity;
    }

    @Override
    public String getBodyContentType() {
        // Must carry the same boundary text that getBody writes between parts.
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole compressed photo is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out, "--" + BOUNDARY + CRLF
                    + "Content-Disposition: form-data; name=\"quantity\"" + CRLF + CRLF
                    + quantity + CRLF
                    + "--" + BOUNDARY + CRLF
                    + "Content-Disposition: form-data; name=\"image\"; filename=\"receipt.jpg\"" + CRLF
                    + "Content-Type: image/jpeg" + CRLF + CRLF);
            // The JPEG bytes go between the image part's header and the closing boundary; the
            // order of the three writes is the multipart layout.
            scaledImage().compress(Bitmap.CompressFormat.JPEG,
                    App.getInstance().getImageCompressionLevel(), out);
            write(out, CRLF + "--" + BOUNDARY + "--" + CRLF);
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a read failure is wrapped in it and
            // reaches the error listener.
            throw new AuthFailureError("receipt photo not readable: " + imageUri, e);
        }
        return out.toByteArray();
    }

    private Bitmap scaledImage() throws IOException {
        Bitmap bitmap;
        // A Uri that cannot be opened throws FileNotFoundException, an IOException. The finally
        // closes the stream even when decoding fails.
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // decodeStream returns null for data that is not an image. This turns that into the same
        // IOException path as a read failure.
        if (bitmap == null) {
            throw new IOException("no image");
        }
        // the longer edge becomes at most the boundary, e.g. 4000x3000 at 1600 gives 1600x1200
        float scale = (float) App.getInstance().getImageBoundary()
                / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The photo is only ever shrunk. For example, 1200x900 at boundary 1600 gives scale 1.33
        // and is sent unchanged.
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // The part headers are written as UTF-8; the boundary and field names are plain ASCII.
        out.write(text.getBytes("UTF-8"));
    }
}
