package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer for the switch's text and binary packets: the bytes stand in
 * arr[offset .. offset + length). Text goes in and out as UTF-8.
 */
public final class ByteArray implements java.io.Serializable {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(100);
    }

    public ByteArray(int capacity) {
        arr = new byte[Math.max(capacity, 1)];
    }

    public ByteArray(String text) {
        this(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public ByteArray(ByteArray other) {
        this(other.getBytes());
    }

    /** Wraps part of a received packet without copying it. */
    public ByteArray(byte[] bytes, int offset, int length) {
        arr = bytes;
        this.offset = offset;
        this.length = length;
    }

    private void ensure(int more) {
        if (offset + length + more > arr.length) {
            byte[] grown = new byte[Math.max(arr.length * 2, length + more + 16)];
            System.arraycopy(arr, offset, grown, 0, length);
            arr = grown;
            offset = 0;
        }
    }

    public ByteArray append(byte[] bytes, int from, int count) {
        ensure(count);
        System.arraycopy(bytes, from, arr, offset + length, count);
        length += count;
        return this;
    }

    public ByteArray append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, other.offset, other.length);
    }

    /** Appends the first count bytes of other (all of it where count is out of range). */
    public ByteArray append(ByteArray other, int count) {
        return append(other.arr, other.offset, count < 0 || count > other.length ? other.length : count);
    }

    public ByteArray append(String text) {
        return append(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray append(char c) {
        return append(String.valueOf(c));
    }

    public ByteArray append(int value) {
        return append(Integer.toString(value));
    }

    public ByteArray append(long value) {
        return append(Long.toString(value));
    }

    public ByteArray append(Object value) {
        return append(String.valueOf(value));
    }

    public void copy(byte[] bytes) {
        reset();
        append(bytes);
    }

    public void copy(ByteArray other) {
        reset();
        append(other);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    /** Drops the first count bytes. */
    public void forward(int count) {
        count = Math.min(count, length);
        offset += count;
        length -= count;
    }

    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public char getCharacterAt(int index) {
        return (char) (arr[offset + index] & 0xFF);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[length];
        System.arraycopy(arr, offset, bytes, 0, length);
        return bytes;
    }

    public boolean startsWith(String prefix) {
        return iTelStrstr(prefix) == 0;
    }

    /** The index of the first match of text, or -1. */
    public int iTelStrstr(String text) {
        return indexOf(text.getBytes(StandardCharsets.UTF_8));
    }

    private int indexOf(byte[] key) {
        outer:
        for (int i = 0; i + key.length <= length; i++) {
            for (int j = 0; j < key.length; j++) {
                if (arr[offset + i + j] != key[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Appends to dest what follows key, up to the next '\r' (at most max bytes); false where key is absent. */
    public boolean getStrValueUptoSlashR(String key, ByteArray dest, int max) {
        int at = iTelStrstr(key);
        return at >= 0 && copyLine(at + key.getBytes(StandardCharsets.UTF_8).length, dest, max);
    }

    /** Appends to dest the line that starts with key, key included, up to its '\r'. */
    public boolean getStrUptoSlashR(String key, ByteArray dest, int max) {
        int at = iTelStrstr(key);
        return at >= 0 && copyLine(at, dest, max);
    }

    public boolean getStrUptoSlashR(ByteArray key, ByteArray dest, int max) {
        int at = indexOf(key.getBytes());
        return at >= 0 && copyLine(at, dest, max);
    }

    private boolean copyLine(int from, ByteArray dest, int max) {
        int end = from;
        while (end < length && end - from < max && arr[offset + end] != '\r') end++;
        dest.append(arr, offset + from, end - from);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && java.util.Arrays.equals(getBytes(), ((ByteArray) o).getBytes());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
