/*
 * Four contact categories: all, app, favorite, and app-for-forward.
 */
package com.elvalio.itelmobiledialer.phonebook;

public enum ContactType {

    ALL,
    APP,
    FAVORITE,
    APP_FOR_FORWARD

}
