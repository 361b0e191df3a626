// Stand-in for the Intune MAM SDK's MAMJobService: a plain JobService when no MAM policy applies.
package com.microsoft.intune.mam.client.app.job;

import android.app.job.JobService;

public abstract class MAMJobService extends JobService {
}
