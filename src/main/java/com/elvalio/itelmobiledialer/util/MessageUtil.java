package com.elvalio.itelmobiledialer.util;

/**
 * Its one user (DataHelper's file retry) only makes one; it has no members of its own.
 */
public final class MessageUtil {
}
