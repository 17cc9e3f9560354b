package com.elvalio.revechatsdk.message;

/**
 * Has no fields; LocationInfo stores an instance of it as given.
 */
public final class LocationDetails {
}
