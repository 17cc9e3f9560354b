package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.view.View;

import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.stickers.StaticStickerFragment;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;

final class KeyboardOpenListener implements EmojIconActions.KeyboardListener {
	KeyboardOpenListener(ChatWindowActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onKeyboardOpen() {
		// The fragment container is collapsed only when the current fragment is neither a
		// sticker picker nor a StringCallback. Those stay open.
		if (!(activity.currentFragment instanceof StaticStickerFragment) && !(activity.currentFragment instanceof StringCallback)) {
			activity.closeFragment();
			activity.fragmentContainer.setVisibility(View.GONE);
		}
	}

	final ChatWindowActivity activity;
}
