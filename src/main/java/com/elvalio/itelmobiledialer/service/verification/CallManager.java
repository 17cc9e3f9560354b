/*
 * Runs a two-step phone or email verification exchange with the signalling server over UDP. Local
 * broadcasts arrive at verificationReceiver, which starts a worker thread that fills the shared
 * ChatApi state, builds a type-length-value packet and sends it through sipProvider. Each send
 * also starts a FetchStatusTask that resends while state.status stays -1. Replies come back
 * through processResponse, which either answers a nonce with a signed request or, on status 0 or
 * 1, stops the poller and broadcasts the result once. The context must be a DialerService and
 * sipProvider must be set before any request is sent.
 */
package com.elvalio.itelmobiledialer.service.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteDigest;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.net.DatagramPacket;

public final class CallManager {

    /**
     * Shared by the sender threads, the poller and processResponse; each new request replaces it
     * with a fresh object, so replies and resends refer to the latest request.
     */
    ChatApi state;

    /**
     * Must be assigned before a request arrives; every packet here goes out through its sendPacket
     * to its serverAddress.
     */
    public SIPProvider sipProvider;

    public TagLogger logger;

    public Context context;

    public CallManager(Context context) {
        logger = new TagLogger("PhoneVerify");
        logger.log( "PhoneEmailVerificationHelper");

        this.context = context;
    }

    /**
     * Actions other than the two verification actions fall through both branches and are ignored.
     */
    public BroadcastReceiver verificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.log( "phoneAndEmailVerificationReceiver > onReceive : action=" +action);
            int requestType = intent.getIntExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 0); // 0 mobile verification,  1 email verification
            if("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION".equals(action)){
                String target = "";
                if(requestType == 0){
                    target = intent.getStringExtra("PHONE_TO_VERIFY");
                }
                else{
                    target = intent.getStringExtra("EMAIL_TO_VERIFY");
                }
                // The request runs on a new thread because onReceive for a local broadcast runs on
                // the main thread, where Android forbids network I/O.
                Thread newThread = new Thread(new SendRequestTask(target, requestType));
                newThread.start();
            }
            else if("PHONE_OR_EMAIL_VERIFICATION_SECOND_ACTION".equals(action)){
                String target = "";
                if(requestType == 0){
                    target = intent.getStringExtra("PHONE_TO_VERIFY");
                }
                else{
                    target = intent.getStringExtra("EMAIL_TO_VERIFY");
                }
                // The second step needs the nonce handed out with the first step's status
                // broadcast, together with the code to check.
                String nonce = intent.getStringExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE");
                String code = intent.getStringExtra("PHONE_OR_EMAIL_VERIFICATION_CODE");
                Thread newThread = new Thread(new SendCodeTask(target, nonce, code, requestType));
                newThread.start();
            }
        }
    };


    /**
     * Carries the first-step arguments onto a worker thread.
     */
    public final class SendRequestTask implements Runnable {
        String target;
        int requestType;
        public SendRequestTask(String target, int requestType){
            this.target = target;
            this.requestType = requestType;
        }

        @Override
        public final void run() {
            sendVerificationRequest(target, requestType);
        }
    }

    /**
     * Carries the second-step arguments, including nonce and code, onto a worker thread.
     */
    public final class SendCodeTask implements Runnable {
        String target;
        String nonce;
        String code;
        int requestType;

        public SendCodeTask(String target, String nonce, String code, int requestType){
            this.target = target;
            this.nonce = nonce;
            this.code = code;
            this.requestType = requestType;
        }

        @Override
        public final void run() {
            sendVerificationCodeRequest(target, nonce, code, requestType);
        }
    }

    /**
     * Starts step 1: records the target in a fresh state, sends the nonce request and restarts the
     * poller. Any exception, including an index error from an overlong caller id in the 1000-byte
     * buffer, is only printed.
     */
    private void sendVerificationRequest(String phone, int requestType){
        logger.log( "sendVerificationRequest");
        try {
            state = new ChatApi();
            state.target = phone;
            state.step = 1;
            state.requestType = requestType;

            Log.v("SignupManager", "sendPhoneVerificationRequest");
            byte []buffer = new byte[1000];
            int bytesRead = buildNonceRequest(buffer);

            // The returned count is the packet length, so only the filled part of the 1000-byte
            // buffer is sent.
            DatagramPacket packet = new DatagramPacket(buffer,bytesRead);
            packet.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(packet);

            // A poller from an earlier request is marked finished before it is interrupted, so
            // when it wakes it leaves its loop without broadcasting FAILED_ACTION.
            if (fetchTask != null) {
                fetchTask.finished = true;
                thread.interrupt();
            }
            fetchTask = new FetchStatusTask();
            thread = new Thread(fetchTask);
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the first packet: a 4-byte header of packet type and total length, then one attribute
     * holding the caller id. Each attribute is a 2-byte type and a 2-byte length whose high byte
     * is written as 0, so values must stay under 256 bytes. For a 5-byte caller id the packet is 4
     * + 4 + 5 = 13 bytes.
     */
    public final int buildNonceRequest(byte[] buffer) {
        logger.log( "buildPacketForVerificationNonceRequest");
        int offset = 0;
        buffer[offset++] = 0;
        buffer[offset++] = 0x2D;// Data type
        offset += 2; // Length placeholder


        buffer[offset++] = 0;
        buffer[offset++] = 1;// id
        // getBytes uses the platform default charset, UTF-8 on Android, so the length written
        // counts bytes, not characters.
        byte [] idBytes = ((DialerService)context).getCallerId().getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) idBytes.length;
        for(int i=0; i<idBytes.length; i++)
        {
            buffer[offset++] = idBytes[i];
        }

        int packetLength = offset;

        // The total includes the header and is stored big-endian; for 13 bytes this writes 0x00
        // then 0x0D, the layout processResponse reads back from replies.
        buffer[2] = (byte) (( packetLength >> 8) & 0x00ff);
        buffer[3] = (byte) (packetLength);

        return packetLength;
    }


    /**
     * Starts step 2 like step 1, but also keeps nonce and code in the state so the poller can
     * rebuild the same packet on each resend.
     */
    private void sendVerificationCodeRequest(String target, String nonce, String code, int requestType){
        logger.log( "sendVerificationCodeRequest");
        try {

            state = new ChatApi();
            state.target = target;
            state.step = 2;
            state.requestType = requestType;

            state.nonce = nonce;
            state.code = code;


            Log.v("SignupManager", "sendPhoneVerificationCodeRequest: " + nonce);

            byte[] buffer = new byte[1000];
            int bytesRead = buildVerificationCodeRequest(buffer, nonce,target, code, requestType);

            DatagramPacket packet = new DatagramPacket(buffer, bytesRead);
            packet.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(packet);


            if (fetchTask != null) {
                fetchTask.finished = true;
                thread.interrupt();
            }
            fetchTask = new FetchStatusTask();
            thread = new Thread(fetchTask);
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the step-2 packet: the same header as buildNonceRequest, then the caller id, nonce,
     * signature, target and code as type-length-value attributes. The target and code attribute
     * types depend on whether requestType is 0 (phone) or anything else (email).
     */
    public final int buildVerificationCodeRequest(byte[] buffer, String nonce, String phone, String code, int requestType) {
        logger.log( "buildPacketForVerificationCodeRequest");
        int offset = 0;
        buffer[offset++] = 0;
        buffer[offset++] = 0x2F;// Data type
        offset += 2; // Length placeholder


        buffer[offset++] = 0;
        buffer[offset++] = 1;// id
        byte [] idBytes = ((DialerService)context).getCallerId().getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) idBytes.length;
        for(int i=0; i<idBytes.length; i++)
        {
            buffer[offset++] = idBytes[i];
        }



        buffer[offset++] = 0;
        buffer[offset++] = 5;// Nonce
        byte [] nonceBytes = nonce.getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) nonceBytes.length;

        for(int i=0; i<nonceBytes.length; i++)
        {
            buffer[offset++] = nonceBytes[i];
        }


        buffer[offset++] = 0;
        buffer[offset++] = 2;// SIGN

        ByteArray shaString = new ByteArray(100);
        ByteArray stringToSign = new ByteArray(100);
        // The digest input is nonce, caller id and password concatenated in that order; changing
        // the order changes the signature, and buildVerificationRequest signs the same way.
        stringToSign.append(nonce).append(((DialerService)context).getCallerId()).append(((DialerService)context).getPassword());

        ByteDigest.computeDigest(shaString,stringToSign);
        byte[] shaBytes = shaString.getBytes();

        buffer[offset++] = 0;
        buffer[offset++] = (byte) shaBytes.length;//length
        for(int i=0; i<shaBytes.length; i++)
        {
            buffer[offset++] = shaBytes[i];

        }



        // Only requestType 0 selects the phone types; every other value, not just 1, selects the
        // email ones.
        if(requestType == 0)
        {
            buffer[offset++] = 0;// MobileNumber
            buffer[offset++] = 39;
        }
        else
        {
            buffer[offset++] = 0;// Email id
            buffer[offset++] = 38;
        }

        byte [] targetBytes = phone.getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) (targetBytes.length);

        for(int i=0; i<targetBytes.length; i++)
        {
            buffer[offset++] = targetBytes[i];
        }


        if(requestType == 0)
        {
            buffer[offset++] = 0;// VerificationCode
            buffer[offset++] = 41;
        }
        else
        {
            buffer[offset++] = 0;// VerificationCode
            buffer[offset++] = 40;
        }

        byte[] codeBytes = code.getBytes();

        buffer[offset++] = 0;
        buffer[offset++] = (byte)codeBytes.length;//length
        for(int i=0; i<codeBytes.length; i++)
        {
            buffer[offset++] = codeBytes[i];
        }

        // The length is patched into bytes 2 and 3 only now, once every attribute has been
        // written.
        int packetLength = offset;
        buffer[2] = (byte) (( packetLength >> 8) & 0x00ff);
        buffer[3] = (byte) (packetLength);
        return packetLength;
    }

    /**
     * Polls the shared state every 2 seconds and resends the current step's packet while no status
     * has arrived. It sends at most five resends and stops right after the fifth without waiting
     * again. If nothing marked it finished by then, it broadcasts FAILED_ACTION.
     */
    final class FetchStatusTask implements Runnable {
        /**
         * Set from other threads by a newer request or by a final reply; volatile so this polling
         * thread sees the write.
         */
        public volatile boolean finished;

        @Override
        public final void run() {
            int loop = 1;
            int count = 0;
            while (loop != 0 && count < 5) {
                try {
                    Thread.sleep(2000);
                    // A status other than -1 ends the loop; when processResponse did not also set
                    // finished, as for a status other than 0 or 1, FAILED_ACTION follows.
                    if(state.status == -1){
                        count++;
                        // Step 1 resends the nonce request; step 2 rebuilds the code request from
                        // the values kept in state.
                        if(state.step == 1){

                            Log.v("SignupManager", "FetchMissingPhoneVerificationStatus type 1");
                            byte []buffer = new byte[1000];
                            int bytesRead = buildNonceRequest(buffer);

                            DatagramPacket packet = new DatagramPacket(buffer,bytesRead);
                            packet.setSocketAddress(sipProvider.serverAddress);
                            sipProvider.sendPacket(packet);
                        }else if(state.step == 2){

                            Log.v("SignupManager", "FetchMissingPhoneVerificationStatus type 2");

                            byte[] buffer = new byte[1000];
                            int bytesRead = buildVerificationCodeRequest(buffer, state.nonce,state.target, state.code, state.requestType);

                            DatagramPacket packet = new DatagramPacket(buffer, bytesRead);
                            packet.setSocketAddress(sipProvider.serverAddress);
                            sipProvider.sendPacket(packet);
                        }
                    }
                    else
                    {
                        loop = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt comes from a newer request or a final reply, and both set
                    // finished before interrupting, so no failure is broadcast.
                    loop = 0;
                }
            }
            // Reached after five unanswered resends, after a status that processResponse did not
            // treat as final, or after an interrupt.
            if (!finished) {
                Intent intent = new Intent("FAILED_ACTION");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Thread and task of the current poller; replaced together on each send and used by
     * processResponse to stop it.
     */
    Thread thread;
    FetchStatusTask fetchTask;



    /**
     * Parses a reply with the layout the builders write: bytes 0-1 are skipped, bytes 2-3 give the
     * big-endian total length, then type-length-value attributes follow. Only type 5 (nonce) and
     * type 3 (status) are read, and other types are skipped by their length. The result then
     * drives either the signed follow-up or the final broadcast.
     */
    public final void processResponse(byte[] data) {
        logger.log( "processPhoneVerificationResponse");

        String nonce = null;
        int status = -1;
        // content parsing here
        int offset = 2;

        // Data shorter than 4 bytes cannot hold the header; it is dropped and the state is left
        // unchanged.
        if (data == null || data.length < 4) {
            return;
        }

        int length = data[offset++] & 0xff; //length
        length = (data[offset++] &0xff)| length << 8;
        // A declared length larger than the data is clamped, so the bounds checks below compare
        // against the real array size.
        if (length > data.length) {
            length = data.length;
        }
        while (offset < length) {
            // Fewer than 4 remaining bytes cannot hold an attribute's type and length, so trailing
            // bytes are ignored.
            if (offset + 4 > length) {
                break;
            }
            int type = data[offset++] & 0xff; //type
            type = (data[offset++] & 0xff)| type << 8;

            int typeLength = data[offset++] & 0xff; //length
            typeLength = (data[offset++] & 0xff)| typeLength << 8;

            // A value running past the packet ends parsing; attributes read before it are still
            // acted on.
            if (offset + typeLength > length) {
                break;
            }

            switch (type) {

                // The nonce is kept locally to choose the reply below, and in state, from which
                // the first-step status broadcast takes it.
                case 5: { // nonce
                    if(typeLength > 0){
                        ByteArray byteArray = new ByteArray(data, offset, typeLength);
                        offset += typeLength;
                        Log.v("SignupManager", "PASSWORD_NONCE: " + byteArray.toString());

                        nonce = byteArray.toString();
                        state.nonce = nonce;
                    }
                    break;
                }
                case 3: { // status
                    if(typeLength > 0 && offset + 2 <= length)
                    {
                        // Status is a big-endian 2-byte value; bytes 0x00 0x01 give status 1.
                        status = (data[offset++] &0xff | 0 << 8);
                        status = (data[offset++] &0xff) | status << 8;
                        Log.v("SignupManager", "Verification STATUS: " + status);
                    }
                    break;
                }

                default: {
                    offset += typeLength;
                    break;
                }
            }

        }

        // Storing the status here is what stops the poller at its next check, so a result that is
        // reported below marks the poller finished first.
        if (status != -1) {
            if (nonce == null && (status == 0 || status == 1)) {
                fetchTask.finished = true;
            }
            state.status = status;
        }

        // A nonce without a status answers the nonce request, so the client replies with a signed
        // request carrying the nonce, target and app identity. The poller keeps running because
        // status is still -1.
        if(nonce != null && status == -1)
        {
            byte []buffer = new byte[1000];
            int bytesRead = buildVerificationRequest(buffer, nonce, state.target, state.requestType);

            DatagramPacket packet = new DatagramPacket(buffer,bytesRead);
            packet.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(packet);
        }
        else if(nonce == null && status == 1){

            // Status 1 without a nonce is final: the poller is stopped and the result is broadcast
            // for the step in progress.
            fetchTask.finished = true;
            thread.interrupt();
            // done limits the broadcast to one per request, so a repeated reply is not reported
            // twice; a new request starts with a fresh state where done is false.
            if(!state.done){

                if(state.step == 1)
                {
                    Intent intent = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");
                    if(state.requestType == 0){
                        intent.putExtra("PHONE_TO_VERIFY", state.target);
                    }
                    else{
                        intent.putExtra("EMAIL_TO_VERIFY", state.target);
                    }
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS", state.status);
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE", state.nonce);
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
                    LocalBroadcastManager.getInstance(((DialerService) context).getApplicationContext()).sendBroadcast(intent);
                }
                else if(state.step == 2)
                {
                    Intent intent = new Intent("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");
                    if(state.requestType == 0){
                        intent.putExtra("PHONE_TO_VERIFY", state.target);
                    }
                    else{
                        intent.putExtra("EMAIL_TO_VERIFY", state.target);
                    }
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS", state.status);
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
                    LocalBroadcastManager.getInstance(((DialerService) context).getApplicationContext()).sendBroadcast(intent);
                }
            }

            state.done = true;
        }
        else if(nonce == null && status == 0){

            // Status 0 is handled like status 1, except that the first-step broadcast carries no
            // nonce.
            fetchTask.finished = true;
            thread.interrupt();
            if(!state.done){

                if(state.step == 1)
                {
                    Intent intent = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");
                    if(state.requestType == 0){
                        intent.putExtra("PHONE_TO_VERIFY", state.target);
                    }
                    else{
                        intent.putExtra("EMAIL_TO_VERIFY", state.target);
                    }
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS", state.status);
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
                    LocalBroadcastManager.getInstance(((DialerService) context).getApplicationContext()).sendBroadcast(intent);
                }
                else if(state.step == 2)
                {
                    Intent intent = new Intent("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");
                    if(state.requestType == 0){
                        intent.putExtra("PHONE_TO_VERIFY", state.target);
                    }
                    else{
                        intent.putExtra("EMAIL_TO_VERIFY", state.target);
                    }

                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS", state.status);
                    intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", state.requestType);
                    LocalBroadcastManager.getInstance(((DialerService) context).getApplicationContext()).sendBroadcast(intent);
                }

            }

            state.done = true;
        }



    }

    /**
     * Builds the signed step-1 follow-up sent once the server's nonce arrives. It reuses the nonce
     * request's packet type 0x2D and adds the nonce, the same digest as the step-2 packet, the
     * target and the app identity from getOpCode.
     */
    private int buildVerificationRequest(byte[] buffer, String nonce, String phone, int requestType) {
        logger.log( "buildPacketForVerificationRequest");
        int offset = 0;
        buffer[offset++] = 0;
        buffer[offset++] = 0x2D;// Data type
        offset += 2; // Length placeholder

        buffer[offset++] = 0;
        buffer[offset++] = 1;// SERVICE ID
        byte [] idBytes = ((DialerService)context).getCallerId().getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) idBytes.length;
        for(int i=0; i<idBytes.length; i++)
        {
            buffer[offset++] = idBytes[i];
        }



        buffer[offset++] = 0;
        buffer[offset++] = 5;// Nonce
        byte [] nonceBytes = nonce.getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) nonceBytes.length;

        for(int i=0; i<nonceBytes.length; i++)
        {
            buffer[offset++] = nonceBytes[i];
        }


        buffer[offset++] = 0;
        buffer[offset++] = 2;// SIGN

        ByteArray shaString = new ByteArray(100);
        ByteArray stringToSign = new ByteArray(100);
        stringToSign.append(nonce).append(((DialerService)context).getCallerId()).append(((DialerService)context).getPassword());

        ByteDigest.computeDigest(shaString,stringToSign);
        byte[] shaBytes = shaString.getBytes();

        buffer[offset++] = 0;
        buffer[offset++] = (byte)(shaBytes.length);//length
        for(int i=0; i<shaBytes.length; i++)
        {
            buffer[offset++] = shaBytes[i];

        }

        if(requestType == 0)
        {
            buffer[offset++] = 0;// MobileNumber
            buffer[offset++] = 39;
        }
        else
        {
            buffer[offset++] = 0;// EmailId
            buffer[offset++] = 38;
        }
        byte [] targetBytes = phone.getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = (byte) (targetBytes.length);
        for(int i=0; i<targetBytes.length; i++)
        {
            buffer[offset++] = targetBytes[i];
        }

        // The app identity attribute closes the packet; like every other value, only its low
        // length byte is written.
        byte[] appIdBytes = ((DialerService) context).getOpCode().getBytes();
        buffer[offset++] = 0;
        buffer[offset++] = 4;// APP IDENTITY
        buffer[offset++] = 0;
        buffer[offset++] = (byte)appIdBytes.length;//length
        for(int i=0; i<appIdBytes.length; i++)
        {
            buffer[offset++] = appIdBytes[i];
        }


        int packetLength = offset;
        buffer[2] = (byte) ((packetLength >> 8) & 0x00ff);
        buffer[3] = (byte) (packetLength);
        return packetLength;
    }
    
} // end of class CallManager
