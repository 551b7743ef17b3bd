/*
 * Shows the signed-in driver's profile, photo and a KSeF certificate status panel, all loaded
 * through AtosService in a chain. onCreate requests the profile and shows the spinner. When the
 * profile arrives, its fields fill the text views, and only then are the photo and KSeF status
 * requested. The photo comes in two steps: DRIVER_PHOTO_GET returns an address, and
 * driverPhotoGetUrl downloads the bytes to handleFileResponse, which hides the spinner. Any error
 * except a KSeF status error closes the screen with a toast.
 */
package pl.dramelix.atos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dto.DriverDTO;
import pl.dramelix.atos.service.AtosFileResponseListener;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class DriverDataActivity extends AppCompatActivity implements AtosServiceResponseListener, AtosFileResponseListener {

    private String TAG = "ATOS/DriverDataActivity";

    /**
     * Bound once in onCreate and then only filled by setDriverInfo.
     */
    TextView tvDDFirstname, tvDDLastname, tvDDCompanyName, tvDDCompanyNIP, tvDDCompanyStreet, tvDDCompanyCity, tvDDCompanyPostalCode,
            tvDDCar, tvDDCarColor, tvDDReg, tvDDSideNumber, tvDDLicense, tvDDLicenseExpire, tvDDLicenseIssuer;
    TextView tvDDKsefStatus;

    ProgressBar pbDD;

    ImageView photo;

    LinearLayout llDDKsef;

    /**
     * Decoded once in onCreate and shown when the downloaded photo bytes are not a decodable
     * image.
     */
    private Bitmap noPhotoPlaceholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_data);
        UIUtils.applyGoogleInsets(findViewById(R.id.clDriverData));
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.driver_data);

        noPhotoPlaceholder = BitmapFactory.decodeResource(this.getResources(), R.mipmap.no_photo);

        pbDD = findViewById(R.id.pbDD);

        photo = findViewById(R.id.ivDDPhoto);

        tvDDFirstname = findViewById(R.id.tvDDFirstname);
        tvDDLastname = findViewById(R.id.tvDDLastname);
        tvDDReg = findViewById(R.id.tvDDReg);
        tvDDSideNumber = findViewById(R.id.tvDDSideNumber);
        tvDDCar = findViewById(R.id.tvDDCar);
        tvDDCarColor = findViewById(R.id.tvDDCarColor);
        tvDDCompanyName = findViewById(R.id.tvDDCompanyName);
        tvDDCompanyNIP = findViewById(R.id.tvDDCompanyNIP);
        tvDDCompanyStreet = findViewById(R.id.tvDDCompanyStreet);
        tvDDCompanyCity = findViewById(R.id.tvDDCompanyCity);
        tvDDCompanyPostalCode = findViewById(R.id.tvDDCompanyPostalCode);
        tvDDLicense = findViewById(R.id.tvDDLicense);
        tvDDLicenseExpire = findViewById(R.id.tvDDLicenseExpire);
        tvDDLicenseIssuer = findViewById(R.id.tvDDLicenseIssuer);
        llDDKsef = findViewById(R.id.llDDKsef);
        tvDDKsefStatus = findViewById(R.id.tvDDKsefStatus);

        AtosService.getInstance(getApplicationContext()).driverProfile(this);
        // The spinner stays on until the photo bytes arrive; a profile response by itself does not
        // hide it.
        setBusy(true);
    }

    @Override
    public void handleResponseError(int requestID, int code, String message) {
        // KSeF status errors are ignored
        if(requestID == AtosService.Action.KSEF_STATUS){
            return;
        }
        // Errors from the profile, photo address and photo download requests all end up here, so a
        // failed photo closes the whole screen.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        finish();
    }

    private void setBusy(boolean busy){
        // Only the progress bar changes; no buttons are disabled.
        pbDD.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void setDriverInfo(DriverDTO driverDTO){
        tvDDFirstname.setText(driverDTO.firstName);
        tvDDLastname.setText(driverDTO.lastName);
        tvDDReg.setText(driverDTO.carRegNumber);
        tvDDSideNumber.setText(driverDTO.carSideNumber);
        tvDDCar.setText(driverDTO.carMakeModel);
        tvDDCarColor.setText(driverDTO.carColor);
        tvDDCompanyName.setText(driverDTO.driverCompanyName);
        tvDDCompanyNIP.setText(driverDTO.driverCompanyNIP);
        tvDDCompanyStreet.setText(driverDTO.driverCompanyStreet);
        tvDDCompanyCity.setText(driverDTO.driverCompanyCity);
        tvDDCompanyPostalCode.setText(driverDTO.driverCompanyPostalCode);
        tvDDLicense.setText(driverDTO.licenseNumber);
        tvDDLicenseExpire.setText(driverDTO.licenseExpire);
        tvDDLicenseIssuer.setText(driverDTO.licenseIssuedBy);
    }

    //FILE

    @Override
    public void handleFileResponse(int requestID, byte[] content) {
        // driver photo content
        if(requestID == AtosService.Action.DRIVER_PHOTO_GET_URL){
            setBusy(false);
            // decodeByteArray returns null when the bytes are not a supported image, which selects
            // the placeholder.
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            if(photoBitmap != null)
                photo.setImageBitmap(photoBitmap);
            else
                photo.setImageBitmap(noPhotoPlaceholder);
        }
    }

    //SERVICE

    @Override
    public void handleServiceResponse(int requestID, JSONObject result) {
        // driver photo address
        if(requestID == AtosService.Action.DRIVER_PHOTO_GET){
            try {
                // The "message" field is taken as the download address without checking "success";
                // the return skips the rest of the chain.
                AtosService.getInstance(getApplicationContext()).driverPhotoGetUrl(result.getString("message"), this);
                return;
            }
            catch (JSONException e){
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // driver profile
        else if(requestID == AtosService.Action.DRIVER_PROFILE){
            try {
                // Throws JSONException when "message" is missing or not an object, which closes
                // the screen through the catch below.
                DriverDTO driverDTO = DriverDTO.fromJSONObject(result.getJSONObject("message"));
                setDriverInfo(driverDTO);
                // The photo and KSeF requests start only after the profile has parsed, so neither
                // is made when the profile fails.
                AtosService.getInstance(this).driverPhotoGet(this);
                AtosService.getInstance(this).ksefStatus(this);
            }
            catch (JSONException e){
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }
        // KSeF status
        else if(requestID == AtosService.Action.KSEF_STATUS){
            showKsefStatus(result);
        }
    }

    private void showKsefStatus(JSONObject result){
        // message is null when "success" is false or missing, or when "message" is not an object.
        JSONObject message = result.optBoolean("success", false)
                ? result.optJSONObject("message")
                : null;
        // The panel is hidden for self-billing drivers or when "required" is explicitly false; a
        // missing "required" counts as true, so the panel is then shown.
        if(message == null || message.optBoolean("selfBilling", false) || !message.optBoolean("required", true)){
            llDDKsef.setVisibility(View.GONE);
            return;
        }

        // The checks run in priority order: missing credential, then expired, then expiring soon,
        // then valid.
        int backgroundRes;
        if(!message.optBoolean("hasCredential", false)){
            tvDDKsefStatus.setText(R.string.ksef_cert_missing);
            backgroundRes = R.drawable.menu_item_background_red;
        }
        else if(message.optBoolean("expired", false)){
            tvDDKsefStatus.setText(R.string.ksef_cert_expired);
            backgroundRes = R.drawable.menu_item_background_red;
        }
        else if(!message.isNull("daysToExpiry") && message.optInt("daysToExpiry") <= 30){
            tvDDKsefStatus.setText(getString(R.string.ksef_cert_expiring, message.optInt("daysToExpiry")));
            backgroundRes = R.drawable.menu_item_background_orange;
        }
        else{
            // The "validTo" text goes into the string as is, with "-" when it is null or absent.
            tvDDKsefStatus.setText(getString(R.string.ksef_cert_valid,
                    message.isNull("validTo") ? "-" : message.optString("validTo")));
            backgroundRes = R.drawable.menu_item_background_green;
        }
        // The background is set in every shown case before the panel is made visible, so a panel
        // hidden earlier reappears with the current colour.
        llDDKsef.setBackground(AppCompatResources.getDrawable(this, backgroundRes));
        llDDKsef.setVisibility(View.VISIBLE);
    }
}
