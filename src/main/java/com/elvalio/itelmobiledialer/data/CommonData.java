package com.elvalio.itelmobiledialer.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-memory copies of contact, subscriber, block and group data that CommonDataLoaderService
 * keeps filled, so lists and headers need no query. Maps are keyed by processed number or group
 * id and may hold null values (a contact without photo or lookup key). Several callers name the
 * same map differently; those names point at one map.
 */
public final class CommonData {
    // Subscribers (app users): number -> lookup key
    public static final Map<String, String> lookupKeysByNumber = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> subscribers = lookupKeysByNumber;
    public static final Map<String, String> lookupKeyCache = lookupKeysByNumber;

    // Phone book contacts by processed number
    public static final Map<String, String> ContactNameCache = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> contactNames = ContactNameCache;
    public static final Map<String, String> lookupKeysByProcessedNumber = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> photoUrisByProcessedNumber = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> ContactPhotoCache = photoUrisByProcessedNumber;
    public static final Map<String, String> photoPaths = photoUrisByProcessedNumber;

    public static final Set<String> blockedNumbers = Collections.synchronizedSet(new HashSet<String>());

    // Groups by group id; a conference room id is its group id
    public static final Map<String, String> groupNames = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> groupImagePaths = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> groupImages = groupImagePaths;
    public static final Map<String, String> photoIds = groupImagePaths;
    public static final Map<String, Integer> groupMemberCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
}
