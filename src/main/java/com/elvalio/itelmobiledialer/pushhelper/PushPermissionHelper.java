/*
 * Declares no fields or methods; AppDetailsClickListener stores an instance of it.
 */
package com.elvalio.itelmobiledialer.pushhelper;

public final class PushPermissionHelper {

}
