/*
 * Acts as an uncaught-exception handler that turns a crash into a text report and shows it in
 * another activity before ending the process. The constructor loads and instantiates a class from
 * its name, keeping the instance only to get its Class. When a thread using this handler throws,
 * uncaughtException writes the stack trace and device and firmware build fields into one string.
 * It then starts that class's activity with the report under the "error" extra, kills the process
 * and exits.
 */
package br.gov.tordetra.govi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler{
    private final Activity myContext;
    /**
     * Holds an instance built only so that getClass() can name the activity class for the Intent.
     */
    private Object cls;
    private final String LINE_SEPARATOR = "\n";

    /**
     * The name must be fully qualified and the class needs an accessible no-argument constructor;
     * it is instantiated here when the handler is created, so a bad name fails now rather than
     * during a crash.
     */
    public ExceptionHandler(Activity context, String cls) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        this.cls = Class.forName(cls).newInstance();
        this.myContext = context;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();

        String brand = Build.BRAND;
        String device_code = Build.DEVICE;
        String device_model = Build.MODEL;
        String device_model_code = Build.ID;
        String device_model_vendor_code = Build.PRODUCT;
        String firmware_sdk = Build.VERSION.SDK;
        String firmware_version = Build.VERSION.RELEASE;
        String build = Build.VERSION.INCREMENTAL;

        StringBuilder errorReport = new StringBuilder();
        errorReport.append("************ CAUSE OF ERROR ************" + LINE_SEPARATOR + LINE_SEPARATOR);
        errorReport.append(stacktrace);
        errorReport.append(LINE_SEPARATOR + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR);
        errorReport.append("Brand: ");
        errorReport.append(brand);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Device: ");
        errorReport.append(device_code);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Model: ");
        errorReport.append(device_model);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Id: ");
        errorReport.append(device_model_code);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Product: ");
        errorReport.append(device_model_vendor_code);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("************ FIRMWARE ************");
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("SDK: ");
        errorReport.append(firmware_sdk);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Release: ");
        errorReport.append(firmware_version);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Incremental: ");
        errorReport.append(build);
        errorReport.append(LINE_SEPARATOR);
        // The activity is started before killProcess because nothing in this process runs after
        // it; System.exit with status 10 follows as a second stop.
        Intent intent = new Intent(myContext, cls.getClass());
        intent.putExtra("error", errorReport.toString());
        myContext.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
