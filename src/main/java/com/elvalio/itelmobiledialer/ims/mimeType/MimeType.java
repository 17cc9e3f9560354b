package com.elvalio.itelmobiledialer.ims.mimeType;

/**
 * What a chat message holds. The name is what the mime_type columns store.
 */
public enum MimeType {
    Text, Link, Image, Video, Audio, Document, GIF, Sticker, StaticSticker, CallRejectSticker,
    Location, LocationRequest, Contact, Deleted, System, Server, Dummy, Call, VideoCall
}
