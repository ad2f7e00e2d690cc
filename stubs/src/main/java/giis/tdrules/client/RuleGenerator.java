// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.client;

import giis.tdrules.openapi.model.TdAttribute;
import giis.tdrules.openapi.model.TdEntity;
import giis.tdrules.openapi.model.TdRule;
import giis.tdrules.openapi.model.TdSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Coverage rules and mutants of one query, read with the sql parser. Each rule is the query
 * written back by the parser with one clause changed.
 */
class RuleGenerator {
	private static final String[] OPERATORS = { "=", "<>", "<", "<=", ">", ">=" };
	private static final String[] OPERATOR_NAMES = { "EQ", "NE", "LT", "LE", "GT", "GE" };
	private static final String AND = "AND";
	private static final String OR = "OR";
	private static final String NOT = "NOT";
	private static final String ATOM = "ATOM";
	// Clauses of the conditions of the rules: WHERE, HAVING, or the ON of the join at that index
	private static final int WHERE = -1;
	private static final int HAVING = -2;

	private String sql;
	private TdSchema schema;
	private PlainSelect select; // null if the query is not a plain select
	// Tables of the FROM clause by alias (or name), lower case; null for derived tables
	private Map<String, TdEntity> fromTables = new LinkedHashMap<>();
	// Rules found so far: category, type, subtype, location, sql, description
	private List<String[]> found = new ArrayList<>();
	private Set<String> foundSql = new HashSet<>();

	/**
	 * Reads the query; throws if it can't be parsed, is not a select or uses a table not in the schema
	 */
	RuleGenerator(TdSchema schema, String sql) throws JSQLParserException {
		this.sql = sql;
		this.schema = schema;
		Statement statement = CCJSqlParserUtil.parse(sql);
		if (!(statement instanceof Select))
			throw new IllegalArgumentException("Not a select query: " + sql);
		for (String table : new TablesNamesFinder<Void>().getTables(statement))
			if (schema.find(table) == null)
				throw new IllegalArgumentException("Table or view not found in the schema: " + table);
		if (statement instanceof PlainSelect) {
			select = (PlainSelect) statement;
			addFromTable(select.getFromItem());
			for (Join join : joins(select))
				addFromTable(join.getRightItem());
		}
	}
	private void addFromTable(FromItem item) {
		if (item instanceof Table) {
			Table table = (Table) item;
			String key = item.getAlias() != null ? item.getAlias().getName() : table.getName();
			fromTables.put(unquote(key), schema.find(table.getFullyQualifiedName()));
		} else if (item != null && item.getAlias() != null) {
			fromTables.put(unquote(item.getAlias().getName()), null);
		}
	}

	/**
	 * FPC rules: true, false and null rules of each condition of the joins, WHERE and HAVING, unmatched
	 * rows of each explicit join, and the query itself when there is no condition to cover.
	 */
	List<TdRule> getFpcRules() throws JSQLParserException {
		if (select != null) {
			List<Join> joins = joins(select);
			for (int i = 0; i < joins.size(); i++)
				if (isExplicit(joins.get(i)))
					fpcConditions(joins.get(i).getOnExpressions().iterator().next(), i);
			fpcConditions(select.getWhere(), WHERE);
			fpcConditions(select.getHaving(), HAVING);
		}
		if (found.isEmpty())
			found.add(new String[] { "Q", "T", "Q", "qm", sql, "the query returns rows" });
		if (select != null) {
			List<Join> joins = joins(select);
			for (int i = 0; i < joins.size(); i++)
				fpcJoin(i, joins.get(i));
		}
		return numbered();
	}
	private void fpcConditions(Expression condition, int clause) throws JSQLParserException {
		if (condition == null)
			return;
		List<Cond> atoms = new ArrayList<>();
		build(condition, null, atoms, new ArrayList<>());
		String location = clause == HAVING ? "hm" : clause == WHERE ? "wm" : "fm";
		String subtype = clause == HAVING ? "H" : clause == WHERE ? "W" : "J";
		for (Cond atom : atoms) {
			if (isJoinPredicate(atom.atom))
				continue;
			String text = atom.atom.toString();
			addRule(new String[] { "S", "T", subtype, location, withCondition(atom, "(" + text + ")", clause),
					description(atom, text + " is true") });
			addRule(new String[] { "S", "F", subtype, location, withCondition(atom, "NOT (" + text + ")", clause),
					description(atom, text + " is false") });
			for (Column column : columns(atom.atom)) {
				TdAttribute attribute = attribute(column);
				if (attribute == null || attribute.isNotNull() || atom.atom instanceof IsNullExpression
						&& ((IsNullExpression) atom.atom).getLeftExpression().toString().equals(column.toString()))
					continue;
				addRule(new String[] { "S", "N", subtype, location,
						withCondition(atom, "(" + column + " IS NULL)", clause),
						description(atom, column + " is null in " + text) });
			}
		}
	}
	/**
	 * Rows of the left side without a match in the right side and, for the first join, the reverse
	 */
	private void fpcJoin(int index, Join join) throws JSQLParserException {
		if (!isExplicit(join))
			return;
		String right = fromKey(join.getRightItem());
		Column[] eq = null; // column of the other table, column of the right table
		for (Expression term : andTerms(join.getOnExpressions().iterator().next()))
			if (term instanceof EqualsTo && isJoinPredicate(term)) {
				Column l = (Column) ((EqualsTo) term).getLeftExpression();
				Column r = (Column) ((EqualsTo) term).getRightExpression();
				if (right.equals(tableOf(r)))
					eq = new Column[] { l, r };
				else if (right.equals(tableOf(l)))
					eq = new Column[] { r, l };
				if (eq != null)
					break;
			}
		if (eq == null)
			return;
		String onText = join.getOnExpressions().iterator().next().toString();
		String leftName = tableName(fromItem(tableOf(eq[0])));
		String rightName = tableName(join.getRightItem());
		if (!join.isRight()) {
			PlainSelect rule = reparse();
			setLeftJoin(joins(rule).get(index));
			addRule(outerJoinRule(rule, "L", eq[0], eq[1],
					leftName + " row without matching " + rightName + " row (join " + onText + ")"));
		}
		if (!join.isLeft() && index == 0 && select.getFromItem() instanceof Table) {
			PlainSelect rule = reparse();
			Join ruleJoin = joins(rule).get(0);
			FromItem first = rule.getFromItem();
			rule.setFromItem(ruleJoin.getRightItem());
			ruleJoin.setRightItem(first);
			setLeftJoin(ruleJoin);
			addRule(outerJoinRule(rule, "R", eq[1], eq[0],
					rightName + " row without matching " + tableName(first) + " row (join " + onText + ")"));
		}
	}
	// The WHERE must be exactly two terms, as the reducer's outer join precheck reads them
	private String[] outerJoinRule(PlainSelect rule, String type, Column matched, Column unmatched,
			String description) throws JSQLParserException {
		rule.setWhere(CCJSqlParserUtil.parseCondExpression("(" + matched + " IS NOT NULL) AND (" + unmatched + " IS NULL)"));
		rule.setHaving(null);
		return new String[] { "J", type, "O", "fm", rule.toString(), description };
	}
	private void setLeftJoin(Join join) {
		join.setInner(false);
		join.setRight(false);
		join.setOuter(false);
		join.setLeft(true);
	}

	/**
	 * Mutants: relational operators, AND/OR, IS [NOT] NULL, join types and DISTINCT, one change each
	 */
	List<TdRule> getMutants() throws JSQLParserException {
		if (select == null)
			return numbered();
		List<Cond[]> clauses = new ArrayList<>(); // atoms and connectors of WHERE, then of HAVING
		for (Expression clause : new Expression[] { select.getWhere(), select.getHaving() }) {
			List<Cond> atoms = new ArrayList<>();
			List<Cond> connectors = new ArrayList<>();
			if (clause != null)
				build(clause, null, atoms, connectors);
			clauses.add(atoms.toArray(new Cond[0]));
			clauses.add(connectors.toArray(new Cond[0]));
		}
		for (int c = 0; c < 2; c++) // relational operators
			for (Cond atom : clauses.get(2 * c)) {
				if (!(atom.atom instanceof ComparisonOperator) || isJoinPredicate(atom.atom))
					continue;
				ComparisonOperator comparison = (ComparisonOperator) atom.atom;
				String operator = comparison.getStringExpression().replace("!=", "<>");
				if (!Arrays.asList(OPERATORS).contains(operator))
					continue;
				for (int i = 0; i < OPERATORS.length; i++)
					if (!OPERATORS[i].equals(operator)) {
						atom.text = comparison.getLeftExpression() + " " + OPERATORS[i] + " " + comparison.getRightExpression();
						addMutant(atom, c == 1, "ROR", OPERATOR_NAMES[i], comparison + " replaced by " + atom.text);
					}
				atom.text = null;
			}
		for (int c = 0; c < 2; c++) // AND/OR
			for (Cond connector : clauses.get(2 * c + 1)) {
				String before = write(connector, false);
				connector.kind = AND.equals(connector.kind) ? OR : AND;
				addMutant(connector, c == 1, "LCR", connector.kind, before + " replaced by " + write(connector, false));
				connector.kind = AND.equals(connector.kind) ? OR : AND;
			}
		for (int c = 0; c < 2; c++) // IS [NOT] NULL
			for (Cond atom : clauses.get(2 * c)) {
				if (!(atom.atom instanceof IsNullExpression))
					continue;
				IsNullExpression isNull = (IsNullExpression) atom.atom;
				atom.text = isNull.getLeftExpression() + (isNull.isNot() ? " IS NULL" : " IS NOT NULL");
				addMutant(atom, c == 1, "NLF", isNull.isNot() ? "NULL" : "NOTNULL", isNull + " replaced by " + atom.text);
				atom.text = null;
			}
		List<Join> joins = joins(select);
		for (int i = 0; i < joins.size(); i++) // join types
			if (isExplicit(joins.get(i))) {
				Join join = joins.get(i);
				List<String> types = join.isLeft() || join.isRight() ? List.of("INNER") : List.of("LEFT", "RIGHT");
				for (String type : types) {
					PlainSelect mutant = reparse();
					Join mutantJoin = joins(mutant).get(i);
					mutantJoin.setLeft(type.equals("LEFT"));
					mutantJoin.setRight(type.equals("RIGHT"));
					mutantJoin.setInner(type.equals("INNER"));
					mutantJoin.setOuter(false);
					addRule(new String[] { "J", "JOI", type, "fm", mutant.toString(), join + " replaced by " + mutantJoin });
				}
			}
		PlainSelect mutant = reparse(); // distinct
		mutant.setDistinct(select.getDistinct() == null ? new Distinct() : null);
		addRule(new String[] { "S", "DST", select.getDistinct() == null ? "ADD" : "DEL", "qm", mutant.toString(),
				select.getDistinct() == null ? "DISTINCT added" : "DISTINCT removed" });
		return numbered();
	}
	// Adds the query with the changed node of the tree
	private void addMutant(Cond changed, boolean having, String type, String subtype, String description)
			throws JSQLParserException {
		Cond root = changed;
		while (root.parent != null)
			root = root.parent;
		PlainSelect mutant = reparse();
		if (having)
			mutant.setHaving(CCJSqlParserUtil.parseCondExpression(write(root, true)));
		else
			mutant.setWhere(CCJSqlParserUtil.parseCondExpression(write(root, true)));
		addRule(new String[] { having ? "H" : "W", type, subtype, having ? "hm" : "wm", mutant.toString(), description });
	}

	// Node of the AND/OR/NOT tree of a condition; leaves are atoms kept whole (subqueries included)
	private static class Cond {
		String kind;
		Cond parent;
		Cond left; // the operand of NOT
		Cond right;
		Expression atom;
		boolean paren;
		int first; // position of the first atom of the subtree, in text order
		String text; // written instead of the node while a mutant is made
	}
	private Cond build(Expression e, Cond parent, List<Cond> atoms, List<Cond> connectors) {
		if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
			Cond c = build((Expression) ((ParenthesedExpressionList<?>) e).get(0), parent, atoms, connectors);
			c.paren = true;
			return c;
		}
		Cond c = new Cond();
		c.parent = parent;
		c.first = atoms.size();
		if (e instanceof AndExpression || e instanceof OrExpression) {
			c.kind = e instanceof AndExpression ? AND : OR;
			c.left = build(((net.sf.jsqlparser.expression.BinaryExpression) e).getLeftExpression(), c, atoms, connectors);
			connectors.add(c);
			c.right = build(((net.sf.jsqlparser.expression.BinaryExpression) e).getRightExpression(), c, atoms, connectors);
		} else if (e instanceof NotExpression) {
			c.kind = NOT;
			c.left = build(((NotExpression) e).getExpression(), c, atoms, connectors);
		} else {
			c.kind = ATOM;
			c.atom = e;
			atoms.add(c);
		}
		return c;
	}
	private static String write(Cond c, boolean withParen) {
		String s;
		if (c.text != null)
			s = c.text;
		else if (ATOM.equals(c.kind))
			s = c.atom.toString();
		else if (NOT.equals(c.kind))
			s = "NOT " + operand(c.left, c);
		else
			s = operand(c.left, c) + " " + c.kind + " " + operand(c.right, c);
		return withParen && c.paren ? "(" + s + ")" : s;
	}
	// Adds the parentheses that the tree needs where the text has none
	private static String operand(Cond c, Cond parent) {
		String s = write(c, true);
		boolean needed = !c.paren && (NOT.equals(parent.kind) && !ATOM.equals(c.kind) && !NOT.equals(c.kind)
				|| AND.equals(parent.kind) && OR.equals(c.kind));
		return needed ? "(" + s + ")" : s;
	}
	// The clause made of the term of the atom and the terms that keep the atom deciding the outcome
	// (other operands of an AND true, of an OR false), in text order
	private String withCondition(Cond atom, String term, int clause) throws JSQLParserException {
		Map<Integer, String> terms = new TreeMap<>();
		terms.put(atom.first, term);
		for (Cond c = atom; c.parent != null; c = c.parent) {
			Cond sibling = sibling(c);
			if (sibling != null)
				terms.put(sibling.first, (AND.equals(c.parent.kind) ? "(" : "NOT (") + write(sibling, false) + ")");
		}
		PlainSelect rule = reparse();
		Expression condition = CCJSqlParserUtil.parseCondExpression(String.join(" AND ", terms.values()));
		if (clause == HAVING)
			rule.setHaving(condition);
		else if (clause == WHERE)
			rule.setWhere(condition);
		else
			joins(rule).get(clause).setOnExpressions(List.of(condition));
		return rule.toString();
	}
	private String description(Cond atom, String first) {
		Map<Integer, String> parts = new TreeMap<>();
		for (Cond c = atom; c.parent != null; c = c.parent) {
			Cond sibling = sibling(c);
			if (sibling != null)
				parts.put(sibling.first, write(sibling, false) + (AND.equals(c.parent.kind) ? " is true" : " is false"));
		}
		return parts.isEmpty() ? first : first + "; " + String.join("; ", parts.values());
	}
	private static Cond sibling(Cond c) {
		if (NOT.equals(c.parent.kind))
			return null;
		return c.parent.left == c ? c.parent.right : c.parent.left;
	}

	// Comparison of columns of two tables of the FROM clause
	private boolean isJoinPredicate(Expression e) {
		if (!(e instanceof ComparisonOperator))
			return false;
		Expression l = ((ComparisonOperator) e).getLeftExpression();
		Expression r = ((ComparisonOperator) e).getRightExpression();
		if (!(l instanceof Column) || !(r instanceof Column))
			return false;
		String lt = tableOf((Column) l);
		String rt = tableOf((Column) r);
		return lt != null && rt != null && !lt.equals(rt);
	}
	// Key in fromTables of the table of a column, null if not found
	private String tableOf(Column column) {
		if (column.getTable() != null && column.getTable().getName() != null) {
			String key = unquote(column.getTable().getName());
			return fromTables.containsKey(key) ? key : null;
		}
		for (Map.Entry<String, TdEntity> table : fromTables.entrySet())
			if (table.getValue() != null && table.getValue().find(column.getColumnName()) != null)
				return table.getKey();
		return null;
	}
	private TdAttribute attribute(Column column) {
		String key = tableOf(column);
		TdEntity entity = key == null ? null : fromTables.get(key);
		return entity == null ? null : entity.find(column.getColumnName());
	}
	// Columns of an expression, without those of its subqueries and aggregates, each once
	private static List<Column> columns(Expression e) {
		Map<String, Column> columns = new LinkedHashMap<>();
		e.accept(new ExpressionVisitorAdapter<Void>() {
			@Override
			public <S> Void visit(Column column, S context) {
				columns.putIfAbsent(column.toString(), column);
				return null;
			}
			@Override
			public <S> Void visit(net.sf.jsqlparser.expression.Function function, S context) {
				return List.of("count", "sum", "avg", "min", "max").contains(function.getName().toLowerCase()) ? null : super.visit(function, context);
			}
		}, null);
		return new ArrayList<>(columns.values());
	}
	private static List<Expression> andTerms(Expression e) {
		List<Expression> terms = new ArrayList<>();
		if (e instanceof AndExpression) {
			terms.addAll(andTerms(((AndExpression) e).getLeftExpression()));
			terms.addAll(andTerms(((AndExpression) e).getRightExpression()));
		} else if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
			terms.addAll(andTerms((Expression) ((ParenthesedExpressionList<?>) e).get(0)));
		} else {
			terms.add(e);
		}
		return terms;
	}
	// Inner, left or right join with an ON condition
	private static boolean isExplicit(Join join) {
		return !join.isSimple() && !join.isCross() && !join.isNatural() && !join.isFull()
				&& join.getOnExpressions() != null && !join.getOnExpressions().isEmpty();
	}
	private static List<Join> joins(PlainSelect select) {
		return select.getJoins() == null ? new ArrayList<>() : select.getJoins();
	}
	private String fromKey(FromItem item) {
		if (item.getAlias() != null)
			return unquote(item.getAlias().getName());
		return item instanceof Table ? unquote(((Table) item).getName()) : "";
	}
	private FromItem fromItem(String key) {
		if (key.equals(fromKey(select.getFromItem())))
			return select.getFromItem();
		for (Join join : joins(select))
			if (key.equals(fromKey(join.getRightItem())))
				return join.getRightItem();
		return null;
	}
	private static String tableName(FromItem item) {
		return item instanceof Table ? ((Table) item).getName() : item.getAlias().getName();
	}
	private static String unquote(String name) {
		return name.replace("\"", "").toLowerCase();
	}
	// A new copy of the query, to change for one rule
	private PlainSelect reparse() throws JSQLParserException {
		return (PlainSelect) CCJSqlParserUtil.parse(sql);
	}

	private void addRule(String[] rule) {
		if (foundSql.add(rule[4].replaceAll("\\s+", " ").trim().toLowerCase()))
			found.add(rule);
	}
	private List<TdRule> numbered() {
		List<TdRule> rules = new ArrayList<>();
		for (String[] r : found)
			rules.add(new TdRule(String.valueOf(rules.size() + 1), r[0], r[1], r[2], r[3], r[4], r[5]));
		return rules;
	}
}
