package app.zalbelio.rus_r36.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import app.zalbelio.rus_r36.utils.getPrefBoolean
import app.zalbelio.rus_r36.utils.getPrefString
import org.jetbrains.anko.doAsync

/**
 * The periodic refresh, while auto refresh is on in the settings.
 */
class AutoRefreshJobService : JobService() {

    companion object {
        private const val JOB_ID = 1

        /** Schedules the job at the set period when auto refresh is on, else cancels it. */
        fun initAutoRefresh(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (getPrefBoolean(context, "auto_refresh_enabled", true)) {
                val period = getPrefString(context, "auto_refresh_period", "3600000")!!.toLong()
                scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, AutoRefreshJobService::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(period)
                        .build())
            } else {
                scheduler.cancel(JOB_ID)
            }
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        doAsync {
            FetcherService.refresh(this, true)
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?) = true
}
