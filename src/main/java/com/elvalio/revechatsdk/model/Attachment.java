/*
 * Plain data holder for a file's remote URL, local path and name.
 */
package com.elvalio.revechatsdk.model;

public final class Attachment {
    public String url;
    public String path;
    public String name;

    public Attachment() {
    }
}
