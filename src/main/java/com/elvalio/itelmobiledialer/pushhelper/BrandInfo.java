/*
 * Plain holder for one brand's dialog text and settings-screen component.
 */
package com.elvalio.itelmobiledialer.pushhelper;

public final class BrandInfo {
    String brand;
    String message;
    String label;
    String packageName;
    String activityName;
}
