package com.elvalio.itelmobiledialer.filetransfer;

/** The file offered for a peer-to-peer transfer: its name and its size in bytes. */
public final class FileInfo {
    public String fileName;
    public String fileSize;
}
