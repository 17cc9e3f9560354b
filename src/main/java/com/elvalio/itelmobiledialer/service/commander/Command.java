/*
 * Names the commands that CommandDispatcher passes to its single listener.
 */
package com.elvalio.itelmobiledialer.service.commander;

public enum Command {
    SendUpdateInfoForCall
}
