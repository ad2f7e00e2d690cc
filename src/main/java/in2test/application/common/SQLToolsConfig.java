package in2test.application.common;

/**
 * Configuration of the SQL tools applications: credits shown by the windows and the environment
 */
public class SQLToolsConfig {
	private static String credits = "";

	private SQLToolsConfig() {
	}
	public static void configureCredits(String institution, String years, String authors, String funding) {
		credits = institution + " " + years + "\n" + authors + "\n" + funding;
	}
	public static String getCredits() {
		return credits;
	}
	public static boolean isProductionEnvironment() {
		return In2testConfig.isProductionEnvironment();
	}
}
