/*
 * Static holder for the current visitor and its id, both null until assigned.
 */
package com.elvalio.revechatsdk.Utility;

import com.elvalio.revechatsdk.visitor.VisitorInfo;

public final class VisitorHolder {
	public static VisitorInfo visitor = null;
	public static String visitorId = null;
}
