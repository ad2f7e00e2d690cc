package in2test.sql.runner;

/**
 * Receives the progress of a runner (the rule being run) and other status messages
 */
public interface SQLRunnerStatusInterface {
	public void showRuleStatus(String ruleType, int ruleId);
	public void showStatus(String status);
}
