/*
 * Plain holder for a shared contact's name, number and picture. All fields are public, and
 * toString prints all three.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.graphics.Bitmap;

public final class ContactMessage {
    public String name;
    public String number;
    public Bitmap imageBitmap;

    @Override
    public String toString() {
        return "ContactMessage{" +
                "name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", imageBitmap=" + imageBitmap +
                '}';
    }
}
