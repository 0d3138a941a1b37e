package de.weltalor.umd.f.b.c.e.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.model.database.supportLog.SupportLog
import de.weltalor.umd.layer.model.database.supportLog.SupportLogType

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Handles creating a log that can be send to our support and has helpful debug information.
 */
class SupportLogService : SupportLogger {

    /**
     * Builds a report of the support log entries of the last seven days together with app,
     * firmware, device and OS information.
     *
     * @param context The application context.
     * @return A string built with the log information.
     */
    private fun buildLogReport(context: Context): String {

        // Context and log data.
        val data = ServiceLocator.data
        val now = Calendar.getInstance()
        // Calendar.add carries into larger fields, so subtracting 7 days early in a year gives a
        // cutoff in the previous year.
        val compareLastDate: Long = Calendar.getInstance().run {
            add(Calendar.DAY_OF_YEAR, -7)
            timeInMillis
        }
        // One pattern serves both the entry lines and the GENERATED header: day first, down to
        // milliseconds.
        val supportJsonFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.getDefault())
        val logList: StringBuilder = StringBuilder()

        // Report.
        val supportLogList = data.supportLogDao.getLogsSince(compareLastDate)

        // When no entries fall in the window, a placeholder line from resources is written, so the
        // log section is never empty.
        if (supportLogList.isEmpty()) {
            logList
                .append(context.getString(R.string.settings_send_bluetooth_logs_no_logs_are_avaliable))
                .append("\n")
        } else {
            supportLogList.forEach {
                logList
                    .append(supportJsonFormat.format(it.time))
                    .append(" | ")
                    .append(it.type.name)
                    .append("\n")
            }
        }

        // The entry lines sit between fixed LOG START and LOG END markers, after the app,
        // firmware, device and OS header lines.
        return StringBuilder()
            .append("### LOG START\n")
            .append("\n")
            .append("### GENERATED ${supportJsonFormat.format(now.time)}\n")
            .append("### APP VERSION: UMD ${data.getAppVersion()}\n")
            .append("### FW VERSION: ${data.firmwareMajorVersion}.${data.firmwareMinorVersion}\n")
            .append("### DEVICE: ${data.getSmartphoneManufacturer()} ${data.getSmartphoneModel()}\n")
            .append("### OS: Android ${data.getOsVersion()} API ${data.sdkVersion}\n")
            .append("\n")
            .append(logList).append("\n")
            .append("### LOG END")
            .toString()
    }

    /**
     * Creates a new log entry.
     *
     * After adding a new log this function will remove all entries older than a week.
     *
     * @param time The time this specific event occurred.
     * @param type The type of this specific event.
     */
    override fun log(time: Long, type: SupportLogType) {

        // Add the new event to the support log.
        ServiceLocator.data.supportLogDao.insert(SupportLog(time, type))

        // Create the log date to compare with (7 days ago) and remove all old entries matching the date.
        val compareLastDate: Long = Calendar.getInstance().run {
            // The cutoff comes from the current clock, not from the event's time argument.
            add(Calendar.DAY_OF_YEAR, -7)
            timeInMillis
        }

        // Runs after every insert, so old entries are pruned each time an event is logged.
        ServiceLocator.data.supportLogDao.deleteBefore(compareLastDate)
    }

    /**
     * Opens an email chooser with a support mail that contains the support log report.
     *
     * @param activity The activity that called this support log view.
     * @param accountID The account id of the user that uses the app.
     */
    override fun showSupportLog(activity: Activity, accountID: String) {
        val supportMail = activity.getString(R.string.umd_log_support_email_address)
        val title = activity.getString(R.string.settings_send_bluetooth_logs_email_subject)
        // The subject resource needs a format placeholder for the account id. Without one,
        // String.format drops the account id silently.
        val subject = String.format(title, accountID)

        val messageBody = buildLogReport(activity.applicationContext)
        val chooserTitle = activity.getString(R.string.settings_send_bluetooth_logs_chooser_title)
        // Subject and body are percent-encoded so that characters such as & or ? in them cannot
        // split the mailto query.
        val uri = "mailto:" + supportMail +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(messageBody)

        // Open the email view.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse(uri)
        // Address, subject and text are also passed as extras, for mail apps that read extras
        // instead of the mailto query.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(supportMail))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, messageBody)
        activity.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
