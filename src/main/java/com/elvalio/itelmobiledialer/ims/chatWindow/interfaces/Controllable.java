/*
 * Handles one request per call, chosen from the eight request kinds declared in the nested enum.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

public interface Controllable
{
	void onRequest(RequestType type);

	enum RequestType
	{
		HideBottomFragments,
		ShowEmojiKeyboard,
		ShowGif,
		ShowStickers,
		ShowBubbleToneStickers,
		ShowLocation,
		OpenOptionMenu,
		ExitQuoteMode
	}
}
