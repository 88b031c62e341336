package app.initstatus.model;

/**
 * Kind of a StatusMessage. Written to XML by its name and read back with valueOf.
 */
public enum CommandType {
    COMMAND_REQUEST_APPLICATION_STATUS,
    COMMAND_REQUEST_SEQUENCER_STATUS,
    COMMAND_REPORT_APPLICATION_STATUS,
    RESULT_REQUEST_APPLICATION_STATUS
}
