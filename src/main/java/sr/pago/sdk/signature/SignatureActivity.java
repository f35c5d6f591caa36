/*
 * Builds the signature screen from its intent extras: the theme, the title, the amount with its
 * currency and an optional watermark, plus buttons to clear the pad or finish. Finishing hands the
 * activity to a SignatureHandler, which reports back through onSignatureProcessSuccess or
 * onSignatureProcessError. Success passes the signature string to the listener stored in the
 * extras and closes the screen. An error only shows a toast and keeps the screen open so the payer
 * can sign again.
 */
package sr.pago.sdk.signature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import sr.pago.sdk.Constants;
import sr.pago.sdk.R;
import sr.pago.sdk.interfaces.OnSignatureCompleteListener;
import sr.pago.sdk.utils.LocaleUtils;

/**
 * The signature screen: the payer signs on the pad, and finishing hands the signature to SignatureHandler.
 * Its extras are the app's attributes (Constants keys) and the transaction (SignatureInterface keys).
 */
public class SignatureActivity extends Activity implements SignatureInterface {
    /**
     * Set in onCreate; the clear button and getSignatureFromPad both use it.
     */
    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An intent without extras gets an empty Bundle, so every lookup below falls back to its
        // default.
        Bundle extras = getActivityExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The theme is applied before super.onCreate and setContentView, so the layout is inflated
        // with it.
        if (extras.containsKey(Constants.SIGNATURE_THEME)) {
            setTheme(extras.getInt(Constants.SIGNATURE_THEME));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        pad = findViewById(R.id.signature_pad);

        String title = extras.getString(Constants.SIGNATURE_TITLE_TEXT);
        ((TextView) findViewById(R.id.signature_title)).setText(title != null ? title : getString(R.string.signature_title));
        // The amount comes from the TRANSACTION_AMOUNT extra; the currency suffix defaults to an
        // empty string when absent.
        String amount = LocaleUtils.getCurrencyFormatted(extras.getString(TRANSACTION_AMOUNT));
        ((TextView) findViewById(R.id.signature_amount)).setText(amount + " " + extras.getString(Constants.SIGNATURE_CURRENCY, ""));
        // The watermark goes in at index 0, so it draws behind the area's other children and fills
        // the area in both directions.
        if (extras.containsKey(Constants.SIGNATURE_WATERMARK_IMAGE)) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), extras.getInt(Constants.SIGNATURE_WATERMARK_IMAGE));
            ((ViewGroup) findViewById(R.id.signature_area)).addView(new SignatureWatermark(this, image), 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pad.clear();
            }
        });
        findViewById(R.id.signature_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new SignatureHandler, passing this activity as the
                // SignatureInterface it works through.
                new SignatureHandler(SignatureActivity.this).execute();
            }
        });
    }

    @NonNull
    @Override
    public Context getContext() {
        return this;
    }

    @Nullable
    @Override
    public Bundle getActivityExtras() {
        return getIntent().getExtras();
    }

    @Nullable
    @Override
    public Bitmap getSignatureFromPad() throws NullPointerException {
        return pad.getBitmap();
    }

    @Override
    public void onSignatureProcessSuccess(@NonNull String signature64) {
        Bundle extras = getActivityExtras();
        // The listener travels in the extras as a Serializable; if it or the extras are missing,
        // the screen still finishes.
        OnSignatureCompleteListener listener = extras == null ? null
                : (OnSignatureCompleteListener) extras.getSerializable(Constants.SIGNATURE_COMPLETE_LISTENER);
        if (listener != null) {
            listener.onSignatureProcessComplete(signature64);
        }
        finish();
    }

    @Override
    public void onSignatureProcessError(@NonNull ErrorType error) {
        // TRANSACTION_INFO_MISSING gets its own message, and any other error shows the
        // empty-signature message; the screen stays open.
        Toast.makeText(this, error == ErrorType.TRANSACTION_INFO_MISSING ? R.string.signature_info_missing : R.string.signature_empty,
                Toast.LENGTH_LONG).show();
    }
}
