package in2test.dbg.shrink;

//Parametros usados para modificar la consulta, que se usan en mas de un lugar
public class DBRParameters {

	//TODO: Normalizar todos los nombres de columna

	//Prefijo de toda vista generada para usar en reemplazo de una vista original
	public static final String TRANSFORMED_VIEW_PREFIX = "QK";
	//Prefijo para el nombre de las columnas por defecto
	public static final String TRANSFORMED_COLUMN_PREFIX = TRANSFORMED_VIEW_PREFIX;
	//Tabla que almacena vistas transformadas ya creadas para posteriormente ser reutilizadas
	public static final String TRANSFORMED_VIEW_INDEX_NAME = TRANSFORMED_VIEW_PREFIX + "TRANSFORMEDVIEWINDEX";	//QKTRANSFORMEDVIEWINDEX
	//Alias utilizad aen la creacion de una funcion matriz o tabular que verifica la existencia de un grupo en la tabla base no usando queries
	//main table: select c1, c2, agg(ck)
	public static final String ALIAS_GROUP_NOSUBQ = TRANSFORMED_COLUMN_PREFIX + "AG";	//QKAG
	//used for each subquery to group its results
	public static final String ALIAS_GROUP_INSUBQ = TRANSFORMED_COLUMN_PREFIX + "AGS";	//QKAGS
	//Usado para verificar la exitencia del grupo en la tabla base basado en query: select [group-by fields from group function in main table] from ...
	public static final String ALIAS_GROUP_BASE = TRANSFORMED_COLUMN_PREFIX + "AB";	// QKAB
	/**
	 * Built from TRANSFORMED_COLUMN_PREFIX like the aliases above, so changing
	 * TRANSFORMED_VIEW_PREFIX renames it too.
	 */
	public static final String ALIAS_GROUP_RANK = TRANSFORMED_COLUMN_PREFIX + "RNK";

	//Table alias for PENDING tables in sub-queries
	public static final String ALIAS_SUBQ = TRANSFORMED_COLUMN_PREFIX + "AS";	//QKAS
	// Alias used for queries with TOP (specified with BD specific transfromation
	public static final String ALIAS_SELECT_TOP = TRANSFORMED_COLUMN_PREFIX+"TOP";	//QKTOP
	/**
	 * The leading underscore makes this QK_RNUM, unlike the other aliases.
	 */
	public static final String ALIAS_SQL_ROW_NUM = TRANSFORMED_COLUMN_PREFIX + "_RNUM";

	//REMOVE GROUPBY IF NO HAVING EXISTS
	public static boolean REMOVE_GROUPBY_IF_NOHAVING = true;

	//REMOVE orderby IF NO GROUPBY EXOSTS - ORACLE
	public static boolean REMOVE_ORDERBY_IF_NOGROUP = true;

	//TRANSFORMED TOP AS ROWNUM WITH OR REFERENCE - SQL SERVER
	public static boolean OPTIMIZE_ORDERBY = true;

	//Transform aggregate function into subquery
	public static boolean GENERATE_GROUP_BY = true;

	//Limitar cantidad de filas en las tablas de las SQ
	public static long OLD_LIMIT_QUERY_ROWS = 0;
	public static long OLD_LIMIT_GROUP_ROWS = 0;
	public static long OLD_LIMIT_SUBQUERY_ROWS = 0;

	
	/**
	 * These are non-final statics, so a change applies to every query in the process.
	 */
	public static long LIMIT_QUERY_ROWS = 0;
	public static long LIMIT_GROUP_NUM = 0;
	public static long LIMIT_GROUP_ROWS = 0;
	public static long LIMIT_SUBQUERY_ROWS = 0;
	public static boolean LIMIT_SUBQUERY_ROWS_BY_RANK = true;
	public static boolean LIMIT_SUBQUERY_ROWS_BY_RANK_REDUCED = true;
	public static boolean ENABLE_GROUPS_USING_WINDOW_FUNCTIONS = true;
	public static boolean LIMIT_ROWS_2011 = false;
	//Variar magnitudes durante la ejecuccion para mejorar el rendimiento disminuyendo la cantidad de tuplas que se guardan en las tablas de las subconsultas
	public static boolean ENABLE_DYNAMIC_OPTIMIZER_MODE = false;

	public static int MAX_MEMORY = 75;
	public static int MIN_SCRAPPED_ROWS = 10000;
	public static int MAX_GROUP_ROWSET_SIZE = 15;

	public static boolean PRINT_PREPROCESSED_QUERIES = false;
	/**
	 * When set, getNewTransformedView prints each CREATE VIEW statement to standard output.
	 */
	public static boolean PRINT_TRANSFORMED_QUERIES = false;
	public static boolean PRINT_OPTIMIZATION_INFO = false;

}
