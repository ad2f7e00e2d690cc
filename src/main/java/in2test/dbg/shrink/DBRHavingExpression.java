package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;

import in2test.sql.query.SQLConditionExt;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Having expression tree with state kept between evaluations. Each evaluation over a group's rows
 * yields a truth value plus a fitness relative to the previous evaluation of the same tree.
 */
public class DBRHavingExpression {
	//Logging
	public static boolean LOG_EVAL = false;
	public static boolean LOG_FITNESS = false;
	//Outer properties
	public XNode xRoot; //Root of expression tree of having clause
	private XNode originalXRoot; //Original root for EXISTS expressions (correlated subquery)
	private DBRQuery query; //Parent of the expression
	private XNodeList correlatedFields = new XNodeList(); //Fields correlated with subquery (may be more than 1)
	private List<String> correlatedFieldsAlias = new ArrayList<String>(); //Alias of Fields correlated with subquery
	private String correlatedAlias = ""; //Alias for correlated subquery
	public DBRHavingExpression parentHavingExpression = null;
	//Inner properties (used for evaluation)
	private List<DBRRowMap> rowSet; //Current rowSet
	private DBRRunnerGroup group; //Current group, if null query will be evaluated with zero groups
	private List distanceList = new ArrayList(); //Array of distances for current group being evaluated
	private int distanceIndex = -1; //We use a single index to index both distances list and logical branches.
	public static final Double EPSILON = 4.94e-321; //Minimum distance
	
	public DBRHavingExpression(DBRQuery query, XNode root, String correlatedAlias) {
		this.xRoot = root;
		this.query = query;
		this.correlatedAlias = correlatedAlias;
	}
	
	public XNode getRoot() {
		return xRoot;
	}
	
	public XNode getOriginalRoot() {
		return originalXRoot;
	}
	
	public DBRQuery getDBRQuery() {
		return query;
	}
	
	public String getCorrelatedAlias() {
		return correlatedAlias;
	}
	
	/**
	 * Empty brackets are ignored. A second expression is combined with the current one as
	 * (current) and (new) under a new hpar root, built from a clone of the current root.
	 */
	public void addCorrelatingExpression(XNode cNode) {
		if(cNode==null) {
			return;
		}
		if((Keyword.key(cNode).is(Keyword.KW_TOPLEVEL) || Keyword.key(cNode).is(Keyword.KW_NESTING_KEYWORDS))&&cNode.firstChild()==null) {
			//This scenario happens when an empty expression (i.e "()" or "( )" appears in the query)
			return;
		}
		if(xRoot==null) {
			xRoot = cNode;
		}
		else {
			//push down the current expression and the new one into two brackets under a new root
			//joined with an "and" relationship
			XNode hRoot = xRoot.cloneNode();
			XNode newRoot = hRoot.createElement("hpar");
			XNode left = newRoot.appendChild("par");
			XUtil.pushDownChildren(left, hRoot);
			newRoot.appendChild("and");
			XNode right = newRoot.appendChild("par");
			XUtil.pushDownChildren(right, cNode);
			xRoot = newRoot;
		}
	}
	
	public void addCorrelatedFields(XNodeList correlatedFields, List<String> correlatedFieldsAlias) {
		this.correlatedFields.add(correlatedFields);
		this.correlatedFieldsAlias.addAll(correlatedFieldsAlias);
	}
	
	public void addOriginalHavingExpression(XNode expr) {
		this.originalXRoot = expr.cloneNode();
	}
	
	public void addHavingExpressionParent(DBRHavingExpression havingExpr) {
		this.parentHavingExpression = havingExpr;
	}
	
	public XNodeList getCorrelatedFields() {
		return correlatedFields;
	}
	
	public List<String> getCorrelatedFieldsAlias() {
		return correlatedFieldsAlias;
	}
	
	@Override
	public String toString() {
		return new QueryWriter().getInnerSql(xRoot);
	}
	
	/**
	 * Clone this object
	 */
	public DBRHavingExpression cloneHavingExpression() {
		// Shallow copy: the tree and the correlated field lists are shared with this object, while
		// the evaluation state starts fresh.
		DBRHavingExpression expr = new DBRHavingExpression(query, this.xRoot,this.correlatedAlias);
		expr.originalXRoot = this.originalXRoot;
		expr.correlatedFields = this.correlatedFields;
		expr.correlatedFieldsAlias = this.correlatedFieldsAlias;
		expr.parentHavingExpression = this.parentHavingExpression;
		return expr;
	}
	/**
	 * Return all fields correlated with current query
	 */
	public static XNodeList getCorrelatedFields(Query query, XNode xClause, XNodeList xFields, String queryAlias, boolean replace) {
		XNodeList correlatingFields = new XNodeList();
		XNodeList correlatedFields = new XNodeList();
		XNodeList deletedSubquery = new XNodeList();
		String thisSql = "";
		XHIterator xhi = new XHIterator(xClause);
		while(xhi.hasNext()) {
			Keyword xKey = Keyword.key(xhi.getNode());
			if(!query.isSubquery()) { //F1
				if(xKey.is(Keyword.KW_SUBQUERY)) {
					xhi.skipChildren();
				}
				else if(xhi.getNode().isText()) {
					String clauseField = xhi.getNode().value();
					for(int i=0; i<xFields.size();i++) {
						String alias = QueryField.field(xFields.get(i)).getAlias();
						if(clauseField.equalsIgnoreCase(alias) || clauseField.equalsIgnoreCase(queryAlias+"."+alias)){
							correlatingFields.add(xhi.getNode());
							correlatedFields.add(xFields.get(i));	
						}
					}
				}	
			}
			else { //F2
				if(thisSql.equals("")) {
					thisSql = query.getSQL();
				}
				if(xKey.isSubquery()) {
					String s = new QueryWriter().getSql(xhi.getNode());
					if(thisSql.equalsIgnoreCase(s)) {
						correlatedFields.add(xFields.get(0)); //Field of current subquery 
						// The comparison is rewritten so that removing the subquery node still
						// leaves a valid condition. For in, the left operand ends up compared with
						// eq to the correlated field; for notin, the left operand is dropped and 1
						// eq 1 is left.
						if(replace) {
							//We need to refactor subquery (relationship prevents subquery from being trimmed) 
							if(xKey.is(Keyword.KW_IN)) { //A in (subquery) -> A=A
								if(xKey.is(Keyword.key("in"))) {
									xhi.getNode().insertBefore("eq");
									xhi.getNode().insertBefore(xFields.get(0).cloneNode());
									}
								else{ //notin
									xhi.getNode().parent().removeChild(xhi.getNode().previousSibling());//Remove previous node to simplify tree
									xhi.getNode().insertBefore(xhi.getNode().createText("1"));
									xhi.getNode().insertBefore("eq");
									xhi.getNode().insertBefore(xhi.getNode().createText("1")); // 1=1
								}
							}
							else if(xKey.is(Keyword.key("notin"))) { //A notin (subquery) -> A=A
								xhi.getNode().insertBefore("eq");
								xhi.getNode().insertBefore(xFields.get(0).cloneNode());
							}
							else if(xKey.is(Keyword.KW_SCALAR_SUBQUERY) || xKey.is(Keyword.KW_QUANTIFIED_SUBQUERY)) { //A=/<>/</>/<=/>= (subquery) -> A=A
								xhi.getNode().insertBefore(xFields.get(0).cloneNode());
							}
							//Delete subquery in deletedSubquery and prune it from expression after all other 
							// subqueries were visited (replace needed to have all correlated fields) 
							deletedSubquery.add(xhi.getNode());
							}
					}
					xhi.skipChildren();
				}
			}	
		} //End while
		//Replace correlating fields with correlated field values
		if(replace && !query.isSubquery()) { //F1
			for(int i=0;i<correlatingFields.size(); i++) {
				correlatingFields.get(i).parent().replaceChild(correlatedFields.get(i).cloneNode(), correlatingFields.get(i));
				}
			}
		else if(replace && query.isSubquery()) { //F2
			for(int i=0;i<deletedSubquery.size();i++) {
				// EXISTS is a condition on its own, so it is removed from the logical expression
				// instead of just being detached.
				if(Keyword.key(deletedSubquery.get(i)).is(Keyword.KW_EXISTS)) {
					SQLConditionExt cond = new SQLConditionExt(deletedSubquery.get(i));
					cond.removeFromLogicalExpression();
				}
				else {
					deletedSubquery.get(i).parent().removeChild(deletedSubquery.get(i));
				}
			}
		}
		return correlatedFields;
	}
	
	public void collectAllHavingArguments(XNodeList allHavingCorrelated, XNodeList allHavingUncorrelated, XNode root, XNodeList correlatedFields, boolean onlyDistinct) {
		if(root==null) {
			return;
		}
		XNodeList correlated = new XNodeList();
		XNodeList uncorrelated = getHavingArguments(root, correlatedFields,onlyDistinct);
		//correlated
		for(int i=0;i<correlatedFields.size();i++) {
			XNodeList arguments = getHavingArguments(correlatedFields.get(i),null,onlyDistinct);
			correlated.add(arguments);
		}
		allHavingCorrelated.add(correlated);
		allHavingUncorrelated.add(uncorrelated);
	}
	
	public XNodeList getAllHavingArguments(XNode root, XNodeList correlatedFields, boolean onlyDistinct) {
		XNodeList allHavingCorrelated = new XNodeList();
		XNodeList allHavingUncorrelated = new XNodeList();
		this.collectAllHavingArguments(allHavingCorrelated, allHavingUncorrelated, root, correlatedFields,onlyDistinct);
		XNodeList all = new XNodeList();
		all.add(allHavingUncorrelated);
		all.add(allHavingCorrelated);
		return all;
	}
	
	
	/**
	 * A field without an alias is represented by its SQL text; a null list is treated as empty.
	 */
	public static List<String> getCorrelatedFieldsAlias(XNodeList correlatedFields){
		if(correlatedFields==null) {
			correlatedFields = new XNodeList();
		}
		List<String> correlatedFieldsAlias = new ArrayList<String>();
		for(int i=0;i<correlatedFields.size();i++) {
			String alias =QueryField.field(correlatedFields.get(i)).getAlias();
			if(alias.equals("")){
				alias = new QueryWriter().getSql(correlatedFields.get(i));
			}
			correlatedFieldsAlias.add(alias);
		}
		return correlatedFieldsAlias;
	}
	
	/**
	 * Return all arguments used in a having clause, full logical expressions are returned only when there are correlated fields
	 */
	public XNodeList getHavingArguments(XNode root, XNodeList correlatedFields, boolean onlyDistinct) {
		boolean returnFullLogicalExp = true;
		if(correlatedFields==null || correlatedFields.size()==0) {
			returnFullLogicalExp = false;
		}
		return this.getHavingArguments(root, correlatedFields, returnFullLogicalExp, onlyDistinct);
	}
	
	/**
	 * Return all arguments used in a having clause (that is, fields and expressions involved in the having clause, but no subqueries)
	 * @param root Having clause
	 * @return List of fields used in the having clause
	 */
	public XNodeList getHavingArguments(XNode root, XNodeList correlatedFields, boolean returnFullLogicalExp, boolean onlyDistinct) {
		List<String> correlatedFieldsAliasList = getCorrelatedFieldsAlias(correlatedFields);
		String[] correlatedFieldsAlias = correlatedFieldsAliasList.toArray(new String[0]);
		XNodeList fields = new XNodeList();
		if(root==null)
			return fields;
		if(Keyword.key(root).isSubquery()) {
			//Can't determine field types in subqueries
			return fields;
		}
		if(onlyDistinct && !Query.hasAggregateFunctions(root)) {
			//Analyze only distinct
			return fields;
		}
		
		Keyword key = Keyword.key(root);
		
		if(root.isText()) { //Identifier/parameter/number found
			//Add it when it is an identifier or parameter that is not a correlating field
			if(!isCorrelatingField(root.value(), correlatedFieldsAlias,correlatedAlias) && QueryParser.isIdentifierOrParameter(root.value())) {
				fields.add(root);
				}
			return fields;
			}
		
		//case
		if(key.is("case")) {
			fields.add(root);
			return fields;
		}
		//Expression without managed functions (count(), sum()), n-ary expressions, subqueries or correlating fields:
		//the whole expression is passed, marked as boolean when it is not part of a relational expression
		if(!containsManagedFunction(root, true, false) &&
				!Query.hasNaryExpression(root, false) &&
				!containsSubquery(root) &&
				returnFullLogicalExp &&
				!containsCorrelatingAlias(root, correlatedFieldsAlias)) {
			if(root.firstChild()!=null) {
				boolean isBoolean = true;
				if(Query.isInRelationalExpression(root)) {
					isBoolean = false;
				}
				//Subquery sibling
				if(root.nextSibling()!=null && Keyword.key(root.nextSibling()).is(Keyword.KW_SUBQUERY)) {
					isBoolean = false;
				}
				if(Keyword.key(root).is(Keyword.KW_AGGREGATE) || Keyword.key(root.parent()).is(Keyword.KW_AGGREGATE)) {
					isBoolean = false;
				}
				if(!isBoolean) {
					fields.add(root);
					return fields;
				}
				if(!Query.isInRelationalExpression(root.firstChild())) {
					root.setAttribute("boolean", "true");
					fields.add(root);
					return fields;
				}
			}
		}
		else if(!containsManagedFunction(root, true, true) && //(count(), sum(), isnull)
								!Query.hasNaryExpression(root,true) &&
							!containsCorrelatingAlias(root, correlatedFieldsAlias)) { //Non-logical expression
				if(root.firstChild()!=null){
					//pass expression to calculate fitness/passing, it won't be trimmed
					fields.add(root);
					return fields;
				}
			}
			else if((!Query.hasNaryExpression(root,true) || key.is("case")) &&
							root.childCount()==1 && root.firstChild().isText()) {
				//If this is a leaf and not a correlating field, a parameter or a literal, add it
				if(!isCorrelatingField(root.firstChild().value(), correlatedFieldsAlias, correlatedAlias) && 
						QueryParser.isIdentifierOrParameter(root.firstChild().value())) {
					// With onlyDistinct set, a leaf is added only when the node is a distinct
					// aggregate.
					if(!onlyDistinct || Keyword.key(root).is(Keyword.KW_AGGREGATE_DISTINCT))//add field just once (if only distinct is true)
						fields.add(root);
				}
				return fields;
			}
		//root is a logical expression (or an expression without a child)
		XIterator xi = new XIterator(root);
		while(xi.hasNext()) {
			// Once a distinct aggregate is met, onlyDistinct stays off for the remaining siblings
			// as well.
			if(Keyword.key(xi.getNode()).is(Keyword.KW_AGGREGATE_DISTINCT) && onlyDistinct){
				onlyDistinct = false;
			}
			XNodeList subFields = getHavingArguments(xi.getNode(),correlatedFields, onlyDistinct);
			fields.add(subFields);
		}
		return fields;
	}
	
	/**
	 * Return true if the current field is a correlating field
	 * @param field Field to be analyzed
	 * @param correlatingFields Fields correlated with subquery
	 * @param correlatedAlias Subquery alias
	 */
	private static boolean isCorrelatingField(String field, String[] correlatingFields, String correlatedAlias) {
		field=field.toLowerCase();
		correlatedAlias=correlatedAlias.toLowerCase();
		String cFieldAlias = "";
		for(int i=0;i<correlatingFields.length;i++) {
			String cField = correlatingFields[i].toLowerCase();
			if(!correlatedAlias.equals("")) {
				cFieldAlias=correlatedAlias+"."+cField;
			}
			if(field.equals(cField)||field.equals(cFieldAlias)) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Return true if any of the arguments in the current clause contains a correlating expression 
	 * @param root Current clause
	 */
	private boolean containsCorrelatingAlias(XNode root, String[] correlatingFields) {
		return containsCorrelatingAlias(root, correlatingFields, this.correlatedAlias);
	}
	
	/**
	 * Return true if any of the arguments in the current clause contains a correlating expression 
	 * @param root Current clause
	 * @param correlatingFields  Fields correlated with subquery
	 * @param correlatedAlias Subquery alias
	 */
	private static boolean containsCorrelatingAlias(XNode root, String[] correlatingFields, String correlatedAlias) {
		 if(root.isText()) {
			for(int i=0;i<correlatingFields.length;i++) {
				if(isCorrelatingField(root.value(), correlatingFields,correlatedAlias)) {
					return true;
				}
			}
			return false;
		}
		XIterator xi = new XIterator(root);
		while(xi.hasNext()) {
			boolean contains = containsCorrelatingAlias(xi.getNode(), correlatingFields, correlatedAlias);
			if(contains) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Verify if clause contains one of the managed functions (aggregates and/or null predicates)
	 * @param root Current clause
	 */
	private boolean containsManagedFunction(XNode root, boolean searchAggregates, boolean searchIsNull) {
		if(root.isText()) {
			return false;
		}
		Keyword key = Keyword.key(root);
		if((searchAggregates && key.isAggregateFunction()) || searchIsNull && key.is(Keyword.KW_NULL_PREDICATE)) {
			return true;
		}
		XIterator xi = new XIterator(root);
		while(xi.hasNext()) {
			boolean contains = containsManagedFunction(xi.getNode(), searchAggregates, searchIsNull);
			if(contains) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Verify if clause contains a subquery
	 * @param root Current clause
	 */
	private boolean containsSubquery(XNode root) {
		XNode ret = DBRXUtil.getFirstChildElement(root, Keyword.KW_SUBQUERY);
		if(ret==null) {
			return false;
		}
		//Only a subquery that starts with a select counts
		if(Keyword.key(ret.firstChild()).is(Keyword.KW_SELECT))
			return true;
		else
			return false;
	}
	
	/**
	 * Refactor having field names
	 * @param havingFields Having clause fields
	 */
	public void transformHavingFieldNames(DBRQueryKeySet havingFields) {
		xRoot = transformHavingFieldNames(xRoot, this.correlatedFields, havingFields);
	}
	
	/**
	 * Refactor having field names
	 * @param root Current clause to be transformed
	 * @param correlatedFields Correlated fields
	 * @param havingFields Having clause fields
	 * @return Transformed clause
	 */
	private XNode transformHavingFieldNames(XNode root, XNodeList correlatedFields, DBRQueryKeySet havingFields) {
		// Matching compares the SQL text, ignoring case, with each definition. A match on the
		// whole clause returns the export node in place of root, so callers must use the return
		// value.
		String current = new QueryWriter().getSql(root);
		//If the whole clause matches a having field, replace it by its export name
		for(int i=0; i<havingFields.size();i++) {
			if(current.equalsIgnoreCase(havingFields.get(i).definition)) {
				return havingFields.get(i).getExportNameXml(root);
				}
			}
		if(root.isText()) {
			return root;
		}
		XNodeList toDelete = new XNodeList(); 
		XHIterator xi = new XHIterator(root);
		// Each matching subtree gets its export name inserted before it and its children skipped.
		// The matched nodes are removed only after the traversal ends.
		while(xi.hasNext()) {
			current = new QueryWriter().getSql(xi.getNode());
			for(int i=0; i<havingFields.size();i++) {
				if(current.equalsIgnoreCase(havingFields.get(i).definition)) {
					//Replace managed function with field name
					xi.getNode().insertBefore(havingFields.get(i).getExportNameXml(root));
					toDelete.add(xi.getNode());
					xi.skipChildren();
					break;
					}
				}
			}
		//Delete function from root
		for(int i=0;i<toDelete.size(); i++) {
			toDelete.get(i).parent().removeChild(toDelete.get(i));
		}
		return root;
	}
	
	/**
	 * Transform field names in the correlated fields
	 * @param havingFields Export names of managed functions used in clause and select
	 */
	public void transformCorrelatedFieldNames(DBRQueryKeySet havingFields) {
		// The list entry is reset because a whole field may be replaced by a new node.
		for(int i=0;i<correlatedFields.size();i++) {
			XNode correlatedField = correlatedFields.get(i);
			correlatedField = transformHavingFieldNames(correlatedField, null, havingFields);
			correlatedFields.set(i, correlatedField);
		}
	}
	
	private int getRowSetSize() {
		return rowSet.size();
	}
	
	private Double getRowSetDouble(String colName, int rowNum) {
		DBRRowMap rowMap = rowSet.get(rowNum);
		return rowMap.getDouble(colName);
	}
	
	/**
	 * Quotes are added so that column strings compare equal to the quoted literals in the
	 * expression; null stays null.
	 */
	private String getRowSetString(String colName, int rowNum) {
		DBRRowMap rowMap = rowSet.get(rowNum);
		String s = rowMap.getString(colName);
		if(s!=null)
			s = "'"+s+"'";
		return s;
	}
	
	/**
	 * Slots are handed out in visiting order from -1 on each evaluation. A node therefore reuses
	 * its slot from the previous evaluation only while the tree and the traversal order stay the
	 * same. A new slot holds distance Double.MAX_VALUE and false, so the first false comparison
	 * scores just under 1 (distance 5 gives 1 - 5/Double.MAX_VALUE).
	 */
	private int getDistanceIndex() {
		distanceIndex++;
		if(distanceList.size()<=distanceIndex) {
			distanceList.add(new DValue(Double.MAX_VALUE,false));
		}
		return distanceIndex;
	}
	
	/**
	 * distanceList is kept between calls, so each evaluation is scored against the previous one
	 * until reset() is called.
	 */
	public FValue eval(XNode expression, DBRRunnerGroup group, List<DBRRowMap> rowSet, int excludeIndex, int indent) {
		this.group = group;
		this.rowSet = rowSet;
		this.distanceIndex = -1;
		return eval(expression, excludeIndex, true, 0);
	}
	
	public FValue eval(DBRRunnerGroup group, List<DBRRowMap> rowSet, int excludeIndex) {
		return eval(xRoot, group, rowSet, excludeIndex, 0);
	}
	
	public FValue eval(DBRRunnerGroup group, List<DBRRowMap> rowSet) {
		return eval(xRoot, group, rowSet, -1, 0);
	}
	
	public FValue eval(List<DBRRowMap> rowSet) {
		return eval(null, rowSet);
	}
	
	public FValue evalNoLogical(XNode expression, List<DBRRowMap> rowSet) {
		this.rowSet = rowSet;
		this.distanceIndex = -1;
		return evalArithmetic(expression, -1, 0);
	}
	
	public void reset() {
		distanceList = new ArrayList();
	}
	/**
	 * Evaluate the having clause as an arithmetic expression
	 */
	public FValue evalArithmetic(List<DBRRowMap> rowSet, int exludeIndex, int indent) {
		this.rowSet = rowSet;
		return evalArithmetic(xRoot,exludeIndex,indent);
	}
	/**
	 * Evaluate the having clause as an arithmetic expression
	 */
	public FValue evalArithmetic(List<DBRRowMap> rowSet) {
		return evalArithmetic(rowSet,-1,0);
	}
	
	private void logEval(String function, XNode node, Value total, int indent) {
		StringBuilder sIndent = new StringBuilder();
		for(int i=0;i<indent;i++) {
			sIndent.append("  ");
		}
		if(total==null && LOG_EVAL)
			Log.write("DBRHavingExpression.eval("+function.substring(0,4)+"): "+sIndent.toString()+new QueryWriter().getSql(node));
		if(total!=null && LOG_FITNESS)
			Log.write("DBRHavingExpression.eval("+function.substring(0,4)+"): "+sIndent.toString()+total.toString()+" "+new QueryWriter().getSql(node));
	}
	
	private FValue eval(XNode node, int excludeIndex, boolean truthValue, int indent) {
		boolean isRelationalExp = false;
		boolean isLogicalAndOrExp = false;
		boolean isNestedExp = false;
		XIterator xci = new XIterator(node);
		// hasNext advances the iterator, so a false second call means the node has exactly one
		// child. The node counts as nested only when that single child is par or hpar.
		if(xci.hasNext()) { //fails if push down without brackets (which is correct)
			if(!xci.hasNext() && Keyword.key(node.firstChild()).is(Str.concat("par","hpar"))) {
				isNestedExp = true;
			}
		}
		if(!isNestedExp) {
			XIterator xi = new XIterator(node);
			while(xi.hasNext()){
				if(Keyword.key(xi.getNode()).is(Keyword.KW_RELATIONAL_OP)) {
					isRelationalExp = true;
				}
				else if(Keyword.key(xi.getNode()).is(Keyword.KW_LOGICAL_OP)) {
					isLogicalAndOrExp = true;
				}
			}
		}
		// The goal is flipped before the operands are evaluated, so their scores measure distance
		// to the negated result. The value itself is inverted only at the end, and null stays
		// null.
		if(Keyword.key(node).is("not"))
			truthValue = !truthValue;
		FValue total;
		if(Keyword.key(node).is(Keyword.KW_NULL_PREDICATE)) {
			total = evalNullPredicate(node,excludeIndex,truthValue,indent+1);
		}
		else if(isNestedExp) { //(a <= b)
			total = eval(node.firstChild(),excludeIndex,truthValue, indent+1);
		}
		else if(isRelationalExp) { //a=b
			total = evalRelational(node,excludeIndex,truthValue, indent+1);
		}
		else if(isLogicalAndOrExp) { //a and b
			total = evalLogical(node,excludeIndex,truthValue, indent+1);
		}
		else if(node.childCount()==1){ //single child expression (i.e (2))
			total = eval(node.firstChild(),excludeIndex,truthValue, indent+1);
		}
		else {
			// Reached for a node with several children and no relational or logical operator among
			// them.
			throw new In2testException("DBRHavingExpression.eval","Can't determine expression type, node: "+node.outerXml());
		}
		//If expression is negated and it is not null, return the inverse (if null, null is returned)
		if(Keyword.key(node).is("not") && !total.isNull())
			total = new FValue(!total.getBoolean(),total.fitness);
		return total;
	}

	/**
	 * Applies SQL three-valued AND/OR from left to right with no precedence, so a or b and c is
	 * evaluated as (a or b) and c. Only the last operator seen is passed to setFitness. The slot
	 * is taken before the operands are visited, so a parent's slot always comes before its
	 * children's slots.
	 */
	private FValue evalLogical(XNode node, int excludeIndex, boolean truthValue, int indent) {
		logEval("Logical",node, null, indent);
		int index = getDistanceIndex();
		FValue total = null;
		XIterator xi = new XIterator(node);
		Keyword lastOp = Keyword.key("and");
		List values = new ArrayList();
		while(xi.hasNext()) {
			Keyword xKey = Keyword.key(xi.getNode());
			if(xKey.is(Keyword.KW_LOGICAL_OP)) {
				lastOp = xKey;
				continue;
			}
			FValue current = eval(xi.getNode(),excludeIndex,truthValue, indent+1);
			values.add(current);
			if(total==null) {
				total=current;
				continue;
			}
			if(total.isNull() && current.isNull())
				total = new FValue((Object)null,0.0); //Null sums nothing
			else if(lastOp.is("and")) {
				if(total.isNull() && !current.isNull()) {
					if(!current.getBoolean())
						total = new FValue(false,0.0); //false if one of conditions is false
					else
						total = new FValue((Object)null,0.0);//null if one of conditions is null
				}
				else if(!total.isNull() && current.isNull()) {
					if(!total.getBoolean())
						total = new FValue(false,0.0); //false if one of conditions is false
					else
						total = new FValue((Object)null,0.0);//null if one of conditions is null
				}
				else
					total = new FValue(total.getBoolean() && current.getBoolean(),0.0);
				}
			else {
				if(total.isNull() && !current.isNull()) {
					if(current.getBoolean())
						total = new FValue(true,0.0); //true if one of conditions is true
					else
						total = new FValue((Object)null,0.0);//null if one of conditions is null
				}
				else if(!total.isNull() && current.isNull()) {
					if(total.getBoolean())
						total = new FValue(true,0.0); //true if one of conditions is true
					else
						total = new FValue((Object)null,0.0);//null if one of conditions is null
				}
				else
					total = new FValue(total.getBoolean() || current.getBoolean(),0.0);
			}
		}
		setFitness(index, total,truthValue,lastOp,values);
		logEval("Logical",node, total, indent);
		return total;
	}
	
	/**
	 * Set the fitness of a logical expression from the fitness of its operands: the average of the non zero
	 * values for and (or for a negated or), the maximum otherwise. If the previous evaluation was true,
	 * the fitness is unmade.
	 */
	private void setFitness(int index, FValue val, boolean truthValue, Keyword lastOp, List values) {
		// For AND, or for OR under a negation, the score is the average of the non-zero operand
		// scores: 1, 0.6 and 0 give 0.8. Otherwise it is their maximum, and when the first operand
		// scores 0 the maximum starts from 0.
		DValue previous = (DValue)distanceList.get(index);
		DValue newDistance;
		if(val.isNull()) {
			val.fitness = -Double.MAX_VALUE;
			newDistance = new DValue(null);
		}
		else {
			if(previous.isTrue())
				val.fitness = -Double.MAX_VALUE; //Unmake all fitness
			else {
				Double totalFitness = 0d;
				int fitnessDivisor =0;
				for(int i=0; i<values.size();i++) {
					Double currentFitness = ((FValue)values.get(i)).fitness;
					if(currentFitness.compareTo(0d)!=0) {
						if((lastOp.is("and") && truthValue) || (lastOp.is("or") && !truthValue)) {
							totalFitness+=currentFitness;
							fitnessDivisor++;
						}
						else {
							totalFitness = i==0?currentFitness:Math.max(totalFitness,currentFitness);
						}
					}
				}
				if(fitnessDivisor>0) //fitness sum average (for AND clause) 
					totalFitness = totalFitness/fitnessDivisor;
				val.fitness = totalFitness; //For OR clause fitness is max fitness until now
			}
			newDistance = new DValue(false);
		}
		distanceList.set(index, newDistance);
	}
	/**
	 * Expects exactly three children: left operand, operator, right operand. A null on either side
	 * yields null.
	 */
	private FValue evalRelational(XNode node, int excludeIndex, boolean truthValue, int indent) {
		logEval("Relational",node, null, indent);
		int index = getDistanceIndex();
		XNode xLeft = node.firstChild();
		XNode xOp = xLeft.nextSibling();
		XNode xRight = xOp.nextSibling();
		FValue left = evalArithmetic(xLeft, excludeIndex, indent+1);
		FValue right = evalArithmetic(xRight,excludeIndex, indent+1);
		Keyword op = Keyword.key(xOp);
		FValue val;
		if(left.isNull())
			val = new FValue((Object)null,0.0); //When a field is null, other values at the other side are irrelevant
		else if(right.isNull())
			val = new FValue((Object)null,0.0); //When a field is null, relational fails
		else if(op.is("eq"))
			val = new FValue(left.compareTo(right)==0);
		else if(op.is("ne"))
			val = new FValue(left.compareTo(right)!=0);
		else if(op.is("gt"))
			val = new FValue(left.compareTo(right)>0);
		else if(op.is("ge"))
			val = new FValue(left.compareTo(right)>=0);
		else if(op.is("lt"))
			val = new FValue(left.compareTo(right)<0);
		else if(op.is("le"))
			val = new FValue(left.compareTo(right)<=0);
		else
			throw new In2testException("DBRHavingExpression.evalRelational","Illegal operation: "+op.toString());
		setFitness(index, val ,truthValue, left, right);
		logEval("Relational",node, val, indent);
		return val;
	}
	
	/**
	 * Scores one comparison against the distance stored in the same slot by the previous
	 * evaluation. Newly true gives 1, still true gives 0, and false after true gives
	 * -Double.MAX_VALUE. Otherwise the score is 1 - |distance/previous distance|: previous 10 and
	 * now 4 gives 0.6, now 15 gives -0.5, so a positive score means closer. A null result gives
	 * -Double.MAX_VALUE and stores a null truth, so the next false result gets EPSILON.
	 */
	private void setFitness(int index, FValue val, boolean truthValue, Value leftValue, Value rightValue) {
		DValue previous = (DValue)distanceList.get(index);
		DValue newDistance;
		if(val.isNull()) {
			val.fitness = -Double.MAX_VALUE;
			newDistance = new DValue(Double.MAX_VALUE, null);
		}
		else {
			// For strings the distance is 0 when they are equal and 1 otherwise. For a null
			// predicate it is 0 when the predicate holds and -1 when it does not. The distance is
			// computed even when the comparison is true, but it is stored only when false.
			Double distance = leftValue.apply('-', rightValue).getDouble();
			boolean currentTruth = val.getBoolean();
			if(!truthValue)
				currentTruth = !currentTruth;
			if(currentTruth) {
				val.fitness = previous.isTrue()?0d:1d; //Fitness 1 for first true conditions, 0 for true conditions already reached
				newDistance = new DValue(0d,true);
			}
			else {
				if(previous.isTrue())
					val.fitness = -Double.MAX_VALUE;
				else if(previous.isNull())
					val.fitness = EPSILON; //Start with a minimal fitness after a null
				else if(previous.distance.compareTo(0d)==0) { //Previous distance was zero
					if(distance.compareTo(0d)==0)
						val.fitness = 0d;
					else
						val.fitness = -Double.MAX_VALUE;
				}
				else
					val.fitness = 1 - Math.abs(distance/previous.distance);
				newDistance = new DValue(distance,false);
			}
		}
		distanceList.set(index, newDistance);
	}
	
	private FValue evalNullPredicate(XNode node, int excludeIndex, boolean truthValue, int indent) {
		logEval("NullPredicate",node, null, indent);
		int index = getDistanceIndex();
		FValue total = evalArithmetic(node, excludeIndex, indent+1);
		boolean holds;
		if(Keyword.key(node).is("isnull"))
			holds = total.isNull();
		else
			holds = !total.isNull();
		FValue val = new FValue(holds,0.0);
		// The value itself is the left operand and 1 is the right one, so the stored distance is 0
		// when the predicate holds and -1 when it does not.
		setFitness(index,val,truthValue,val,new Value(1d));
		logEval("NullPredicate",node, val, indent);
		return val;
	}
	
	/**
	 * Operators apply from left to right with no precedence, so 2 plus 3 times 4 gives 20. Any
	 * null operand makes the whole result null at once. Division follows double rules, so dividing
	 * by zero yields an infinity or NaN.
	 */
	private FValue evalArithmetic(XNode node, int excludeIndex, int indent) {
		logEval("Arithmetic",node, null, indent);
		//Avoid descending one unnecessary level
		if(node.childCount()==1 && Keyword.key(node.firstChild()).is(Str.concat("par","hpar"))) {
			return evalArithmetic(node.firstChild(),excludeIndex, indent+1);
		}
		Keyword mainKey = Keyword.key(node);
		if(mainKey.isText()) {
			return evalValue(node.innerText());
		}
		if(mainKey.isAggregateFunction()) {
			// The inner text of the aggregate is used as the column name, so its argument must be
			// a single column of the row set.
			return new FValue(evalAggregate(mainKey, node.innerText(),excludeIndex, indent+1));
		}
		FValue total = null;
		Keyword lastOp = Keyword.key("plus");
		XIterator xi = new XIterator(node);
		while(xi.hasNext()) {
			Keyword xKey = Keyword.key(xi.getNode());
			if(xKey.is(Keyword.KW_ARITHMETIC_OP)) {
				lastOp=xKey;
				continue;
			}
			FValue current = evalArithmetic(xi.getNode(),excludeIndex, indent+1);
			if(current.isNull())
				return new FValue((Object)null,0.0);
			if(total==null) {
				total=current;
				continue;
			}
			if(lastOp.is("plus"))
				total = new FValue(total.getDouble()+current.getDouble(),0.0);
			else if(lastOp.is("minus"))
				total = new FValue(total.getDouble()-current.getDouble(),0.0);
			else if(lastOp.is("times"))
				total = new FValue(total.getDouble()*current.getDouble(),0.0);
			else if(lastOp.is("div"))
				total = new FValue(total.getDouble()/current.getDouble(),0.0);
		}
		if(mainKey.is("uminus"))
			total = new FValue(-1*total.getDouble(),0.0);
		logEval("Arithmetic",node, total, indent);
		return total;
	}
	
	/**
	 * Return true if current has the same content as a previous KHOH field for the same group
	 */
	private boolean skipDuplicateColumnValue(List previousKeys, String column,int rowNum) {
		if(group==null) {//non-grouping query
			return false;
		}
		if(!column.startsWith("QKHOH")) { //not a KHOH column
			return false;
		}
		boolean checkSkip = false;
		for(int i=0;i<group.havingFields.size();i++) {
			if(group.havingFields.get(i).export.equals(column)) {
				checkSkip=true;
			}
		}
		if(!checkSkip) { //Check only KHOH field
			return false;
		}
		//If there is a previous key with the same value return TRUE (only when all keys are the same)
		List currentKeys = new ArrayList();
		for(int i=0;i<group.groupKeys.size();i++) {
			currentKeys.add(getRowSetString(group.groupKeys.get(i).export,rowNum));
		}
		boolean repeated = true;
		for(int i=0;i<currentKeys.size();i++) {
			if(!(i+1>previousKeys.size() || previousKeys.get(i)==null) && previousKeys.get(i).toString().equals(currentKeys.get(i).toString())) {
				//OK
			}
			else 
				repeated = false;
		}
		if(repeated) {
			return true;
		}
		previousKeys.clear();
		previousKeys.addAll(currentKeys);
		return false;
		
	}
	
	/**
	 * Row excludeIndex is left out of the computation (-1 keeps every row). Nulls are skipped, and
	 * the distinct variants skip values already seen, compared as text. With no accepted rows,
	 * sum, avg, min and max stay null while the counts give 0. countx counts every row without
	 * reading the column. Avg divides by the accepted rows only: 2, 4 and null give 3.
	 */
	private Value evalAggregate(Keyword key, String column, boolean isString, int excludeIndex, int indent) {
		logEval("Aggregate", key.getXML(), null, indent);
		Value total = new Value();
		Set previousRows = new HashSet();
		List previousKeys = new ArrayList();//Keys of the previous row, used to skip duplicated KHOH values
		int count =0;
		for(int i=0; i<getRowSetSize();i++) {
			if(i==excludeIndex)
				continue;
			if(key.is("countx")) {
				count++;
				continue;
			}
			if(skipDuplicateColumnValue(previousKeys, column, i)) {
				continue;
			}
			Value current;
			if(isString)
				current = new Value(getRowSetString(column, i));
			else
				current = new Value(getRowSetDouble(column, i));
			boolean ignoreRow = false;
			//Null values are ignored
			if(current.isNull())
				ignoreRow = true;
			else if((key.is("sumdistinct") || key.is("avgdistinct") || key.is("countdistinct"))) {
				if(previousRows.contains(current.toString()))
					ignoreRow = true;
				else
					previousRows.add(current.toString());
			}
			if(!ignoreRow)	{
				if(total.isNull())
					total = new Value(0.0);
				if(key.is("sum") || key.is("avg") || key.is("sumdistinct") || key.is("avgdistinct"))
					total = total.apply('+',current);
				else if(key.is("min") || key.is("max")){
					// count holds the rows accepted so far, so the first accepted value always
					// becomes the current min or max.
					if(count==0)
						total = current;
					else if((key.is("min") && current.compareTo(total)<0) || (key.is("max") && current.compareTo(total)>0))
						total = current;
				}
				//count and countdistinct only count the rows
				count++;
			}
		}
		if(!total.isNull() && (key.is("avg") || key.is("avgdistinct")))
			total = total.apply('/', new Value(count));
		else if(key.is("countx") || key.is("count") || key.is("countdistinct"))
			total = new Value(count);
		logEval("Aggregate", key.getXML(), total, indent);
		return total;
	}
	
	/**
	 * If a numeric read throws NumberFormatException, the whole aggregate is recomputed from
	 * scratch reading strings. Sum and avg then throw on the string values.
	 */
	private Value evalAggregate(Keyword key, String column, int excludeIndex, int indent) {
		try {
			return evalAggregate(key, column, false, excludeIndex, indent);
		}
		catch(NumberFormatException e) {
			return evalAggregate(key, column, true, excludeIndex, indent);
		}
	}
	
	/**
	 * Fields are read from row 0, the first row of the group: as a Double when possible, otherwise
	 * as a quoted string. Literals keep their quotes, which matches the quotes added by
	 * getRowSetString, so 'x' read from a column equals the literal 'x'. An empty string throws on
	 * charAt.
	 */
	private FValue evalValue(String val) {
		char firstChar = val.charAt(0);
		if(Character.isLetter(firstChar)) {//Field
			//row = 0 - first row of group
			//Try to return an object of same type as is retrieved from ResultSet (Double for numbers, String for the rest)
			Object rsVal;
			try {
				rsVal = getRowSetDouble(val,0);
			}
			catch(NumberFormatException e) {
				rsVal = getRowSetString(val,0);
			}
			return new FValue(rsVal,0.0);
		}
		else if(firstChar=='\'') {
			return new FValue(String.valueOf(val),0.0); //Literal
			
		}
		return new FValue(Double.valueOf(val),0.0);//Number
	}
	
	public class Value {
		
		public Object value;
		@Override
		public String toString() {
			return "value: "+value;
		}
		public Value() {
			this.value = null;
		}
		public Value(Object value) {
			this.value = value;
		}
		public Value(Double value) {
			this.value = (Object)value;
		}
		public Value(boolean value) {
			this.value = (Object)(value?1d:0d);
		}
		public Value(int value) {
			this.value = (Object)(value+0d);
		}
		public Value(String value) {
			this.value = (Object)value;
		}
		
		/**
		 * Both sides must hold the same type; comparing a String with a Double throws
		 * ClassCastException.
		 */
		public int compareTo(Value v) {
			if(value instanceof Double)
				return ((Double)value).compareTo((Double)v.value);
			else if (value instanceof String)
				return ((String)value).compareTo((String)v.value);
			else
				throw new In2testException("DBRHavingExpression.Value.compareTo", "Only String and numbers are spported");
		}
		/**
		 * Booleans are stored as 1 and 0. The value is rounded, so 0.6 reads as true and 1.5 as
		 * false.
		 */
		public boolean getBoolean() {
			if(Math.round((Double)value)==1)
				return true;
			return false;
		}
		public Double getDouble() {
			return (Double)value;
		}
		public String getString() {
			return (String)value;
		}
		public boolean isNull() {
			return value==null;
		}
		public boolean isTrue() {
			 if(!isNull())
				 return getBoolean();
			 else
				 return false;
		}
		public boolean isFalse() {
			 if(!isNull())
				 return !getBoolean();
			 else
				 return false;
		}
		public boolean isString() {
			return value instanceof String;
		}
		public boolean isNumberOrBoolean() {
			return value instanceof Double;
		}
		public Value apply(char op, Value operand) {
			if(op=='+') {
				if(value instanceof Double)
					return new Value((Double)value+(Double)operand.value);
				else
					throw new In2testException("DBRHavingExpression.Value.apply", "Only numbers are spported for +");
			}
			else if(op=='-') {
				if(value instanceof Double)
					return new Value((Double)value-(Double)operand.value);
				else if(value instanceof String)	{
					// String difference is 0 when equal and 1 otherwise, which serves as the
					// distance for string comparisons.
					if(((String)value).equals((String)operand.value))
						return new Value(0d);
					else
						return new Value(1d);
				}
					
				else
					throw new In2testException("DBRHavingExpression.Value.apply", "Only numbers or strings are spported for -");
			}
			else if(op=='/') {
				return new Value((Double)value/(Double)operand.value);
			}
			else
				throw new In2testException("DBRHavingExpression.Value:","Operation not implemented: "+op);
		}
		
		public Value applyOld(char op, Value operand) {
			if(op=='+') {
				if(value instanceof Double)
					return new Value((Double)value+(Double)operand.value);
				else if(value instanceof String)
					return new Value((String)value+(String)operand.value);
				else
					throw new In2testException("DBRHavingExpression.Value.apply", "Only String and numbers are spported for +");
			}
			else if(op=='-') {
				return new Value((Double)value-(Double)operand.value);
			}
			else if(op=='/') {
				return new Value((Double)value/(Double)operand.value);
			}
			else
				throw new In2testException("DBRHavingExpression.Value:","Operation not implemented: "+op);
		}
	}
	
	/**
	 * fitness is 1 when newly true, 0 when unchanged, positive when moving toward the goal and
	 * negative when moving away. It is -Double.MAX_VALUE on null or when truth is lost.
	 */
	public class FValue extends Value {
		public double fitness;
		@Override
		public String toString() {
			return super.toString()+", fitness: "+fitness;
		}
		public FValue(Object value, double fitness) {
			super(value);
			this.fitness = fitness;
		}
		public FValue(boolean value, double fitness) {
			super(value);
			this.fitness = fitness;
		}
		public FValue(boolean value) {
			this(value,0d);
		}
		public FValue(Value value) {
			this(value.value,0d);
		}
	}
	
	//class used to store previous values needed to calculate fitness at group level
	private class DValue extends Value {
		public Double distance;
		@Override
		public String toString() {
			return super.toString()+", distance: "+distance;
		}
		public DValue(Double dist, Boolean truth) {
			super(truth==null?null:truth.equals(Boolean.TRUE)?1d:0d);
			this.distance = dist;
			}
		public DValue(Boolean truth) {
			this(0d,truth);
			}
		}
}
