/*
 * One document row holding a name, size, date string and path, ordered by name without regard to
 * case.
 */
package com.elvalio.revechatsdk.filepicker;

public final class FileItem implements Comparable {

    String path;
    private String iconName;
    String name;
    long size;
    String date;


    public FileItem(String name, long size, String date, String path, String iconName) {
        this.name = name;
        this.size = size;
        this.date = date;
        this.path = path;
        this.iconName = iconName;
    }

    @Override
    public int compareTo(Object o) {

        FileItem file = (FileItem) o;
        // The comparison ignores case, so A.pdf sorts before b.txt. A null name on this item
        // throws IllegalArgumentException, and a null name on the other item throws
        // NullPointerException.
        if (this.name != null)
            return this.name.toLowerCase().compareTo(file.name.toLowerCase());
        else
            throw new IllegalArgumentException();
    }

}
