/*
 * Load-tests the service by calling AtosService getQueue a user-given number of times, in batches
 * of a user-given size, and logs each answer and timing into a text box. startNetworkTest resets
 * the counters and calls sendBatch. Each answer comes back through handleServiceResponse or
 * handleResponseError into handleResponse, which ends the test, starts the next batch once the
 * current one is fully answered, or waits. All progress lives in the shared counter fields. A
 * cancel is only acted on at the next check in sendBatch or at a batch boundary.
 */
package pl.dramelix.atos;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class NetworkTestActivity extends AppCompatActivity implements AtosServiceResponseListener
{
    private EditText etRequestCount;
    private EditText etConcurrentCount;
    private EditText etNetworkTestLog;

    private Button	btnStartTest;
    private Button	btnCancelTest;

    /**
     * inProgress stops a second start while a test runs; isCancelled is set by the cancel button
     * and read in sendBatch and handleResponse.
     */
    private boolean inProgress = false;
    private boolean isCancelled = false;

    /**
     * Millisecond timestamps: the whole test, and the batch now running, used for the elapsed-time
     * log lines.
     */
    long testStart = 0, batchStart = 0;

    private int requestToSend = 0;
    private int requestSent = 0;
    private int requestOk = 0;
    private int requestError = 0;

    /**
     * The batch size stays fixed for the whole test; the Ok and Error batch counters are zeroed
     * after each full batch.
     */
    private int requestToSendBatch = 0;
    private int requestOkBatch = 0;
    private int requestErrorBatch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_test);

        UIUtils.applyGoogleInsets(findViewById(R.id.clNetworkTest));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(R.string.menu_network_test);

        etRequestCount = findViewById(R.id.etRequestCount);
        etConcurrentCount = findViewById(R.id.etConcurrentCount);
        etNetworkTestLog = findViewById(R.id.etNetworkTestLog);
        btnStartTest = findViewById(R.id.btnStartTest);
        btnCancelTest = findViewById(R.id.btnCancelTest);
    }

    public void startNetworkTest(View v)
    {
        if (inProgress)
            return;

        inProgress = true;
        isCancelled = false;
        btnStartTest.setEnabled(false);
        btnCancelTest.setEnabled(true);
        testStart = new Date().getTime();
        // All counters are reset here so that answers from an earlier run are not added to this
        // one.
        requestToSend = requestSent = requestOk = requestError = 0;
        requestToSendBatch = requestOkBatch = requestErrorBatch = 0;
        etNetworkTestLog.setText("");

        try
        {
            requestToSend = Integer.parseInt(etRequestCount.getText().toString());
            requestToSendBatch = Integer.parseInt(etConcurrentCount.getText().toString());
        }
        catch (NumberFormatException e)
        {
            // An empty or unreadable field leaves its count at zero: the request count is then
            // refused below, and the concurrency becomes one batch.
        }

        if (requestToSend <= 0)
        {
            writeToLog("Invalid request count: " + etRequestCount.getText().toString());
            btnStartTest.setEnabled(true);
            btnCancelTest.setEnabled(false);
            inProgress = false;
            return;
        }

        writeToLog("TEST START");

        // A missing or too large concurrency means one batch: 10 requests with concurrency 0 or 20
        // gives a single batch of 10.
        if (requestToSendBatch <= 0 || requestToSendBatch > requestToSend)
            requestToSendBatch = requestToSend;

        sendBatch();
    }

    public void cancelNetworkTest(View v)
    {
        isCancelled = true;
    }

    private void sendBatch()
    {
        writeToLog("START BATCH");

        // Only the time to issue the calls is measured here; answers are timed from batchStart in
        // handleResponse.
        long start = new Date().getTime();
        batchStart = start;

        for(int i = 0; i < requestToSendBatch; i++)
        {
            if (isCancelled)
            {
                writeToLog("TEST CANCELLED!");
                break;
            }

            // This ends the last, partial batch: 10 requests in batches of 4 send 4, 4, then only
            // 2.
            if (requestSent >= requestToSend)
                break;

            requestSent++;

            // The activity is passed as the listener, so each outcome reaches one of the two
            // handlers below.
            AtosService.getInstance(getApplicationContext()).getQueue(this);
        }

        float elapsed = (float)(new Date().getTime() - start) / 1000;
        writeToLog(String.format(Locale.getDefault(), "BATCH SENT. Send time: %.2fs", elapsed));
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result)
    {
        requestOk++;
        requestOkBatch++;

        // The log shows answered out of total, then answered out of batch size, e.g. "[6/10] [2/4]
        // OK".
        writeToLog(String.format(Locale.getDefault(), "[%d/%d] [%d/%d] OK", requestOk + requestError, requestToSend, requestOkBatch + requestErrorBatch, requestToSendBatch));
        handleResponse();
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String error)
    {
        requestError++;
        requestErrorBatch++;

        writeToLog(String.format(Locale.getDefault(), "[%d/%d] [%d/%d] ERROR", requestOk + requestError, requestToSend, requestOkBatch + requestErrorBatch, requestToSendBatch));
        handleResponse();
    }

    private void handleResponse()
    {
        int countAnswered = requestOk + requestError;
        int countAnsweredBatch = requestOkBatch + requestErrorBatch;

        // The total check comes before the batch check, so the short last batch (2 of 4) still
        // ends the test.
        if (countAnswered >= requestToSend)
        {
            float elapsed = (float)(new Date().getTime() - batchStart) / 1000;
            writeToLog(String.format(Locale.getDefault(), "BATCH END. Total batch time: %.2fs", elapsed));

            elapsed = (float)(new Date().getTime() - testStart) / 1000;
            writeToLog(String.format(Locale.getDefault(), "TEST END. Total time: %.2fs", elapsed));

            btnStartTest.setEnabled(true);
            btnCancelTest.setEnabled(false);

            inProgress = false;
            isCancelled = false;

            return;
        }

        // The size check keeps a zero batch size from counting as a finished batch on every
        // answer.
        if (requestToSendBatch > 0 && countAnsweredBatch >= requestToSendBatch)
        {
            float elapsed = (float)(new Date().getTime() - batchStart) / 1000;
            writeToLog(String.format(Locale.getDefault(), "BATCH END. Total batch time: %.2fs", elapsed));

            // The batch counters must be zeroed before sendBatch runs, or the next batch would
            // seem done at once.
            requestOkBatch = 0;
            requestErrorBatch = 0;

            // A cancel pressed during a batch stops the test here, after that batch's answers are
            // all in.
            if (!isCancelled)
            {
                sendBatch();
                return;
            }

            elapsed = (float)(new Date().getTime() - testStart) / 1000;
            writeToLog(String.format(Locale.getDefault(), "TEST END. Total time: %.2fs", elapsed));

            btnStartTest.setEnabled(true);
            btnCancelTest.setEnabled(false);

            inProgress = false;
            isCancelled = false;
        }
    }

    private void writeToLog(String message)
    {
        // Each message goes on its own line at the end of the log box.
        etNetworkTestLog.append(message + "\n");
    }
}
