package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.view.View;

import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.stickers.StickerFragment;

import hani.momanii.supernova_emoji_library.a.a;

final class ChatWindowActivity$17 implements a.a_2 {
	ChatWindowActivity$17(ChatWindowActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void a() {
		// The fragment container is collapsed only when the current fragment is neither a
		// StickerFragment nor a StringCallback. Those stay open.
		if (!(activity.currentFragment instanceof StickerFragment) && !(activity.currentFragment instanceof StringCallback)) {
			activity.closeFragment();
			activity.fragmentContainer.setVisibility(View.GONE);
		}
	}

	final ChatWindowActivity activity;
}
