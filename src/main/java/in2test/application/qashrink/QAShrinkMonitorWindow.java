package in2test.application.qashrink;

import in2test.sql.runner.ParallelProcessorMonitorInterface;
import in2test.util.ui.ParallelProcessorMonitorWindow;

/**
 * Pop-up window to show the status of the execution of rules
 */
public class QAShrinkMonitorWindow extends ParallelProcessorMonitorWindow implements ParallelProcessorMonitorInterface {}
