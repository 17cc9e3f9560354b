/*
 * Fetches the call rate for a dialed number from the billing server on a background thread and
 * hands a display string to the context that created the task. The constructor reads the saved
 * username from the "DialerPref" preferences and casts the context to RateListener, so the context
 * must implement it. doInBackground sends the username and number as a form-encoded body to the
 * rate endpoint and returns the trimmed response, or null on any exception. onPostExecute runs on
 * the main thread and maps a null, empty or "null" result to an empty rate. Other results are
 * shown with at most three decimals when numeric, and unchanged otherwise.
 */
package com.elvalio.itelmobiledialer.dialer.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.HttpUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;

public final class CallRateTask extends AsyncTask {

    // read for each task, not once a process: the billing URL is set after this class may load
    public final String CHECK_RATE_URL = DialerService.billingUrl + (DialerService.billingUrl.endsWith("/") ? "" : "/") + "api/checkClientRate.jsp";
    private Context context;
    String tag = "GetCallRatesTask";
    /**
     * Empty string when no username is saved; it is sent as pinNO.
     */
    private String username;
    private RateListener listener;


    @SuppressWarnings("deprecation")
    @Override
    protected final Object doInBackground(Object[] params) {

        // The caller must pass a String[] as the params array, for example execute(new
        // String[]{number}). Passing loose strings builds an Object[], and this cast then throws.
        String number = ((String[]) params)[0];

        return fetchRate(number);

    }

    private String fetchRate(String number) {
        HttpUtil.init();

        HttpURLConnection connection = null;
        // Stays empty on a non-200 status, which onPostExecute turns into an empty rate.
        String out = "";

        try
        {
            URL url = new URL(CHECK_RATE_URL);
            connection = (HttpURLConnection) url.openConnection();
            // A 20-second connect or read timeout ends in SocketTimeoutException, so the task
            // returns null.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            HashMap<String, String> arguments = new HashMap<>();
            arguments.put("pinNO", username);
            arguments.put("dialedNumber", number);

            String argst = HttpUtil.encodeParams(arguments, tag);


            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The fixed length uses the default-charset byte count, which matches what the
            // PrintWriter writes with the same default charset.
            connection.setFixedLengthStreamingMode(argst.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(argst);
            writer.close();

            // Sends the request and blocks until the server's status line arrives.
            int status = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();
                // Lines are joined without separators, so a multi-line body becomes one string
                // before trimming.
                while ((line = in.readLine()) != null) { builder.append(line); }
                in.close();
                out = builder.toString().trim();
                Log.d(tag, "Response before parsing " + out);
                System.out.println();
            } else {
                Log.e(tag,
                        "HTTP status code is not http ok!!!. status code : "
                                + status);
            }
            connection.disconnect();
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            if (connection != null)
            {
                connection.disconnect();
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (connection != null)
            {
                connection.disconnect();
            }
            // Any failure yields null, which onPostExecute treats the same as an empty response.
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return out;
    }


    public CallRateTask(Context context) {
        super();
        this.context = context;
        // Throws ClassCastException if the context does not implement RateListener.
        listener = (RateListener)context;
        SharedPreferences preferences = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((String) result);
        System.out.println("MyProfileActivityRate GetCallRatesTask: " + result);
        // The literal "null" is handled too, in case the server returns that text.
        if (result == null ||((String) result).isEmpty()|| ((String) result).equals("null")) {
            listener.onRateReady("");
        }
        else{
            String ret = (String) result;
            try {
                // Formatting uses the default locale. For example, "0.12345" becomes "0.123", and
                // "1234.5" becomes "1,234.5" in a US locale.
                double rates = Double.parseDouble(ret);

                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(3);

                ret = nf.format(rates);

            } catch (NumberFormatException e) {
                // On a parse failure, ret keeps the raw server text, which is passed to the
                // listener as is.
                Log.e(tag, "rates not a valid number");
            }


            listener.onRateReady(ret);
        }

    }
}
