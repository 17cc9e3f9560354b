package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters (the library is not served): the job's extras.
 */
public interface JobParameters {
    Bundle getExtras();
}
