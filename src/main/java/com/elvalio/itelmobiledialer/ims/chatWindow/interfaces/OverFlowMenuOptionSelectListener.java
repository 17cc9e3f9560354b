/*
 * Receives one selected option, drawn from an enum declaring a single value.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

public interface OverFlowMenuOptionSelectListener
{
	void onOptionSelected(OptionType type);

	enum OptionType
	{
		SEND_SMS_FROM_GROUP
	}
}
