/*
 * Completes login when the reply carries response code 200. It records the reply's from value on
 * the visitor, marks the visitor LOGGED_IN, stores the package id and starts the connection ping
 * timer. It then sends a vCard built from the visitor's email, name and phone.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.connection.ConnectionManager;
import com.elvalio.revechatsdk.message.LoginResponse;
import com.elvalio.revechatsdk.message.VCardMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.model.VCardData;
import com.elvalio.revechatsdk.state.LoginState;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public enum LoginResponseProcessor {

    INSTANCE;

    public final void processLoginResponse(LoginResponse msg) throws JSONException {

        // Any other response code is ignored, leaving the visitor's login state and the connection
        // untouched.
        if (msg.response == 200) {

            System.out.println("Received login response");
            VisitorHolder.visitor.from = msg.from;
            VisitorHolder.visitor.loginState = LoginState.LOGGED_IN;
            ClientInfo.INSTANCE.setPackageId(msg.pkgId);
            ConnectionManager.INSTANCE.createPingTimer(10L, TimeUnit.SECONDS);

            // The vCard is built only after the visitor is marked logged in, and it reads contact
            // details already held in VisitorHolder.
            VCardData vCardData = new VCardData();
            vCardData.email = VisitorHolder.visitor.email;
            vCardData.name = VisitorHolder.visitor.name;
            vCardData.phone = VisitorHolder.visitor.phone;

            VCardMessage vCardMessage = MessageFactory.INSTANCE.createVCARDMessage(vCardData);
            MessageSender.INSTANCE.send(vCardMessage);

            System.out.println("sent vcard message");

        }

    }

}
