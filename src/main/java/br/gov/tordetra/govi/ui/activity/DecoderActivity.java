/*
 * Scans QR codes with the camera and routes the app by the "tipo" field of the JSON payload.
 * "client_credentials" logs in with the QR data and stores Firebase IDs and a base URL.
 * "public_credentials" saves a public user profile. "public_ticket" forwards the raw text to the
 * signed-in or the public home. Anything else returns to login. The scanner view is created only
 * once camera permission is granted, either at once or in the permission callback. Resume and
 * pause start and stop the camera, and isProcessing makes sure only one read is acted on.
 */
package br.gov.tordetra.govi.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.parser.PublicUserParser;
import br.gov.tordetra.govi.service.GoviSecurityLoginService;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;
import br.gov.tordetra.govi.ui.view.PointsOverlayView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;

public class DecoderActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, QRCodeReaderView.OnQRCodeReadListener {

    private static final String TAG = DecoderActivity.class.getCanonicalName();

    private QRCodeReaderView qrCodeReaderView;
    private PointsOverlayView pointsOverlayView;
    /**
     * Desired torch state; the button icon is swapped to match it on each tap.
     */
    private boolean flashChecked = false;
    /**
     * Set by the first read so later callbacks for the same code are ignored; cleared on resume
     * and pause so scanning works again after returning.
     */
    private boolean isProcessing = false;

    /**
     * The "profile_info" preferences; the base URL, Firebase IDs and public profile are written
     * here, and access_token is read from the same file.
     */
    SharedPreferences settings;

    private static final int MY_PERMISSION_REQUEST_CAMERA = 0;
    private ViewGroup mainLayout;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_decoder);
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // Without permission the request is sent and the scanner waits for
        // onRequestPermissionsResult; if it is denied, qrCodeReaderView stays null, which the
        // lifecycle methods check for.
        int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            initQRCodeReaderView();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
        }

        settings = getSharedPreferences("profile_info", MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        // Null when camera permission was never granted.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isProcessing = false;
        if (qrCodeReaderView != null) {
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isProcessing = false;
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CAMERA:
                // An interrupted request delivers an empty result array, so the length check comes
                // before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initQRCodeReaderView();
                }
                break;
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // Stops decoding further frames first, even for a duplicate callback, while this payload
        // is handled.
        qrCodeReaderView.stopCamera();

        if(isProcessing) {
            return;
        }

        isProcessing = true;

        // Marks the detected corner points of the code on the overlay.
        pointsOverlayView.setPoints(points);

        SharedPreferences.Editor editor = settings.edit();

        JsonObject jsonObject;
        try {
            jsonObject = new JsonParser().parse(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // Not a JSON object (a web link, a word): with no "tipo" it is an unknown code below.
            jsonObject = new JsonObject();
        }

        Log.d(TAG, text);

        // A payload without "tipo" yields "" and falls to the default branch; matching ignores
        // case, so "PUBLIC_TICKET" is handled as "public_ticket".
        String type = jsonObject.has("tipo") ? jsonObject.get("tipo").getAsString(): "";

        switch (type.toLowerCase()) {
            case "client_credentials":

                GoviSecurityLoginService goviSecurityLoginService = new GoviSecurityLoginService(getApplicationContext(), getResources());

                // The Firebase default app is initialized before FirebaseInstanceId is used; its
                // token and instance ID are saved as push_id and iid.
                FirebaseApp.initializeApp(getApplicationContext());
                editor.putString("push_id", FirebaseInstanceId.getInstance().getToken());
                editor.putString("iid", FirebaseInstanceId.getInstance().getId());
                editor.apply();

                JsonElement urlElement = jsonObject.get("url");

                if(urlElement != null) {
                    editor.putString("BASE_URL", urlElement.getAsString().replaceFirst("http://","https://"));
                    editor.apply();
                }

                JsonObject body = new JsonObject();
                body.addProperty("grant_type", "client_credentials");
                // The login request body carries the grant type and device info; the QR's own
                // "body" string is passed next to it.
                body.add("device_info", goviSecurityLoginService.getDeviceInfo());

                Intent mainActivityIntent;
                // On success HomeActivity starts a new, cleared task; on failure LoginActivity
                // opens with login_error set and the task kept.
                if(goviSecurityLoginService.loginQRCode(body, jsonObject.get("body").getAsString())) {

                    mainActivityIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                } else {
                    mainActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    mainActivityIntent.putExtra("login_error", true);
                }

                startActivity(mainActivityIntent);
                finish();

                break;

            case "public_credentials":

                if(jsonObject.has("url")) {
                    editor.putString("BASE_URL", jsonObject.get("url").getAsString().replaceFirst("http://","https://"));
                    editor.apply();
                }

                try {
                    // Builds the public user from the payload and saves it into the same
                    // preferences; an encoding failure sends the user to login.
                    PublicUserParser.readPublicUserJson(jsonObject).save(settings);
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG,e.getMessage());
                    e.printStackTrace();
                    goBackToLogin();
                }

                Intent publicHomeActivityIntent = new Intent(getApplicationContext(), PublicHomeActivity.class);
                publicHomeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(publicHomeActivityIntent);
                finish();
                break;
            case "public_ticket":
                finish();

                // A stored access token chooses the signed-in HomeActivity, which opens the ticket
                // section for a "content" extra; without one, PublicHomeActivity gets the raw
                // text.
                String accessToken = getSharedPreferences("profile_info", MODE_PRIVATE).getString("access_token", null);
                if (accessToken != null) {
                    Intent homeActivityIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    homeActivityIntent.putExtra("content",text);
                    homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Log.d(TAG, "Qrcode type new ticket with text "+text);
                    startActivity(homeActivityIntent);
                    finish();
                } else {
                    Intent publicHomeActivity = new Intent(getApplicationContext(), PublicHomeActivity.class);
                    Log.d(TAG, "Qrcode type new ticket with text " + text);
                    publicHomeActivity.putExtra("content", text);
                    publicHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(publicHomeActivity);
                    finish();
                }
                break;
            default:
                Log.d(TAG,"Qrcode type unknow");
                // Reached by non-JSON text, a missing "tipo" and any unlisted type.
                goBackToLogin();
        }
    }

    /**
     * Starts LoginActivity with no flags, so it goes on top of the current task before this screen
     * finishes.
     */
    private void goBackToLogin() {
        Intent mainActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }

    private void initQRCodeReaderView() {
        // With attachToRoot true, inflate returns mainLayout, so the lookups below search the
        // whole layout including the new content.
        View content = getLayoutInflater().inflate(R.layout.decoder_content, mainLayout, true);

        qrCodeReaderView = (QRCodeReaderView) content.findViewById(R.id.qrdecoderview);
        pointsOverlayView = (PointsOverlayView) content.findViewById(R.id.points_overlay_view);

        // Refocuses every 1500 ms.
        qrCodeReaderView.setAutofocusInterval(1500L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();

        // Looked up on the activity after inflation, so these buttons can come from the inflated
        // content.
        final ImageButton toggleFlash = (ImageButton) findViewById(R.id.ib_toggleFlash);

        final ImageButton closeButton = (ImageButton) findViewById(R.id.ib_closeBack);
        closeButton.setBackground(DrawableHelper.getDrawableGovi(getApplicationContext(), R.drawable.ic_close_circle_outline_disabled));

        toggleFlash.setBackground(DrawableHelper.getDrawableGovi(getApplicationContext(), R.drawable.ic_flash_disabled));

        toggleFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashChecked = !flashChecked;
                if(flashChecked) {
                    toggleFlash.setBackground(DrawableHelper.getDrawableGovi(getApplicationContext(), R.drawable.ic_flash_enabled));
                } else {
                    toggleFlash.setBackground(DrawableHelper.getDrawableGovi(getApplicationContext(), R.drawable.ic_flash_disabled));
                }

                qrCodeReaderView.setTorchEnabled(flashChecked);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through onPause, which stops the camera.
                finish();
            }
        });

        // Started only after the listener and back camera are set, so the first decoded frame
        // reaches onQRCodeRead.
        qrCodeReaderView.startCamera();
    }
}
