/*
 * Maps the chat SDK's resource names onto the host app's generated R class, with one nested holder
 * per resource type: view ids, strings, layouts, drawables, colors and menus. Each field equals
 * the R field of the same name, so the R import here is what ties these ids to the host package.
 * IncomingCallFragment reaches its layout, views, texts and icons through these holders. Renaming
 * or removing a resource in the host app therefore breaks compilation here rather than failing at
 * run time. Every field is an int resource id, to be resolved through a Context or Resources
 * before use.
 */
package com.elvalio.revechatsdk;

import com.countrycom.bubbletone.R;

/**
 * The SDK's resource ids, pointing at the host app's R, where the SDK's resources are linked.
 */
public final class AppResources {
    /**
     * View ids for findViewById. An id name gets one value across the whole app, so a host layout
     * using the same name shares that value. Lookups should start from the SDK view's own root, as
     * IncomingCallFragment does with rootView. For example,
     * rootView.findViewById(Ids.img_call_end) searches only the inflated call-receiver layout, and
     * returns null if that layout lacks the id.
     */
    public static final class Ids {
        /**
         * Entries are in alphabetical order of the resource name, not grouped by layout or screen.
         */
        public static final int action_attach = R.id.action_attach;
        public static final int action_clear_all = R.id.action_clear_all;
        public static final int action_close = R.id.action_close;
        public static final int action_video_call = R.id.action_video_call;
        public static final int action_voice_call = R.id.action_voice_call;
        public static final int activity_main = R.id.activity_main;
        public static final int attachDocument = R.id.attachDocument;
        public static final int attachFromCamera = R.id.attachFromCamera;
        public static final int attachFromGallery = R.id.attachFromGallery;
        public static final int browseFiles = R.id.browseFiles;
        public static final int buttonNo = R.id.buttonNo;
        public static final int buttonSend = R.id.buttonSend;
        public static final int buttonYes = R.id.buttonYes;
        public static final int chatPic = R.id.chatPic;
        /**
         * Generic names such as container, imageView, progressBar, size and toolbar get the same
         * int as any host view id of that name. A search from a root that holds both kinds of view
         * returns whichever match comes first in the tree.
         */
        public static final int container = R.id.container;
        public static final int coverView = R.id.coverView;
        public static final int dateView = R.id.dateView;
        public static final int docDate = R.id.docDate;
        public static final int docImageView = R.id.docImageView;
        public static final int docListView = R.id.docListView;
        public static final int docName = R.id.docName;
        public static final int docSize = R.id.docSize;
        public static final int downloadLayout = R.id.downloadLayout;
        public static final int editTextEmail = R.id.editTextEmail;
        public static final int editTextMessage = R.id.editTextMessage;
        public static final int editTextName = R.id.editTextName;
        public static final int editTextSubject = R.id.editTextSubject;
        public static final int enterMessage = R.id.enterMessage;
        public static final int errorAction = R.id.errorAction;
        public static final int error_layout = R.id.error_layout;
        public static final int error_message = R.id.error_message;
        public static final int glview_call = R.id.glview_call;
        public static final int imageView = R.id.imageView;
        /**
         * img_call_accept, img_call_end, text_call_type and text_caller_name must all exist in
         * revechatsdk_fragment_call_receiver, because IncomingCallFragment calls methods on each
         * lookup without a null check.
         */
        public static final int img_call_accept = R.id.img_call_accept;
        public static final int img_call_end = R.id.img_call_end;
        /**
         * img_end_call and img_call_end are two different ids; the incoming-call screen uses
         * img_call_end.
         */
        public static final int img_end_call = R.id.img_end_call;
        public static final int img_mic = R.id.img_mic;
        public static final int img_speaker = R.id.img_speaker;
        public static final int layout_typing = R.id.layout_typing;
        public static final int mapView = R.id.mapView;
        public static final int messageView = R.id.messageView;
        public static final int my_toolbar = R.id.my_toolbar;
        public static final int nameView = R.id.nameView;
        public static final int parentLayout = R.id.parentLayout;
        public static final int pipView_call = R.id.pipView_call;
        public static final int progressBar = R.id.progressBar;
        public static final int progressLayout = R.id.progressLayout;
        public static final int progressLoading = R.id.progressLoading;
        public static final int ratingBar = R.id.ratingBar;
        public static final int recordFromCamera = R.id.recordFromCamera;
        public static final int recyclerView = R.id.recyclerView;
        public static final int reveal_items = R.id.reveal_items;
        public static final int sendLayout = R.id.sendLayout;
        public static final int sendMessage = R.id.sendMessage;
        public static final int size = R.id.size;
        public static final int startChat = R.id.startChat;
        public static final int startChatLayout = R.id.startChatLayout;
        public static final int textMessageContent = R.id.textMessageContent;
        public static final int textTitleContent = R.id.textTitleContent;
        public static final int text_call_duration = R.id.text_call_duration;
        public static final int text_call_status = R.id.text_call_status;
        public static final int text_call_type = R.id.text_call_type;
        public static final int text_caller_name = R.id.text_caller_name;
        public static final int timeView = R.id.timeView;
        public static final int toolbar = R.id.toolbar;
        public static final int welcomeMessage = R.id.welcomeMessage;
    }

    /**
     * String resource ids, not text: pass them to getString or to setText(int).
     * IncomingCallFragment turns revechatsdk_video_call_started into text with getString and saves
     * that text. The chat history therefore keeps the words in the language active when the call
     * was accepted, not the id. The revechatsdk_ prefix keeps these names apart from the host's
     * strings in the shared R.
     */
    public static final class Strings {
        public static final int revechatsdk_agent_join_chat = R.string.revechatsdk_agent_join_chat;
        public static final int revechatsdk_agent_typing = R.string.revechatsdk_agent_typing;
        public static final int revechatsdk_app_name = R.string.revechatsdk_app_name;
        public static final int revechatsdk_btn_ok = R.string.revechatsdk_btn_ok;
        public static final int revechatsdk_cancel = R.string.revechatsdk_cancel;
        public static final int revechatsdk_clear_chat = R.string.revechatsdk_clear_chat;
        public static final int revechatsdk_close_chat = R.string.revechatsdk_close_chat;
        public static final int revechatsdk_connection_problem = R.string.revechatsdk_connection_problem;
        public static final int revechatsdk_doc = R.string.revechatsdk_doc;
        public static final int revechatsdk_doc_receive = R.string.revechatsdk_doc_receive;
        public static final int revechatsdk_doc_received = R.string.revechatsdk_doc_received;
        public static final int revechatsdk_field_blank = R.string.revechatsdk_field_blank;
        public static final int revechatsdk_field_email = R.string.revechatsdk_field_email;
        public static final int revechatsdk_header_offline_window = R.string.revechatsdk_header_offline_window;
        public static final int revechatsdk_header_offline_window_decline = R.string.revechatsdk_header_offline_window_decline;
        public static final int revechatsdk_images = R.string.revechatsdk_images;
        public static final int revechatsdk_images_receive = R.string.revechatsdk_images_receive;
        public static final int revechatsdk_incoming_video_call = R.string.revechatsdk_incoming_video_call;
        public static final int revechatsdk_incoming_voice_call = R.string.revechatsdk_incoming_voice_call;
        public static final int revechatsdk_invalid_file = R.string.revechatsdk_invalid_file;
        public static final int revechatsdk_large_file = R.string.revechatsdk_large_file;
        public static final int revechatsdk_location_folder = R.string.revechatsdk_location_folder;
        public static final int revechatsdk_location_received = R.string.revechatsdk_location_received;
        public static final int revechatsdk_msg_clear_all_chat = R.string.revechatsdk_msg_clear_all_chat;
        public static final int revechatsdk_msg_close_chat = R.string.revechatsdk_msg_close_chat;
        public static final int revechatsdk_msg_sent = R.string.revechatsdk_msg_sent;
        public static final int revechatsdk_no_internet = R.string.revechatsdk_no_internet;
        public static final int revechatsdk_no_text_clear_messages = R.string.revechatsdk_no_text_clear_messages;
        public static final int revechatsdk_reconnect = R.string.revechatsdk_reconnect;
        public static final int revechatsdk_reconnecting = R.string.revechatsdk_reconnecting;
        public static final int revechatsdk_retry = R.string.revechatsdk_retry;
        public static final int revechatsdk_thumb = R.string.revechatsdk_thumb;
        public static final int revechatsdk_title_chat_window = R.string.revechatsdk_title_chat_window;
        public static final int revechatsdk_title_feedback_window = R.string.revechatsdk_title_feedback_window;
        public static final int revechatsdk_title_offline_window = R.string.revechatsdk_title_offline_window;
        public static final int revechatsdk_today = R.string.revechatsdk_today;
        public static final int revechatsdk_txt_clear = R.string.revechatsdk_txt_clear;
        public static final int revechatsdk_uploading = R.string.revechatsdk_uploading;
        public static final int revechatsdk_video_call_ended = R.string.revechatsdk_video_call_ended;
        public static final int revechatsdk_video_call_started = R.string.revechatsdk_video_call_started;
        public static final int revechatsdk_voice_call_ended = R.string.revechatsdk_voice_call_ended;
        public static final int revechatsdk_voice_call_started = R.string.revechatsdk_voice_call_started;
        public static final int revechatsdk_welcome_message = R.string.revechatsdk_welcome_message;
        public static final int revechatsdk_yesterday = R.string.revechatsdk_yesterday;
        public static final int revechatsdk_you_left_chat = R.string.revechatsdk_you_left_chat;
    }

    /**
     * Layout ids for LayoutInflater.inflate or setContentView. IncomingCallFragment inflates
     * revechatsdk_fragment_call_receiver into its container with attachToRoot false, leaving the
     * fragment manager to add the view.
     */
    public static final class Layouts {
        public static final int revechatsdk_activity_chat = R.layout.revechatsdk_activity_chat;
        public static final int revechatsdk_activity_file_picker = R.layout.revechatsdk_activity_file_picker;
        public static final int revechatsdk_dialog_confirmation = R.layout.revechatsdk_dialog_confirmation;
        public static final int revechatsdk_fragment_call_receiver = R.layout.revechatsdk_fragment_call_receiver;
        public static final int revechatsdk_fragment_chat = R.layout.revechatsdk_fragment_chat;
        public static final int revechatsdk_fragment_image_view = R.layout.revechatsdk_fragment_image_view;
        public static final int revechatsdk_fragment_offline_msg = R.layout.revechatsdk_fragment_offline_msg;
        public static final int revechatsdk_fragment_rating_bar = R.layout.revechatsdk_fragment_rating_bar;
        public static final int revechatsdk_fragment_start = R.layout.revechatsdk_fragment_start;
        public static final int revechatsdk_fragment_video_call = R.layout.revechatsdk_fragment_video_call;
        public static final int revechatsdk_fragment_voice_call = R.layout.revechatsdk_fragment_voice_call;
        public static final int revechatsdk_row_chat_agent_status = R.layout.revechatsdk_row_chat_agent_status;
        public static final int revechatsdk_row_chat_doc_message = R.layout.revechatsdk_row_chat_doc_message;
        public static final int revechatsdk_row_chat_doc_receive = R.layout.revechatsdk_row_chat_doc_receive;
        public static final int revechatsdk_row_chat_image_message = R.layout.revechatsdk_row_chat_image_message;
        public static final int revechatsdk_row_chat_image_receive = R.layout.revechatsdk_row_chat_image_receive;
        public static final int revechatsdk_row_chat_incoming_message = R.layout.revechatsdk_row_chat_incoming_message;
        public static final int revechatsdk_row_chat_location_message = R.layout.revechatsdk_row_chat_location_message;
        public static final int revechatsdk_row_chat_outgoing_message = R.layout.revechatsdk_row_chat_outgoing_message;
        public static final int revechatsdk_row_chat_re_incoming_message = R.layout.revechatsdk_row_chat_re_incoming_message;
        public static final int revechatsdk_row_chat_re_outgoing_message = R.layout.revechatsdk_row_chat_re_outgoing_message;
        public static final int revechatsdk_row_chat_typing_notification = R.layout.revechatsdk_row_chat_typing_notification;
        public static final int revechatsdk_row_document_view = R.layout.revechatsdk_row_document_view;
    }

    /**
     * Drawable ids for setImageResource and similar calls. IncomingCallFragment shows
     * revechatsdk_btn_accept_voice_call_normal when the call type is voice and
     * revechatsdk_btn_accept_video_call_normal when it is video, matched case-insensitively. For
     * any other type the button keeps the layout's own image.
     */
    public static final class Drawables {
        public static final int revechatsdk_btn_accept_video_call_normal = R.drawable.revechatsdk_btn_accept_video_call_normal;
        public static final int revechatsdk_btn_accept_voice_call_normal = R.drawable.revechatsdk_btn_accept_voice_call_normal;
        public static final int revechatsdk_document = R.drawable.revechatsdk_document;
        public static final int revechatsdk_ic_support_img_missing = R.drawable.revechatsdk_ic_support_img_missing;
        public static final int revechatsdk_ic_type_doc = R.drawable.revechatsdk_ic_type_doc;
        public static final int revechatsdk_ic_type_pdf = R.drawable.revechatsdk_ic_type_pdf;
        public static final int revechatsdk_ic_type_txt = R.drawable.revechatsdk_ic_type_txt;
        /**
         * The loudspeaker and mute icons each come as an on and an off drawable with matching
         * names.
         */
        public static final int revechatsdk_loudspeaker_off = R.drawable.revechatsdk_loudspeaker_off;
        public static final int revechatsdk_loudspeaker_on = R.drawable.revechatsdk_loudspeaker_on;
        public static final int revechatsdk_mute_off = R.drawable.revechatsdk_mute_off;
        public static final int revechatsdk_mute_on = R.drawable.revechatsdk_mute_on;
        public static final int revechatsdk_notification_icon = R.drawable.revechatsdk_notification_icon;
    }

    /**
     * Color resource ids, not ARGB values. Passing one straight to a setter that expects a color,
     * such as setBackgroundColor, paints a wrong color with no error. Resolve it first with
     * ContextCompat.getColor or Resources.getColor.
     */
    public static final class Colors {
        public static final int revechatsdk_colorPrimary = R.color.revechatsdk_colorPrimary;
        public static final int revechatsdk_colorPrimaryDark = R.color.revechatsdk_colorPrimaryDark;
    }

    /**
     * Menu resource ids for MenuInflater.inflate. They name whole menus; the items inside a menu
     * are looked up by their own ids.
     */
    public static final class Menus {
        public static final int revechatsdk_menu_chat = R.menu.revechatsdk_menu_chat;
        public static final int revechatsdk_menu_close = R.menu.revechatsdk_menu_close;
    }
}
