package in2test.dbg.shrink;

import giis.tdrules.store.stypes.StoreType;

import in2test.sql.runner.DataParameters;
import in2test.util.In2testException;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

//Selects the Oracle optimizer mode for a rule query:
//1. Generates the explain plans of the query with OPTIMIZER_MODE ALL_ROWS and FIRST_ROWS
//   (both under the same STATEMENT_ID)
//2. Reads the cost of each plan from PLAN_TABLE and sets ALL_ROWS
//   unless the FIRST_ROWS cost is at most 95% of the ALL_ROWS cost
//Other databases are not affected
public class DBRPlanOptimizer {
	Data db;
	String planName;
	String sqlRule;
	DataParameters param;
	/**
	 * Row id 0 is the statement-level row of each plan, which holds the total cost, time and temp
	 * space.
	 */
	String sqlSelectPlan="SELECT * FROM PLAN_TABLE WHERE id=0";
	
	public DBRPlanOptimizer(Data db, String queryId, String ruleId, String sqlRule, DataParameters param) {
		this.db = db;
		// The plan name is used as STATEMENT_ID, so the plan rows of each query and rule pair are
		// kept apart in PLAN_TABLE.
		planName = "Plan-" + queryId.trim() + ruleId.trim();
		this.sqlRule = sqlRule;
		this.param = param;
	}

	public void generateCosts() {
		// Only for Oracle
		if (!StoreType.get(db.getDbmsVendor()).isOracle())
			return;

		// Generate plans for both modes
		List sqls = new ArrayList();
		String sql = sqlRule;
		if (param != null)
			sql = param.apply(sqlRule);
		sql = "EXPLAIN PLAN SET STATEMENT_ID = '" + planName + "' FOR " + sql;
		// Old rows under the same STATEMENT_ID are deleted first, so setOptimizerMode reads only
		// the two plans generated here.
		sqls.add("DELETE FROM PLAN_TABLE WHERE STATEMENT_ID='" + planName + "'");
		// Each mode is set right before its EXPLAIN PLAN, so the two plans share a STATEMENT_ID
		// and differ only in the OPTIMIZER column.
		sqls.add("ALTER SESSION SET OPTIMIZER_MODE='all_rows'");
		sqls.add(sql);
		sqls.add("ALTER SESSION SET OPTIMIZER_MODE='first_rows'");
		sqls.add(sql);
		db.execute(sqls);
	}
	
	/**
	 * Requires generateCosts to have run first for this plan name. The chosen mode stays set on
	 * the session afterwards.
	 */
	public void setOptimizerMode() {
		// Only for Oracle
		if (!StoreType.get(db.getDbmsVendor()).isOracle())
			return;
		// Read the cost data of the two plans from PLAN_TABLE and compare them
		try {
			ResultSet rs = db.query(sqlSelectPlan + " AND statement_id = '"
					+ planName + "' AND optimizer='ALL_ROWS'");
			rs.next();
			long costAll = rs.getLong("COST");
			long timeAll = rs.getLong("TIME");
			long tempAll = rs.getLong("TEMP_SPACE");
			// Costs are clamped to at least 1, so the ratio below never divides by zero.
			costAll = costAll < 1 ? 1 : costAll;// in case a plan has 0 cost
			Data.closeResultSet(rs);

			rs = db.query(sqlSelectPlan + " AND statement_id = '" + planName + "' AND optimizer='FIRST_ROWS'");
			rs.next();
			long costFirst = rs.getLong("COST");
			long timeFirst = rs.getLong("TIME");
			long tempFirst = rs.getLong("TEMP_SPACE");
			costFirst = costFirst < 1 ? 1 : costFirst;// in case a plan has 0
														// cost
			Data.closeResultSet(rs);
			double firstVsAll = costFirst * 1.0 / costAll;
			// For example, FIRST_ROWS 95 against ALL_ROWS 100 gives 0.95 and keeps FIRST_ROWS,
			// while 96 gives 0.96 and selects ALL_ROWS.
			if (firstVsAll > .95)
				db.execute("ALTER SESSION SET OPTIMIZER_MODE='all_rows'");
			else
				db.execute("ALTER SESSION SET OPTIMIZER_MODE='first_rows'");

			System.out.println("DBRPlanOptimizer " + planName + " (method,cost,time,temp): ALL_ROWS "
					+ costAll + ", " + timeAll + ", " + tempAll + " FIRST_ROWS " + costFirst + ", " + timeFirst + ", "
					+ tempFirst + " first/all=" + firstVsAll + " "
					+ (firstVsAll > .95 ? "ALL_ROWS" : "FIRST_ROWS"));
		} catch (SQLException e) {
			throw new In2testException("DBRPlanOptimizer.setOptimizerMode: Exception reading plan_table", e);
		}
	}
}
