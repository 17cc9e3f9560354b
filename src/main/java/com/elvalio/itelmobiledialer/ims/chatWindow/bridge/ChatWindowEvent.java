package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

/**
 * What ChatWindowBridge asks the open chat window to do.
 */
public enum ChatWindowEvent {
    Highlight,
    UnHighlight,
    ExitQuoteMode,
    HideBottomFragment,
    LocationRequestWithCheckingPermission
}
