/*
 * Runs as a message-driven task that turns defect requests into a report message for the OTA task,
 * first sending each log and trip audio file as a compressed attachment. sendDefectReport
 * registers a ReportState under the new report ID, collectLogFiles sends the files, and fillReport
 * builds the description and sends the report itself. Responses from OTA arrive through
 * handleUnknownMessage, which relays per-file progress and completion to the requesting task and
 * drops the state once the report response arrives. Opening the task can queue an automatic crash
 * report when a crash file is newer than the recorded start time.
 */
package app.defect;

import files.FirmwareFile;
import app.messages.DefectLogMsg;
import app.messages.DefectLogRspMsg;
import app.messages.DefectReportMsg;
import app.messages.DefectReportRspMsg;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.store.Filter2;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import acorn.core.LibraryLoader;
import acorn.core.SdkConfig;
import acorn.core.SessionUtils;
import acorn.device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Application layer interface to user defect reporting.
 * <p/>
 * The defect reporter builds a message for the platform defect reporting system, and archives log
 * files to support bug reports.
 */
public class DefectReporter extends ManagedTask {

  private final AppLogger logger;
  /**
   * Maps report ID to ReportState for reports still awaiting their report response; entries are
   * removed only in the DefectReportRspMsg branch.
   */
  private final HashMap pendingReports;
  /**
   * Network object whose isBlocked call is made on each uncompressed file path before its .gz
   * sibling is looked for.
   */
  private final Filter2 archiver;
  /**
   * Persisted account value used to build a default email address; defaults to an empty string.
   */
  private final PersistedValue accountId;

  public DefectReporter() {
    super(TaskId.BUGB);
    logger = new AppLogger(Subsystem.LOGMGR);
    pendingReports = new HashMap();
    archiver = LibraryLoader.getLibrary().getNetwork();
    accountId = new PersistedValue("bigAccountId", "");
  }

  /**
   * Test for the presence of crash files later than the last recorded start time.
   */
  private boolean hasRecentCrash() {
    FirmwareFile[] crashFiles =
        LogManager.getLogDirectory().listFilesFiltered((dir,
                name) -> name.startsWith("crash-"));
    // A missing stored start time reads as 0, so any crash-prefixed file present makes this return
    // true.
    PersistedValue startTime = new PersistedValue("lastStartTimeMs", 0L);
    long lastRestart = startTime.getLong();
    for (FirmwareFile crashFile : crashFiles) {
      if (crashFile.getLastModified() > lastRestart) {
        return true;
      }
    }
    return false;
  }

  private void sendDefectReport(DefectRequest request) {
    DefectReportMsg reportMsg = new DefectReportMsg();
    // Capture report state.
    ReportState state = new ReportState();
    // State is registered before any file is sent so OTA responses for this report can find it.
    pendingReports.put(reportMsg.getReportId(), state);
    state.destination = request.getSourceTask();
    state.attachLogs = request.includeLogs;
    // Archive and send log files.
    String[] attachments = collectLogFiles(reportMsg.getReportId(), state);
    // Build request message using defaults where no values were specified.
    String submitter = request.userName;
    if (SessionUtils.isNullOrEmpty(submitter)) {
      submitter = Registry.getInstance().getString("username");
    }
    String email = request.userEmail;
    if (SessionUtils.isNullOrEmpty(email)) {
      email = SessionUtils.getAdId() + "@"
          + accountId.getValue() + ".com";
    }
    String summary = request.summary;
    if (SessionUtils.isNullOrEmpty(summary)) {
      summary = "Bug Buddy Report";
    }
    String description = request.description;
    if (SessionUtils.isNullOrEmpty(description)) {
      description = Registry.getInstance().toString();
    }
    // The report type is set only when given, leaving the message's own default otherwise.
    if (!SessionUtils.isNullOrEmpty(request.reportType)) {
      reportMsg.setReportType(request.reportType);
    }
    fillReport(reportMsg, submitter, email, summary, description, attachments);
  }

  /**
   * Compress log and audio files where needed and send them to the platform.
   *
   * @param reportId ID for the defect report requiring log files.
   * @param state    State of the report, receives the number of log files.
   * @return The names of the attached files.
   */
  private String[] collectLogFiles(String reportId, ReportState state) {
    List attachments = new ArrayList();
    List logFiles = LogManager.getInstance().listLogFiles(true);
    // Counts every listed file, including missing or expired ones skipped below, so the progress
    // total can exceed the files actually sent.
    state.logCount = logFiles.size();
    for (Iterator logIt = logFiles.iterator(); logIt.hasNext(); ) {
      FirmwareFile uncompressed = null;
      FirmwareFile compressed;
      FirmwareFile logFile = (FirmwareFile) logIt.next();
      if (!logFile.exists()) {
        continue;
      }
      if (logFile.getName().endsWith(".gz")) {
        // Delete preexisting zipped log files older than a week.
        long timeSinceMod = SessionUtils.getServerTimeMillis() - logFile.getLastModified();
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week; expired archives are deleted and not
        // attached.
        boolean expired = timeSinceMod > 604800000L;
        if (expired) {
          logger.info(this,
              "defect: " + reportId + " deleting preexisting zipped log file: "
                  + logFile.getName());
          logFile.delete();
          continue;
        }
        logger.info(this,
            "defect: " + reportId + " sending preexisting zipped log file: "
                + logFile.getName());
        compressed = logFile;
      } else {
        logger.info(this,
            "defect: " + reportId + " zipping log file: "
                + logFile.getName());
        // After this call the code expects a file at the log's path plus ".gz"; if none exists
        // nothing is sent for this log, but its .gz name is still listed as an attachment.
        archiver.isBlocked(logFile.getPath());
        compressed = new FirmwareFile(logFile.getPath() + ".gz");
        uncompressed = logFile;
      }
      if (compressed.exists()) {
        logger.info(this, "defect: " + reportId + " sending log file: " + compressed.getPath());
        DefectLogMsg logMsg = new DefectLogMsg(reportId, compressed);
        // The uncompressed log is deleted only when the send succeeds and the file was zipped
        // here; preexisting .gz files are never deleted on this path.
        if (sendMsg(TaskId.OTA, logMsg) && (uncompressed != null)) {
          // Delete the original once its compressed copy was sent.
          logger.info(this, "defect: " + reportId + " deleting log file: " + uncompressed.getPath());
          uncompressed.delete();
        }
      }
      attachments.add(compressed.getName());
    }
    // Audio files come from the tripAudio location in the library's file system and follow the
    // same zip, send and delete steps as logs, but are not counted in logCount.
    FirmwareFile audioDir =
        new FirmwareFile(LibraryLoader.getLibrary().getFileSystem().lookup("tripAudio"));
    // Send audio files, compressing those not yet zipped.
    for (FirmwareFile audioFile : audioDir.listFiles()) {
      if (!audioFile.exists()) {
        continue;
      }
      FirmwareFile uncompressed, compressed = null;
      if (audioFile.getName().endsWith(".gz")) {
        logger.info(this,
            "defect: " + reportId + " sending preexisting zipped audio file: "
                + audioFile.getName());
        uncompressed = null;
        compressed = audioFile;
      } else {
        logger.info(this, "defect: " + reportId + " sending audio file: " + audioFile.getPath());
        uncompressed = audioFile;
        archiver.isBlocked(audioFile.getPath());
        compressed = new FirmwareFile(audioFile.getPath() + ".gz");
      }
      DefectLogMsg logMsg = compressed.exists() ? new DefectLogMsg(reportId, compressed) : null;
      if ((logMsg != null) && sendMsg(TaskId.OTA, logMsg) && (uncompressed != null)) {
        // Delete the original once its compressed copy was sent.
        logger.info(this,
            "defect: " + reportId + " deleting audio file: " + uncompressed.getPath());
        uncompressed.delete();
      }
      attachments.add(compressed.getName());
    }
    // The names returned include entries that were never sent, such as a file whose zipped copy
    // did not appear.
    return (String[]) attachments.toArray(new String[0]);
  }

  private void fillReport(DefectReportMsg reportMsg, String userName, String userEmail,
          String summary, String description, String[] attachments) {
    // Layout: a Platform line and a Model line, an Attachments header with one tab-indented name
    // per line, then a Description header followed by the description text.
    StringBuilder sb = new StringBuilder();
    sb.append("Platform: ");
    sb.append(DeviceInfo.getSessionId());
    sb.append('\n');
    sb.append("Model: ");
    sb.append(DeviceInfo.getDeviceId());
    sb.append('\n');
    sb.append("Attachments: ");
    sb.append('\n');
    for (String attachment : attachments) {
      sb.append("\t");
      sb.append(attachment);
      sb.append("\n");
    }
    sb.append("Description: ");
    sb.append('\n');
    sb.append(description);
    reportMsg.setSubmitter(userName);
    reportMsg.setEmail(userEmail);
    reportMsg.setSummary(summary);
    reportMsg.setDescription(sb.toString());
    reportMsg.setSwVersion(DeviceInfo.buildTag());
    reportMsg.setClient(DeviceInfo.getDeviceId());
    // The report is sent after every attachment message, so OTA receives the files before the
    // report that lists them.
    sendMsg(TaskId.OTA, reportMsg);
  }

  @Override
  protected void handleUnknownMessage(TaskId source, Message2 msg) {
    if (msg instanceof DefectRequest) {
      sendDefectReport((DefectRequest) msg);
    } else if (msg instanceof DefectLogRspMsg) {
      DefectLogRspMsg logRspMsg = (DefectLogRspMsg) msg;
      // Log responses are looked up by their log ID in a map keyed by report ID; sentCount is
      // pre-incremented, so the first response logs 1/N.
      ReportState state = (ReportState) pendingReports.get(logRspMsg.getLogId());
      if (state != null) {
        logger.info(this, "Sent log file " + ++state.sentCount + "/" + state.logCount);
        sendMsg(state.destination,
            new LogFileSent(state.sentCount, state.logCount));
      } else {
        logger.error(this, "Unexpected Defect Log response");
      }
    } else if (msg instanceof DefectReportRspMsg) {
      DefectReportRspMsg rspMsg = (DefectReportRspMsg) msg;
      // Completion notifies the requester with ReportSubmitted and then drops the state, so later
      // responses for the same ID are logged as unexpected.
      ReportState state = (ReportState) pendingReports.get(rspMsg.getReportId());
      if (state != null) {
        logger.info(this,
            "Defect Report submission complete. " + state.sentCount + "log files attached");
        sendMsg(state.destination, new ReportSubmitted());
        pendingReports.remove(rspMsg.getReportId());
      } else {
        logger.error(this, "Unexpected Defect Report response");
      }
    } else {
      logger.warn(this, "Unrecognized message: source task = " + source.getName()
          + " message type = " + msg.getClass().getName());
    }
  }

  @Override
  public boolean isOpen() {
    // The crash check runs only once the base task reports open; the automatic report is queued
    // rather than sent here, so it is handled later through handleUnknownMessage.
    if (!super.isOpen()) {
      return false;
    } else {
      if (hasRecentCrash()) {
        // The persisted MSLE flag, defaulting to the SDK's mslEnabled setting, decides whether a
        // recent crash triggers the automatic report.
        PersistedValue mslMode =
            new PersistedValue("MSLE", SdkConfig.mslEnabled);

        if (mslMode.isEnabled()) {
          enqueueMsg(
              new DefectRequest("CRASH", "Automated send logs after crash", false));
        }
      }
      return true;
    }
  }

  /**
   * Per-report bookkeeping: files expected, responses received, and the task that receives
   * progress and completion messages; destination starts as TaskId.ANON.
   */
  private static class ReportState {

    int logCount = 0;
    int sentCount = 0;
    boolean attachLogs = false;
    TaskId destination = TaskId.ANON;

  }

  /**
   * Request message handled by this task; the shorter constructors set the fields they do not take
   * to empty strings, so sendDefectReport substitutes its defaults. includeLogs is true only when
   * passed to the three-argument constructor.
   */
  public static class DefectRequest extends Message2 {

    public final String userName;
    public final String userEmail;
    public final String summary;
    public final String description;
    public final String reportType;
    public final boolean includeLogs;

    public DefectRequest(String userName,
            String userEmail,
            String summary,
            String description) {
      this.userName = userName;
      this.userEmail = userEmail;
      this.summary = summary;
      this.description = description;
      this.reportType = "";
      this.includeLogs = false;
    }

    public DefectRequest(String reportType, String summary) {
      this.userName = "";
      this.userEmail = "";
      this.summary = summary;
      this.description = "";
      this.reportType = reportType;
      this.includeLogs = false;
    }

    public DefectRequest(String reportType, String summary, boolean includeLogs) {
      this.userName = "";
      this.userEmail = "";
      this.summary = summary;
      this.description = "";
      this.reportType = reportType;
      this.includeLogs = includeLogs;
    }

    public DefectRequest(String summary) {
      this.userName = "";
      this.userEmail = "";
      this.summary = summary;
      this.description = "";
      this.reportType = "";
      this.includeLogs = false;
    }
  }

  /**
   * Progress message to the requester; sentIndex counts log responses received so far out of
   * totalFiles.
   */
  public static class LogFileSent extends Message2 {

    public final int sentIndex;
    public final int totalFiles;

    LogFileSent(int sentIndex, int totalFiles) {
      this.sentIndex = sentIndex;
      this.totalFiles = totalFiles;
    }
  }

  /**
   * Sent to the requester once the report response arrives.
   */
  public static class ReportSubmitted extends Message2 {

    ReportSubmitted() {
    }

  }
}
