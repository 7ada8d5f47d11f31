/*
 * Gives the crash library an SMReportSender bound to the supplied context; the configuration
 * argument goes unused.
 */
package com.vallavio.securemail.ReportSernder;

import android.content.Context;
import android.support.annotation.NonNull;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class SMReportSenderFactory implements ReportSenderFactory {
    @NonNull
    @Override
    public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
        return new SMReportSender(context);
    }
}
