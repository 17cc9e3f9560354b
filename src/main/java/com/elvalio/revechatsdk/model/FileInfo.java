/*
 * Mutable record of one file's type, URL, thumbnail, name and path.
 */
package com.elvalio.revechatsdk.model;

public final class FileInfo {
    public String type;
    public String url;
    public String thumb;
    public String name;
    public String path;
}
