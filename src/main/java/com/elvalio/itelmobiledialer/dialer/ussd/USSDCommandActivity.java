/*
 * Fetches the operator's command menu as XML, turns each MenuItem into a CommandItem with its
 * blocks, and lists them in a RecyclerView. onCreate builds the request URL and starts
 * LoadMenuTask; its background fetch returns the raw XML, and onPostExecute parses it with
 * parseXml and getChildText, adds the kept items to menuItems and notifies the adapter. menuItems
 * is one list shared by the activity and MenuAdapter, so appending to it and calling
 * notifyDataSetChanged updates the screen. A tap on a row either dials a USSD string built from
 * the item's blocks or sends an operation request through ServiceCommandClient. The activity
 * finishes when the server reports failure or no item is left.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.soap.ServiceCommandClient;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SslHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class USSDCommandActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ImageView backButton;
    /**
     * The same list object is given to MenuAdapter in onCreate, so LoadMenuTask fills the
     * adapter's data by adding to this list.
     */
    ArrayList<CommandItem> menuItems;
    MenuAdapter adapter;
    private SharedPreferences prefs;
    private static TagLogger logger = new TagLogger("xmlParser");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ussd_command);

        // This store supplies the "username" sent with operation requests.
        prefs = getSharedPreferences("DialerPref", MODE_PRIVATE);

        backButton = (ImageView) findViewById(R.id.button_back);
        // The on-screen back arrow behaves like the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        menuItems = new ArrayList<>();
        // The adapter starts empty; rows appear only after LoadMenuTask adds items and notifies
        // it.
        adapter = new MenuAdapter(menuItems);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // When no DID number is stored, "" is used, giving an empty def parameter.
        String def = PreferenceStore.getString("DID_NUMBER" ,"");

        // Uri.encode escapes the DID number, so characters such as '+' or spaces cannot break the
        // query string.
        String url = ServiceCommandClient.operatorUrl(this) + "/BubbleService.aspx?Method=GET_MENU&login=LOGIN_PLACEHOLDER&password=PASSWORD_PLACEHOLDER&def=" + Uri.encode(def);
        LoadMenuTask loadXml = new LoadMenuTask();
        // execute shows the progress dialog in onPreExecute on the main thread, then runs
        // fetchMenuXml in the background.
        loadXml.execute(new String[]{url});
    }

    /**
     * Returns null on any configuration, syntax or I/O failure, after logging the message, so
     * callers must check for null. For example, the "" that fetchMenuXml returns on failure fails
     * to parse and yields null.
     */
    public static Document parseXml(String xml) {
        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations so external entities are never resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Used when the parser lacks the DOCTYPE feature: entity references are then kept as
            // nodes instead of being expanded.
            factory.setExpandEntityReferences(false);
        }
        try {
            builder = factory.newDocumentBuilder();
            Document document;
            InputSource inputSource = new InputSource();
            // A StringReader hands the parser characters, so no byte encoding is detected from the
            // XML declaration.
            inputSource.setCharacterStream(new StringReader(xml));

            document = builder.parse(inputSource);
            return document;
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }

    }

    /**
     * getElementsByTagName searches the whole subtree, so the first element with this name at any
     * depth is used, not only a direct child. The result is the first text node directly inside
     * it; a missing element, an empty one, or one with no plain text child gives "". A CDATA
     * section is a different node type, so text held only in CDATA also gives "".
     */
    public static String getChildText(Element parent, String name) {
        Node child = parent.getElementsByTagName(name).item(0);
        if (child == null || !child.hasChildNodes()) {
            return "";
        }
        for (Node node = child.getFirstChild();
                node != null;
                node = node.getNextSibling()) {
            if (node.getNodeType() == Node.TEXT_NODE) {
                return node.getNodeValue();
            }
        }
        return "";
    }

    /**
     * Shows one ussd_item_list_row per CommandItem: the label as title and a summary of its blocks
     * as description.
     */
    public final class MenuAdapter extends RecyclerView.Adapter {
        public final class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView titleView;
            public TextView descriptionView;
            public LinearLayout container;
            /**
             * Both fields are reset on every click, then set from the first block whose type is
             * not Static.
             */
            boolean needsInput = false;
            int inputBlockIndex = -1;

            public MenuViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.title);
                descriptionView = (TextView) view.findViewById(R.id.description);
                container = (LinearLayout) view.findViewById(R.id.ll_ussd_item);
                container.setOnClickListener(this);
            }

            /**
             * Builds the command from the tapped item. For a USSD item it dials; for any other
             * item it sends an operation request, asking for input first when a block needs it.
             */
            @Override public final void onClick(View v) {
                int position = getAdapterPosition();
                final CommandItem item = items.get(position);
                final ArrayList<UssdBlock> blocks = item.blocks;
                needsInput = false;
                inputBlockIndex = -1;

                // Only the first non-Static block takes user input; any later non-Static blocks
                // keep their own XML value when the command is joined.
                for (int i = 0; i < blocks.size(); i++) {
                    if (!blocks.get(i).type.equalsIgnoreCase("Static")) {
                        needsInput = true;
                        inputBlockIndex = i;
                        break;
                    }
                }

                if (needsInput) {
                    if (item.type.equalsIgnoreCase("USSD")) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(USSDCommandActivity.this);

                        // Parsed titles come from getAttribute, which returns "" instead of null
                        // for a missing attribute, so for parsed blocks the title is always set,
                        // possibly to "".
                        if (blocks.get(inputBlockIndex).title != null)
                            builder.setTitle(blocks.get(inputBlockIndex).title);

                        final EditText input = new EditText(USSDCommandActivity.this);
                        input.setGravity(Gravity.CENTER);
                        // The number input type brings up a numeric keypad for the typed value.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        builder.setView(input);

                        // Set up the buttons
                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String commandText = "";
                                // Joins the blocks in list order, putting the typed text in place
                                // of the input block. Example: blocks "*123*", an input block and
                                // "#", with 50 typed, give "*123*50#".
                                for (int i = 0; i < blocks.size(); i++) {
                                    if (i == inputBlockIndex) {
                                        commandText = commandText + input.getText().toString();
                                    } else {
                                        commandText = commandText + blocks.get(i).value;
                                    }
                                }
                                dialNumber(commandText);
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        // Every type other than USSD ends here, including Operation. The typed
                        // text is sent as the parameter with true as the last argument; the
                        // no-input path passes "" and false.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(USSDCommandActivity.this);

                        final EditText input = new EditText(USSDCommandActivity.this);
                        input.setGravity(Gravity.CENTER);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        builder.setView(input);

                        // Set up the buttons
                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ServiceCommandClient client = new ServiceCommandClient(USSDCommandActivity.this);
                                // The username comes from the DialerPref store, with "" when none
                                // is saved.
                                client.sendRequest(prefs.getString("username",""), item.operation, input.getText().toString(), true);
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {
                    // With no input block, a USSD item joins every block value, so "*100" and "#"
                    // dial "*100#". Operation sends an empty parameter, and any other type does
                    // nothing.
                    if (item.type.equalsIgnoreCase("USSD")) {
                        StringBuilder commandText = new StringBuilder();
                        for (int i = 0; i < blocks.size(); i++) {
                            commandText.append(blocks.get(i).value);
                        }
                        dialNumber(commandText.toString());
                    } else if (item.type.equalsIgnoreCase("Operation")) {
                        ServiceCommandClient client = new ServiceCommandClient(USSDCommandActivity.this);
                        client.sendRequest(prefs.getString("username",""), item.operation, "", false);
                    }
                }
            }
        }

        ArrayList<CommandItem> items;

        public MenuAdapter(ArrayList<CommandItem> items) {
            this.items = items;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ussd_item_list_row, parent, false);
            return new MenuViewHolder(mView);
        }

        /**
         * The description joins Static values and the titles of other blocks, each preceded by a
         * space. Example: "*123*", an input block titled Amount, and "#" give " *123* Amount #".
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
            CommandItem item = items.get(position);
            menuViewHolder.titleView.setText(item.label);

            String des = "";
            for (int i = 0; i < item.blocks.size(); i++) {
                UssdBlock ussdBlock = item.blocks.get(i);
                if (ussdBlock.type != null && ussdBlock.type.equalsIgnoreCase("Static")) {
                    des = des + " " + ussdBlock.value;
                } else if (ussdBlock.title != null) {
                    des = des + " " + ussdBlock.title;
                }
            }
            menuViewHolder.descriptionView.setText(des);
        }
    }

    /**
     * Text fields come from the MenuItem's child elements through getChildText, so a missing child
     * gives "" and never null.
     */
    final class CommandItem{
        String label;
        String channel;
        String type;
        String description;
        String operation;
        /**
         * For each Command, its UssdBlocks are added first and then its OperationBlocks, in
         * document order.
         */
        ArrayList<UssdBlock> blocks = new ArrayList<>();
    }

    /**
     * position is only stored and logged; commands are joined in list order, so this value does
     * not change the dialed string.
     */
    final class UssdBlock{

        String position;
        String type;
        String title;
        String value;

        public UssdBlock(String position, String type, String title, String value) {
            this.position = position;
            this.type = type;
            this.title = title;
            this.value = value;
        }
    }

    /**
     * The background step returns the XML as a String, or "" on failure; onPostExecute runs on the
     * main thread and updates the shared list there.
     */
    final class LoadMenuTask extends AsyncTask {
        /**
         * Created in the constructor, shown in onPreExecute and dismissed at the start of
         * onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override protected final Object doInBackground(Object[] params) {
            return fetchMenuXml((String[]) params);
        }

        @Override protected final void onPostExecute(Object result) {
            TagLogger xmlParser = new TagLogger("xmlParser");

            String xml = (String) result;
            // The dialog may already be gone, for example if it was dismissed another way, so it
            // is only dismissed while still showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                NodeList dataNodes;
                NodeList operationBlockNodes, ussdBlockNodes;
                USSDCommandActivity activity = USSDCommandActivity.this;

                // The XML is logged in two halves, so each log line holds less text.
                Log.e("xml", xml.substring(0, xml.length() / 2));
                Log.e("xml", xml.substring(xml.length() / 2, xml.length()));

                Document document = parseXml(xml);

                if (document == null) {
                    activity.finish();
                }

                // An OPERATION_RESULT whose trimmed text is "0" shows the first non-empty
                // ERROR_MSG as a toast and finishes the activity; no OPERATION_RESULT at all also
                // finishes it. finish() only asks the activity to close, so the steps below still
                // run.
                dataNodes = document.getElementsByTagName("OPERATION_RESULT");
                if (dataNodes.getLength() != 0) {
                    for (int i = 0; i < dataNodes.getLength(); i++) {
                        Element dataNode = (Element) dataNodes.item(i);
                        if (dataNode.getTextContent().trim().equalsIgnoreCase("0")) {
                            NodeList errorNodes = document.getElementsByTagName("ERROR_MSG");
                            if (errorNodes.getLength() != 0) {
                                Element errorNode = (Element) errorNodes.item(0);
                                String msg = errorNode.getTextContent();
                                if (msg.length() != 0) {
                                    ToastUtil.show(msg);
                                }
                            }
                            activity.finish();
                        }
                    }
                } else {
                    activity.finish();
                }


                // getElementsByTagName returns MenuItem elements from the whole document in
                // document order, which becomes the row order.
                NodeList menuItems = document.getElementsByTagName("MenuItem");
                for (int i = 0; i < menuItems.getLength(); i++) {
                    Element menuItem = (Element) menuItems.item(i);
                    CommandItem commandItem = new CommandItem();
                    commandItem.label = getChildText(menuItem, "Label");
                    commandItem.channel = getChildText(menuItem, "Channel");
                    commandItem.type = getChildText(menuItem, "Type");
                    commandItem.description = getChildText(menuItem, "Description");
                    commandItem.operation = getChildText(menuItem, "Operation");

                    NodeList commands = menuItem.getElementsByTagName("Command");
                    for (int a = 0; a < commands.getLength(); a++) {
                        Element command = (Element) commands.item(a);
                        ussdBlockNodes = command.getElementsByTagName("UssdBlock");
                        for (int jk = 0; jk < ussdBlockNodes.getLength(); jk++) {
                            Element ussdBlock = (Element) ussdBlockNodes.item(jk);
                            System.out.println("USSDBLOCK USSDBLOCK: " + ussdBlock.getAttribute("Position") + " " + ussdBlock.getAttribute("Type") + " " + ussdBlock.getAttribute("Title") + ussdBlock.getTextContent());
                            // Absent attributes come back as "", and the element's whole text
                            // content becomes the block value.
                            commandItem.blocks.add(new UssdBlock(ussdBlock.getAttribute("Position"), ussdBlock.getAttribute("Type") , ussdBlock.getAttribute("Title"), ussdBlock.getTextContent()));
                        }

                        operationBlockNodes = command.getElementsByTagName("OperationBlock");
                        for (int jk = 0; jk < operationBlockNodes.getLength(); jk++) {
                            Element operationBlock = (Element) operationBlockNodes.item(jk);
                            commandItem.blocks.add(new UssdBlock(operationBlock.getAttribute("Position"), operationBlock.getAttribute("Type") , operationBlock.getAttribute("Title"), operationBlock.getTextContent()));
                            System.out.println("USSDBLOCK OperationBlock: " + operationBlock.getAttribute("Position") + " " + operationBlock.getAttribute("Type") + " " + operationBlock.getAttribute("Title") + operationBlock.getTextContent());
                        }
                    }

                    boolean isAddToList = false;

                    // Items whose description is "Personal account" or "Follow me", in any case,
                    // are left out of the list; every other item is kept.
                    if (commandItem.description != null && commandItem.description.equalsIgnoreCase("Personal account")) {
                        isAddToList = false;
                    } else if (commandItem.description != null && commandItem.description.equalsIgnoreCase("Follow me")) {
                        isAddToList = false;
                    } else {
                        isAddToList = true;
                    }

                    if (isAddToList) {
                        activity.menuItems.add(commandItem);
                    }
                }

                // onPostExecute runs on the main thread, so the adapter can be notified here
                // directly.
                activity.adapter.notifyDataSetChanged();

                for (int i = 0; i < activity.menuItems.size(); i++) {
                    Log.d("UssdCommand", "Item: " + i + " Label: " + activity.menuItems.get(i).label + " Channel:" + activity.menuItems.get(i).channel + " Description: " + activity.menuItems.get(i).description);
                    for (int j = 0; j < activity.menuItems.get(i).blocks.size(); j++) {
                        Log.d("UssdCommand", "USSD: " + j + " Position: " + activity.menuItems.get(i).blocks.get(j).position + "Title: " + activity.menuItems.get(i).blocks.get(j).title + "Type: " + activity.menuItems.get(i).blocks.get(j).type + "Value: " + activity.menuItems.get(i).blocks.get(j).value);
                    }
                }

                // When filtering or an empty reply leaves no items, the user gets a toast and the
                // screen closes.
                if (activity.menuItems.size() == 0) {
                    ToastUtil.show(AppContextHolder.context.getString(R.string.ussed_not_available));
                    activity.finish();
                }


            } catch (Exception e) {
                xmlParser.log(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        /**
         * The dialog is built with the activity as context, so the task must be created while the
         * activity is alive.
         */
        LoadMenuTask() {
            progressDialog = new ProgressDialog(USSDCommandActivity.this, R.style.ProgressDialog);
            progressDialog.setMessage(getString(R.string.please_wait));
        }

        @Override protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * Uses only the first URL. For HTTP status 200 it returns the body with a '\n' after each
         * line; any other status or any exception gives "".
         */
        private String fetchMenuXml(String... url_) {
            try {
                URL url = null;
                try {
                    // A malformed URL leaves url null; url.getHost then throws, which the catch
                    // below turns into "".
                    url = new URL(url_[0]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {

                    // This sets the default Authenticator for the whole process; it answers
                    // auth challenges from the menu host only.
                    final String menuHost = url.getHost();
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!menuHost.equalsIgnoreCase(getRequestingHost())) {
                                return null;
                            }
                            return new PasswordAuthentication("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER".toCharArray());
                        }
                    });

                    // The cast needs an https URL; an http one throws ClassCastException, caught
                    // below, and the method returns "".
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    SslHelper sslHelper = new SslHelper();
                    // The SslHelper context's socket factory is used only when one is returned;
                    // otherwise the connection keeps the default factory.
                    SSLContext context = SslHelper.getSslContext(getApplicationContext());
                    if (context != null){
                        conn.setSSLSocketFactory(context.getSocketFactory());
                    }
                    conn.setHostnameVerifier(sslHelper.getHostnameVerifier());
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-length", "0");
                    conn.setUseCaches(false);
                    conn.setAllowUserInteraction(false);
                    // Connecting and reading each time out after 15000 ms, 15 seconds, and the
                    // timeout ends in the catch below.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.connect();
                    int status = conn.getResponseCode();
                    if (status == 200) {
                        // InputStreamReader uses the platform default charset, which is UTF-8 on
                        // Android.
                        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        try {
                            String line;
                            StringBuilder response_ = new StringBuilder();
                            while ((line = rd.readLine()) != null) {
                                response_.append(line);
                                response_.append('\n');
                            }
                            return response_.toString();
                        } finally {
                            conn.disconnect();
                            rd.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Starts a call through ACTION_CALL. Without the call permission startActivity throws
     * SecurityException, which is caught and shown to the user as a toast.
     */
    final void dialNumber(String msisdn) {
        try {
            Log.d("UssdCommand", "Making Call to Native: " + String.valueOf(msisdn));
            Uri uri = toTelUri(msisdn);
            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(callIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
            ToastUtil.show(getString(R.string.callPermissionException));
        }
    }

    /**
     * Adds "tel:" unless it is already there and escapes each '#' with Uri.encode, because in a
     * URI '#' starts a fragment and would cut the number off. Example: "*100#" becomes
     * "tel:*100%23".
     */
    private static Uri toTelUri(String numberCode) {
        String numberCode_ = "";
        if (!numberCode.startsWith("tel:")) {
            numberCode_ += "tel:";
        }
        for (char ch : numberCode.toCharArray()) {
            if (ch == '#') {
                numberCode_ += Uri.encode("#");
            } else {
                numberCode_ += ch;
            }
        }
        return Uri.parse(numberCode_);
    }
}
