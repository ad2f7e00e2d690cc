// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.QueryException;
import net.sf.jsqlparser.expression.*;
import net.sf.jsqlparser.expression.operators.arithmetic.*;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.*;
import net.sf.jsqlparser.parser.ASTNodeAccess;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.select.*;

/**
 * Parses a set of SQL statements separated by ';' into XML trees (root element sql), one per
 * statement. The parsing itself is done by JSqlParser; this class maps its tree into the tree shapes
 * that the query model navigates. Data parameters of each statement are read from the comment lines
 * --:name=value just before it.
 */
public class QueryParser {
	private static final Pattern IDENTIFIER = Pattern.compile(
			"(?:[A-Za-z_][A-Za-z0-9_$#]*|\"[^\"]*\"|\\[[^\\]]*\\]|`[^`]*`)(?:\\.(?:[A-Za-z_][A-Za-z0-9_$#]*|\"[^\"]*\"|\\[[^\\]]*\\]|`[^`]*`))*");
	private static final Pattern PARAMETER = Pattern.compile("\\?|\\?[0-9]+|[:@][A-Za-z0-9_]+|\\$[0-9]+");
	private static final String[] NOT_IDENTIFIERS = {"NULL", "TRUE", "FALSE", "UNKNOWN", "DEFAULT", "ROWNUM", "ROWID",
			"SYSDATE", "SYSTIMESTAMP", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "LOCALTIME", "LOCALTIMESTAMP",
			"USER", "CURRENT_USER", "SESSION_USER"};
	// Function-like syntax: name(arguments)
	private static final Pattern FUNCTION = Pattern.compile("([A-Za-z_][A-Za-z0-9_$#.]*)\\s*\\((.*)\\)", Pattern.DOTALL);

	private List<XNode> trees = new ArrayList<>();
	private List<String> sqls = new ArrayList<>();
	private List<List<Map<String, String>>> parameters = new ArrayList<>();

	private QueryParser() {
	}

	/** Parses one or more statements separated by ';' (none if blank); throws QueryException if the SQL can't be parsed. */
	public QueryParser(String sqlText) {
		if (sqlText.trim().isEmpty())
			return;
		CCJSqlParser parser = CCJSqlParserUtil.newParser(sqlText).withAllowComplexParsing(true);
		Token head = parser.token; // the tokens read are chained from here
		Statements statements;
		try {
			statements = parser.Statements();
		} catch (ParseException | RuntimeException e) {
			throw parseError(sqlText, head, e);
		}
		List<Token> firstTokens = getFirstTokens(head);
		if (firstTokens.size() != statements.size())
			throw new QueryException("QueryParser: statements do not match the text: " + sqlText);
		QueryWriter writer = new QueryWriter();
		for (int i = 0; i < statements.size(); i++) {
			XNode root = new Builder().statement(statements.get(i));
			trees.add(root);
			sqls.add(writer.getSql(root));
			parameters.add(getParameterSets(firstTokens.get(i)));
		}
	}

	/** Number of statements */
	public int getCount() {
		return trees.size();
	}
	/** Tree of the first statement (a fresh copy), null if there is none. */
	public XNode getXML() {
		return trees.isEmpty() ? null : getXML(0);
	}
	/** Tree of statement i (a fresh copy each call, callers change it). */
	public XNode getXML(int i) {
		return trees.get(i).cloneNode();
	}
	/** SQL of statement i as written from its tree when parsed (one line). */
	public String getParsedSQL(int i) {
		return sqls.get(i);
	}
	/** SQL of the first statement, formatted on several lines or in one line. */
	public String getParsedSQL(boolean formatted, boolean unused) {
		return formatted ? new QueryWriter(true).getSql(trees.get(0)) : sqls.get(0);
	}
	/** Parameter sets of statement i (name to value), empty when it has none. */
	public List<Map<String, String>> getDataParameters(int i) {
		return parameters.get(i);
	}

	/** Removes the statements whose parsed SQL equals an earlier one. */
	public void removeDuplicates() {
		for (int i = sqls.size() - 1; i > 0; i--)
			if (sqls.indexOf(sqls.get(i)) < i) {
				trees.remove(i);
				sqls.remove(i);
				parameters.remove(i);
			}
	}

	/** Independent deep copy */
	public QueryParser cloneParser() {
		QueryParser copy = new QueryParser();
		for (int i = 0; i < trees.size(); i++) {
			copy.trees.add(trees.get(i).cloneNode());
			copy.sqls.add(sqls.get(i));
			List<Map<String, String>> sets = new ArrayList<>();
			for (Map<String, String> set : parameters.get(i))
				sets.add(new LinkedHashMap<>(set));
			copy.parameters.add(sets);
		}
		return copy;
	}

	/** True for identifiers, qualified or not (not NULL, TRUE...) and for parameters (:p, :1, ?, @p, $1). */
	public static boolean isIdentifierOrParameter(String s) {
		if (s == null)
			return false;
		s = s.trim();
		if (PARAMETER.matcher(s).matches())
			return true;
		if (!IDENTIFIER.matcher(s).matches())
			return false;
		for (String word : NOT_IDENTIFIERS)
			if (word.equalsIgnoreCase(s))
				return false;
		return true;
	}

	// First token of each statement: the tokens that follow the start or a ';' (empty statements skipped)
	private static List<Token> getFirstTokens(Token head) {
		List<Token> firstTokens = new ArrayList<>();
		boolean atStart = true;
		for (Token t = head.next; t != null && t.kind != 0; t = t.next) {
			if (";".equals(t.image))
				atStart = true;
			else if (atStart) {
				firstTokens.add(t);
				atStart = false;
			}
		}
		return firstTokens;
	}

	// Parameter sets from the comments --:name=value that come before the first token of a statement
	private static List<Map<String, String>> getParameterSets(Token first) {
		List<String> comments = new ArrayList<>();
		for (Token s = first.specialToken; s != null; s = s.specialToken)
			comments.add(s.image.trim());
		Collections.reverse(comments);
		List<Map<String, String>> sets = new ArrayList<>();
		Map<String, String> set = new LinkedHashMap<>();
		for (String comment : comments) {
			if (!comment.startsWith("--:") || !comment.contains("="))
				continue;
			String name = comment.substring(3, comment.indexOf('=')).trim();
			String value = comment.substring(comment.indexOf('=') + 1).trim();
			if (set.containsKey(name)) { // a repeated name starts a new set
				sets.add(set);
				set = new LinkedHashMap<>();
			}
			set.put(name, value);
		}
		if (!set.isEmpty())
			sets.add(set);
		return sets;
	}

	// The message gives the position and the text of the statement that failed
	private static QueryException parseError(String sqlText, Token head, Exception e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage().trim().split("\n")[0];
		Token error = e instanceof ParseException && ((ParseException) e).currentToken != null
				? ((ParseException) e).currentToken.next : null;
		String statement = sqlText.trim();
		if (error != null) {
			Token start = null; // first token of the failing statement
			boolean atStart = true;
			for (Token t = head.next; t != null && t != error; t = t.next) {
				if (";".equals(t.image))
					atStart = true;
				else if (atStart) {
					start = t;
					atStart = false;
				}
			}
			if (atStart)
				start = error;
			int begin = offset(sqlText, start.beginLine, start.beginColumn);
			int end = sqlText.indexOf(';', Math.max(begin, offset(sqlText, error.beginLine, error.beginColumn)));
			statement = sqlText.substring(begin, end < 0 ? sqlText.length() : end).trim();
		}
		return new QueryException("QueryParser: can't parse SQL: " + message + "\nStatement: " + statement);
	}
	// Character offset of a line and column (both from 1; a tab counts as one column)
	private static int offset(String text, int line, int column) {
		int pos = 0;
		for (int l = 1; l < line && pos >= 0; l++) {
			pos = text.indexOf('\n', pos);
			pos = pos < 0 ? -1 : pos + 1;
		}
		return pos < 0 ? text.length() : Math.min(text.length(), pos + column - 1);
	}

	/** Maps a statement of JSqlParser into the XML tree */
	private static class Builder {
		private static final XNode factory = new XNode("<sql/>"); // only creates detached nodes

		XNode statement(Statement st) {
			XNode root = factory.createElement("sql");
			if (st instanceof CreateView) {
				CreateView view = (CreateView) st;
				XNode header = root.appendChild("view");
				header.appendChild(text(view.getView().getFullyQualifiedName()));
				appendAll(root, select(view.getSelect()));
				if (view.getColumnNames() != null && !view.getColumnNames().isEmpty()) {
					List<String> names = new ArrayList<>();
					for (Column column : view.getColumnNames())
						names.add(column.getColumnName());
					applyColumnAliases(root, names);
				}
			} else if (st instanceof Select) {
				appendAll(root, select((Select) st));
			} else {
				throw new QueryException("QueryParser: only SELECT and CREATE VIEW statements are supported: " + st);
			}
			return root;
		}

		// Clauses of a select (a union gives branches and set operators)
		private List<XNode> select(Select select) {
			if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty())
				throw new QueryException("QueryParser: WITH is not supported: " + select);
			List<XNode> nodes = new ArrayList<>();
			if (select instanceof ParenthesedSelect) {
				nodes.addAll(select(((ParenthesedSelect) select).getSelect()));
			} else if (select instanceof PlainSelect) {
				nodes.addAll(plainSelect((PlainSelect) select));
			} else if (select instanceof SetOperationList) {
				SetOperationList union = (SetOperationList) select;
				for (int i = 0; i < union.getSelects().size(); i++) {
					if (i > 0)
						nodes.add(element(setOperation(union.getOperations().get(i - 1))));
					nodes.add(element("sql", select(union.getSelects().get(i))));
				}
			} else {
				throw new QueryException("QueryParser: unsupported query: " + select);
			}
			if (!(select instanceof PlainSelect)) // these are read with the plain select
				addOrderAndLimit(nodes, select);
			return nodes;
		}
		private String setOperation(SetOperation op) {
			if (op instanceof UnionOp)
				return ((UnionOp) op).isAll() ? "unionall" : "union";
			if (op instanceof IntersectOp)
				return "intersect";
			if (op instanceof ExceptOp || op instanceof MinusOp)
				return "except";
			throw new QueryException("QueryParser: unsupported set operation: " + op);
		}

		private List<XNode> plainSelect(PlainSelect ps) {
			List<XNode> clauses = new ArrayList<>();
			XNode select = factory.createElement("select");
			if (ps.getDistinct() != null)
				select.setAttribute("distinct", "true");
			if (ps.getTop() != null)
				select.setAttribute("top", ps.getTop().toString().trim().substring(3).trim());
			List<XNode> items = new ArrayList<>();
			for (SelectItem<?> item : ps.getSelectItems()) {
				if (!items.isEmpty())
					items.add(element("coma"));
				Expression expr = item.getExpression();
				if (expr instanceof AllColumns && !(expr instanceof AllTableColumns))
					items.add(element("asterisk"));
				else
					items.add(single(expression(expr)));
				if (item.getAlias() != null)
					items.add(element("alias", text(item.getAlias().getName())));
			}
			appendAll(select, items);
			clauses.add(select);
			if (ps.getFromItem() != null) {
				List<XNode> from = new ArrayList<>(fromItem(ps.getFromItem()));
				if (ps.getJoins() != null)
					for (Join join : ps.getJoins())
						from.addAll(join(join));
				clauses.add(element("from", from));
			}
			if (ps.getWhere() != null)
				clauses.add(element("where", expression(ps.getWhere())));
			GroupByElement groupBy = ps.getGroupBy();
			if (groupBy != null) {
				if (groupBy.getGroupingSets() != null && !groupBy.getGroupingSets().isEmpty())
					throw new QueryException("QueryParser: GROUPING SETS are not supported: " + ps);
				clauses.add(element("groupby", list(groupBy.getGroupByExpressionList())));
			}
			if (ps.getHaving() != null)
				clauses.add(element("having", expression(ps.getHaving())));
			addOrderAndLimit(clauses, ps);
			return clauses;
		}
		private void addOrderAndLimit(List<XNode> clauses, Select select) {
			if (select.getOrderByElements() != null && !select.getOrderByElements().isEmpty())
				clauses.add(element("orderby", orderBy(select.getOrderByElements())));
			String limit = "";
			if (select.getLimit() != null)
				limit += " " + select.getLimit().toString().trim();
			if (select.getOffset() != null)
				limit += " " + select.getOffset().toString().trim();
			if (select.getFetch() != null)
				limit += " " + select.getFetch().toString().trim();
			if (!limit.trim().isEmpty())
				clauses.add(element("limit", text(limit.trim())));
		}

		// A table reference and its alias
		private List<XNode> fromItem(FromItem item) {
			List<XNode> nodes = new ArrayList<>();
			if (item instanceof Table) {
				nodes.add(text(((Table) item).getFullyQualifiedName()));
			} else if (item instanceof ParenthesedSelect) {
				XNode derived = element("derivedtable", select(((ParenthesedSelect) item).getSelect()));
				Alias alias = item.getAlias();
				if (alias != null && alias.getAliasColumns() != null && !alias.getAliasColumns().isEmpty()) {
					List<String> names = new ArrayList<>();
					for (Alias.AliasColumn column : alias.getAliasColumns())
						names.add(column.name);
					applyColumnAliases(derived, names);
				}
				nodes.add(derived);
			} else { // other from items are kept as written, with their alias
				nodes.add(text(raw(item, item.toString())));
				return nodes;
			}
			if (item.getAlias() != null)
				nodes.add(element("alias", text(item.getAlias().getName())));
			return nodes;
		}
		private List<XNode> join(Join join) {
			List<XNode> nodes = new ArrayList<>();
			if (join.isSimple()) {
				nodes.add(element("coma"));
				nodes.addAll(fromItem(join.getRightItem()));
				return nodes;
			}
			String name;
			if (join.isLeft())
				name = "leftjoin";
			else if (join.isRight())
				name = "rightjoin";
			else if (join.isFull())
				name = "fulljoin";
			else if (join.isCross())
				name = "crossjoin";
			else if (join.isNatural() || join.isSemi() || join.isApply() || join.isStraight()
					|| join.getUsingColumns() != null && !join.getUsingColumns().isEmpty())
				throw new QueryException("QueryParser: unsupported join: " + join);
			else
				name = "innerjoin";
			List<XNode> content = new ArrayList<>(fromItem(join.getRightItem()));
			for (Expression on : join.getOnExpressions())
				content.add(element("on", expression(on)));
			nodes.add(element(name, content));
			return nodes;
		}

		// Column names given after a view or derived table name become the aliases of the select items
		private void applyColumnAliases(XNode query, List<String> names) {
			XNode select = query.getChildren("select").isEmpty() ? null : query.getChildren("select").get(0);
			if (select == null && !query.getChildren("sql").isEmpty()) // union: the first branch names the columns
				select = query.getChildren("sql").get(0).getChildren("select").get(0);
			if (select == null)
				return;
			int i = 0;
			XNode item = select.firstChild();
			while (item != null && i < names.size()) {
				XNode next = item.nextSibling();
				if (next != null && "alias".equals(next.name())) {
					next.setInnerText(names.get(i));
				} else {
					XNode alias = factory.createElement("alias");
					alias.setInnerText(names.get(i));
					item.insertAfter(alias);
				}
				i++;
				while (item != null && !"coma".equals(item.name())) // to the next item
					item = item.nextSibling();
				item = item == null ? null : item.nextSibling();
			}
		}

		private List<XNode> orderBy(List<OrderByElement> elements) {
			List<XNode> nodes = new ArrayList<>();
			for (OrderByElement element : elements) {
				if (!nodes.isEmpty())
					nodes.add(element("coma"));
				XNode item = single(expression(element.getExpression()));
				if (element.isAscDescPresent())
					item = element(element.isAsc() ? "asc" : "desc", item);
				add(nodes, item);
				if (element.getNullOrdering() != null)
					add(nodes, text(element.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ? "NULLS FIRST" : "NULLS LAST"));
			}
			return nodes;
		}

		// Items separated by comas, each one in a single node
		private List<XNode> list(List<? extends Expression> items) {
			List<XNode> nodes = new ArrayList<>();
			if (items != null)
				for (Expression item : items) {
					if (!nodes.isEmpty())
						nodes.add(element("coma"));
					nodes.add(single(expression(item)));
				}
			return nodes;
		}

		// Nodes of an expression
		private List<XNode> expression(Expression e) {
			List<XNode> nodes = new ArrayList<>();
			if (e instanceof AndExpression || e instanceof OrExpression) {
				String op = e instanceof AndExpression ? "and" : "or";
				List<Expression> operands = new ArrayList<>();
				flatten(e, e.getClass(), operands);
				for (Expression operand : operands) {
					if (!nodes.isEmpty())
						nodes.add(element(op));
					nodes.add(single(expression(operand)));
				}
			} else if (arithmeticLevel(e) > 0) {
				arithmetic((BinaryExpression) e, nodes);
			} else if (relational(e) != null) {
				BinaryExpression b = (BinaryExpression) e;
				nodes.add(single(expression(b.getLeftExpression())));
				nodes.add(element(relational(e)));
				nodes.add(single(expression(b.getRightExpression())));
			} else if (e instanceof LikeExpression && ((LikeExpression) e).getLikeKeyWord() == LikeExpression.KeyWord.LIKE
					&& !((LikeExpression) e).isUseBinary()) {
				LikeExpression like = (LikeExpression) e;
				nodes.add(single(expression(like.getLeftExpression())));
				nodes.add(element(like.isNot() ? "notlike" : "like"));
				List<XNode> pattern = expression(like.getRightExpression());
				if (like.getEscape() != null)
					add(pattern, text("ESCAPE " + raw(like.getEscape(), like.getEscape().toString())));
				nodes.add(single(pattern));
			} else if (e instanceof NotExpression && !((NotExpression) e).isExclamationMark()) {
				Expression inner = ((NotExpression) e).getExpression();
				if (inner instanceof ParenthesedExpressionList && !(inner instanceof ParenthesedSelect)
						&& ((ParenthesedExpressionList<?>) inner).size() == 1) // NOT absorbs the parentheses
					inner = ((ParenthesedExpressionList<?>) inner).get(0);
				if (inner instanceof ExistsExpression && !((ExistsExpression) inner).isNot()) {
					nodes.add(element("notexists", subquery(((ExistsExpression) inner).getRightExpression())));
				} else if (inner instanceof InExpression && !((InExpression) inner).isNot()
						&& ((InExpression) inner).getRightExpression() instanceof ParenthesedSelect) { // as x NOT IN (SELECT ...)
					nodes.addAll(expression(((InExpression) inner).withNot(true)));
				} else {
					nodes.add(element("not", expression(inner)));
				}
			} else if (e instanceof ExistsExpression) {
				ExistsExpression exists = (ExistsExpression) e;
				nodes.add(element(exists.isNot() ? "notexists" : "exists", subquery(exists.getRightExpression())));
			} else if (e instanceof InExpression && !((InExpression) e).isGlobal()
					&& ((InExpression) e).getRightExpression() instanceof BinaryExpression) {
				nodes.addAll(expression(regroupIn((InExpression) e)));
			} else if (e instanceof InExpression && !((InExpression) e).isGlobal()) {
				InExpression in = (InExpression) e;
				nodes.add(single(expression(in.getLeftExpression())));
				Expression right = in.getRightExpression();
				List<XNode> content;
				if (right instanceof ParenthesedSelect)
					content = subquery(right);
				else if (right instanceof ParenthesedExpressionList)
					content = list((ParenthesedExpressionList<?>) right);
				else
					content = expression(right);
				nodes.add(element(in.isNot() ? "notin" : "in", content));
			} else if (e instanceof Between) {
				Between between = (Between) e;
				nodes.add(single(expression(between.getLeftExpression())));
				List<XNode> content = new ArrayList<>();
				content.add(single(expression(between.getBetweenExpressionStart())));
				content.add(element("and"));
				content.add(single(expression(between.getBetweenExpressionEnd())));
				nodes.add(element(between.isNot() ? "notbetween" : "between", content));
			} else if (e instanceof IsNullExpression) {
				IsNullExpression isNull = (IsNullExpression) e;
				nodes.add(element(isNull.isNot() ? "isnotnull" : "isnull", expression(isNull.getLeftExpression())));
			} else if (e instanceof ParenthesedSelect) {
				nodes.add(element(Keyword.KW_SCALAR_SUBQUERY[0], subquery(e)));
			} else if (e instanceof AnyComparisonExpression) {
				AnyComparisonExpression any = (AnyComparisonExpression) e;
				nodes.add(element(any.getAnyType().name().toLowerCase(), subquery(any.getSelect())));
			} else if (e instanceof ParenthesedExpressionList) {
				ParenthesedExpressionList<?> par = (ParenthesedExpressionList<?>) e;
				nodes.add(element("par", par.size() == 1 ? expression(par.get(0)) : list(par)));
			} else if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-'
					&& !(((SignedExpression) e).getExpression() instanceof LongValue
							|| ((SignedExpression) e).getExpression() instanceof DoubleValue)) {
				nodes.add(element("uminus", single(expression(((SignedExpression) e).getExpression()))));
			} else if (e instanceof CaseExpression) {
				nodes.add(caseExpression((CaseExpression) e));
			} else if (e instanceof AnalyticExpression) {
				nodes.addAll(analytic((AnalyticExpression) e));
			} else if (e instanceof Function) {
				nodes.add(function((Function) e));
			} else if (e instanceof Column) {
				nodes.add(text(((Column) e).getFullyQualifiedName()));
			} else if (e instanceof CastExpression && ((CastExpression) e).isUseCastKeyword()
					|| e instanceof ExtractExpression || e instanceof TrimFunction) {
				nodes.add(rawFunction(raw(e, e.toString())));
			} else { // literals, parameters and other syntax: one text as written
				nodes.add(text(raw(e, e.toString())));
			}
			return nodes;
		}
		private void flatten(Expression e, Class<?> op, List<Expression> operands) {
			if (e.getClass() == op) {
				flatten(((BinaryExpression) e).getLeftExpression(), op, operands);
				flatten(((BinaryExpression) e).getRightExpression(), op, operands);
			} else {
				operands.add(e);
			}
		}
		// JSqlParser 5.3 reads "x IN (1, 2) AND y = 1" as x IN ((1, 2) AND y = 1): the operators after
		// the list are moved out of the IN, so that it gives (x IN (1, 2)) AND y = 1
		private Expression regroupIn(InExpression in) {
			Expression right = in.getRightExpression();
			if (!(right instanceof BinaryExpression))
				return in;
			BinaryExpression b = (BinaryExpression) right;
			in.setRightExpression(b.getLeftExpression());
			b.setLeftExpression(regroupIn(in));
			return b;
		}
		private String relational(Expression e) {
			if (e instanceof EqualsTo)
				return "eq";
			if (e instanceof NotEqualsTo)
				return "ne";
			if (e instanceof MinorThan)
				return "lt";
			if (e instanceof MinorThanEquals)
				return "le";
			if (e instanceof GreaterThan)
				return "gt";
			if (e instanceof GreaterThanEquals)
				return "ge";
			return null;
		}
		// 1 for + - ||, 2 for * / %, 0 for the rest
		private int arithmeticLevel(Expression e) {
			if (e instanceof Addition || e instanceof Subtraction || e instanceof Concat)
				return 1;
			if (e instanceof Multiplication || e instanceof Division || e instanceof Modulo)
				return 2;
			return 0;
		}
		// Operators of one level in one list: a left operand of the same level is flattened
		private void arithmetic(BinaryExpression e, List<XNode> nodes) {
			Expression left = e.getLeftExpression();
			if (arithmeticLevel(left) == arithmeticLevel(e))
				arithmetic((BinaryExpression) left, nodes);
			else
				nodes.add(single(expression(left)));
			String op;
			if (e instanceof Addition)
				op = "plus";
			else if (e instanceof Subtraction)
				op = "minus";
			else if (e instanceof Concat)
				op = "concat";
			else if (e instanceof Multiplication)
				op = "times";
			else if (e instanceof Division)
				op = "div";
			else
				op = "mod";
			nodes.add(element(op));
			nodes.add(single(expression(e.getRightExpression())));
		}

		// Clauses of a subquery given as a parenthesized select
		private List<XNode> subquery(Expression e) {
			if (e instanceof Select)
				return select((Select) e);
			throw new QueryException("QueryParser: a subquery was expected: " + e);
		}

		private XNode caseExpression(CaseExpression c) {
			List<XNode> content = new ArrayList<>();
			if (c.getSwitchExpression() != null)
				content.add(single(expression(c.getSwitchExpression())));
			for (WhenClause when : c.getWhenClauses()) {
				content.add(element("when", expression(when.getWhenExpression())));
				content.add(element("then", expression(when.getThenExpression())));
			}
			if (c.getElseExpression() != null)
				content.add(element("else", expression(c.getElseExpression())));
			return element("case", content);
		}

		private XNode function(Function f) {
			String name = f.getName();
			if (f.getNamedParameters() != null || f.getKeep() != null || f.getOrderByElements() != null
					|| f.getHavingClause() != null || f.getNullHandling() != null || f.getAttribute() != null
					|| f.getLimit() != null || f.getExtraKeyword() != null || f.isUnique() || f.isEscaped()
					|| f.isIgnoreNulls() || f.isIgnoreNullsOutside())
				return rawFunction(raw(f, f.toString()));
			if (f.isAllColumns() || isAsterisk(f.getParameters())) // COUNT(*)
				return "count".equalsIgnoreCase(name) ? element("countx") : rawFunction(raw(f, f.toString()));
			List<XNode> args = arguments(f.getParameters());
			String aggregate = aggregate(name, f.isDistinct());
			if (aggregate != null)
				return element(aggregate, args);
			if (f.isDistinct())
				return rawFunction(raw(f, f.toString()));
			if (f.getParameters() == null && !raw(f, f.toString()).contains("("))
				return text(raw(f, f.toString())); // a function written without parentheses
			XNode function = element("function", args);
			function.setAttribute("name", name);
			return function;
		}
		// Arguments of a function: the nodes of a single argument, or single nodes separated by comas
		private List<XNode> arguments(List<? extends Expression> args) {
			if (args == null)
				return new ArrayList<>();
			return args.size() == 1 ? expression(args.get(0)) : list(args);
		}
		// * alone (also as the only element of a list)
		private boolean isAsterisk(Expression e) {
			if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1)
				e = ((ExpressionList<?>) e).get(0);
			return e instanceof AllColumns && !(e instanceof AllTableColumns);
		}
		// Element name of an aggregate function, null if it is not one
		private String aggregate(String name, boolean distinct) {
			String lower = name.toLowerCase();
			if ("min".equals(lower) || "max".equals(lower))
				return lower;
			if ("count".equals(lower) || "sum".equals(lower) || "avg".equals(lower))
				return distinct ? lower + "distinct" : lower;
			return null;
		}
		// A function with special argument syntax: its arguments kept as one text
		private XNode rawFunction(String sql) {
			Matcher m = FUNCTION.matcher(sql.trim());
			if (!m.matches())
				return text(sql);
			XNode function = factory.createElement("function");
			function.setAttribute("name", m.group(1));
			function.setInnerText(m.group(2).trim());
			return function;
		}

		// Window function: the function and its over element
		private List<XNode> analytic(AnalyticExpression a) {
			List<XNode> nodes = new ArrayList<>();
			if (a.getType() != AnalyticType.OVER || a.getKeep() != null || a.getFilterExpression() != null
					|| a.isIgnoreNulls() || a.isIgnoreNullsOutside() || a.getFuncOrderBy() != null || a.isUnique()
					|| a.getHavingClause() != null || a.getNullHandling() != null || a.getLimit() != null) {
				nodes.add(text(raw(a, a.toString())));
				return nodes;
			}
			String aggregate = aggregate(a.getName(), a.isDistinct());
			if ((a.isAllColumns() || isAsterisk(a.getExpression())) && "count".equalsIgnoreCase(a.getName())) {
				nodes.add(element("countx"));
			} else {
				List<Expression> args = new ArrayList<>();
				if (a.getExpression() instanceof ExpressionList)
					args.addAll((ExpressionList<?>) a.getExpression());
				else if (a.getExpression() != null)
					args.add(a.getExpression());
				if (a.getOffset() != null)
					args.add(a.getOffset());
				if (a.getDefaultValue() != null)
					args.add(a.getDefaultValue());
				if (aggregate != null) {
					nodes.add(element(aggregate, arguments(args)));
				} else {
					XNode function = element("function", arguments(args));
					function.setAttribute("name", a.getName());
					nodes.add(function);
				}
			}
			XNode over = factory.createElement("over");
			if (a.getWindowName() != null) {
				over.appendChild(text(a.getWindowName()));
			} else {
				List<XNode> window = new ArrayList<>();
				if (a.getPartitionExpressionList() != null && !a.getPartitionExpressionList().isEmpty())
					window.add(element("partitionby", list(a.getPartitionExpressionList())));
				if (a.getOrderByElements() != null && !a.getOrderByElements().isEmpty())
					window.add(element("orderby", orderBy(a.getOrderByElements())));
				if (a.getWindowElement() != null)
					add(window, text(a.getWindowElement().toString().trim()));
				over.appendChild(element("par", window));
			}
			nodes.add(over);
			return nodes;
		}

		// Text as written in the SQL (from the tokens of JSqlParser's node), else the given text
		private String raw(Object o, String fallback) {
			SimpleNode node = o instanceof ASTNodeAccess ? ((ASTNodeAccess) o).getASTNode() : null;
			if (node == null || node.jjtGetFirstToken() == null || node.jjtGetLastToken() == null)
				return fallback;
			StringBuilder sb = new StringBuilder();
			Token last = node.jjtGetLastToken();
			Token previous = null;
			for (Token t = node.jjtGetFirstToken(); t != null; t = t.next) {
				if (previous != null && (t.beginLine != previous.endLine || t.beginColumn != previous.endColumn + 1))
					sb.append(' ');
				sb.append(t.image);
				previous = t;
				if (t == last)
					break;
			}
			// the node may cover more than the expression: then the given text is used
			String written = sb.toString();
			return written.replaceAll("\\s", "").equalsIgnoreCase(fallback.replaceAll("\\s", "")) ? written : fallback;
		}

		// Node factories and lists
		private XNode element(String name, XNode... children) {
			XNode element = factory.createElement(name);
			for (XNode child : children)
				element.appendChild(child);
			return element;
		}
		private XNode element(String name, List<XNode> children) {
			XNode element = factory.createElement(name);
			appendAll(element, children);
			return element;
		}
		private XNode text(String value) {
			return factory.createText(value);
		}
		// Appends a node to a list, merging two consecutive texts into one
		private void add(List<XNode> nodes, XNode node) {
			XNode last = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
			if (last != null && last.isText() && node.isText())
				last.setValue(last.value() + " " + node.value());
			else
				nodes.add(node);
		}
		private void appendAll(XNode parent, List<XNode> nodes) {
			for (XNode node : nodes)
				parent.appendChild(node);
		}
		// A single node: the only node of the list, or an hpar holding them
		private XNode single(List<XNode> nodes) {
			return nodes.size() == 1 ? nodes.get(0) : element("hpar", nodes);
		}
	}
}
