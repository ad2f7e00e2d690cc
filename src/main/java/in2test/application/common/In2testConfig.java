package in2test.application.common;

/**
 * Global configuration. The program runs in production mode unless the system property
 * in2test.development is set to true (detailed window, with the coverage jobs).
 */
public class In2testConfig {
	private In2testConfig() {
	}
	public static String getVersion() {
		return "1.0.0";
	}
	public static boolean isProductionEnvironment() {
		return !Boolean.getBoolean("in2test.development");
	}
}
